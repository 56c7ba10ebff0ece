/*
 * Draws the settings list from three ViewModel state flows: the row items, the message preview row
 * count, and whether dynamic colors are on. Each SettingsRow sends taps back to the ViewModel. A
 * tap is either the row's action or, for the preview-rows row, the next count, and the flows then
 * redraw the screen. A Notice button under the list calls showNotice.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(viewModel: SettingsViewModel) {
    val items by viewModel.items.collectAsState()
    val rowCount by viewModel.rowCount.collectAsState()
    val enabled by viewModel.enabled.collectAsState()
    val context = LocalContext.current
    // When dynamic colors are on, the scheme comes from the system wallpaper colors. Otherwise the
    // fixed light scheme is used.
    MaterialTheme(if (enabled) dynamicLightColorScheme(context) else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp)) {
                items.forEach { SettingsRow(it, rowCount, viewModel) }
                Button(viewModel::showNotice, Modifier.padding(top = 16.dp)) { Text("Notice") }
            }
        }
    }
}

@Composable
private fun SettingsRow(item: SettingsItem, rowCount: Int, viewModel: SettingsViewModel) {
    // The preview-rows row is recognized by its action. It cycles a number instead of calling
    // handleAction.
    val previewRows = item.action == SettingsAction.MessagePreviewRows
    val shape = when (item.corner) {
        ItemCorner.Top -> RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
        ItemCorner.Bottom -> RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp)
        null -> RectangleShape
    }
    // Modifier order matters here. clip comes before background so the fill follows the rounded
    // shape. The outer 1dp padding leaves a gap between rows. The inner padding comes after
    // clickable, so the whole padded row takes taps.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 1.dp).clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant).alpha(if (item.enabled) 1f else 0.4f)
            .clickable(item.enabled) {
                // Cycles 1, 2, 3: rowCount 1 stores 2, 2 stores 3, and 3 gives 0 + 1 = 1.
                if (previewRows) viewModel.setPreferenceInt(rowCount % 3 + 1) else viewModel.handleAction(item.action)
            }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Unspecified tint keeps the icon's own colors.
        Icon(painterResource(item.icon), null, tint = Color.Unspecified)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(stringResource(item.title), style = MaterialTheme.typography.titleMedium)
            item.value?.let { Text(it.asString(context = LocalContext.current)) }
            listOfNotNull(item.description, item.summary).forEach { Text(stringResource(it)) }
            if (previewRows) Text("$rowCount")
            item.summary2?.let {
                Text(stringResource(it), color = if (item.dynamicBehavior == ItemTone.Negative) MaterialTheme.colorScheme.error else Color.Unspecified)
            }
        }
        // The switch ignores the new checked value and calls the row action, the same as tapping
        // the row. Its shown state therefore follows the stored value.
        item.switch?.let { Switch(it, { viewModel.handleAction(item.action) }, enabled = item.enabled) }
    }
}
