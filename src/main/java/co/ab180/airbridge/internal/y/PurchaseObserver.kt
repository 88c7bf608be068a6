/*
 * Wires a purchase callback to the PurchaseSource taken from Koin: start sets the listener before
 * connecting, because purchases that arrive with no listener are dropped; stop and close
 * disconnect.
 */
package co.ab180.airbridge.internal.y

import co.ab180.airbridge.event.Event
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.io.Closeable

/** Connects the purchase source and passes on each purchase event it reports. */
interface PurchaseObserver {
    fun start(onPurchase: (Event) -> Unit)

    fun stop()
}

class PurchaseObserverImpl : PurchaseObserver, Closeable, KoinComponent {
    override fun start(onPurchase: (Event) -> Unit) {
        val source = get<PurchaseSource>()
        source.setListener(onPurchase)
        source.connect()
    }

    override fun stop() = get<PurchaseSource>().disconnect()

    override fun close() = stop()
}
