/*
 * Pairs an event destination with a payload kind; withPayloadKind changes only the kind and keeps
 * the destination.
 */
package events

import kinds.PayloadKind

/** Where events go, and of what payload kind. */
data class EventRecord(val destination: String, val payloadKind: PayloadKind) {
    fun withPayloadKind(kind: PayloadKind) = copy(payloadKind = kind)
}
