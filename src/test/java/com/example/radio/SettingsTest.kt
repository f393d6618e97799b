/*
 * Drives the Settings screen of MainActivity with native graphics. It checks that Back starts the
 * service again and resumes the playing station, and that the sleep timer sends SET_SLEEP_TIMER
 * commands and stops playback when the time is up. It also checks that dark mode persists through
 * ThemeDataStore, that the changelog dialog opens and closes, and that update checks toast each
 * result. Polling loops advance the main looper and also sleep real time, because DataStore writes
 * and update reads finish off the main thread.
 */
package com.example.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.radio.data.datastore.ThemeDataStore
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule(order = 0) val host = RadioHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Advances the main looper's clock by ms, so callbacks posted with delays up to that point
     * run.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Draws the screen and reads the colour behind the page. */
    private fun isDark(activity: MainActivity): Boolean {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples one pixel at the horizontal centre, two pixels above the bottom edge. A
        // luminance below 0.5 counts as dark: black gives 0 and white gives 1.
        return Color.luminance(bitmap.getPixel(view.width / 2, view.height - 2)) < 0.5f
    }

    private fun openSettings() = compose.onNodeWithText("Settings").performClick()

    private fun chooseSleepTimer(shown: String, choice: String) {
        compose.onNodeWithText(shown).performClick()
        // The choice text can match more than one node, and the last match is the one clicked.
        compose.onAllNodesWithText(choice).onLast().performClick()
    }

    @Test
    fun backFromSettingsStartsTheServiceAndResumesThePlayingStation() {
        openSettings()
        compose.onNodeWithText("View Changelog").assertExists()
        // Drains the start sent at launch, so the single() below sees only the command that Back
        // sends.
        host.deliverStarts()
        host.play(compose.activity, "jazz")
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("About").assertExists()
        assertEquals(RadioService::class.java.name, host.deliverStarts().single().component?.className)
        assertEquals("javascript:onResumePlayback('jazz')", shadowOf(compose.activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun sleepTimerStopsPlaybackAndTheServiceWhenTheTimeIsUpAndOffCancelsIt() {
        host.play(compose.activity, "jazz")
        openSettings()
        // Clears start commands queued earlier, so the next single() sees only the timer command.
        host.deliverStarts()
        chooseSleepTimer("Off", "5 minutes")
        assertEquals("Sleep timer set for 5 minutes", ShadowToast.getTextOfLatestToast())
        val command = host.deliverStarts().single()
        assertEquals("SET_SLEEP_TIMER", command.action)
        assertEquals(5, command.getIntExtra("minutes", 0))
        // At 4 minutes the 5-minute timer has not fired yet. Turning it off and then idling 2 more
        // minutes carries the clock past the original deadline, so playback still running proves
        // that Off cancelled it.
        idle(4 * 60_000)
        chooseSleepTimer("5 minutes", "Off")
        assertEquals("Sleep timer off", ShadowToast.getTextOfLatestToast())
        // The Off choice sends 0 minutes; the default of -1 makes a missing extra fail the check.
        assertEquals(0, host.deliverStarts().single().getIntExtra("minutes", -1))
        idle(2 * 60_000)
        assertTrue(host.player.playWhenReady)

        chooseSleepTimer("Off", "5 minutes")
        host.deliverStarts()
        // Idling 1 second past the 5 minutes makes sure the timer's deadline has passed.
        idle(5 * 60_000 + 1_000)
        assertFalse(host.player.playWhenReady)
        assertTrue(shadowOf(host.service).isStoppedBySelf)
    }

    @Test
    fun darkModeIsStoredAndANewActivityStartsDark() {
        assertFalse(isDark(compose.activity))
        openSettings()
        // The first toggleable node on the Settings screen is clicked as the dark-mode switch.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // The write runs asynchronously on the view model's scope, so this polls for up to 100
        // rounds. Each round opens a fresh ThemeDataStore and reads its first value until it
        // reports true.
        repeat(100) { if (!runBlocking { ThemeDataStore(host.app).darkModeFlow.first() }) idle(10).also { Thread.sleep(10) } }
        assertTrue(runBlocking { ThemeDataStore(host.app).darkModeFlow.first() })
        compose.onNodeWithText("Back").performClick()
        assertTrue(isDark(compose.activity))
        // A separately launched activity has to read the stored setting at start to come up dark,
        // not just take the theme from the running screen.
        ActivityScenario.launch(MainActivity::class.java).use { restarted ->
            compose.waitForIdle()
            restarted.onActivity { assertTrue(isDark(it)) }
        }
    }

    @Test
    fun changelogOpensAndOkClosesIt() {
        openSettings()
        compose.onNodeWithText("View Changelog").performClick()
        compose.onNodeWithText("Version 1.6 – Dark Mode").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Changelog").assertDoesNotExist()
    }

    @Test
    fun checkForUpdatesToastsEachResult() {
        openSettings()
        // The About dialog reports version 1.7. So 1.6.9 and 1.7 are not newer, 1.8 is, and "soon"
        // cannot be read as a version, which makes the check fail.
        for ((published, toast) in listOf(
            "1.6.9" to "You're up to date",
            "1.8" to "Update available! New version: 1.8",
            "1.7" to "You're up to date",
            "soon" to "Failed to check for updates"
        )) {
            buildTxt = published
            compose.onNodeWithText("Check for Updates").performClick()
            // Polls up to 200 rounds for the expected toast. Consecutive expected toasts in the
            // list always differ, so a toast left from the previous round can never satisfy this
            // wait.
            repeat(200) { if (ShadowToast.getTextOfLatestToast() != toast) idle(10).also { Thread.sleep(10) } }
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    companion object {
        /** What the update address answers: the app's https requests are served here, not by a network. */
        @Volatile var buildTxt = ""

        init {
            // A URL stream handler factory can be set only once per JVM. Placing it in the
            // companion's init runs it once, when the class loads. Returning null for other
            // protocols leaves their default handlers in place.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL) = object : URLConnection(url) {
                        override fun connect() {}
                        // Every https address answers with the current buildTxt, whatever its host
                        // or path.
                        override fun getInputStream() = buildTxt.byteInputStream()
                    }
                }
            }
        }
    }
}
