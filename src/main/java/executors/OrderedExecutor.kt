/*
 * Serializes tasks onto a shared executor. execute queues each task under the queue's lock. It
 * sends the single reusable worker to the executor only when the worker state is idle.
 */
package executors

import app.tasks.DispatchTask
import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.Executor
import java.util.logging.Logger

/** Runs its tasks one at a time, in the order given, through one worker (DispatchTask kind 12) on [executor]. */
class OrderedExecutor(private val executor: Executor) : Executor {
    @JvmField val queue: Deque<Runnable> = ArrayDeque()
    /** 1 IDLE, 2 QUEUING, 3 QUEUED, 4 RUNNING. */
    @JvmField var workerState = 1
    @JvmField var workerRunCount = 0L
    private val worker = DispatchTask(this)

    override fun execute(task: Runnable) {
        synchronized(queue) {
            queue.add(task)
            // Any state but idle means the worker has already been handed over, so the task just
            // waits in the queue.
            if (workerState != 1) return
            workerState = 3
        }
        executor.execute(worker)
    }

    companion object {
        @JvmField val LOGGER: Logger = Logger.getLogger(OrderedExecutor::class.java.name)
    }
}
