/*
 * Connects the PurchaseObserver to the Dispatcher: start registers a handler that dispatches each
 * reported purchase as an in-app purchase event from the SDK, and stop and close stop the
 * observer. These events go straight to the Dispatcher and skip the tracking flag check in
 * AirbridgeTrackerImpl.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.event.type.EventCategory
import co.ab180.airbridge.internal.event.type.SourceType
import co.ab180.airbridge.internal.y.PurchaseObserver
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.io.Closeable

/** Sends each purchase that the observer reports as a purchase event. */
interface InAppPurchaseTracker {
    fun start()

    fun stop()
}

class InAppPurchaseTrackerImpl : InAppPurchaseTracker, Closeable, KoinComponent {
    override fun start() = get<PurchaseObserver>().start { event ->
        get<Dispatcher>().dispatch(EventCategory.IN_APP_PURCHASE, SourceType.SDK, event)
    }

    override fun stop() = get<PurchaseObserver>().stop()

    override fun close() = stop()
}
