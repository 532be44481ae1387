/*
 * Runs submitted tasks one after another, in submission order, on one worker thread.
 */
package queues

import java.util.concurrent.Executors

// Runs handler work on its own daemon thread, off the caller's thread.
class MessageQueue {
    /**
     * As a daemon, the worker doesn't keep the process from exiting.
     */
    private val executor =
        Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
