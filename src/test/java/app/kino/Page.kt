/*
 * Page builds MainActivity with Robolectric, takes the WebView from Native.web along with its
 * KinoNative bridge, and records each script the app evaluates in that WebView. until drives the
 * main looper and the clock while it collects those scripts. events parses the recorded calls back
 * to JSON, and await joins the two. Media serves audio over loopback HTTP for the playback tests.
 */
package app.kino

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** MainActivity as the app starts it, its KinoNative bridge, and every script its page gets, in order. */
class Page {
    val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val web = Native.web.get()!!
    val bridge = shadowOf(web).getJavascriptInterface("KinoNative") as MainActivity.Bridge
    private val scripts = mutableListOf<String>()

    /** Runs the main looper's due tasks one at a time, moving the clock on with real time, for 10 s at most, until [done] holds. */
    fun until(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            do {
                val js = shadowOf(web).lastEvaluatedJavascript
                // Compared by identity, so a new string with the same text still counts, while the
                // unchanged last script is not added twice.
                if (js != null && js !== scripts.lastOrNull()) scripts += js
            } while (!looper.isIdle && looper.runOneTask() == Unit)
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; the page got $scripts" }
            // The real sleep gives other threads, such as the Media server's, time to work; the
            // clock step then brings delayed main-looper tasks due.
            Thread.sleep(10)
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        }
    }

    /** The data of each event [name] from Native.emit, or of each Native.adEvent for "ad". */
    fun events(name: String): List<JSONObject> {
        val call = if (name == "ad") "KinoAdEvent(" else "KinoNativeEvents.on(\"$name\","
        // For "drive", the script KinoNativeEvents.on("drive",{"index":1}) gives {"index":1}: the
        // text after the last call prefix, less its closing parenthesis.
        return scripts.mapNotNull { if (call in it) JSONObject(it.substringAfterLast(call).dropLast(1)) else null }
    }

    /** Waits for the event [name] that [test] accepts, and gives the newest such. */
    fun await(name: String, test: (JSONObject) -> Boolean = { true }): JSONObject {
        until { events(name).any(test) }
        return events(name).last(test)
    }
}

/** Serves a short silent WAV from 127.0.0.1 at [url], answers 404 to other paths, and keeps each User-Agent. */
class Media : AutoCloseable {
    val agents = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * A 44-byte RIFF header for 16-bit mono PCM at 8000 Hz, with byte rate 16000 = 8000 × 2 and
     * block align 2, then 8000 zero bytes, which is half a second of silence.
     */
    private val wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(36 + 8000).put("WAVEfmt ".toByteArray()).putInt(16)
        putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        put("data".toByteArray()).putInt(8000)
    }.array()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            agents += x.requestHeaders.getFirst("User-Agent")
            val found = x.requestURI.path == "/a.wav"
            // A length of -1 sends the 404 with no body.
            x.sendResponseHeaders(if (found) 200 else 404, if (found) wav.size.toLong() else -1)
            if (found) x.responseBody.write(wav)
            x.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/a.wav"

    override fun close() = server.stop(0)
}
