/*
 * Tells whether the system is Android 12 (API level S) or newer, the level dynamic colors need.
 */
package unnamed

import android.os.Build

object DeviceInfo {
    fun supportsDynamicColors() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
}
