package co.ab180.airbridge.event

/** The categories the SDK names, each with the category string that is sent. */
enum class StandardEventCategory(val category: String) {
    /**
     * The string, not the constant's name, goes into the event's category field.
     */
    SIGN_UP("user.sign_up"),
    SIGN_IN("user.sign_in"),
    SIGN_OUT("user.sign_out"),
    HOME_VIEW("view.home"),
    ORDER_COMPLETE("commerce.order_complete")
}
