/*
 * A single-method event consumer and the typed event, with its payload, that it receives.
 */
package dispatch

/** Takes events. */
fun interface EventConsumer {
    fun onEvent(event: EventData)
}

/** An event of a type, with its payload. */
data class EventData(val type: String, val payload: Any?)
