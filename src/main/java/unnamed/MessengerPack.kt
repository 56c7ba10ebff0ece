/*
 * Names the messenger packages the app knows. MessengerPack lists the selectable packs,
 * PackageKinds sorts package names into supported and alternate sets by exact match, and
 * PackSelector turns the stored selection into an array of package names.
 */
package unnamed

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

enum class MessengerPack(private val packageName: String) {
    ForkGram("org.forkgram.messenger");

    fun packageName() = packageName

    companion object {
        /**
         * Returns null for a name that no pack has.
         */
        fun fromPackageName(name: String) = entries.firstOrNull { it.packageName == name }
    }
}

object PackageKinds {
    private val supported = setOf("org.telegram.messenger", "org.telegram.messenger.web")
    private val alternate = setOf(MessengerPack.ForkGram.packageName(), "org.forkclient.messenger.beta")

    fun isSupported(pkg: String) = pkg in supported

    fun isAlternate(pkg: String) = pkg in alternate
}

/**
 * The messenger packages the user selected; every pack until a selection is stored.
 */
class PackSelector(private val dataStore: DataStore<Preferences>) {

    fun selectedPacks(): Flow<Array<String>> = dataStore.data.map { prefs ->
        (prefs[SELECTED_PACKS] ?: MessengerPack.entries.map { it.packageName() }).toTypedArray()
    }

    companion object {
        val SELECTED_PACKS = stringSetPreferencesKey("selected_packs")
    }
}
