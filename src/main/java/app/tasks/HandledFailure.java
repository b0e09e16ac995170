/*
 * Pairs a failure cause with a handled flag stored as a volatile int (1 or 0), so HANDLED_UPDATER
 * can change it atomically; toString shows the class name and cause.
 */
package app.tasks;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class HandledFailure {
    public static final AtomicIntegerFieldUpdater HANDLED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(HandledFailure.class, "_handled$volatile");
    public final Throwable cause;
    private volatile int _handled$volatile;

    public HandledFailure(boolean handled, Throwable cause) {
        this.cause = cause;
        this._handled$volatile = handled ? 1 : 0;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '[' + this.cause + ']';
    }
}
