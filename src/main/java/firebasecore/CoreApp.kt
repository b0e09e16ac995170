/*
 * Keeps named CoreApps in a process-wide concurrent registry. getInstance finds one by name or
 * throws IllegalStateException. After delete, the name is gone and ensureActive throws
 * IllegalStateException.
 */
package firebasecore

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** A failure of the core. */
class CoreException(message: String) : Exception(message)

/** An app registered under a name, usable until deleted. */
class CoreApp private constructor(@JvmField val appContext: Context, private val name: String) {
    @Volatile private var deleted = false

    fun ensureActive() = check(!deleted) { "CoreApp $name was deleted" }

    fun delete() {
        deleted = true
        APPS.remove(name)
    }

    companion object {
        private val APPS = ConcurrentHashMap<String, CoreApp>()

        /**
         * Registering a name again replaces the earlier app in the registry without marking it
         * deleted.
         */
        @JvmStatic
        fun initialize(context: Context, name: String) = CoreApp(context, name).also { APPS[name] = it }

        @JvmStatic
        fun getInstance(name: String) = APPS[name] ?: throw IllegalStateException("CoreApp $name doesn't exist")
    }
}
