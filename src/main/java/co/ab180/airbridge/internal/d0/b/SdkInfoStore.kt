package co.ab180.airbridge.internal.d0.b

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** What the SDK keeps across restarts of the app: the UUID it generated and the SDK version. */
interface SdkInfoStore {
    var generatedUUID: String?
    var sdkVersion: String?
}

class SdkInfoStoreImpl : SdkInfoStore, KoinComponent {
    /**
     * lazy, so the Context is fetched from Koin on first use rather than at construction.
     */
    private val preferences by lazy { get<Context>().getSharedPreferences("tracking-sdk-info", Context.MODE_PRIVATE) }

    override var generatedUUID: String?
        get() = preferences.getString("generated_uuid", null)
        set(value) = preferences.edit().putString("generated_uuid", value).apply()

    override var sdkVersion: String?
        get() = preferences.getString("sdk_version", null)
        set(value) = preferences.edit().putString("sdk_version", value).apply()
}
