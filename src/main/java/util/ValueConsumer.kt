/*
 * A single-method consumer of one untyped value, which may be null.
 */
package util

/** Takes a value. */
fun interface ValueConsumer {
    fun accept(value: Any?)
}
