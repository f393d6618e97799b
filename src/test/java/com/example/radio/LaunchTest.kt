/*
 * Checks what one launch of MainActivity sets up: a start command for RadioService, its starting
 * notification, a binding to that same service instance, the station page loaded in the WebView
 * with its AndroidRadio bridge, and the About and Settings buttons.
 */
package com.example.radio

import android.app.Notification
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * RadioHost runs first so its bind mapping exists before the compose rule launches the
     * activity.
     */
    @get:Rule(order = 0) val host = RadioHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchStartsAndBindsTheServiceAndLoadsTheStationPage() {
        // Robolectric only queues start commands, so they reach the service when they are
        // delivered here.
        val started = host.deliverStarts()
        assertEquals(RadioService::class.java.name, started.first().component?.className)
        val notification = shadowOf(host.service).lastForegroundNotification
        assertEquals("Radio starting…", notification.extras.getString(Notification.EXTRA_TITLE))
        val activity = compose.activity
        assertSame(host.service, activity.radioService)
        val web = shadowOf(activity.webView)
        assertEquals("file:///android_asset/rad.html", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("AndroidRadio"))
        compose.onNodeWithText("About").assertExists()
        compose.onNodeWithText("Settings").assertExists()
    }
}
