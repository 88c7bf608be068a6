/*
 * Gives the app the device's identity as the SDK holds it: the UUID read from the SDK info store,
 * and an alias map kept in SdkState. The real implementation reads and writes that shared state
 * directly, so an alias change is visible through SdkState at once. The null implementation
 * returns empty values and ignores writes.
 */
package co.ab180.airbridge

import co.ab180.airbridge.internal.SdkState
import co.ab180.airbridge.internal.b0.AppSession
import co.ab180.airbridge.internal.d0.b.SdkInfoStore

/** The device as the SDK knows it: the UUID it generated and the aliases the app gave it. */
interface AirbridgeDeviceInfo {
    fun getAirbridgeGeneratedUUID(): String

    fun getDeviceAlias(): Map<String, String>

    fun setDeviceAlias(key: String, value: String)

    fun removeDeviceAlias(key: String)

    fun clearDeviceAlias()
}

class AirbridgeDeviceInfoImpl(
    private val deviceIdentifier: SdkInfoStore,
    private val metaData: AppSession,
    private val advertisingIdentifier: SdkInfoStore,
    private val stateManager: SdkState
) : AirbridgeDeviceInfo {
    /**
     * Gives an empty string when the store holds no UUID.
     */
    override fun getAirbridgeGeneratedUUID(): String = deviceIdentifier.generatedUUID ?: ""

    /**
     * Returns a copy, so the caller cannot change the aliases through it, and later changes do not
     * show in it.
     */
    override fun getDeviceAlias(): Map<String, String> = HashMap(stateManager.deviceAliases)

    override fun setDeviceAlias(key: String, value: String) {
        stateManager.deviceAliases[key] = value
    }

    override fun removeDeviceAlias(key: String) {
        stateManager.deviceAliases.remove(key)
    }

    override fun clearDeviceAlias() = stateManager.deviceAliases.clear()
}

/** Used while the SDK is disabled: holds nothing and changes nothing. */
class AirbridgeDeviceInfoNullImpl : AirbridgeDeviceInfo {
    override fun getAirbridgeGeneratedUUID(): String = ""

    override fun getDeviceAlias(): Map<String, String> = emptyMap()

    override fun setDeviceAlias(key: String, value: String) {}

    override fun removeDeviceAlias(key: String) {}

    override fun clearDeviceAlias() {}
}
