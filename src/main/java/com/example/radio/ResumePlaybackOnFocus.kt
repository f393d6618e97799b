/*
 * Requests focus, then, if the activity's radio service is playing a known station, calls the
 * page's onResumePlayback with that station's id.
 */
package com.example.radio

import android.content.Context
import androidx.compose.ui.focus.FocusRequester

fun resumePlaybackOnFocus(
    context: Context,
    focusRequester: FocusRequester
) {
    val activity = context as MainActivity
    val service = activity.radioService
    focusRequester.requestFocus()

    // A null service counts as not playing.
    val isPlaying = service?.isPlaying == true
    val stationId = service?.currentStationId

    if (isPlaying && stationId != null) {
        activity.webView?.evaluateJavascript(
            "javascript:onResumePlayback('${stationId}')",
            null
        )
    }
}
