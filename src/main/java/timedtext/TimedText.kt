/*
 * Carries one timed-text request to a bridge. TimedTextTask keeps the embed and timed-text URLs
 * with an optional user agent and cookies, and passes them on unchanged when run.
 */
package timedtext

/** Asked to fetch the timed text of an embedded video. */
fun interface TimedTextBridge {
    fun onTimedTextRequested(embedUrl: String, timedTextUrl: String, userAgent: String?, cookies: String?)
}

/** Hands one timed-text request to the bridge. */
class TimedTextTask(
    private val bridge: TimedTextBridge,
    private val embedUrl: String,
    private val timedTextUrl: String,
    private val userAgent: String?,
    private val cookies: String?,
) : Runnable {
    override fun run() = bridge.onTimedTextRequested(embedUrl, timedTextUrl, userAgent, cookies)
}
