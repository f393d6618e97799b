package com.example.radio

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

suspend fun checkForUpdates(context: Context) {
    try {
        val url = URL("https://updates.example/build.txt")
        val latestVersionFull = url.readText().trim()

        // Convert latestVersionFull into an integer, three digits for each of its first three
        // parts, so that it orders like the version: "1.10" gives 1010000, "2" gives 2000000.
        val latestVersion = latestVersionFull.split(".").let { parts -> (0..2).fold(0) { n, i -> n * 1000 + (parts.getOrNull(i)?.toInt() ?: 0) } }

        // Replace this with the actual current version of the app (1.7), in the same form.
        val currentVersion = 1007000

        // Update the UI on the main thread.
        withContext(Dispatchers.Main) {
            showUpdateResult(context, latestVersion, currentVersion, latestVersionFull)
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showUpdateFailure(context)
        }
    }
}
