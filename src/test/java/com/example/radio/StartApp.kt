/*
 * Builds the launcher intent from the package manager and takes MainActivity through its
 * lifecycle, with RadioHost supplying the real service. It then delivers the queued start command
 * and drains the main looper. Finally it draws the decor view into a bitmap and writes it out as a
 * PNG.
 */
package com.example.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): launches MainActivity under Robolectric as the launcher does, with the
 * real RadioService behind it, and saves a picture of the screen under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val host = RadioHost()

    @Test
    fun start() {
        val launch = host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the window has a laid-out size for the drawing below.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        host.deliverStarts()
        // Idling runs work posted during launch and the service start before the screen is drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${launch.component?.className}; screen saved to ${file.absolutePath}")
    }
}
