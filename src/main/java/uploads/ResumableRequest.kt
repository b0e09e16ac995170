/*
 * Sends one POST with headers only and keeps either the HTTP status or the IOException it hit.
 * Callers read resultCode and exception afterwards; resultCode stays 0 on failure.
 */
package uploads

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A POST to the storage server; keeps its response code, or the IOException. */
class ResumableRequest(private val url: URL) {
    var resultCode = 0
    var exception: IOException? = null

    fun performRequest(context: Context, authToken: String?, appCheckToken: String?) {
        try {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // A token abc goes out as "Firebase abc"; a null token sends no header at all.
            authToken?.let { connection.setRequestProperty("Authorization", "Firebase $it") }
            appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
            resultCode = connection.responseCode
            connection.disconnect()
        } catch (e: IOException) {
            exception = e
        }
    }
}
