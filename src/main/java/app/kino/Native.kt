package app.kino

import android.webkit.WebView
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Pushes playback and ad-lifecycle events to the page through the held WebView.
 */
object Native {
    /**
     * Held weakly so a destroyed WebView can be collected. Events are dropped once it is gone.
     */
    var web = WeakReference<WebView?>(null)

    fun emit(event: String, data: JSONObject) {
        val w = web.get() ?: return
        // The guard skips the call when the page has not defined the handler.
        w.post { w.evaluateJavascript("window.KinoNativeEvents && KinoNativeEvents.on(${JSONObject.quote(event)},$data)", null) }
    }

    /** Ad lifecycle events back to the page. */
    fun adEvent(data: JSONObject) {
        val w = web.get() ?: return
        w.post { w.evaluateJavascript("window.KinoAdEvent && KinoAdEvent($data)", null) }
    }
}
