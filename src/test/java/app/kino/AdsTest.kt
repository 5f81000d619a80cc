/*
 * Drives Ads through the KinoNative bridge under Robolectric with the stub ad SDK, and reads back
 * the "ad" events the page is sent. The tests expect a first show to find nothing loaded and close
 * unshown. The stub then answers the load on the main looper, so the next show plays, and a
 * rewarded one also earns. Other tests cover refusal on a TV or on a finishing activity, loads
 * spaced 30 seconds apart, and privacy options once consent has been asked.
 */
package app.kino

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val page by lazy { Page() }

    /** Asks the page's showAd(kind) and gives the closed event's shown and earned. */
    private fun show(kind: String): Pair<Boolean, Boolean> {
        // Counts the earlier ad events, so the wait ends on the event this show causes.
        val sent = page.events("ad").size
        page.bridge.showAd(kind, true)
        page.until { page.events("ad").size > sent }
        val closed = page.events("ad").last()
        assertEquals("closed", closed.getString("event"))
        return closed.getBoolean("shown") to closed.getBoolean("earned")
    }

    /** Lets the ad loads that were asked for answer. */
    private fun idle() = shadowOf(page.main.mainLooper).idle()

    @Test fun interstitialShowsOnceReady() {
        assertEquals(false to false, show("interstitial"))
        idle()
        assertEquals(true to false, show("interstitial"))
    }

    @Test fun rewardedShowsOnceReadyAndEarns() {
        assertEquals(false to false, show("rewarded"))
        idle()
        assertEquals(true to true, show("rewarded"))
    }

    @Test fun showsAreRefusedOnATvAndWhileFinishing() {
        show("interstitial")
        idle()
        val modes = shadowOf(page.main.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
        modes.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(false to false, show("interstitial"))
        modes.setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        page.main.finish()
        assertEquals(false to false, show("interstitial"))
    }

    @Test fun loadsOfEitherKindAre30SecondsApart() {
        page.bridge.loadAd(true)
        idle()
        // Page.until moves the clock only in 10 ms steps, far short of 30 s, so no rewarded load
        // is made here; the interstitial that loadAd fetched is still waiting to be shown.
        assertEquals(false to false, show("rewarded"))
        idle()
        assertEquals(false to false, show("rewarded"))
        assertEquals(true to false, show("interstitial"))
    }

    @Test fun privacyOptionsAreOfferedOnceConsentIsAsked() {
        assertFalse(page.bridge.privacyNeeded())
        page.bridge.loadAd(true)
        assertTrue(page.bridge.privacyNeeded())
        page.bridge.privacy()
    }
}
