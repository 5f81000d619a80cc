/*
 * Opens PlayerActivity as the page does and checks it in two ways: through its views, with the
 * player view first and the info text second, and through the events the page is sent. Streams
 * come from the loopback Media server. The tests cover a video playing to its end with the given
 * User-Agent, the start-position rule, channel zapping with wrap-around, and a stream that fails.
 */
package app.kino

import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val page by lazy { Page() }

    /** Opens PlayerActivity as the page's play(mode, json) does. */
    private fun play(mode: String, json: JSONObject) = page.bridge.play(mode, json.toString()).let {
        // Takes the intent the bridge started from MainActivity and runs the activity through
        // create, start and resume.
        Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(page.main).nextStartedActivity).setup()
    }

    private fun PlayerActivity.part(i: Int) = (requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(i)
    private fun PlayerActivity.info() = (part(1) as TextView).text.toString()

    @Test fun videoPlaysToItsEndAndReports() = Media().use { media ->
        val player = play("vod", JSONObject().put("url", media.url).put("title", "Film").put("sub", "One")
            .put("key", "k").put("ua", "KinoTest"))
        // Title and sub are joined by two spaces on each side of a middle dot.
        assertEquals("Film  ·  One", player.get().info())
        val end = page.await("progress") { it.getBoolean("done") }
        assertEquals("k", end.getString("key"))
        assertTrue(end.getDouble("dur") > 0 && end.getDouble("pos") == end.getDouble("dur"))
        assertTrue(player.get().isFinishing)
        assertEquals(listOf("KinoTest"), media.agents.distinct())
        // Closing the activity is what sends the page its closed event.
        player.pause().stop().destroy()
        assertEquals("vod", page.await("closed").getString("mode"))
    }

    @Test fun videoSeeksToItsStartOnlyPastOneSecond() = Media().use { media ->
        for ((start, pos) in listOf(1.0 to 0L, 2.5 to 2500L)) {
            val player = play("vod", JSONObject().put("url", media.url + "x").put("start", start)).get()
            assertEquals(pos, (player.part(0) as PlayerView).player!!.currentPosition)
        }
    }

    private fun channels(media: Media) = JSONArray(listOf("a", "b", "c").mapIndexed { i, id ->
        JSONObject().put("id", id).put("num", "${i + 1}").put("name", id.uppercase()).put("url", media.url)
    })

    /** Presses [key] with the controller hidden, and gives the index of the channel the page is told of. */
    private fun PlayerActivity.zap(key: Int): Int {
        (part(0) as PlayerView).hideController()
        val sent = page.events("channel").size
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        page.until { page.events("channel").size > sent }
        return page.events("channel").last().getInt("index")
    }

    @Test fun liveTvPlaysAChannelAndZaps() = Media().use { media ->
        val player = play("live", JSONObject().put("channels", channels(media)).put("index", 1)).get()
        assertEquals("2  B", player.info())
        assertEquals("b", page.await("channel").getString("id"))
        // DPAD_DOWN and CHANNEL_DOWN add one to the index, and DPAD_UP and CHANNEL_UP subtract
        // one: here 1 becomes 2, then 2 becomes 1.
        assertEquals(2, player.zap(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(1, player.zap(KeyEvent.KEYCODE_CHANNEL_UP))
    }

    @Test fun liveChannelsWrapAtBothEnds() = Media().use { media ->
        val player = play("live", JSONObject().put("channels", channels(media)).put("index", 0)).get()
        // With three channels, subtracting one from 0 wraps to 2, and adding one to 2 wraps to 0.
        assertEquals(2, player.zap(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(0, player.zap(KeyEvent.KEYCODE_CHANNEL_DOWN))
    }

    @Test fun aStreamThatFailsIsShownAndSent() = Media().use { media ->
        val player = play("vod", JSONObject().put("url", media.url + "x"))
        val error = page.await("error")
        // The 404 for /a.wavx comes back as Media3's bad-HTTP-status error code name.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString("message"))
        assertEquals("vod", error.getString("mode"))
        assertTrue(player.get().info().startsWith("This won't play: "))
    }
}
