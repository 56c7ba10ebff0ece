/*
 * Stores the theme choice and the dynamic-colors flag, and aliases give the activity's store and
 * service types their names. The selected theme comes back as either a PresetTheme or a
 * CustomTheme, so readers must check which one they got.
 */
package unnamed

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.taldelia.nobluetick.R
import com.taldelia.nobluetick.core.shared.data.dataSource.GeneralDataStore
import com.taldelia.nobluetick.core.shared.data.dataSource.toggle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

typealias MainActivityStore = GeneralDataStore
typealias MainActivityService = ThemeRepository

enum class PresetTheme { Default }

data class CustomTheme(val name: String)

object ThemeNames {
    fun nameRes(theme: PresetTheme) = when (theme) {
        PresetTheme.Default -> R.string.theme_default
    }
}

class ThemeRepository(private val dataStore: DataStore<Preferences>) {

    /**
     * A stored name is a preset when one has it, else a custom theme.
     */
    fun selectedTheme(): Flow<Any> = dataStore.data.map { prefs ->
        prefs[THEME]?.let { name -> PresetTheme.entries.firstOrNull { it.name == name } ?: CustomTheme(name) }
            ?: PresetTheme.Default
    }

    /**
     * False until first toggled.
     */
    fun useDynamicColors() = dataStore.data.map { it[DYNAMIC_COLORS] ?: false }

    suspend fun toggleDynamicColors() = dataStore.toggle(DYNAMIC_COLORS)

    private companion object {
        val THEME = stringPreferencesKey("theme")
        val DYNAMIC_COLORS = booleanPreferencesKey("dynamic_colors")
    }
}
