package co.ab180.airbridge.internal

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/** The SDK's log: a line reaches each handler added while its level is at or above the one set. */
object Logger {
    @Volatile
    private var level = Log.INFO
    /**
     * Copy-on-write, so handlers may be added or removed while another thread logs.
     */
    private val handlers = CopyOnWriteArrayList<(Int, String) -> Unit>()

    fun setLevel(level: Int) {
        this.level = level
    }

    fun log(message: String) {
        // log always writes at INFO. It reaches handlers when the set level is INFO or lower:
        // DEBUG (3) passes, WARN (5) does not.
        if (Log.INFO >= level) {
            handlers.forEach { it(Log.INFO, message) }
        }
    }

    fun addHandlers(handlers: List<(Int, String) -> Unit>) {
        this.handlers.addAll(handlers)
    }

    fun removeHandlers(handlers: List<(Int, String) -> Unit>) {
        // Removal is by equality, and lambdas compare by identity. The same handler objects that
        // were added must be passed.
        this.handlers.removeAll(handlers)
    }
}
