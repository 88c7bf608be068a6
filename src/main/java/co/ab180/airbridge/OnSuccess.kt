package co.ab180.airbridge

/** Receives the result of a call that succeeded. */
fun interface OnSuccess<T> {
    /**
     * As an operator invoke, Kotlin callers write callback(result); Java callers call invoke.
     */
    operator fun invoke(result: T)
}
