/*
 * Starts MainActivity through Page, prints what it shows, and checks three things: the loaded
 * asset URL, the WebView as the content view's first child, and JavaScript being on.
 */
package app.kino

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The README's start: it prints what MainActivity shows. */
    @Test fun startLoadsThePageWithItsBridge() {
        val page = Page()
        val url = shadowOf(page.web).lastLoadedUrl
        // assets.open throws if index.html is not packaged, so the test fails here before any
        // assertion runs.
        println("MainActivity loaded $url (${page.main.assets.open("index.html").available()} bytes), " +
            "Native.web holds its ${page.web.javaClass.simpleName}, KinoNative is ${page.bridge.javaClass.name}")
        assertEquals("file:///android_asset/index.html", url)
        assertEquals(page.web, page.main.requireViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
        assertTrue(page.web.settings.javaScriptEnabled)
    }
}
