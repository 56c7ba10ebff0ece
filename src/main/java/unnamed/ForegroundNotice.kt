/*
 * Helpers for a notice shown to the user. ConditionChecker reports whether the app may post
 * notifications, NotificationHelper posts the notice, and ActivityCallbacks passes only activity
 * resumes on to a lambda.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.taldelia.nobluetick.R

class ConditionChecker(private val context: Context) {
    fun check() = NotificationManagerCompat.from(context).areNotificationsEnabled()
}

object NotificationHelper {
    private const val CHANNEL = "notices"

    fun show(context: Context, text: String) {
        val manager = NotificationManagerCompat.from(context)
        // Creating a channel that already exists only updates its name, so repeating this on every
        // show still leaves one channel.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notification_channel)).build()
        )
        // The fixed id 1 makes each new notice replace the previous one instead of stacking.
        manager.notify(
            1, NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(context.getString(R.string.app_name)).setContentText(text).build()
        )
    }
}

/**
 * Only onActivityResumed does anything. The other callbacks are required by the interface and left
 * empty.
 */
class ActivityCallbacks(private val onResumed: (Activity) -> Unit) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) = onResumed(activity)
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
