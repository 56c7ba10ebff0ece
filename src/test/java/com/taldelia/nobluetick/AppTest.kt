/*
 * Robolectric tests of the application start path. They check that process setup registers its
 * callbacks only in the app's own process. They check that each activity start is counted and asks
 * for listener access until access is granted. They also check that the foreground notice appears
 * only after more than six starts with notifications enabled, and stops after termination. Counts
 * are read and raised directly through the UsageCountRepository held by Koin, and refocus drives
 * the process to the background and back.
 */
package com.taldelia.nobluetick

import android.app.Notification.EXTRA_TEXT
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.taldelia.nobluetick.activities.main.ComposeMainActivity
import com.taldelia.nobluetick.base.MyAppClass
import com.taldelia.nobluetick.services.MyNLS
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication.setProcessName
import org.robolectric.util.ReflectionHelpers
import unnamed.UsageCountRepository

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication() as MyAppClass
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val notices = shadowOf(manager)

    private fun starts() = runBlocking { koinGet<UsageCountRepository>().flow().first() }

    private fun addStarts(count: Int) = runBlocking { repeat(count) { koinGet<UsageCountRepository>().increment() } }

    /** Sends the app to the background and brings it back. */
    private fun ActivityController<ComposeMainActivity>.refocus() {
        pause().stop()
        // ProcessLifecycleOwner reports the app stopped only after a short delay. Idling the main
        // looper for a second lets that event arrive before the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        start().resume()
        settle()
    }

    @Test
    fun startRegistersCallbacksAndObserverOnlyInTheAppProcess() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        fun registered() = ReflectionHelpers.getField<List<*>>(app, "mActivityLifecycleCallbacks").size to lifecycle.observerCount
        // Removing the observer first matters: adding an observer that is already registered is a
        // no-op, so the count could not rise by one.
        lifecycle.removeObserver(app.lifecycleObserver)
        val before = registered()
        // In a process whose name has a suffix, onCreate must register nothing new.
        setProcessName("${app.packageName}:weplan")
        app.onCreate()
        assertEquals(before, registered())
        setProcessName(app.packageName)
        app.onCreate()
        assertEquals(before.first + 1 to before.second + 1, registered())
    }

    @Test
    @Config(instrumentedPackages = ["androidx.startup"])
    fun foregroundNoticeNeedsMoreThanSixStartsAndNotifications() {
        val activity = launch()
        // One launch counts one start, which is not enough for the notice.
        await { starts() == 1 }
        settle()
        assertEquals(0, notices.size())
        // That makes seven starts in all. The refocus brings the app back to the foreground, which
        // posts the notice.
        addStarts(6)
        activity.refocus()
        await { notices.size() == 1 }
        assertEquals("FROM OBSERVER", notices.allNotifications[0].extras.getString(EXTRA_TEXT))
        // With notifications disabled the condition fails, so bringing the app back posts nothing.
        notices.setNotificationsEnabled(false)
        manager.cancelAll()
        activity.refocus()
        assertEquals(0, notices.size())
    }

    @Test
    fun eachStartIsCountedAndAsksForListenerAccessUntilGranted() {
        val first = shadowOf(launch().get())
        await { starts() == 1 && first.peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, first.nextStartedActivity.action)
        val listener = ComponentName(app, MyNLS::class.java).flattenToString()
        // Writing this secure setting grants listener access for MyNLS, which the start check
        // reads. The second start must therefore open no settings screen.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        val second = shadowOf(launch().get())
        await { starts() == 2 }
        settle()
        assertNull(second.nextStartedActivity)
    }

    @Test
    @Config(instrumentedPackages = ["androidx.startup", "androidx.lifecycle"])
    fun terminateStopsTheForegroundNotice() {
        // Seven stored starts plus this launch make eight, enough for the notice right away.
        addStarts(7)
        val activity = launch()
        await { notices.size() == 1 }
        // After termination, cancelling the notice and refocusing must not bring it back.
        app.onTerminate()
        manager.cancelAll()
        activity.refocus()
        assertEquals(0, notices.size())
    }
}
