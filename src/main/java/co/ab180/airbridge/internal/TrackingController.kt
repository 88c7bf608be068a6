package co.ab180.airbridge.internal

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.io.Closeable

/** Starts and stops the delivery that comes with tracking. */
interface TrackingController {
    fun start()

    fun stop()
}

class TrackingControllerImpl : TrackingController, Closeable, KoinComponent {
    /** Tracking starts by sending what was kept while it was stopped or could not be sent. */
    override fun start() = get<Dispatcher>().flush()

    /**
     * Stopping does nothing: kept rows stay in the store until a flush sends them.
     */
    override fun stop() {}

    override fun close() = stop()
}
