/*
 * Turns the purchases the billing client reports into order-complete events. connect starts the
 * billing connection and, once it succeeds, queries purchases and hands each one to the listener
 * given to setListener; disconnect and close end the connection.
 */
package co.ab180.airbridge.internal.y

import co.ab180.airbridge.AirbridgeInAppPurchase
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.internal.billing.BillingClient
import co.ab180.airbridge.internal.billing.EventSource
import com.android.billingclient.PlayBillingClient

/** The billing client's purchases, as events. */
interface PurchaseSource : EventSource

class PurchaseSourceImpl : PurchaseSource {
    private val billingClient: BillingClient = PlayBillingClient()

    /**
     * Volatile, so a listener set on one thread is seen by callbacks that run on another.
     */
    @Volatile
    private var listener: ((Event) -> Unit)? = null

    override fun setListener(callback: (Event) -> Unit) {
        listener = callback
    }

    override fun connect() = billingClient.startConnection({ result ->
        if (result.isOk) {
            billingClient.queryPurchases { queried, purchases ->
                if (queried.isOk) {
                    // Each purchase becomes one event. With no listener set, the purchases are
                    // dropped, and a failed query sends nothing.
                    purchases.forEach { listener?.invoke(toEvent(it)) }
                }
            }
        }
    }, {})

    override fun disconnect() = billingClient.endConnection()

    override fun close() = disconnect()

    /**
     * The order id goes both into label and into the semantic attribute transactionID.
     */
    private fun toEvent(purchase: AirbridgeInAppPurchase) = Event(
        StandardEventCategory.ORDER_COMPLETE,
        action = purchase.productId,
        label = purchase.orderId,
        value = purchase.price,
        semanticAttributes = mapOf("currency" to purchase.currency, "quantity" to purchase.quantity, "transactionID" to purchase.orderId)
    )
}
