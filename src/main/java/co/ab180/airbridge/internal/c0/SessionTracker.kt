/*
 * Reports a session start through the Tracker once per foreground spell, using an atomic flag that
 * all three methods share: onForeground sets it, and onBackground or close clears it so the next
 * foreground reports again.
 */
package co.ab180.airbridge.internal.c0

import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.AirbridgeTracker
import co.ab180.airbridge.internal.Tracker
import co.ab180.airbridge.internal.event.type.EventCategory
import co.ab180.airbridge.internal.event.type.SourceType
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/** Sends one session-start event each time the app comes to the foreground while tracking. */
interface SessionTracker {
    fun onForeground()

    fun onBackground()
}

class SessionTrackerImpl : SessionTracker, Closeable, KoinComponent {
    private val inSession = AtomicBoolean(false)

    override fun onForeground() {
        // getAndSet marks the session before sending, so a second foreground call finds true and
        // sends nothing; while tracking is off, the check stops at isTracking and the flag stays
        // clear.
        if (get<AirbridgeTracker>().isTracking() && !inSession.getAndSet(true)) {
            get<Tracker>().trackEvent(EventCategory.SESSION_START, SourceType.SDK, Event("session.start"))
        }
    }

    override fun onBackground() = inSession.set(false)

    override fun close() = inSession.set(false)
}
