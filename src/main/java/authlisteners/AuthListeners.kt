/*
 * Two single-method callbacks that receive the FirebaseAuth instance: one for sign-in state
 * changes, one for user or token updates.
 */
package authlisteners

import com.google.firebase.auth.FirebaseAuth

/** Told when the signed-in state changes. */
fun interface AuthStateCallback {
    fun onAuthChanged(auth: FirebaseAuth)
}

/** Told when the signed-in user or token is updated. */
fun interface AuthUpdateCallback {
    fun onAuthUpdated(auth: FirebaseAuth)
}
