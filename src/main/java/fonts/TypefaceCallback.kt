/*
 * A single-method callback that receives a requested typeface once it is ready.
 */
package fonts

import android.graphics.Typeface

/** Told when a requested typeface is ready. */
fun interface TypefaceCallback {
    fun onTypefaceReady(typeface: Typeface)
}
