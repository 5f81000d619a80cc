/*
 * Full-screen ExoPlayer activity configured from a JSON string in the intent, running in "live" or
 * "vod" mode. Live mode plays one entry of a channel list at a time and switches entries with up
 * and down keys. Vod mode plays one URL, resumes from a start offset and reports progress every 10
 * seconds, on stop, on destroy and at the end. Events are passed to Native.emit, and the
 * main-thread handler ui holds every delayed caption clear and progress tick, so onDestroy can
 * cancel them all before releasing the player.
 */
package app.kino

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {
    private lateinit var player: ExoPlayer
    private lateinit var view: PlayerView
    private lateinit var info: TextView
    private var mode = "vod"
    private var index = 0
    private lateinit var data: JSONObject
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 10 seconds once started; it is only started in vod mode.
     */
    private val tick = object : Runnable {
        override fun run() { report(false); ui.postDelayed(this, 10_000) }
    }

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        mode = intent.getStringExtra("mode") ?: "vod"
        data = JSONObject(intent.getStringExtra("json") ?: "{}")

        // All HTTP requests for media use this user agent, taken from the JSON when it has a "ua"
        // key.
        val ua = data.optString("ua", "VLC/3.0.20 LibVLC/3.0.20")
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(ua)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
        player = ExoPlayer.Builder(this,
            DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        )
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(http))
            .build()

        view = PlayerView(this).apply {
            setPlayer(this@PlayerActivity.player)
            keepScreenOn = true
            setShowSubtitleButton(true)
            controllerShowTimeoutMs = 4000
        }
        info = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 22f
            setPadding(48, 36, 48, 0)
            setShadowLayer(8f, 0f, 2f, Color.BLACK)
        }
        setContentView(FrameLayout(this).apply {
            addView(view); addView(info)
        })

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                info.text = "This won't play: " + (error.cause?.message ?: error.errorCodeName)
                Native.emit("error", JSONObject().put("message", error.errorCodeName).put("mode", mode))
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Reporting with done set makes the saved position equal the duration before the
                // activity closes.
                if (state == Player.STATE_ENDED && mode == "vod") { report(true); finish() }
            }
        })

        if (mode == "live") {
            index = data.optInt("index", 0)
            playChannel()
        } else {
            val title = data.optString("title")
            val sub = data.optString("sub")
            info.text = title + if (sub.isNotEmpty()) "  ·  " + sub else ""
            player.setMediaItem(MediaItem.fromUri(data.getString("url")))
            player.prepare()
            val resume = data.optDouble("start", 0.0)
            // The start value is in seconds, so 90.5 seeks to 90500 ms; values of 1 second or less
            // play from the beginning.
            if (resume > 1.0) player.seekTo((resume * 1000).toLong())
            player.playWhenReady = true
            // Hides the title caption after 5 seconds.
            ui.postDelayed({ info.text = "" }, 5000)
            ui.postDelayed(tick, 10_000)
        }
    }

    private fun playChannel() {
        val chans = data.getJSONArray("channels")
        // With an empty list nothing is loaded and the current playback is left as it is.
        if (chans.length() == 0) return
        // Wrap around at both ends of the channel list
        index = (index + chans.length()) % chans.length()
        // With 5 channels, an index of -1 becomes 4 and 5 becomes 0, which covers the single step
        // each key press makes.
        val c = chans.getJSONObject(index)
        info.text = c.optString("num", "") + "  " + c.optString("name")
        player.setMediaItem(MediaItem.fromUri(c.getString("url")))
        player.prepare()
        player.playWhenReady = true
        Native.emit("channel", JSONObject().put("id", c.optString("id")).put("index", index))
        // Hides the channel caption after 4 seconds.
        ui.postDelayed({ info.text = "" }, 4000)
    }

    @OptIn(UnstableApi::class)
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Channel keys are taken only on key down in live mode and while the controller is not
        // fully shown, so controller navigation still gets the d-pad.
        if (mode == "live" && event.action == KeyEvent.ACTION_DOWN && !view.isControllerFullyVisible) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { index--; playChannel(); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { index++; playChannel(); return true }
            }
        }
        // Keys go to the player view first, and to the activity's default handling only if the
        // view does not consume them.
        return view.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    private fun report(done: Boolean) {
        if (mode != "vod") return
        // An unknown or non-positive duration is reported as 0; positions are converted from
        // milliseconds to seconds.
        val dur = player.duration.let { if (it > 0) it else 0L }
        Native.emit("progress", JSONObject()
            .put("key", data.optString("key"))
            .put("pos", (if (done) dur else player.currentPosition) / 1000.0)
            .put("dur", dur / 1000.0)
            .put("done", done))
    }

    /**
     * The position is saved before pausing whenever the activity leaves the screen.
     */
    override fun onStop() { super.onStop(); report(false); player.pause() }
    override fun onDestroy() {
        // Pending callbacks are removed first so the tick cannot run against a released player,
        // and report runs before release because it reads the player's position.
        ui.removeCallbacksAndMessages(null); report(false); player.release()
        Native.emit("closed", JSONObject().put("mode", mode))
        super.onDestroy()
    }
}
