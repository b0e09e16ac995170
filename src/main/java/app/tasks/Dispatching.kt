/*
 * Routes blocks to executors and reports failures. TaskDispatcher sends every block straight to
 * its executor. PendingContinuation runs its resume inline only when asked by its own dispatcher,
 * and dispatches it through that dispatcher otherwise. ExceptionHandling gives a throwable to the
 * calling thread's handler.
 */
package app.tasks

import coroutinecontext.EmptyContext
import dispatch.LimitedTaskDispatcher
import java.util.concurrent.Executor

/** Any observer; CallbackObserver narrows it. */
interface Observer

/** Hands blocks to an executor, and always wants to. */
open class TaskDispatcher(private val executor: Executor) {
    /**
     * Ignores the context, so a subclass that keeps this default always dispatches.
     */
    open fun isDispatchNeeded(context: Any?) = true

    open fun dispatch(context: Any?, block: Runnable) = executor.execute(block)
}

/** A resume waiting for its dispatcher (DispatchTask kind 0). */
class PendingContinuation(private val dispatcher: TaskDispatcher, private val resume: Runnable) {
    /** Runs the resume here when [by] is its own dispatcher, else dispatches it. */
    fun resumeUndispatched(by: TaskDispatcher) = if (by === dispatcher) resume.run() else dispatcher.dispatch(this, resume)
}

/** Hands what a task throws to the current thread's uncaught-exception handler. */
object ExceptionHandling {
    @JvmStatic
    fun handleException(exception: Throwable, context: EmptyContext) {
        val thread = Thread.currentThread()
        // The context is not used; the exception goes to the handler of whichever thread makes
        // this call.
        thread.uncaughtExceptionHandler.uncaughtException(thread, exception)
    }
}

/** A throwable of the dispatcher under a limited one. */
class DispatchFailure(cause: Throwable, dispatcher: TaskDispatcher, context: LimitedTaskDispatcher) :
    Exception("$dispatcher threw an exception, context = $context", cause)
