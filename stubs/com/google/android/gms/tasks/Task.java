// Stand-in for Google Play services' Task (not served here): completes once, with a result or an exception;
// failure listeners run on the thread that fails it, or at once when it has already failed.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    /**
     * Returns null before completion and after failure, unlike Play services' Task, which throws
     * IllegalStateException or RuntimeExecutionException there.
     */
    public synchronized T getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    void complete(T result, Exception exception) {
        synchronized (this) {
            this.complete = true;
            this.result = result;
            this.exception = exception;
        }
        if (exception != null) {
            failureListeners.forEach(listener -> listener.onFailure(exception));
        }
    }
}
