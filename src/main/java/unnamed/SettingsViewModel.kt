/*
 * Turns five preference flows from two stores into a list of settings rows and two standalone
 * values, and sends the user's toggles back to those same stores. The init block combines the
 * flows into one SettingsState. Each new state rebuilds the row list and updates the preview row
 * count and the dynamic color flag. Only that collector writes the three private state flows.
 * handleAction and the public methods write to the stores from viewModelScope.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taldelia.nobluetick.R
import com.taldelia.nobluetick.core.shared.data.dataSource.GeneralDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class SettingsViewModel(
    val dataStore: GeneralDataStore,
    val settings: ThemeRepository
) : ViewModel() {

    /**
     * Replaced with a whole new list on each state; empty until the first combined value arrives.
     */
    private val mutableItems = MutableStateFlow<List<SettingsItem>>(emptyList())
    val items = mutableItems.asStateFlow()

    /**
     * Stays 1 until the store's first value comes through the combined flow.
     */
    private val mutableRowCount = MutableStateFlow(1)
    val rowCount = mutableRowCount.asStateFlow()

    /**
     * True only when the stored flag is set and the device supports dynamic colors, so a stored
     * true on an unsupported device still shows false.
     */
    private val mutableEnabled = MutableStateFlow(false)
    val enabled = mutableEnabled.asStateFlow()

    init {
        // combine emits nothing until every one of the five flows has emitted at least once. Until
        // then the three state flows keep their initial values.
        viewModelScope.launch(Dispatchers.IO) {

            // Preset themes get their label from a string resource, custom themes use their own
            // name, and any other theme type gets an empty label.
            combine(
                dataStore.showAllTab(),
                dataStore.use24HourFormat(),
                dataStore.messagePreviewRows(),
                settings.selectedTheme(),
                settings.useDynamicColors(),
            ) { showAllTab, use24HourFormat, previewRows, theme, dynamicColor ->
                val themeLabel: UiText = when (theme) {
                    is PresetTheme -> UiText.StringResource(ThemeNames.nameRes(theme))
                    is CustomTheme -> UiText.DynamicString(theme.name)
                    else -> UiText.empty()
                }

                // dynamic colors only count on devices that support them
                SettingsState(
                    showAllTab,
                    use24HourFormat,
                    previewRows,
                    themeLabel,
                    dynamicColor.takeIf { DeviceInfo.supportsDynamicColors() } ?: false,
                )
            }.collectLatest {
                // The rows are rebuilt before the two standalone values are set, all from the same
                // state.
                buildItems(it)
                mutableRowCount.value = it.messagePreviewRows
                mutableEnabled.value = it.useDynamicColors
            }
        }
    }

    /**
     * Builds six rows in a fixed order; only the first has a Top corner and only the last a Bottom
     * corner. On a device without dynamic color support, the dynamic colors row is disabled, gets
     * a Negative tone and an extra unsupported summary.
     */
    private fun buildItems(state: SettingsState) {
        val listItems = mutableListOf<SettingsItem>()

        // custom wallpaper at top
        listItems += SettingsItem(
            title = R.string.custom_wallpaper,
            icon = R.drawable.ic_wallpaper,
            action = SettingsAction.LaunchCustomWallpaper,
            corner = ItemCorner.Top
        )

        // themes
        listItems +=
            SettingsItem(
                title = R.string.themes,
                value = state.themeLabel,
                icon = R.drawable.ic_themes,
                action = SettingsAction.OpenThemes
            )

        // dynamic colors
        listItems += SettingsItem(
            title = R.string.dynamic_colors,
            description = R.string.dynamic_colors_summary,
            summary2 = R.string.dynamic_colors_unsupported.takeIf { !DeviceInfo.supportsDynamicColors() },
            dynamicBehavior = if (!DeviceInfo.supportsDynamicColors()) ItemTone.Negative else null,
            icon = R.drawable.ic_dynamic_colors,
            enabled = DeviceInfo.supportsDynamicColors(),
            switch = state.useDynamicColors,
            action = SettingsAction.ToggleUseDynamicColors
        )

        // show all
        listItems += SettingsItem(
            title = R.string.show_all_tab,
            summary = R.string.show_all_tab_summary,
            icon = R.drawable.ic_all_tab,
            switch = state.showAllTab,
            action = SettingsAction.ToggleShowAllTab
        )

        // 24 hours
        listItems += SettingsItem(
            title = R.string.use_24_hour_format,
            value = if (state.use24HourFormat) UiText.DynamicString("13:00") else UiText.DynamicString("1:00 pm"),
            icon = R.drawable.ic_clock,
            switch = state.use24HourFormat,
            action = SettingsAction.Use24HoursFormat
        )

        // message preview rows
        listItems += SettingsItem(
            title = R.string.message_preview_rows,
            icon = R.drawable.ic_message_preview,
            corner = ItemCorner.Bottom,
            action = SettingsAction.MessagePreviewRows
        )

        // StateFlow skips a value equal to the current one, so an unchanged list emits nothing.
        mutableItems.value = listItems
    }

    /**
     * Only three actions are dispatched. Wallpaper, themes and preview rows fall into the empty
     * branch and do nothing here.
     */
    fun handleAction(action: SettingsAction) {
        when (action) {
            SettingsAction.ToggleUseDynamicColors -> toggleDynamicColors()
            SettingsAction.ToggleShowAllTab -> toggleShowAllTab()
            SettingsAction.Use24HoursFormat -> toggle24HoursFormat()
            else -> {}
        }
    }

    /**
     * Passes rows to the store unchanged and returns the launched Job.
     */
    fun setPreferenceInt(rows: Int) = viewModelScope.launch {
        dataStore.setMessagePreviewRows(rows)
    }

    fun showNotice() {
        viewModelScope.launch {
            // Wraps the notice string resource in a MessageEvent and sends it from a coroutine.
            PermissionsController.send(MessageEvent(UiText.StringResource(R.string.notice)))
        }
    }

    fun toggleDynamicColors() {
        viewModelScope.launch {
            // Dynamic colors live in the theme repository, unlike the other toggles, which go to
            // dataStore.
            settings.toggleDynamicColors()
        }
    }

    /**
     * Returns the Job so a caller can wait for the toggle to finish.
     */
    fun toggleShowAllTab() = viewModelScope.launch {
        dataStore.toggleShowAllTab()
    }

    fun toggle24HoursFormat() = viewModelScope.launch {
        dataStore.toggle24HourFormat()
    }
}
