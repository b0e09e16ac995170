/*
 * A phone-verification failure callback that takes a CoreException, and a signed-in user known by
 * uid.
 */
package phoneauth

import firebasecore.CoreException

/** Told when a phone verification fails. */
fun interface VerificationCallbacks {
    fun onVerificationFailed(exception: CoreException)
}

/** A signed-in user. */
class AuthUser(@JvmField val uid: String)
