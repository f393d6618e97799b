/*
 * Defines the boolean key under which ThemeDataStore stores the dark-mode choice.
 */
package com.example.radio.data.datastore

import androidx.datastore.preferences.core.booleanPreferencesKey

object ThemePreference {
    val DARK_MODE = booleanPreferencesKey("dark_mode")
}
