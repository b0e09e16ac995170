/*
 * Logs token-refresh failures through java.util.logging. RefreshFailureListener reports each
 * failure at severe level through the shared LOG.
 */
package services

import app.tasks.DispatchTask
import com.google.android.gms.tasks.OnFailureListener
import java.util.logging.Logger

/** Refreshes the token of an app's signed-in user (DispatchTask kind 11); LOG reports it. */
class TokenRefresher {
    /** Error lines through java.util.logging. */
    class Log(private val logger: Logger) {
        fun e(message: String) = logger.severe(message)
    }

    companion object {
        @JvmField val LOG = Log(Logger.getLogger(TokenRefresher::class.java.name))
    }
}

/** Logs a failed token refresh with the name of the app, the refresh task's payload. */
class RefreshFailureListener(private val refreshTask: DispatchTask) : OnFailureListener {
    /**
     * A null exception message prints as "null", giving a line like "Failed to refresh token for
     * name: null".
     */
    override fun onFailure(e: Exception) = TokenRefresher.LOG.e("Failed to refresh token for ${refreshTask.payload}: ${e.message}")
}
