/*
 * Keeps tasks in a deque and hands one at a time to the executor. submit starts scheduling only
 * when the queue is idle. After that, a task is handed over only when scheduleNext is called
 * again.
 */
package queue

import app.tasks.DispatchTask
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/** Runs its tasks one after another on [executor], each through DispatchTask kind 7. */
class SerialTaskQueue(private val executor: Executor) {
    @JvmField val workerThread = AtomicReference<Thread>()
    private val tasks = ArrayDeque<Runnable>()
    private var running = false

    fun submit(task: Runnable) {
        synchronized(tasks) {
            tasks.add(task)
            if (running) return
            running = true
        }
        scheduleNext()
    }

    /** Hands the next task to the executor; with none left, the queue goes idle. */
    fun scheduleNext() {
        val task = synchronized(tasks) {
            // An empty deque clears running, so the next submit schedules again.
            tasks.poll() ?: run {
                running = false
                return
            }
        }
        executor.execute(DispatchTask(7, this, task))
    }
}
