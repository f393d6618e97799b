/*
 * Builds a SettingsViewModel backed by a ThemeDataStore for any requested ViewModel class.
 */
package com.example.radio

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.radio.data.datastore.ThemeDataStore
import com.example.radio.viewmodel.SettingsViewModel

class SettingsViewModelFactory(
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Each create call makes a new store from the application context, not the context passed
        // in.
        val dataStore = ThemeDataStore(context.applicationContext)
        @Suppress("UNCHECKED_CAST")
        return SettingsViewModel(dataStore) as T
    }
}
