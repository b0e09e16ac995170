// Stand-in for Material Components' SwipeDismissBehavior (not served here): only the drag helper that
// DispatchTask kind 24 reads.
package com.google.android.material.behavior;

import dragging.DragHelper;

public class SwipeDismissBehavior {
    public DragHelper dragHelper;
}
