/*
 * Shared state for a counted language identifier. useCount tracks users, identifier stays null
 * until one is set, loaded records that load, and taskQueue is the serial queue it was given.
 */
package langid

import com.google.mlkit.nl.languageid.bundled.internal.ThickLanguageIdentifier
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import queue.SerialTaskQueue

/** A language identifier shared by counted users; the last release (DispatchTask kind 6) closes it. */
class LanguageIdentifierHolder(@JvmField val taskQueue: SerialTaskQueue) {
    @JvmField val useCount = AtomicInteger()
    @JvmField var identifier: ThickLanguageIdentifier? = null
    @JvmField val loaded = AtomicBoolean()
}
