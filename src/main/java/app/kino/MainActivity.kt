/*
 * Hosts a WebView that loads the bundled index.html and gives its script the Bridge as KinoNative.
 * Play and audio calls become intents that carry the page's strings to PlayerActivity or
 * AudioService. Ad calls go to Ads on the UI thread. onCreate adds the bridge, stores the WebView
 * in Native.web and creates Ads before it loads the page, so all of these are in place before the
 * page's script can call in.
 */
package app.kino

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/** The start: the page in a WebView, which drives the player, background audio and ads through KinoNative. */
class MainActivity : AppCompatActivity() {
    private lateinit var ads: Ads

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        // Added before loadUrl, because a WebView exposes an interface only to pages loaded after
        // it is added.
        web.addJavascriptInterface(Bridge(), "KinoNative")
        setContentView(web)
        Native.web = WeakReference(web)
        ads = Ads(this)
        web.loadUrl("file:///android_asset/index.html")
    }

    fun isTv() = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType ==
        Configuration.UI_MODE_TYPE_TELEVISION

    /** The page's calls, which come on a WebView thread. */
    inner class Bridge {
        @JavascriptInterface
        fun play(mode: String, json: String) = startActivity(
            Intent(this@MainActivity, PlayerActivity::class.java).putExtra("mode", mode).putExtra("json", json))

        @JavascriptInterface
        fun audio(cmd: String?, json: String?) {
            startService(Intent(this@MainActivity, AudioService::class.java).putExtra("cmd", cmd).putExtra("json", json))
        }

        @JavascriptInterface
        fun loadAd(npa: Boolean) = runOnUiThread { ads.load(npa) }

        @JavascriptInterface
        fun showAd(kind: String, npa: Boolean) = runOnUiThread { ads.show(kind, npa) }

        @JavascriptInterface
        fun privacy() = runOnUiThread { ads.privacy() }

        /**
         * Answered directly on the calling WebView thread, without posting to the UI thread.
         */
        @JavascriptInterface
        fun privacyNeeded() = ads.privacyNeeded
    }
}
