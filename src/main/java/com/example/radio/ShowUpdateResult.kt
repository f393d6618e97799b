/*
 * Reports an update check result in a toast, showing the full version string only when an update
 * exists.
 */
package com.example.radio

import android.content.Context
import android.widget.Toast

fun showUpdateResult(context: Context, latestVersion: Int, currentVersion: Int, latestVersionFull: String) {
    // Equal values count as up to date.
    if (latestVersion > currentVersion) {
        Toast.makeText(context, "Update available! New version: $latestVersionFull", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "You're up to date", Toast.LENGTH_SHORT).show()
    }
}
