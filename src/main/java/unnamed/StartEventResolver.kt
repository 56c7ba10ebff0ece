/*
 * Handles app starts. ComposeEvent lists the events the main activity raises. StartEventResolver
 * bumps the usage count before it checks the system's list of packages that have notification
 * listener access.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

sealed class ComposeEvent {
    data object Start : ComposeEvent()
}

/**
 * Counts one more start, and asks for notification access while the listener has none.
 */
class StartEventResolver(private val usageCount: UsageCountRepository) {

    suspend fun resolve(activity: Activity) {
        usageCount.increment()
        if (activity.packageName !in NotificationManagerCompat.getEnabledListenerPackages(activity)) {
            activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
    }
}
