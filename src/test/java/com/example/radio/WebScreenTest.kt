/*
 * Tests the WebView side of MainActivity against the real RadioService. It covers the AndroidRadio
 * bridge playing, muting, unmuting and stopping, and the notification and page callback that
 * playback causes. It also covers About from the top bar and from the page, how the WebViewClient
 * routes web and asset links, and focus after a page load. Checks read the shadows' last evaluated
 * JavaScript or next started activity, so each one must follow directly after the action that
 * produced it.
 */
package com.example.radio

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    @get:Rule(order = 0) val host = RadioHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val web get() = shadowOf(compose.activity.webView)

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun bridgePlaysStopsMutesAndUnmutes() {
        host.play(compose.activity, "jazz")
        assertTrue(host.service.isPlaying)
        assertEquals("jazz", host.service.currentStationId)
        assertEquals("javascript:updatePlayButtons(\"jazz\")", web.lastEvaluatedJavascript)
        // Looks up the notification the service posted with id 1.
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Radio", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Playing live stream", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.radio_logo, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

        val bridge = host.bridge(compose.activity)
        bridge.mute()
        // Muting sets the player volume to 0, and unmuting restores it to 1.
        assertEquals(0f, host.player.volume)
        bridge.unmute()
        assertEquals(1f, host.player.volume)
        bridge.stop()
        assertFalse(host.player.playWhenReady)
    }

    @Test
    fun aboutFromTheTopBarAndThePageOpensTheWebsite() {
        compose.onNodeWithText("About").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("About Radio", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("Version: 1.7\nAndroid Version: ${Build.VERSION.RELEASE}"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Dismissing the dialog is posted, so the looper is advanced before checking that it
        // closed.
        idle(1)
        assertFalse(dialog.isShowing)

        host.bridge(compose.activity).showAbout()
        // On the About dialog opened from the page, the negative button is the one that opens the
        // website in a browser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(1)
        val browser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://discussions.example", browser.dataString)
    }

    @Test
    fun webLinksOpenOutsideOtherLinksLoadInPlace() {
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val view = compose.activity.webView
        // Clears activities started earlier in the test, so the lookups below see only what these
        // link checks start.
        shadowOf(host.app).clearNextStartedActivities()
        // Returning true means the WebView does not load a web link itself, and an activity is
        // started with that address instead.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, request("https://jazz.example/")))
        assertEquals("https://jazz.example/", shadowOf(host.app).nextStartedActivity.dataString)
        // An asset address with a fragment returns false, so the WebView loads it in place and no
        // activity is started.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(view, request("file:///android_asset/rad.html#rock")))
        assertNull(shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun finishedPageFocusesThePlayingStationOrElseTheFirstPlayButton() {
        val view = compose.activity.webView
        web.webViewClient.onPageFinished(view, "file:///android_asset/rad.html")
        // With nothing playing, the focus call is posted with a delay, and 600 ms of looper time
        // lets it run.
        idle(600)
        assertEquals("javascript:document.querySelector('.play.button')?.focus()", web.lastEvaluatedJavascript)

        host.play(compose.activity, "rock")
        web.webViewClient.onPageFinished(view, "file:///android_asset/rad.html")
        // With a station playing, the scroll is evaluated at once, and focusing that station
        // follows after a delay of at most 300 ms.
        assertEquals("javascript:scrollToStation('rock')", web.lastEvaluatedJavascript)
        idle(300)
        assertEquals("javascript:focusStation('rock')", web.lastEvaluatedJavascript)
    }
}
