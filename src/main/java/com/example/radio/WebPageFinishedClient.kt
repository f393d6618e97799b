package com.example.radio

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

open class WebPageFinishedClient(private val context: Context) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Every page load requires a MainActivity context, or this cast throws.
        val activity = context as MainActivity
        val radioService = activity.radioService
        val isPlaying = radioService?.isPlaying == true
        val stationId = radioService?.currentStationId

        // Resume playback
        if (isPlaying && stationId != null) {
            view?.evaluateJavascript("javascript:onResumePlayback('${stationId}')", null)

            // Scroll to the playing station
            view?.evaluateJavascript("javascript:scrollToStation('${stationId}')", null)

            // Focus the playing station after a short delay
            view?.postDelayed({
                // Posted 300 ms later, so it runs after the scroll call above.
                view.evaluateJavascript("javascript:focusStation('${stationId}')", null)
            }, 300)
        }

        // If not playing, focus on play button after a delay
        if (!isPlaying) {
            // A null service also lands here, since it counts as not playing.
            view?.postDelayed({
                view.evaluateJavascript("javascript:document.querySelector('.play.button')?.focus()", null)
            }, 600)
        }
    }
}
