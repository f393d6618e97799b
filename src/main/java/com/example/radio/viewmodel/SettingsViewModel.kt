/*
 * Exposes the stored dark-mode setting as a StateFlow and writes changes back through
 * ThemeDataStore on the view model's scope.
 */
package com.example.radio.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.radio.data.datastore.ThemeDataStore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(private val dataStore: ThemeDataStore) : ViewModel() {

    /**
     * Sharing starts eagerly, so the value reads false until the store's first emission arrives.
     */
    val darkMode: StateFlow<Boolean> = dataStore.darkModeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    fun toggleDarkMode(enabled: Boolean) {
        viewModelScope.launch {
            dataStore.setDarkMode(enabled)
        }
    }
}
