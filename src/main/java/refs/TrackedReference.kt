/*
 * A phantom reference that registers itself in a shared set when it is created.
 */
package refs

import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue

/** A phantom reference kept in [references] until its referent is collected and it is handled. */
class TrackedReference(
    referent: Any,
    queue: ReferenceQueue<Any>,
    @JvmField val references: MutableSet<TrackedReference>,
    @JvmField val cleaner: Any?,
) : PhantomReference<Any>(referent, queue) {
    init {
        // Being in the set keeps this reference reachable, so it can still be enqueued after its
        // referent is collected; it stays there until removed.
        references.add(this)
    }
}
