package co.ab180.airbridge

import co.ab180.airbridge.internal.data.user.UserRepository

/** The app's current user; events carry it. */
interface AirbridgeUser : UserRepository

/** Reads and writes the user that the SDK's state keeps. */
class AirbridgeUserImpl(stateManager: UserRepository) : AirbridgeUser, UserRepository by stateManager

/** Used while the SDK is disabled: holds nothing and changes nothing. */
class AirbridgeUserNullImpl : AirbridgeUser {
    /**
     * The setters discard the value, so id reads null right after being set; email and phone
     * behave alike.
     */
    override var id: String?
        get() = null
        set(value) {}
    override var email: String?
        get() = null
        set(value) {}
    override var phone: String?
        get() = null
        set(value) {}
    /**
     * Always empty; setAttribute and setMetadata below never add to them.
     */
    override val attributes: Map<String, String> = emptyMap()
    override val metadata: Map<String, Any> = emptyMap()

    override fun setAttribute(key: String, value: String) {}

    override fun clearAttributes() {}

    override fun setMetadata(key: String, value: Any) {}

    override fun clearMetadata() {}
}
