/*
 * Bundles many unrelated deferred actions into one Runnable. The kind field picks a branch in
 * run(), and payload and target hold the two objects that branch casts and uses. Constructors fix
 * the kind, and some check their arguments first; the generic constructors accept any pairing, so
 * the caller must match the objects to the kind. Kinds 1 and 24 post this same instance again to
 * keep working, while kinds 1 and 12 overwrite payload with the task they are running. toString
 * reports worker state only for kind 12.
 */
package app.tasks;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import app.billing.tasks.BillingTask;

import authlisteners.AuthStateCallback;
import authlisteners.AuthUpdateCallback;
import billing.BillingConnection;
import billing.BillingResults;
import billing.PendingRequest;
import billing.ProductDetailsResponse;
import callbacks.ProductDetailsCallback;
import coroutinecontext.EmptyContext;
import dispatch.DispatchUtils;
import dispatch.LimitedTaskDispatcher;
import dragging.DragHelper;
import executors.OrderedExecutor;
import firebasecore.CoreApp;
import firebasecore.CoreException;
import fontrequest.FontCallbackHolder;
import fonts.TypefaceCallback;
import helpers.BillingClientHelper;
import langid.LanguageIdentifierHolder;
import listeners.BillingListener;
import mlkit.TaskException;
import phoneauth.AuthUser;
import phoneauth.VerificationCallbacks;
import products.ResultDispatcher;
import query.QueryResult;
import queue.SerialTaskQueue;
import refs.TrackedReference;
import services.RefreshFailureListener;
import services.TokenRefresher;
import textfield.ClearTextIconDelegate;
import textfield.DelegateHolder;
import textfield.DropdownIconDelegate;
import textfield.PasswordIconDelegate;
import tokenutil.TokenUtils;
import uploads.ResumableRequest;
import util.ValueConsumer;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_common.zzrr;
import com.google.android.gms.internal.play_billing.zzbt;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzie;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.UploadTask;
import com.google.mlkit.nl.languageid.bundled.internal.ThickLanguageIdentifier;

import java.lang.ref.ReferenceQueue;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(). Each value from 0 to 28 has its own case, and any other value
     * falls to the default branch, which detaches a password delegate's text watcher.
     */
    public final int kind;
    /**
     * First operand of the branch. In kinds 1 and 12 it is replaced by the task currently being
     * run, and kind 12 clears it to null after each task.
     */
    public Object payload;
    public Object target;

    /**
     * Kind 9 expects a VerificationCallbacks in payload and a CoreException in target; both start
     * null here, so they must be assigned before run() is called.
     */
    public DispatchTask() {
        this.kind = 9;
    }

    /**
     * Generic form: the caller must pass objects whose types match what the branch for this kind
     * casts them to.
     */
    public DispatchTask(int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Kind 20 timeout: run() logs code 4 and reports a timeout to the listener's product-details
     * callback.
     */
    public DispatchTask(BillingConnection client, BillingListener listener, PendingRequest request) {
        this.kind = 20;
        this.payload = client;
        this.target = listener;
    }

    /**
     * Takes target before payload, the reverse of the other generic constructor, so swapping the
     * arguments swaps the roles.
     */
    public DispatchTask(Object target, Object payload, int kind, boolean reversed) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * checkNotEmpty throws on an empty or missing name, because kind 11 looks up the app instance
     * by this name when it runs.
     */
    public DispatchTask(TokenRefresher refresher, String appName) {
        this.kind = 11;
        this.target = refresher;
        Preconditions.checkNotEmpty(appName);
        this.payload = appName;
    }

    /**
     * requireNonNull throws NullPointerException before target is set, so a kind 10 task never
     * runs against a null auth instance.
     */
    public DispatchTask(FirebaseAuth firebaseAuth, AuthUpdateCallback callback) {
        this.kind = 10;
        this.payload = callback;
        Objects.requireNonNull(firebaseAuth);
        this.target = firebaseAuth;
    }

    /**
     * Same null check as the kind 10 constructor; kind 8 reports an auth state change instead of
     * an update.
     */
    public DispatchTask(FirebaseAuth firebaseAuth, AuthStateCallback callback) {
        this.kind = 8;
        this.payload = callback;
        Objects.requireNonNull(firebaseAuth);
        this.target = firebaseAuth;
    }

    /**
     * payload starts null, so toString shows the executor's state rather than a running task until
     * the worker polls its first one.
     */
    public DispatchTask(OrderedExecutor executor) {
        this.kind = 12;
        this.target = executor;
    }

    /**
     * The view is needed to post this task on each animation frame while the drag helper settles.
     */
    public DispatchTask(SwipeDismissBehavior swipeDismissBehavior, View view, boolean unused) {
        this.kind = 24;
        this.target = swipeDismissBehavior;
        this.payload = view;
    }

    /**
     * Runs the executor's queued tasks one at a time until the queue is empty. The first pass
     * claims the worker role under the queue lock by setting state 4 and incrementing the run
     * count. Polling, the empty check and the return to state 1 all happen under that same lock,
     * so they are atomic for any other code that locks the queue.
     */
    public void drainQueue() {
        boolean started = false;
        boolean interrupted = false;
        try {
            while (true) {
                synchronized (((OrderedExecutor) this.target).queue) {
                    if (!started) {
                        OrderedExecutor executor = (OrderedExecutor) this.target;
                        // state 4 is RUNNING: another worker already drains the queue
                        if (executor.workerState == 4) {
                            return;
                        }
                        executor.workerRunCount++;
                        executor.workerState = 4;
                        started = true;
                    }
                    Runnable runnable = ((OrderedExecutor) this.target).queue.poll();
                    this.payload = runnable;
                    if (runnable == null) {
                        ((OrderedExecutor) this.target).workerState = 1;
                        return;
                    }
                }
                // Thread.interrupted() clears the flag before each task so one task's interrupt is
                // not seen by the next; the combined flag is restored in the outer finally.
                interrupted |= Thread.interrupted();
                try {
                    ((Runnable) this.payload).run();
                } catch (RuntimeException e) {
                    OrderedExecutor.LOGGER.log(Level.SEVERE, "Exception while executing runnable " + this.payload, e);
                } finally {
                    // Clearing payload makes toString fall back to showing the state between
                    // tasks.
                    this.payload = null;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((PendingContinuation) this.target).resumeUndispatched((TaskDispatcher) this.payload);
                return;
            case 1: {
                // Kind 1 is a worker for LimitedTaskDispatcher: it runs payload, then keeps
                // pulling tasks with nextTask(). A task's exception goes to ExceptionHandling and
                // does not end the loop.
                int fairnessCounter = 0;
                try {
                    while (true) {
                        try {
                            ((Runnable) this.payload).run();
                        } catch (Throwable th) {
                            ExceptionHandling.handleException(th, EmptyContext.INSTANCE);
                        }
                        Runnable next = ((LimitedTaskDispatcher) this.target).nextTask();
                        if (next == null) {
                            return;
                        }
                        this.payload = next;
                        // yield to the underlying dispatcher every 16 tasks
                        if (++fairnessCounter < 16) {
                            continue;
                        }
                        // Once 16 tasks have run, the worker asks the underlying dispatcher
                        // whether to yield. If yes, it posts this same instance again and returns
                        // without decrementing the worker count. If no, the counter stays at 16 or
                        // more, so every later task repeats the check. The local counter starts
                        // again at 0 when the reposted instance runs.
                        LimitedTaskDispatcher limited = (LimitedTaskDispatcher) this.target;
                        TaskDispatcher dispatcher = limited.dispatcher;
                        boolean dispatchNeeded;
                        try {
                            dispatchNeeded = dispatcher.isDispatchNeeded(limited);
                        } catch (Throwable th) {
                            // A failure inside isDispatchNeeded is wrapped in DispatchFailure and
                            // rethrown unchecked; sneakyThrow's RuntimeException return type lets
                            // it stand after throw.
                            throw sneakyThrow(new DispatchFailure(th, dispatcher, limited));
                        }
                        if (dispatchNeeded) {
                            DispatchUtils.safeDispatch(dispatcher, limited, this);
                            return;
                        }
                    }
                } catch (Throwable th) {
                    // If any throwable escapes the loop, the running-worker count is decremented
                    // under workerLock before rethrowing, so the failed worker stops counting
                    // against the limit.
                    LimitedTaskDispatcher limited = (LimitedTaskDispatcher) this.target;
                    synchronized (limited.workerLock) {
                        LimitedTaskDispatcher.RUNNING_WORKERS.decrementAndGet(limited);
                    }
                    throw th;
                }
            }
            case 2:
                // Kind 2 hands the typeface to the holder's callback only when one is set; with no
                // callback the typeface is dropped.
                FontCallbackHolder callbackHolder = (FontCallbackHolder) this.payload;
                Typeface typeface = (Typeface) this.target;
                TypefaceCallback typefaceCallback = callbackHolder.callback;
                if (typefaceCallback != null) {
                    typefaceCallback.onTypefaceReady(typeface);
                }
                return;
            case 3:
                ((ValueConsumer) this.payload).accept(this.target);
                return;
            case 4:
                // Kind 4 blocks on the reference queue until the tracked set is empty. A dequeued
                // reference is cleared only if removing it from its set succeeds, so each
                // reference is handled once. An interrupt while waiting is caught, and the loop
                // checks the set again.
                ReferenceQueue referenceQueue = (ReferenceQueue) this.payload;
                while (!((Set) this.target).isEmpty()) {
                    try {
                        TrackedReference reference = (TrackedReference) referenceQueue.remove();
                        if (reference.references.remove(reference)) {
                            reference.clear();
                            reference.cleaner.getClass();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                return;
            case 5:
                // Kind 5 runs the callable and completes the source. A TaskException is passed
                // through unchanged, any other Exception is wrapped with a fixed message, and an
                // Error is not caught, so the source is left incomplete.
                Callable callable = (Callable) this.payload;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.target;
                Object result;
                try {
                    result = callable.call();
                } catch (TaskException e) {
                    taskCompletionSource.setException(e);
                    return;
                } catch (Exception e) {
                    taskCompletionSource.setException(new TaskException("Internal error has occurred when executing ML Kit tasks", e));
                    return;
                }
                taskCompletionSource.setResult(result);
                return;
            case 6:
                LanguageIdentifierHolder languageHolder = (LanguageIdentifierHolder) this.payload;
                TaskCompletionSource taskCompletionSource2 = (TaskCompletionSource) this.target;
                // Kind 6 releases one use of the shared language identifier; checkState throws if
                // releases outnumber uses. For example, a count of 2 drops to 1 and the identifier
                // stays open; the next release reaches 0, which must happen on the queue's worker
                // thread, and then closes the identifier and marks it unloaded.
                int remainingUses = languageHolder.useCount.decrementAndGet();
                Preconditions.checkState(remainingUses >= 0);
                if (remainingUses == 0) {
                    Preconditions.checkState(Thread.currentThread().equals(languageHolder.taskQueue.workerThread.get()));
                    ThickLanguageIdentifier thickLanguageIdentifier = languageHolder.identifier;
                    if (thickLanguageIdentifier != null) {
                        thickLanguageIdentifier.close();
                        languageHolder.identifier = null;
                    }
                    languageHolder.loaded.set(false);
                }
                zzrr.zza();
                taskCompletionSource2.setResult(null);
                return;
            case 7:
                SerialTaskQueue taskQueue = (SerialTaskQueue) this.payload;
                // Kind 7 claims the queue's worker slot; checkState fails if another thread
                // already holds it, so tasks run one at a time. The slot is released and
                // scheduleNext is called whether the runnable succeeds or throws. A cleanup
                // failure is attached as suppressed, so the original failure is what propagates.
                Preconditions.checkState(taskQueue.workerThread.getAndSet(Thread.currentThread()) == null);
                Runnable runnable = (Runnable) this.target;
                try {
                    runnable.run();
                } catch (Throwable failure) {
                    try {
                        taskQueue.workerThread.set(null);
                        taskQueue.scheduleNext();
                    } catch (Throwable cleanupFailure) {
                        failure.addSuppressed(cleanupFailure);
                    }
                    throw failure;
                }
                taskQueue.workerThread.set(null);
                taskQueue.scheduleNext();
                return;
            case 8:
                ((AuthStateCallback) this.payload).onAuthChanged((FirebaseAuth) this.target);
                return;
            case 9:
                ((VerificationCallbacks) this.payload).onVerificationFailed((CoreException) this.target);
                return;
            case 10:
                ((AuthUpdateCallback) this.payload).onAuthUpdated((FirebaseAuth) this.target);
                return;
            case 11:
                // Kind 11 forces a token refresh only when a user is signed in. A failed refresh
                // is reported to RefreshFailureListener, which receives this task.
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance(CoreApp.getInstance((String) this.payload));
                AuthUser user = firebaseAuth.currentUser;
                if (user != null) {
                    Task refreshTask = firebaseAuth.getAccessToken(user, true);
                    TokenRefresher.LOG.e("Token refreshing started");
                    refreshTask.addOnFailureListener(new RefreshFailureListener(this));
                }
                return;
            case 12:
                // If an Error escapes drainQueue, state is reset to 1 under the lock; left at 4,
                // every later drainQueue would return at once without running anything.
                try {
                    drainQueue();
                    return;
                } catch (Error error) {
                    synchronized (((OrderedExecutor) this.target).queue) {
                        ((OrderedExecutor) this.target).workerState = 1;
                        throw error;
                    }
                }
            case 13:
                // Kind 13 resolves both tokens on this thread, and calls ensureActive on the app,
                // before it sends the resumable request with them.
                ResumableRequest request = (ResumableRequest) this.payload;
                UploadTask uploadTask = (UploadTask) this.target;
                String authToken = TokenUtils.resolveAuthToken(uploadTask.authTokenProvider);
                String appCheckToken = TokenUtils.resolveAppCheckToken(uploadTask.appCheckTokenProvider);
                CoreApp app = uploadTask.storageRef.storage.app;
                app.ensureActive();
                request.performRequest(app.appContext, authToken, appCheckToken);
                return;
            case 14:
                // Kinds 14, 16, 20, 21 and 22 are timeout handlers: each logs its own code with
                // the async-timeout reason, then delivers TIMEOUT in the form its listener or task
                // expects.
                BillingConnection client = (BillingConnection) this.payload;
                BillingListener listener = (BillingListener) this.target;
                client.logResult(3, zzie.EXECUTE_ASYNC_TIMEOUT, BillingResults.TIMEOUT);
                listener.deliverResult(BillingResults.TIMEOUT);
                return;
            case 15:
                BillingConnection client2 = (BillingConnection) this.payload;
                ProductDetailsResponse productDetailsResponse = (ProductDetailsResponse) this.target;
                // Kind 15 sends the update to the broadcast manager's listener; if none is set,
                // the update is logged and dropped.
                if (client2.broadcastManager.listener != null) {
                    client2.broadcastManager.listener.onUpdated(productDetailsResponse, null);
                } else {
                    zzc.zzn("BillingClient", "No valid listener is set in BroadcastManager");
                }
                return;
            case 16:
                BillingConnection client3 = (BillingConnection) this.payload;
                BillingListener listener2 = (BillingListener) this.target;
                client3.logResult(13, zzie.EXECUTE_ASYNC_TIMEOUT, BillingResults.TIMEOUT);
                listener2.deliverStatus(BillingResults.TIMEOUT);
                return;
            case 17:
                ((BillingConnection) this.payload).handleQueryTimeout((BillingListener) this.target, BillingResults.TIMEOUT, zzie.EXECUTE_ASYNC_TIMEOUT, null);
                return;
            case 18:
                ((BillingConnection) this.payload).handleConsumeTimeout((BillingListener) this.target, BillingResults.TIMEOUT, zzie.EXECUTE_ASYNC_TIMEOUT, null);
                return;
            case 19:
                // Kind 19 is a timeout check: it does nothing if the future has already finished.
                // Otherwise it cancels the future with interruption, then runs the optional
                // onTimeout action.
                Future future = (Future) this.payload;
                if (future.isDone() || future.isCancelled()) {
                    return;
                }
                Runnable onTimeout = (Runnable) this.target;
                future.cancel(true);
                zzc.zzn("BillingClient", "Async task is taking too long, cancel it!");
                if (onTimeout != null) {
                    onTimeout.run();
                }
                return;
            case 20:
                BillingConnection client4 = (BillingConnection) this.payload;
                BillingListener listener3 = (BillingListener) this.target;
                client4.logResult(4, zzie.EXECUTE_ASYNC_TIMEOUT, BillingResults.TIMEOUT);
                ProductDetailsCallback productDetailsCallback = (ProductDetailsCallback) listener3.callback;
                ResultDispatcher.dispatch(BillingClientHelper.toResult(BillingResults.TIMEOUT), productDetailsCallback);
                return;
            case 21:
                BillingConnection client5 = (BillingConnection) this.payload;
                BillingTask billingTask = (BillingTask) this.target;
                client5.logResult(7, zzie.EXECUTE_ASYNC_TIMEOUT, BillingResults.TIMEOUT);
                billingTask.deliverProductDetails(BillingResults.TIMEOUT, new QueryResult(zzbt.zzk(), zzbt.zzk(), 12, false));
                return;
            case 22:
                BillingConnection client6 = (BillingConnection) this.payload;
                BillingListener listener4 = (BillingListener) this.target;
                client6.logResult(9, zzie.EXECUTE_ASYNC_TIMEOUT, BillingResults.TIMEOUT);
                listener4.deliverResults(BillingResults.TIMEOUT, zzbt.zzk());
                return;
            case 23:
                ((BillingConnection) this.payload).handleHistoryTimeout((BillingListener) this.target, BillingResults.TIMEOUT, zzie.EXECUTE_ASYNC_TIMEOUT, null);
                return;
            case 24:
                // Kind 24 posts itself on the view's next animation frame while the drag helper is
                // still settling. It repeats every frame until settling ends or the helper is
                // null.
                DragHelper dragHelper = ((SwipeDismissBehavior) this.target).dragHelper;
                if (dragHelper == null || !dragHelper.shouldContinueSettling()) {
                    return;
                }
                View view = (View) this.payload;
                view.postOnAnimation(this);
                return;
            case 25:
                ((View) this.payload).setLayoutParams((ViewGroup.LayoutParams) this.target);
                return;
            case 26:
                ((EditText) this.payload).removeTextChangedListener(((ClearTextIconDelegate) ((DelegateHolder) this.target).delegate).textWatcher);
                return;
            case 27:
                // The delegate is notified before popupShowing is updated, so during
                // onPopupStateChanged the field still holds the previous state.
                boolean isPopupShowing = ((AutoCompleteTextView) this.payload).isPopupShowing();
                DelegateHolder popupStateHolder = (DelegateHolder) this.target;
                ((DropdownIconDelegate) popupStateHolder.delegate).onPopupStateChanged(isPopupShowing);
                ((DropdownIconDelegate) popupStateHolder.delegate).popupShowing = isPopupShowing;
                return;
            case 28:
                ((AutoCompleteTextView) this.payload).removeTextChangedListener(((DropdownIconDelegate) ((DelegateHolder) this.target).delegate).textWatcher);
                return;
            default:
                ((EditText) this.payload).removeTextChangedListener(((PasswordIconDelegate) ((DelegateHolder) this.target).delegate).textWatcher);
                return;
        }
    }

    @Override
    public String toString() {
        // For kind 12 this shows the running task if there is one; otherwise it names the state: 1
        // IDLE, 2 QUEUING, 3 QUEUED, 4 RUNNING, and any other value "null". Other kinds use
        // Object.toString.
        switch (this.kind) {
            case 12:
                Runnable runnable = (Runnable) this.payload;
                if (runnable != null) {
                    return "SequentialExecutorWorker{running=" + runnable + "}";
                }
                StringBuilder sb = new StringBuilder("SequentialExecutorWorker{state=");
                int state = ((OrderedExecutor) this.target).workerState;
                sb.append(state != 1 ? state != 2 ? state != 3 ? state != 4 ? "null" : "RUNNING" : "QUEUED" : "QUEUING" : "IDLE");
                sb.append("}");
                return sb.toString();
            default:
                return super.toString();
        }
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked throwable is rethrown unchanged
        // without being declared.
        throw (T) thrown;
    }
}
