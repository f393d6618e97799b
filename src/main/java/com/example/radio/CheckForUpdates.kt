package com.example.radio

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

suspend fun checkForUpdates(context: Context) {
    try {
        val url = URL("https://updates.example/build.txt")
        val latestVersionFull = url.readText().trim()

        // Convert latestVersionFull into an integer.
        val latestVersion = latestVersionFull.replace(".", "").toInt()

        // Replace this with the actual current version code of the app.
        val currentVersion = 17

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
