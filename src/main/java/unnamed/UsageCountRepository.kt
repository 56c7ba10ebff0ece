/*
 * Counts app starts in the shared DataStore, reading 0 until the first increment.
 */
package unnamed

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.map

class UsageCountRepository(private val dataStore: DataStore<Preferences>) {

    fun flow() = dataStore.data.map { it[COUNT] ?: 0 }

    suspend fun increment() {
        // Reading and writing inside one edit makes concurrent increments add up. The first call
        // turns an unset count into 1.
        dataStore.edit { it[COUNT] = (it[COUNT] ?: 0) + 1 }
    }

    private companion object {
        val COUNT = intPreferencesKey("usage_count")
    }
}
