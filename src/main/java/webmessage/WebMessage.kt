/*
 * A page-posted message with a typed payload, plus the listener and port types through which such
 * messages arrive.
 */
package webmessage

import android.net.Uri
import android.webkit.WebView

/** A message posted from a page; type 0 is text. */
class WebMessage(val data: String?, val type: Int = 0) {
    /**
     * Throws IllegalStateException naming both types, for example expected 0, got 1.
     */
    fun checkType(expected: Int) = check(type == expected) { "Wrong data accessor type detected. Expected $expected, got $type" }
}

/** Told of messages that a page posts. */
interface WebMessageListener {
    fun onPostMessage(view: WebView, message: WebMessage, uri: Uri, isMainFrame: Boolean, ports: WebMessagePorts)
}

/** The ports sent with a message. */
class WebMessagePorts
