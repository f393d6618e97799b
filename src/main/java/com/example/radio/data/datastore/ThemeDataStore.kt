/*
 * Reads and writes the dark-mode setting in a preferences DataStore; darkModeFlow emits false
 * until a value has been stored.
 */
package com.example.radio.data.datastore

import android.content.Context

import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ThemeDataStore(private val context: Context) {

    val darkModeFlow: Flow<Boolean> = context.dataStore.data.map {
        it[ThemePreference.DARK_MODE] ?: false
    }

    suspend fun setDarkMode(enabled: Boolean) {
        context.dataStore.edit {
            it[ThemePreference.DARK_MODE] = enabled
        }
    }
}
