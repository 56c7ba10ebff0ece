/*
 * Robolectric tests of the notification listener service. A created MyNLS is connected by hand.
 * Notifications are posted both into the shadow's active list and to onNotificationPosted, and the
 * tests then read which ones remain active. They cover moving the shared listener on connect and
 * disconnect, choosing packages by the stored selection, cancelling a chat message together with
 * its group, and rescheduling after the task is removed. The shadow below makes group cancels
 * reach the active list.
 */
package com.taldelia.nobluetick

import android.app.AlarmManager
import android.app.Notification
import android.app.Service.START_STICKY
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.os.Process
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.taldelia.nobluetick.services.MyNLS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowNotificationListenerService.getRebindRequestCount
import unnamed.ListenerHelper

/** Does the host's part of cancelNotifications(keys), which Robolectric leaves out. */
@Implements(NotificationListenerService::class)
class CancellingListenerShadow : ShadowNotificationListenerService() {
    @Implementation
    protected fun cancelNotifications(keys: Array<String>) = keys.forEach { cancelNotification(it) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CancellingListenerShadow::class])
class ListenerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MyNLS::class.java).create().get()
    private val forkGram = "org.forkgram.messenger"

    private fun connect() {
        service.onListenerConnected()
        await { ListenerHelper.listener === service && service.isListenerConnected }
    }

    private fun post(pkg: String, id: Int, text: String? = "hi", group: String? = null, summary: Boolean = false) {
        val notification = Notification.Builder(app, "chats").setContentTitle("Ann").setContentText(text)
            .setGroup(group).setGroupSummary(summary).build()
        val sbn = StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, notification, Process.myUserHandle(), 0)
        // Adding to the active list first lets a cancel made while the post is handled remove it.
        shadowOf(service).addActiveNotification(sbn)
        service.onNotificationPosted(sbn)
    }

    /**
     * Sorted "package/id" strings make the comparisons independent of posting order.
     */
    private fun active() = service.activeNotifications.map { "${it.packageName}/${it.id}" }.sorted()

    @Test
    fun connectingAndDisconnectingMovesTheListenerAndRebinds() {
        connect()
        val rebinds = getRebindRequestCount()
        service.onListenerDisconnected()
        await { ListenerHelper.listener == null && !service.isListenerConnected }
        val state = app.packageManager.getComponentEnabledSetting(ComponentName(app, MyNLS::class.java))
        // Disconnecting must leave the component enabled and ask for exactly one rebind.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED to rebinds + 1, state to getRebindRequestCount())
    }

    @Test
    fun selectedPacksDecideWhichNotificationsAreHandled() {
        connect()
        // With no stored selection, the three messenger packages are handled and cancelled while
        // the mail package is left alone.
        listOf(forkGram, "org.telegram.messenger", "org.forkclient.messenger.beta", "com.example.mail").forEach { post(it, 1) }
        await { active() == listOf("com.example.mail/1") }
        settle()
        assertEquals(listOf("com.example.mail/1"), active())
        // An empty selection turns handling off, so a new ForkGram post stays active.
        store { it[stringSetPreferencesKey("selected_packs")] = emptySet() }
        post(forkGram, 2)
        settle()
        assertEquals(listOf("com.example.mail/1", "$forkGram/2"), active())
    }

    @Test
    fun chatMessagesCancelTheOriginalAndTheirGroup() {
        connect()
        val packs = listOf(forkGram, "org.telegram.messenger")
        // None of these is a chat message. Id 1 is a group summary, and ids 2 and 3 have no text,
        // so all six stay.
        packs.forEach { post(it, 1, group = "chat", summary = true); post(it, 2, text = null, group = "chat"); post(it, 3, text = null, group = "other") }
        settle()
        assertEquals(6, active().size)
        // Id 4 has text in group chat, so it and the rest of that group (ids 1 and 2) are
        // cancelled. Only id 3 of each package remains.
        packs.forEach { post(it, 4, group = "chat") }
        await { active() == packs.map { "$it/3" } }
    }

    @Test
    fun removingTheTaskSchedulesARestartAndStartsAreSticky() {
        service.onTaskRemoved(Intent())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Robolectric's clock stands still unless the looper is idled. elapsedRealtime here
        // therefore equals its value at scheduling, and the alarm is exactly 1000 ms later.
        assertEquals(AlarmManager.ELAPSED_REALTIME to SystemClock.elapsedRealtime() + 1000, alarm.type to alarm.triggerAtTime)
        assertEquals(MyNLS::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        assertEquals(START_STICKY, service.onStartCommand(null, 0, 1))
    }
}
