/*
 * Plain data for the settings screen. SettingsItem describes one row. The enums name the action a
 * row triggers, which corners the row rounds, and whether its second summary is shown in the error
 * color.
 */
package unnamed

data class SettingsItem(
    val title: Int,
    val value: UiText? = null,
    val description: Int? = null,
    val summary: Int? = null,
    val summary2: Int? = null,
    val dynamicBehavior: ItemTone? = null,
    val icon: Int,
    val enabled: Boolean = true,
    val switch: Boolean? = null,
    val action: SettingsAction,
    val corner: ItemCorner? = null
)

data class SettingsState(
    val showAllTab: Boolean,
    val use24HourFormat: Boolean,
    val messagePreviewRows: Int,
    val themeLabel: UiText,
    val useDynamicColors: Boolean
)

enum class SettingsAction {
    LaunchCustomWallpaper, OpenThemes, ToggleUseDynamicColors, ToggleShowAllTab, Use24HoursFormat, MessagePreviewRows
}

enum class ItemCorner { Top, Bottom }

enum class ItemTone { Negative }
