/*
 * Replays the page's audio calls into a single AudioService built with Robolectric, and reads what
 * it plays from the page's "drive" events. A two-channel playlist from the loopback Media server
 * plays in the background, then pause and stop are sent as later commands. Other tests check the
 * clamped index and a channel with no URL. The service is destroyed after each test.
 */
package app.kino

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {
    private val page by lazy { Page() }
    private var service: ServiceController<AudioService>? = null

    /** Media3 allows one live session of an id at a time. */
    @After fun end() { service?.destroy() }

    /** Sends the page's audio(cmd, json) to AudioService, as the system would. */
    private fun audio(cmd: String?, json: JSONObject?): AudioService {
        page.bridge.audio(cmd, json?.toString())
        // The newest start is the bridge's: the service starts itself too, once it plays.
        val intent = generateSequence { shadowOf(page.main).nextStartedService }.last()
        val s = service ?: Robolectric.buildService(AudioService::class.java, intent).create().also { service = it }
        // create() runs only onCreate, so each intent is delivered to onStartCommand by hand.
        s.get().onStartCommand(intent, 0, 1)
        return s.get()
    }

    private fun playlist(index: Int, vararg urls: String?) = JSONObject().put("ua", "").put("index", index)
        .put("channels", JSONArray(urls.mapIndexed { i, url -> JSONObject().put("id", "$i").put("name", "Radio $i").put("url", url) }))

    @Test fun audioPlaysAPlaylistInTheBackground() = Media().use { media ->
        val audio = audio(null, playlist(1, media.url, media.url))
        assertEquals(1, audio.sessions.size)
        assertEquals(1, page.await("drive") { it.optBoolean("playing") }.getInt("index"))
        assertEquals(listOf("VLC/3.0.20 LibVLC/3.0.20"), media.agents.distinct())
        audio("pause", null)
        page.until { !page.events("drive").last().getBoolean("playing") }
        audio("stop", null)
        assertEquals(0, audio.sessions.single().player.mediaItemCount)
        assertTrue(shadowOf(audio).isStoppedBySelf)
    }

    @Test fun theIndexIsHeldToTheList() = Media().use { media ->
        audio("play", playlist(7, media.url, media.url))
        // An index of 7 on a two-channel list is played as 1, the last index.
        assertEquals(1, page.await("drive").getInt("index"))
    }

    @Test fun aChannelWithNoUrlIsSentAsAnError() {
        // JSONObject.put with a null value drops the key, so this channel has no url at all.
        audio("play", playlist(0, null))
        assertTrue(page.await("drive").has("error"))
    }
}
