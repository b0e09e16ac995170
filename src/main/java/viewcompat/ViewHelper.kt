package viewcompat

import android.view.View
import java.util.WeakHashMap

/** Per-view state, kept no longer than its view. */
object ViewHelper {
    @JvmField val VIEW_REGISTRY = WeakHashMap<View, Any>()
}
