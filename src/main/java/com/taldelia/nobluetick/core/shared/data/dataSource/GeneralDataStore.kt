/*
 * Reads and writes the general display settings in the shared preferences DataStore. Each getter
 * maps the data flow to one value with its default. The setters edit that same store, so
 * collectors see every change. The show-all-tab and 24-hour flags flip through the toggle
 * extension.
 */
package com.taldelia.nobluetick.core.shared.data.dataSource

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.map

class GeneralDataStore(private val dataStore: DataStore<Preferences>) {

    fun showAllTab() = dataStore.data.map { it[SHOW_ALL_TAB] ?: false }

    fun use24HourFormat() = dataStore.data.map { it[USE_24_HOUR_FORMAT] ?: false }

    /**
     * Defaults to 1 when unset. Otherwise it is whatever setMessagePreviewRows last wrote, since
     * no range is checked here.
     */
    fun messagePreviewRows() = dataStore.data.map { it[MESSAGE_PREVIEW_ROWS] ?: 1 }

    suspend fun setMessagePreviewRows(rows: Int) {
        dataStore.edit { it[MESSAGE_PREVIEW_ROWS] = rows }
    }

    suspend fun toggleShowAllTab() = dataStore.toggle(SHOW_ALL_TAB)

    suspend fun toggle24HourFormat() = dataStore.toggle(USE_24_HOUR_FORMAT)

    private companion object {
        val SHOW_ALL_TAB = booleanPreferencesKey("show_all_tab")
        val USE_24_HOUR_FORMAT = booleanPreferencesKey("use_24_hour_format")
        val MESSAGE_PREVIEW_ROWS = intPreferencesKey("message_preview_rows")
    }
}

/**
 * Flips a stored flag that counts as false until first set.
 */
suspend fun DataStore<Preferences>.toggle(key: Preferences.Key<Boolean>) = edit { it[key] = !(it[key] ?: false) }
