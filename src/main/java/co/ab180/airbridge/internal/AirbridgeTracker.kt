/*
 * Keeps two on/off flags, for event tracking and for in-app purchase tracking, and is the Tracker
 * that events go through. An event reaches the Dispatcher only while tracking is on, whereas push
 * tokens are dispatched regardless. Starting or stopping purchase tracking also starts or stops
 * the InAppPurchaseTracker that Koin provides, and close clears both flags.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.data.user.UserRepository
import co.ab180.airbridge.internal.event.type.EventCategory
import co.ab180.airbridge.internal.event.type.SourceType
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/** Whether tracking and in-app purchase tracking are started. */
interface AirbridgeTracker {
    fun startTracking()

    fun stopTracking()

    fun isTracking(): Boolean

    fun startInAppPurchase()

    fun stopInAppPurchase()

    fun isInAppPurchaseTracking(): Boolean

    fun prepareWithoutTracking()
}

class AirbridgeTrackerImpl : AirbridgeTracker, Tracker, Closeable, KoinComponent {
    /**
     * AtomicBoolean makes a flag set on one thread visible to tracking calls on another.
     */
    private val tracking = AtomicBoolean(false)
    private val inAppPurchaseTracking = AtomicBoolean(false)

    override fun startTracking() = tracking.set(true)

    override fun stopTracking() = tracking.set(false)

    override fun isTracking(): Boolean = tracking.get()

    override fun startInAppPurchase() {
        inAppPurchaseTracking.set(true)
        get<InAppPurchaseTracker>().start()
    }

    override fun stopInAppPurchase() {
        inAppPurchaseTracking.set(false)
        get<InAppPurchaseTracker>().stop()
    }

    override fun isInAppPurchaseTracking(): Boolean = inAppPurchaseTracking.get()

    /** Sends what an earlier run left buffered, without starting tracking. */
    override fun prepareWithoutTracking() = get<Dispatcher>().flush()

    /**
     * The flag is checked per event, so events tracked while stopped are dropped rather than kept
     * in the event table.
     */
    override fun trackEvent(category: EventCategory, source: SourceType, event: Event) {
        if (!isTracking()) {
            Logger.log("The Event will be ignored because tracking is not started")
            return
        }
        get<Dispatcher>().dispatch(category, source, event)
    }

    /**
     * Skips the isTracking check, so a token is stored and sent even while tracking is stopped.
     */
    override fun registerPushToken(token: String) =
        get<Dispatcher>().dispatch(EventCategory.PUSH_TOKEN, SourceType.SDK, Event("push_token", label = token))

    /**
     * With id, email and phone null, org.json leaves those keys out of later events, and the
     * attribute and metadata maps become empty.
     */
    override fun clearUser() {
        val user = get<UserRepository>()
        user.id = null
        user.email = null
        user.phone = null
        user.clearAttributes()
        user.clearMetadata()
    }

    override fun close() {
        tracking.set(false)
        inAppPurchaseTracking.set(false)
    }
}
