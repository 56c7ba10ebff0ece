/*
 * Shares the connected notification listener through a static field, so that CancelRepository can
 * cancel notifications from outside the service. ConfigScope gives background coroutines on the IO
 * dispatcher.
 */
package unnamed

import android.service.notification.NotificationListenerService
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.taldelia.nobluetick.services.MyNLS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Keeps the connected listener where CancelRepository reaches it; none while disconnected.
 */
class ListenerHelper(private val service: MyNLS) {
    fun setConnected(connected: Boolean) {
        listener = service.takeIf { connected }
    }

    companion object {
        /**
         * Volatile because the service writes this field on connect and disconnect while other
         * threads read it.
         */
        @Volatile
        var listener: NotificationListenerService? = null
    }
}

class CancelRepository {
    fun cancelOriginal(chatMessage: ChatMessage) {
        // Does nothing when no listener is connected.
        ListenerHelper.listener?.cancelNotification(chatMessage.key)
    }
}

/**
 * SupervisorJob keeps one failed child from cancelling the others.
 */
class ConfigScope : CoroutineScope by CoroutineScope(Dispatchers.IO + SupervisorJob())

class Watcher

fun FirebaseCrashlytics.logException(e: Throwable, message: String) {
    log(message)
    recordException(e)
}
