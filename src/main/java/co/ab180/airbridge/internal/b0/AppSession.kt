package co.ab180.airbridge.internal.b0

import co.ab180.airbridge.internal.d0.b.SdkInfoStore

/** The app that sends: its name and token, the SDK version and the device's generated UUID. */
interface AppSession {
    val appName: String
    val appToken: String
    var sdkVersion: String?
    val generatedUUID: String?
}

class AppSessionImpl(
    override val appName: String,
    override val appToken: String,
    private val sdkInfoStore: SdkInfoStore
) : AppSession {
    /**
     * Not held here. Reads and writes go through to the SdkInfoStore, so sessions over one store
     * see one version.
     */
    override var sdkVersion: String?
        get() = sdkInfoStore.sdkVersion
        set(value) {
            sdkInfoStore.sdkVersion = value
        }

    /**
     * Read-only here; it is the store's value, null when the store has none.
     */
    override val generatedUUID: String?
        get() = sdkInfoStore.generatedUUID
}
