/*
 * Plays a list of audio channels in the background with a single ExoPlayer behind a Media3
 * session. Start intents may carry a JSON playlist under "json", which is loaded first, and then a
 * "cmd" of play, pause or stop. The player and session are created lazily on the first load and
 * reused afterwards. Player listeners send the current index and play state, or an error code, to
 * the page as "drive" events.
 */
package app.kino

import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import org.json.JSONObject

/**
 * Background audio playback: a Media3 MediaSessionService with its own ExoPlayer.
 * Playback state and errors are reported to the page as "drive" events.
 */
class AudioService : MediaSessionService() {
    private var session: MediaSession? = null
    private var player: ExoPlayer? = null

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        try {
            // The playlist is loaded before the command runs, so one intent can replace the list
            // and then pause or stop it.
            intent?.getStringExtra("json")?.let { load(JSONObject(it)) }
            when (intent?.getStringExtra("cmd")) {
                "play" -> player?.play()
                "pause" -> player?.pause()
                "stop" -> { player?.stop(); player?.clearMediaItems(); stopSelf() }
            }
        } catch (e: Exception) {
            // Report to the page instead of crashing.
            Native.emit("drive", JSONObject().put("error", e.message ?: "error"))
        }
        // If the system kills the service, it is not restarted automatically.
        return START_NOT_STICKY
    }

    /**
     * Returns the existing player if there is one, so the user agent passed on later loads is
     * ignored.
     */
    private fun ensure(ua: String): ExoPlayer {
        player?.let { return it }
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(ua)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
        // The true argument lets ExoPlayer manage audio focus, and the noisy-audio setting pauses
        // playback when output leaves headphones.
        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(http))
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // Audio only: video tracks are disabled.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build()
        // The list loops, so going past the last channel returns to the first.
        p.repeatMode = Player.REPEAT_MODE_ALL
        p.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = report()
            override fun onIsPlayingChanged(isPlaying: Boolean) = report()
            override fun onPlayerError(error: PlaybackException) {
                // The error event reports playing as false together with the index of the failing
                // item.
                Native.emit("drive", JSONObject().put("error", error.errorCodeName)
                    .put("index", p.currentMediaItemIndex).put("playing", false))
            }
        })
        player = p
        session = MediaSession.Builder(this, p).build()
        addSession(session!!)
        return p
    }

    private fun report() {
        val p = player ?: return
        // playWhenReady is reported rather than isPlaying, so a buffering player still reports
        // playing as true.
        Native.emit("drive", JSONObject().put("index", p.currentMediaItemIndex).put("playing", p.playWhenReady))
    }

    private fun load(d: JSONObject) {
        // A blank or missing "ua" falls back to the built-in default user agent.
        val p = ensure(d.optString("ua").ifEmpty { "VLC/3.0.20 LibVLC/3.0.20" })
        val arr = d.getJSONArray("channels")
        val items = ArrayList<MediaItem>().apply {
            for (i in 0 until arr.length()) {
                val ch = arr.getJSONObject(i)
                val meta = MediaMetadata.Builder().setTitle(ch.optString("name")).setArtist(getString(R.string.app_name)).apply {
                    val logo = ch.optString("logo")
                    // Artwork is set only for logos that start with http, which includes https.
                    if (logo.startsWith("http")) setArtworkUri(Uri.parse(logo))
                }.build()
                add(MediaItem.Builder().setMediaId(ch.optString("id")).setUri(ch.getString("url")).setMediaMetadata(meta).build())
            }
        }
        // An empty channel list leaves the current playback unchanged.
        if (items.isEmpty()) return
        // The requested index is clamped into range; for example, 5 with three channels becomes 2,
        // and -1 becomes 0.
        val index = d.optInt("index", 0).coerceIn(0, items.size - 1)
        p.setMediaItems(items, index, C.TIME_UNSET)
        p.prepare()
        p.play()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val p = player
        // The service keeps running after the task is swiped away only while a non-empty list is
        // set to play.
        if (p == null || !p.playWhenReady || p.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        session?.release()
        player?.release()
        session = null
        player = null
        super.onDestroy()
    }
}
