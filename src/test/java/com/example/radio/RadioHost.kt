/*
 * The rule's before must run before the activity binds, so tests give it a lower rule order than
 * the compose rule. A test then calls deliverStarts after each action that starts the service, and
 * play when it needs sound. after tears down both the service and any server that play opened.
 */
package com.example.radio

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Does what Android does for MainActivity and Robolectric does not: puts the real RadioService behind
 * its bindService and hands the service the commands sent to it with startService. The service is
 * destroyed after each test, since media3 keeps session ids in a static map.
 */
class RadioHost : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var controller: ServiceController<RadioService>
    val service: RadioService get() = controller.get()
    /**
     * Reads the service's private field named player by reflection, so renaming that field or
     * changing its type breaks every test that uses this.
     */
    val player: ExoPlayer
        get() = RadioService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(service) as ExoPlayer
    private var server: HttpServer? = null

    override fun before() {
        controller = Robolectric.buildService(RadioService::class.java).create()
        // Only an intent naming RadioService explicitly gets this binder; the binder comes from
        // calling onBind once on the service built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, RadioService::class.java), ComponentName(app, RadioService::class.java), service.onBind(null)
        )
    }

    /** Delivers every command started since the last call; returns them. */
    fun deliverStarts(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()
        .onEach { service.onStartCommand(it, 0, 1) }

    fun bridge(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface("AndroidRadio") as MainActivity.JSBridge

    /** Plays a minute of silence, served as a WAV on 127.0.0.1, through the page's bridge. */
    fun play(activity: MainActivity, stationId: String) {
        // The header describes mono 16-bit PCM at 8000 Hz, which is 16000 bytes a second, so
        // 960000 data bytes last 60 seconds. The RIFF size is 36 plus the data size because it
        // counts everything after its own 8 bytes.
        val size = 960_000
        val wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(size).array()
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // when the stream address is built.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, wav.size.toLong()); it.responseBody.use { out -> out.write(wav) } }
            start()
        }
        bridge(activity).playChannel("http://127.0.0.1:${server!!.address.port}/$stationId.wav", stationId)
        // Each round that finds the service not yet playing advances the main looper by 1 ms and
        // sleeps 5 ms of real time so the player's background loading can progress. The method
        // returns after 1000 rounds whether or not playback started.
        repeat(1000) {
            if (!service.isPlaying) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)).also { Thread.sleep(5) }
        }
    }

    override fun after() {
        controller.destroy()
        // The server is null unless play ran in this test.
        server?.stop(0)
    }
}
