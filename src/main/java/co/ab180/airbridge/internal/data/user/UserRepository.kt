package co.ab180.airbridge.internal.data.user

/** The current user: id, email, phone, attributes and metadata. */
interface UserRepository {
    var id: String?
    var email: String?
    var phone: String?
    val attributes: Map<String, String>
    val metadata: Map<String, Any>

    /**
     * Attribute values are text only, while metadata values may be of any type.
     */
    fun setAttribute(key: String, value: String)

    fun clearAttributes()

    fun setMetadata(key: String, value: Any)

    fun clearMetadata()
}
