package co.ab180.airbridge.internal.f0

import co.ab180.airbridge.internal.b0.AppSession
import co.ab180.airbridge.internal.d0.b.SdkInfoStore
import java.util.UUID

/** The SDK's first set-up: the device's UUID, made once and kept, and the SDK version. */
object SdkInitializer {
    fun initialize(sdkInfoStore: SdkInfoStore, appSession: AppSession, sdkVersion: String) {
        // Only a missing UUID is replaced, so the device keeps one UUID across restarts.
        if (sdkInfoStore.generatedUUID == null) {
            sdkInfoStore.generatedUUID = UUID.randomUUID().toString()
        }
        appSession.sdkVersion = sdkVersion
    }
}
