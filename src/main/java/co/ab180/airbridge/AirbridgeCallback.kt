package co.ab180.airbridge

/** Receives the result of an asynchronous call. */
fun interface AirbridgeCallback<T> {
    /**
     * Called with the result; AirbridgePlacement.click passes whether the link was opened.
     */
    fun onSuccess(result: T)
}
