/*
 * Declares an Observer subtype that adds no methods of its own.
 */
package app.tasks;

public interface CallbackObserver extends Observer {
}
