/*
 * Watches posted notifications and, for packages the user has selected, may cancel the original
 * notification and others in its group. Each posted notification is handled in a coroutine
 * launched through config. The current selection from packSelector is mapped to a MessengerPack by
 * resolveSelectedPack and checked by a NotificationFilter built with Koin parameters. A match is
 * turned into a ChatMessage, and postGroupedNotification asks a FlagResolver whether to cancel the
 * original and the group, making the cancel calls on the main dispatcher. Connection state is
 * mirrored into isListenerConnected and helper, and a disconnect toggles the component and
 * requests a rebind.
 */
package com.taldelia.nobluetick.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import unnamed.CancelRepository
import unnamed.ChatMessage
import unnamed.ChatRepository
import unnamed.ConfigScope
import unnamed.FlagResolver
import unnamed.ListenerHelper
import unnamed.MessengerPack
import unnamed.NotificationFilter
import unnamed.PackSelector
import unnamed.PackageKinds
import unnamed.Watcher
import unnamed.logException

class MyNLS : NotificationListenerService() {

    /**
     * Set true on connect and false only after the disconnect handling has finished; it is read
     * only to add context to the crash log when reading active notifications fails.
     */
    var isListenerConnected: Boolean = false

    // ---- Construction ----

    private val helper: ListenerHelper by lazy { ListenerHelper(this) }

    // ---- Coroutines ----

    private val supervisorJob = SupervisorJob()
    /**
     * SupervisorJob keeps one failed helper update from cancelling later ones launched in the same
     * scope, and the IO dispatcher keeps that work off the thread that delivers listener
     * callbacks.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + supervisorJob)

    // ---- Dependencies ----

    private val config: ConfigScope by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Each dependency is resolved from Koin once, on first use, with synchronized lazy init,
        // so concurrent coroutines share one resolved instance per field.
        getKoin().get(ConfigScope::class, null, null)
    }
    private val cancelRepository: CancelRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get(CancelRepository::class, null, null)
    }
    private val chatRepository: ChatRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get(ChatRepository::class, null, null)
    }
    private val watcher: Watcher by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get(Watcher::class, null, null)
    }
    private val packSelector: PackSelector by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get(PackSelector::class, null, null)
    }

    val appPackageName: String = "org.forkclient.messenger.beta"
    val forkGramPackageName: String = MessengerPack.ForkGram.packageName()


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    override fun onCreate() {
        super.onCreate()
    }




    override fun onListenerConnected() {
        // The flag is set before the asynchronous helper update, so it already reads true when the
        // first notification callbacks arrive.
        isListenerConnected = true
        ioScope.launch {
            helper.setConnected(true)
        }
        super.onListenerConnected()
    }

    override fun onListenerDisconnected() {
        ioScope.launch {
            helper.setConnected(false)
        }
        try {
            // Re-toggling the component and requesting a rebind can throw, so any failure is
            // logged with the device brand and manufacturer instead of escaping the callback.
            reconnectListener()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().logException(
                e,
                "Exception while try reconnect service, brand: ${Build.BRAND}, Manufacturer: ${Build.MANUFACTURER}"
            )
        }
        super.onListenerDisconnected()
        // Cleared last, after the rebind has been requested.
        isListenerConnected = false
    }

    override fun onNotificationPosted(notification: StatusBarNotification) {
        config.launch {
            // first() takes the current selection and stops collecting, so each notification is
            // judged against the selection at the moment it is handled.
            val selectedPacks: Array<String> = packSelector.selectedPacks().first()


            // Notifications without a package name are dropped before any selection matching.
            val packageName = notification.packageName ?: return@launch

            val resolved = resolveSelectedPack(notification, selectedPacks.toList())
            resolved ?: return@launch

            // The filter is built per notification, with the notification and the resolved pack's
            // package name as parameters; for ForkGram-related packages that name is ForkGram's,
            // not the posting package's.
            val filter: Lazy<NotificationFilter> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                this@MyNLS.getKoin().get(NotificationFilter::class, null) {
                    parametersOf(notification, resolved.packageName())
                }
            }
            if (!filter.value.matches()) return@launch

            // A null ChatMessage ends handling, and nothing is cancelled.
            val chatMessage =
                chatRepository.resolveChatMessage(notification, resolved.packageName())

            chatMessage?.let { postGroupedNotification(it, notification) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the intent.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // Restart service in 1 second
        val restartIntent = PendingIntent.getService(
            this, 1, Intent(applicationContext, MyNLS::class.java).apply {
                // The intent names both this app's package and the service class, so it can only
                // start this service.
                setPackage(packageName)
            },
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        (applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager).set(
            AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,
            restartIntent
        )
    }

    // ====== Private Methods ======

    // ---- Filtering ----

    private fun resolveSelectedPack(
        sbn: StatusBarNotification, selectedPacksList: List<String>
    ): MessengerPack? {
        // An empty selection means no notification is handled.
        if (selectedPacksList.isEmpty()) {
            return null
        }
        val pkg = sbn.packageName
        // An exact match wins: with a selection of ForkGram's package and package X, a
        // notification from X resolves through MessengerPack.fromPackageName(X).
        val packFound = selectedPacksList.firstOrNull { it == pkg }

        if (packFound == null) {

            val selectedForkGram = selectedPacksList.contains(MessengerPack.ForkGram.packageName())
            // Related packages are handled as ForkGram when ForkGram is selected
            if (selectedForkGram) {
                val isAlternate = PackageKinds.isAlternate(sbn.packageName)
                // With ForkGram selected, an unmatched package counts as ForkGram only if
                // PackageKinds marks it supported or alternate; any other package returns null.
                if (!PackageKinds.isSupported(sbn.packageName) && !isAlternate) {
                    return null
                }
                return MessengerPack.ForkGram
            }
            return null
        } else {
            return MessengerPack.fromPackageName(packFound)
        }
    }

    // ---- Notification action ----

    private fun postGroupedNotification(chatMessage: ChatMessage, sbn: StatusBarNotification) {
        // The resolver is built lazily per message, with the ChatMessage as its parameter, and is
        // first read inside the coroutine.
        val flagResolver: Lazy<FlagResolver> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            getKoin().get(FlagResolver::class, null) { parametersOf(chatMessage) }
        }
        config.launch {
            // Resolve flags FIRST, before any cancel/group trigger
            val (cancelOriginal, cancelGroup) = flagResolver.value.resolveFlags()

            // Cancellation runs on the main dispatcher, and runs at once if the code is already on
            // it.
            withContext(Dispatchers.Main.immediate) {
                if (cancelOriginal) {
                    cancelRepository.cancelOriginal(chatMessage)
                }
                if (cancelGroup) {
                    val group = sbn.groupKey
                    // Only notifications from this notification's own package that share its
                    // group key are cancelled.
                    val keys = findGroupedActiveNotifications(chatMessage, sbn).filter { notif ->
                        notif.packageName == sbn.packageName && group == notif.groupKey
                    }.map { it.key }.toTypedArray()
                    // An empty key array is still passed to the system; any exception it raises is
                    // logged with the message's package and swallowed, so the coroutine does not
                    // fail.
                    try {
                        cancelNotifications(keys)
                    } catch (e: java.lang.Exception) {
                        FirebaseCrashlytics.getInstance().logException(
                            e,
                            "While cancelling original notification, package: ${chatMessage.packageName()}"
                        )
                    }
                }
            }
        }
    }

    // ---- Group notification handling ----

    private fun findGroupedActiveNotifications(
        chatMessage: ChatMessage, sbn: StatusBarNotification
    ): List<StatusBarNotification> {
        return try {
            // For ForkGram messages, matching covers every active notification from a supported or
            // alternate package that shares the group key; for other messages it covers only the
            // message's own package. The caller then narrows the result to sbn's own package.
            when {
                chatMessage.packageName() == MessengerPack.ForkGram.packageName() -> {
                    this.activeNotifications.filter {
                        (PackageKinds.isSupported(it.packageName) || PackageKinds.isAlternate(it.packageName)) && sbn.groupKey == it.groupKey
                    }
                }

                else -> this.activeNotifications.filter {
                    it.packageName == chatMessage.packageName() && sbn.groupKey == it.groupKey
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().logException(
                e, "While getting active notifications of package: ${chatMessage.packageName()}" + ", is listener connected? $isListenerConnected"
            )
            // Reading activeNotifications can throw when the listener is not bound; the empty list
            // then means nothing in the group is cancelled.
            listOf()
        }
    }

    private fun restartComponent() {
        val packageManager: PackageManager = this@MyNLS.getPackageManager()
        // Disabling and then re-enabling this component with DONT_KILL_APP keeps the process
        // running while the system drops and re-registers the listener.
        packageManager.setComponentEnabledSetting(
            ComponentName(this@MyNLS, MyNLS::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        packageManager.setComponentEnabledSetting(
            ComponentName(this@MyNLS, MyNLS::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    private fun reconnectListener() {
        restartComponent()
        // After the toggle, requestRebind asks the system to bind this listener again.
        requestRebind(
            ComponentName(
                applicationContext, MyNLS::class.java
            )
        )
    }

}
