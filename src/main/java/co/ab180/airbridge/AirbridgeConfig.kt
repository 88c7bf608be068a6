package co.ab180.airbridge

import android.util.Log

/**
 * The app's settings for the SDK: its name and token, then the named settings, each with its
 * default.
 */
class AirbridgeConfig @JvmOverloads constructor(
    val name: String,
    val token: String,
    val logLevel: Int = Log.INFO,
    val customDomains: List<String> = emptyList(),
    val isSdkEnabled: Boolean = true,
    val isAutoStartTrackingEnabled: Boolean = true,
    val isInAppPurchaseTrackingEnabled: Boolean = false,
    val isResetEventBufferEnabled: Boolean = false,
    val secretId: String? = null,
    val secretKey: String? = null,
    val lifecycleIntegration: AirbridgeLifecycleIntegration? = null
) {
    /** Requests are signed only when both secret values are set. */
    val isSDKSignatureSecretEnabled: Boolean
        get() = secretId != null && secretKey != null
}
