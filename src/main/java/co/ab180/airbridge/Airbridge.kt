package co.ab180.airbridge

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebView

import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.internal.Logger
import co.ab180.airbridge.internal.event.type.SourceType
import co.ab180.airbridge.internal.event.type.EventCategory
import co.ab180.airbridge.internal.DeeplinkHandler
import co.ab180.airbridge.internal.hybrid.AirbridgeJavascriptInterface
import co.ab180.airbridge.internal.Tracker
import co.ab180.airbridge.throwable.AirbridgeSDKNotInitializedException

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Public entry point for the SDK. Every public call except init throws
 * AirbridgeSDKNotInitializedException until init has run once.
 */
object Airbridge {
    /**
     * Set once by the first init call and never reset, so a second init is a no-op even if the
     * first one threw.
     */
    private val initialized = AtomicBoolean(false)
    private val airbridgeInstance = AirbridgeInstance()
    private val koin get() = airbridgeInstance.koin

    /**
     * Call the initialization function to use the SDK features.
     * Calls after the first one are ignored.
     *
     * @param application
     * @param config : AirbridgeConfig instance
     */
    @JvmStatic
    fun init(application: Application, config: AirbridgeConfig) {
        // getAndSet flips the flag before the instance is set up, so concurrent callers race only
        // on the flag, and exactly one of them proceeds to initialize.
        if (initialized.getAndSet(true)) {
            return
        }

        airbridgeInstance.init(application, config)
    }

    /**
     * Starts tracking on the Airbridge SDK.
     *
     * @see stopTracking
     */
    @JvmStatic
    fun startTracking() {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        airbridgeInstance.startTracking()
    }

    /**
     * Stops tracking on the Airbridge SDK.
     *
     * @see startTracking
     */
    @JvmStatic
    fun stopTracking() {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        airbridgeInstance.stopTracking()
    }

    /**
     * Returns whether tracking on the Airbridge SDK is started.
     *
     * @return true if tracking is started, false otherwise.
     */
    @JvmStatic
    fun isTrackingEnabled(): Boolean {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        return airbridgeInstance.isTrackingStarted()
    }

    /**
     * Starts In-App Purchase (IAP) tracking.
     */
    @ExperimentalAirbridgeApi
    @JvmStatic
    fun startInAppPurchaseTracking() {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        airbridgeInstance.startInAppPurchaseTracking()
    }

    /**
     * Stops In-App Purchase (IAP) tracking.
     */
    @ExperimentalAirbridgeApi
    @JvmStatic
    fun stopInAppPurchaseTracking() {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        airbridgeInstance.stopInAppPurchaseTracking()
    }

    /**
     * Returns whether In-App Purchase (IAP) tracking is started.
     */
    @ExperimentalAirbridgeApi
    @JvmStatic
    fun isInAppPurchaseTrackingEnabled(): Boolean {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        return airbridgeInstance.isInAppPurchaseTrackingStarted()
    }

    /**
     * Enables the SDK.
     *
     * Call this after calling disableSDK() to enable the Airbridge SDK again.
     */
    @JvmStatic
    fun enableSDK() {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        airbridgeInstance.enableSDK()
    }

    /**
     * Disables the Airbridge SDK.
     */
    @JvmStatic
    fun disableSDK() {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        airbridgeInstance.disableSDK()
    }

    /**
     * Determines whether SDK is enabled.
     *
     * @return true if SDK is enabled, false otherwise.
     */
    @JvmStatic
    fun isSDKEnabled(): Boolean {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        return airbridgeInstance.isSdkEnabled()
    }

    /**
     * Alternative setter for enabling/disabling the Airbridge SDK.
     */
    @JvmStatic
    fun setSDKEnabled(enabled: Boolean) {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        if (enabled) {
            enableSDK()
        } else {
            disableSDK()
        }
    }

    /**
     * Tracks an event.
     *
     * The event is ignored when the SDK is disabled or tracking is not started.
     *
     * @param event: Event instance
     *
     * @see Event
     */
    @JvmStatic
    fun trackEvent(event: Event) {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        // A disabled SDK drops the event silently; only the not-started case is logged.
        if (!airbridgeInstance.isSdkEnabled()) {
            return
        }

        if (!airbridgeInstance.isTrackingStarted()) {
            Logger.log("The Event will be ignored because tracking is not started")
            return
        }

        // Events from this public entry point are always tagged with the USER origin and the
        // UNDEFINED type.
        koin.get<Tracker>().trackEvent(EventCategory.UNDEFINED, SourceType.USER, event)
    }

    /**
     * The overloads only build an Event and delegate, so they share the initialization, enabled
     * and tracking checks of trackEvent(Event).
     */
    @JvmStatic
    @JvmOverloads
    fun trackEvent(
        standardEventCategory: StandardEventCategory,
        action: String? = null,
        label: String? = null,
        value: Number? = null,
        semanticAttributes: Map<String, Any>? = null,
        customAttributes: Map<String, Any>? = null
    ) = trackEvent(Event(standardEventCategory, action, label, value, semanticAttributes, customAttributes))

    @JvmStatic
    @JvmOverloads
    fun trackEvent(
        category: String,
        action: String? = null,
        label: String? = null,
        value: Number? = null,
        semanticAttributes: Map<String, Any>? = null,
        customAttributes: Map<String, Any>? = null
    ) = trackEvent(Event(category, action, label, value, semanticAttributes, customAttributes))

    /**
     * Registers a push token to the Airbridge server.
     *
     * @param pushRegisterToken
     */
    @JvmStatic
    fun registerPushToken(pushRegisterToken: String) {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        // Push tokens and user expiry are gated only on the SDK being enabled, not on tracking
        // being started.
        if (!airbridgeInstance.isSdkEnabled()) {
            return
        }

        koin.get<Tracker>().registerPushToken(pushRegisterToken)
    }

    /**
     * Expires the current user.
     */
    @JvmStatic
    fun expireUser() {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        if (!airbridgeInstance.isSdkEnabled()) {
            return
        }

        koin.get<Tracker>().clearUser()
    }

    /**
     * Passes the Airbridge generated UUID to the given action.
     *
     * @return false if the SDK is disabled, true otherwise.
     */
    @JvmStatic
    fun fetchAirbridgeGeneratedUUID(success: OnSuccess<String>): Boolean {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        // The callback is never invoked when this returns false.
        if (!airbridgeInstance.isSdkEnabled()) {
            return false
        }

        success(getDeviceInfo().getAirbridgeGeneratedUUID())
        return true
    }

    /**
     * Gets Airbridge device information instance.
     * Returns an empty implementation when the SDK is disabled.
     */
    @JvmStatic
    fun getDeviceInfo(): AirbridgeDeviceInfo {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        // Returns a null-object implementation instead of throwing, so device alias calls become
        // no-ops while the SDK is disabled.
        if (!airbridgeInstance.isSdkEnabled()) {
            return AirbridgeDeviceInfoNullImpl()
        }

        // A fresh wrapper is built on each call over dependencies resolved from the container, so
        // callers should not cache it across enable or disable changes.
        return AirbridgeDeviceInfoImpl(
            deviceIdentifier = koin.get(),
            metaData = koin.get(),
            advertisingIdentifier = koin.get(),
            stateManager = koin.get()
        )
    }

    /**
     * Gets Airbridge current user instance which contains information of user.
     */
    @JvmStatic
    fun getCurrentUser(): AirbridgeUser {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        // As with device info, a disabled SDK yields a null-object user rather than an error.
        if (!airbridgeInstance.isSdkEnabled()) {
            return AirbridgeUserNullImpl()
        }

        return AirbridgeUserImpl(stateManager = koin.get())
    }

    /**
     * Sets user's deviceAlias.
     *
     * @param key unique identifier for an deviceAlias
     * @param value deviceAlias String
     *
     */
    @JvmStatic
    fun setDeviceAlias(key: String, value: String) = getDeviceInfo().setDeviceAlias(key, value)

    /**
     * Removes user's deviceAlias that matches key
     *
     * @param key unique identifier for an deviceAlias
     *
     */
    @JvmStatic
    fun removeDeviceAlias(key: String) = getDeviceInfo().removeDeviceAlias(key)

    /**
     * Removes all the deviceAlias
     *
     */
    @JvmStatic
    fun clearDeviceAlias() = getDeviceInfo().clearDeviceAlias()

    /**
     * Interface method that the parent application call when handling deep links.
     */
    @JvmStatic
    fun getDeeplink(intent: Intent, callback: AirbridgeCallback<Uri>) {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        // While disabled the callback is never called, so callers must not wait on it.
        if (!airbridgeInstance.isSdkEnabled()) {
            return
        }

        koin.get<DeeplinkHandler>().handle(intent, callback)
    }

    /**
     * Interface method that the parent application to deep link into their application.
     */
    @JvmStatic
    @JvmOverloads
    fun click(
        uriString: String,
        callback: AirbridgeCallback<Boolean>? = null
    ) {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        if (!airbridgeInstance.isSdkEnabled()) {
            return
        }

        // A new placement is built for each click; it holds no state between calls beyond its
        // injected dependencies.
        val airbridgePlacement = AirbridgePlacement(
            context = koin.get(),
            airbridgeConfig = koin.get(),
            timeTokenStore = koin.get(),
            userInfoStore = koin.get(),
            deviceInfoManager = koin.get(),
            stateManager = koin.get()
        )

        // Before tracking starts the click is reported as part of a first session.
        return airbridgePlacement.click(
            uriString,
            isFirstSession = !airbridgeInstance.isTrackingStarted(),
            callback
        )
    }

    /**
     * Interface method that the parent application use to track events for in-app messaging.
     */
    @JvmStatic
    fun impression(uriString: String) {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        if (!airbridgeInstance.isSdkEnabled()) {
            return
        }

        val airbridgePlacement = AirbridgePlacement(
            context = koin.get(),
            airbridgeConfig = koin.get(),
            timeTokenStore = koin.get(),
            userInfoStore = koin.get(),
            deviceInfoManager = koin.get(),
            stateManager = koin.get()
        )

        // Uses the same first-session rule as click: true until tracking is started.
        return airbridgePlacement.impression(
            uriString,
            isFirstSession = !airbridgeInstance.isTrackingStarted()
        )
    }

    /**
     * Returns the lifecycle integration, or null before the SDK is initialized.
     */
    internal fun getLifecycleIntegration(): AirbridgeLifecycleIntegration? =
        if (initialized.get()) {
            // Unlike the public methods, these internal accessors return a fallback instead of
            // throwing before init, so internal callers can probe safely.
            airbridgeInstance.getLifecycleIntegration()
        } else {
            null
        }

    internal fun isInAppPurchaseIntegrationEnabled(): Boolean =
        if (initialized.get()) {
            airbridgeInstance.isInAppPurchaseTrackingStarted()
        } else {
            false
        }

    /**
     * Sets javascript interface for WebView bridge.
     *
     */
    @SuppressLint("AddJavascriptInterface")
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun setJavascriptInterface(webView: WebView, userToken: String) {
        if (!initialized.get()) {
            throw AirbridgeSDKNotInitializedException()
        }

        if (!airbridgeInstance.isSdkEnabled()) {
            return
        }

        // The bridge is registered under the name "AirbridgeNative", which page scripts must use
        // to reach it.
        webView.addJavascriptInterface(
            AirbridgeJavascriptInterface(userToken, koin.get(), koin.get()),
            "AirbridgeNative"
        )
        // The user token is written to the log.
        Logger.log("Javascript interface has been injected ($userToken)")
    }
}
