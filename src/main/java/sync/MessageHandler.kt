/*
 * A single-method task that does its work on request and may return a result.
 */
package sync

/** Does its work when asked. */
fun interface MessageHandler {
    fun execute(): Any?
}
