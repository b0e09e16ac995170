/*
 * Slides a view horizontally to a target left with an OverScroller, one step per call.
 */
package dragging

import android.view.View
import android.widget.OverScroller

/** Settles a view at a new left, a frame at a time (DispatchTask kind 24). */
class DragHelper(private val view: View) {
    private val scroller = OverScroller(view.context)

    /**
     * From left 100 to 40 the scroll starts at x 100 with a distance of -60 and no vertical part.
     */
    fun settleAt(left: Int) = scroller.startScroll(view.left, 0, left - view.left, 0)

    /** Moves the view one step on; true while it is still settling. */
    fun shouldContinueSettling(): Boolean {
        val settling = scroller.computeScrollOffset()
        // Offsets by the gap to the scroller's position: at left 100 with currX 70, the view moves
        // by -30.
        view.offsetLeftAndRight(scroller.currX - view.left)
        return settling
    }
}
