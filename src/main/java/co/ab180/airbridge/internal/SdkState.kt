/*
 * Holds the SDK's in-memory state: the device aliases, and as UserRepository the user's id, email,
 * phone, attributes and metadata. Concurrent maps and volatile fields let different threads read
 * and write it without locks. Nothing here is written to storage.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.data.user.UserRepository
import java.util.concurrent.ConcurrentHashMap

/** What the SDK keeps while it is enabled: the device aliases and, as UserRepository, the user. */
interface SdkState {
    val deviceAliases: MutableMap<String, String>
}

class SdkStateImpl : SdkState, UserRepository {
    /**
     * ConcurrentHashMap rejects null keys and values, which the non-null String types already rule
     * out.
     */
    override val deviceAliases: MutableMap<String, String> = ConcurrentHashMap()

    @Volatile
    override var id: String? = null

    @Volatile
    override var email: String? = null

    @Volatile
    override var phone: String? = null
    override val attributes: MutableMap<String, String> = ConcurrentHashMap()
    override val metadata: MutableMap<String, Any> = ConcurrentHashMap()

    override fun setAttribute(key: String, value: String) {
        attributes[key] = value
    }

    override fun clearAttributes() = attributes.clear()

    override fun setMetadata(key: String, value: Any) {
        metadata[key] = value
    }

    override fun clearMetadata() = metadata.clear()
}
