/*
 * Resolves the auth and App Check tokens through one helper that treats a missing provider and a
 * provider that throws alike.
 */
package tokenutil

import java.util.concurrent.Callable

/** Gets tokens from their providers; null when there is none or it fails, so the request goes without. */
object TokenUtils {
    @JvmStatic
    fun resolveAuthToken(provider: Callable<String>?) = resolve(provider)

    @JvmStatic
    fun resolveAppCheckToken(provider: Callable<String>?) = resolve(provider)

    private fun resolve(provider: Callable<String>?): String? = try {
        provider?.call()
    } catch (e: Exception) {
        null
    }
}
