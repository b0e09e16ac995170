/*
 * Caps how many workers run a LimitedTaskDispatcher's blocks on its TaskDispatcher. dispatch
 * queues each block and starts a worker only while the count is below parallelism. A worker leaves
 * through nextTask once the queue is empty. DispatchUtils wraps any throwable from the underlying
 * dispatcher, Errors included, in DispatchFailure.
 */
package dispatch

import app.tasks.DispatchFailure
import app.tasks.DispatchTask
import app.tasks.TaskDispatcher
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/** Dispatches a block; what the dispatcher throws leaves as DispatchFailure. */
object DispatchUtils {
    @JvmStatic
    fun safeDispatch(dispatcher: TaskDispatcher, context: LimitedTaskDispatcher, block: Runnable) {
        try {
            dispatcher.dispatch(context, block)
        } catch (e: Throwable) {
            throw DispatchFailure(e, dispatcher, context)
        }
    }
}

/** Runs its tasks on [dispatcher] with at most [parallelism] workers (DispatchTask kind 1) at once. */
class LimitedTaskDispatcher(@JvmField val dispatcher: TaskDispatcher, private val parallelism: Int) {
    @JvmField val workerLock = Any()
    @Volatile private var runningWorkers = 0
    private val queue = ConcurrentLinkedQueue<Runnable>()

    /** The next queued task; with none left, counts the calling worker out and gives null. */
    fun nextTask(): Runnable? {
        while (true) {
            queue.poll()?.let { return it }
            // The empty check is repeated under the lock that dispatch also takes. Either a block
            // added meanwhile is seen here and polled on the next loop, or dispatch sees the
            // lowered count and starts a new worker. Either way, no queued block is left without a
            // worker.
            synchronized(workerLock) {
                if (queue.isEmpty()) {
                    RUNNING_WORKERS.decrementAndGet(this)
                    return null
                }
            }
        }
    }

    fun dispatch(block: Runnable) {
        queue.add(block)
        synchronized(workerLock) {
            // With parallelism 2 and two workers running, a third block just waits for a running
            // worker's nextTask. With a parallelism of 0 or less, no worker ever starts.
            if (runningWorkers >= parallelism) return
            RUNNING_WORKERS.incrementAndGet(this)
        }
        // A running worker may already have taken the block; nextTask then counts this new worker
        // back out and nothing is dispatched.
        val task = nextTask() ?: return
        DispatchUtils.safeDispatch(dispatcher, this, DispatchTask(1, task, this))
    }

    companion object {
        /**
         * The updater finds runningWorkers by name, so renaming that field makes this class fail
         * to load.
         */
        @JvmField
        val RUNNING_WORKERS: AtomicIntegerFieldUpdater<LimitedTaskDispatcher> =
            AtomicIntegerFieldUpdater.newUpdater(LimitedTaskDispatcher::class.java, "runningWorkers")
    }
}
