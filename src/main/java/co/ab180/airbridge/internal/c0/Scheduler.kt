package co.ab180.airbridge.internal.c0

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs the SDK's network work, one task at a time, off the caller's thread. */
interface Scheduler {
    fun execute(task: () -> Unit)
}

class SchedulerImpl : Scheduler, Closeable {
    /**
     * One thread, so tasks run one at a time in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun execute(task: () -> Unit) = executor.execute(task)

    /**
     * shutdown lets queued tasks finish, but any execute call after it is rejected.
     */
    override fun close() = executor.shutdown()
}
