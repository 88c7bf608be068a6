package co.ab180.airbridge.internal

import android.util.Log
import java.io.Closeable

/** The log handlers that Logger writes to while the SDK is enabled. */
interface HandlerRegistry {
    fun handlers(): List<(Int, String) -> Unit>
}

class HandlerRegistryImpl : HandlerRegistry, Closeable {
    /**
     * One handler, writing each line to Android's log under the tag TrackingSDK at the line's
     * priority.
     */
    private val handlers = listOf<(Int, String) -> Unit>({ priority, message -> Log.println(priority, "TrackingSDK", message) })

    override fun handlers(): List<(Int, String) -> Unit> = handlers

    /**
     * The list is fixed, so there is nothing to release.
     */
    override fun close() {}
}
