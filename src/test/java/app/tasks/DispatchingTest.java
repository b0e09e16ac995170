/*
 * Exercises the general DispatchTask cases and the dispatch helpers they rely on. These cover
 * resuming a continuation on its own dispatcher, a dispatcher that caps concurrent workers and
 * yields after a batch, and an ordered executor. Further cases cover value delivery, reference
 * cleanup, ML Kit task completion and serial release of a language identifier. The executor deque
 * stands in for a thread pool: code under test queues runnables into it, and the test drains them
 * on its own thread, so every step runs in a known order.
 */
package app.tasks;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.nl.languageid.bundled.internal.ThickLanguageIdentifier;
import dispatch.LimitedTaskDispatcher;
import executors.OrderedExecutor;
import fontrequest.FontCallbackHolder;
import java.lang.ref.ReferenceQueue;
import java.util.*;
import java.util.concurrent.Callable;
import langid.LanguageIdentifierHolder;
import mlkit.TaskException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import queue.SerialTaskQueue;
import refs.TrackedReference;
import util.ValueConsumer;

@RunWith(RobolectricTestRunner.class)
public class DispatchingTest {
    /**
     * executor::add queues work, and nothing runs until the test polls the deque.
     */
    final Deque<Runnable> executor = new ArrayDeque<>();
    final List<Object> seen = new ArrayList<>();

    void runQueued() {
        // Polls until the deque is empty, so runnables queued while draining also run.
        for (Runnable r; (r = executor.poll()) != null; ) r.run();
    }

    @Test public void kind0ResumesHereOnlyForItsOwnDispatcher() {
        TaskDispatcher own = new TaskDispatcher(executor::add);
        PendingContinuation continuation = new PendingContinuation(own, () -> seen.add("resumed"));
        // The continuation belongs to own, so kind 0 resumes it right away and queues nothing.
        new DispatchTask(0, own, continuation).run();
        assertEquals(List.of("resumed"), seen);
        assertTrue(executor.isEmpty());
        // With a different dispatcher, the continuation goes back to its own, landing in the deque
        // and running only when drained.
        new DispatchTask(0, new TaskDispatcher(Runnable::run), continuation).run();
        assertEquals(1, seen.size());
        runQueued();
        assertEquals(2, seen.size());
    }

    @Test public void kind1LimitsWorkersAndSurvivesFailingTasks() {
        // With a limit of 2, the first two dispatches each start a worker on the deque; later
        // tasks wait in a shared queue for those workers.
        LimitedTaskDispatcher limited = new LimitedTaskDispatcher(new TaskDispatcher(executor::add), 2);
        // A failing task's exception goes to the current thread's uncaught handler while its
        // worker carries on; the handler is reset once the deque is drained.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> seen.add(e.getMessage()));
        limited.dispatch(() -> { throw new IllegalStateException("boom"); });
        for (int i = 0; i < 3; i++) { int n = i; limited.dispatch(() -> seen.add(n)); }
        assertEquals(2, executor.size());
        runQueued();
        Thread.currentThread().setUncaughtExceptionHandler(null);
        // Worker one starts with "boom", worker two with 0; tasks 1 and 2 wait in the queue, so
        // worker one, run first, drains them before worker two runs 0.
        assertEquals(List.of("boom", 1, 2, 0), seen);
        // Both workers exit once the queue is empty, so the running count returns to 0.
        assertEquals(0, LimitedTaskDispatcher.RUNNING_WORKERS.get(limited));
    }

    @Test public void kind1YieldsAfter16TasksAndWrapsDispatcherFailure() {
        LimitedTaskDispatcher limited = new LimitedTaskDispatcher(new TaskDispatcher(executor::add), 1);
        // With one worker and 20 tasks, the worker runs 16, then requeues itself on the deque
        // instead of running on; the requeued worker runs the other 4.
        for (int i = 0; i < 20; i++) limited.dispatch(() -> seen.add("task"));
        executor.poll().run();
        assertEquals(16, seen.size());
        assertEquals(1, executor.size());
        runQueued();
        assertEquals(20, seen.size());
        // isDispatchNeeded throws here, so reaching the yield check after 16 tasks fails; 17 tasks
        // are dispatched to reach it.
        TaskDispatcher failing = new TaskDispatcher(executor::add) {
            @Override public boolean isDispatchNeeded(Object context) { throw new IllegalStateException("no"); }
        };
        LimitedTaskDispatcher limited2 = new LimitedTaskDispatcher(failing, 1);
        for (int i = 0; i < 17; i++) limited2.dispatch(() -> {});
        Throwable thrown = assertThrows(Throwable.class, () -> executor.poll().run());
        // The failure surfaces wrapped in DispatchFailure, and the worker count still drops back
        // to 0.
        assertTrue(thrown instanceof DispatchFailure);
        assertEquals(0, LimitedTaskDispatcher.RUNNING_WORKERS.get(limited2));
    }

    @Test public void kind12RunsInOrderAndLogsFailures() {
        List<String> logged = Logs.of(OrderedExecutor.class.getName());
        OrderedExecutor ordered = new OrderedExecutor(executor::add);
        ordered.execute(() -> seen.add("1"));
        ordered.execute(() -> { throw new IllegalStateException("boom"); });
        // All three tasks share one queued worker; peek keeps a handle on it to read its state.
        Runnable worker = executor.peek();
        // This task records the worker's toString while the worker is busy, which starts
        // "SequentialExecutorWorker{running=".
        ordered.execute(() -> seen.add(worker.toString()));
        assertEquals(1, executor.size());
        assertEquals("SequentialExecutorWorker{state=QUEUED}", worker.toString());
        runQueued();
        assertEquals("1", seen.get(0));
        assertTrue(((String) seen.get(1)).startsWith("SequentialExecutorWorker{running="));
        // The failing task is only logged and does not stop the task after it.
        assertTrue(logged.get(0).startsWith("Exception while executing runnable"));
        assertEquals("SequentialExecutorWorker{state=IDLE}", worker.toString());
    }

    @Test public void kinds2And3DeliverValues() {
        new DispatchTask(2, new FontCallbackHolder(seen::add), Typeface.DEFAULT).run();
        // A holder with a null callback is skipped, so one Typeface enters the list.
        new DispatchTask(2, new FontCallbackHolder(null), Typeface.DEFAULT).run();
        new DispatchTask(3, (ValueConsumer) seen::add, "value").run();
        assertEquals(List.of(Typeface.DEFAULT, "value"), seen);
    }

    @Test public void kind4ClearsEveryEnqueuedReference() {
        ReferenceQueue<Object> queue = new ReferenceQueue<>();
        Set<TrackedReference> references = Collections.synchronizedSet(new HashSet<>());
        Object referent = new Object();
        TrackedReference first = new TrackedReference(referent, queue, references, "cleaner");
        TrackedReference second = new TrackedReference(referent, queue, references, "cleaner");
        first.enqueue();
        second.enqueue();
        // Kind 4 drains every reference waiting on the queue: afterwards the set is empty and
        // neither reference points at the object.
        new DispatchTask(4, queue, references).run();
        assertTrue(references.isEmpty());
        assertTrue(first.refersTo(null) && second.refersTo(null));
    }

    /**
     * Runs kind 5 with a fresh source, records the task's result (null after a failure, with the
     * Task used here) and returns its exception, or null on success.
     */
    Exception kind5Failure(Callable<Object> callable) {
        TaskCompletionSource<Object> source = new TaskCompletionSource<>();
        new DispatchTask(5, callable, source).run();
        seen.add(source.getTask().getResult());
        return source.getTask().getException();
    }

    @Test public void kind5CompletesWithResultOrFailure() {
        assertNull(kind5Failure(() -> "done"));
        // A TaskException passes through as it is; any other exception is wrapped with the fixed
        // internal-error message and kept as the cause.
        TaskException own = new TaskException("own", null);
        assertSame(own, kind5Failure(() -> { throw own; }));
        Exception wrapped = kind5Failure(() -> { throw new IllegalStateException("x"); });
        assertEquals("Internal error has occurred when executing ML Kit tasks", wrapped.getMessage());
        assertTrue(wrapped.getCause() instanceof IllegalStateException);
        assertEquals("done", seen.get(0));
    }

    @Test public void kinds6And7ReleaseOnTheQueueAndCloseOnLast() {
        SerialTaskQueue taskQueue = new SerialTaskQueue(executor::add);
        LanguageIdentifierHolder holder = new LanguageIdentifierHolder(taskQueue);
        ThickLanguageIdentifier identifier = new ThickLanguageIdentifier();
        holder.identifier = identifier;
        // A use count of 2 takes two releases: the first only completes its task, the last closes
        // the identifier.
        holder.useCount.set(2);
        holder.loaded.set(true);
        TaskCompletionSource<Object> first = new TaskCompletionSource<>(), last = new TaskCompletionSource<>();
        taskQueue.submit(new DispatchTask(6, holder, first));
        taskQueue.submit(() -> { throw new IllegalStateException("boom"); });
        taskQueue.submit(new DispatchTask(6, holder, last));
        // Each poll here runs one submitted task: first the first release, then the failing task,
        // then the last release.
        executor.poll().run();
        assertTrue(first.getTask().isComplete());
        assertFalse(identifier.closed || last.getTask().isComplete());
        // The failure reaches the caller, yet the queue keeps going and the last release still
        // runs.
        assertThrows(IllegalStateException.class, () -> executor.poll().run());
        runQueued();
        assertTrue(last.getTask().isComplete() && identifier.closed);
        assertNull(holder.identifier);
        assertFalse(holder.loaded.get());
        // The last release clears the identifier and the loaded flag, and an idle queue holds no
        // worker thread.
        assertNull(taskQueue.workerThread.get());
    }

    @Test public void handledFailureIsSetOnce() {
        HandledFailure failure = new HandledFailure(false, new Exception("x"));
        // The flag moves from 0 to 1 only once; a second compareAndSet fails, so just one caller
        // claims the failure.
        assertTrue(HandledFailure.HANDLED_UPDATER.compareAndSet(failure, 0, 1));
        assertFalse(HandledFailure.HANDLED_UPDATER.compareAndSet(failure, 0, 1));
        assertEquals("HandledFailure[java.lang.Exception: x]", failure.toString());
    }
}
