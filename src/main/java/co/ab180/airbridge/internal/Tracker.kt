package co.ab180.airbridge.internal

import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.event.type.EventCategory
import co.ab180.airbridge.internal.event.type.SourceType

/** What the app and the WebView bridge track through. */
interface Tracker {
    /**
     * In AirbridgeTrackerImpl only trackEvent checks the tracking switch; registerPushToken and
     * clearUser do not.
     */
    fun trackEvent(category: EventCategory, source: SourceType, event: Event)

    fun registerPushToken(token: String)

    fun clearUser()
}
