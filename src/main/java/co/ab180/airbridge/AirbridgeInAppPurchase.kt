package co.ab180.airbridge

/** One purchase as the billing client reports it. */
data class AirbridgeInAppPurchase(
    val productId: String,
    val orderId: String,
    val price: Double,
    val currency: String,
    val quantity: Int
)
