/*
 * Shows a short toast saying the update check failed.
 */
package com.example.radio

import android.content.Context
import android.widget.Toast

fun showUpdateFailure(context: Context) {
    Toast.makeText(context, "Failed to check for updates", Toast.LENGTH_SHORT).show()
}
