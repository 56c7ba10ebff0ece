/*
 * Keeps whichever activity the ActivityCallbacks hand to storeActivity, and may post a
 * notification on it whenever the app process resumes, as long as this is not the Weplan SDK's
 * process. On each ON_RESUME of the process lifecycle, the observer calls notifyIfComposeActivity.
 * That method reads a usage count and a condition check from Koin on the IO dispatcher, then
 * switches to the main thread to show the notification. The observer is removed again in
 * onTerminate.
 */
package com.taldelia.nobluetick.base

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.cumberland.weplansdk.WeplanSdk
import com.taldelia.nobluetick.activities.main.ComposeMainActivity
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import unnamed.ActivityCallbacks
import unnamed.ConditionChecker
import unnamed.NotificationHelper
import unnamed.UsageCountRepository

class MyAppClass : BaseApplication(), KoinComponent {

    var activity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        // The callbacks and the observer are set up only in the app's own process. In the SDK's
        // process, activity stays null and no notification path runs.
        if (WeplanSdk.isSdkProcess(this).not()) {
            registerActivityLifecycleCallbacks(ActivityCallbacks(
                { storeActivity(it) }
            ))
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }
    }

    override fun onTerminate() {
        // Removal failures are swallowed so that super.onTerminate still runs.
        try {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        } catch (e: Exception) {
        }
        super.onTerminate()
    }

    private fun storeActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * This is declared below onCreate but initialised during construction, so it already exists
     * when onCreate registers it.
     */
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            notifyIfComposeActivity("FROM OBSERVER")
        }
    }

    /**
     * Does nothing unless the stored activity is a ComposeMainActivity. text is handed to
     * NotificationHelper.show as is.
     */
    fun notifyIfComposeActivity(text: String) {
        activity?.let { current ->
            if (current is ComposeMainActivity) {
                current.lifecycleScope.launch(Dispatchers.IO) {

                    val lazyCount = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                        this@MyAppClass.getKoin().get<UsageCountRepository>(UsageCountRepository::class, null, null)
                    }
                    val lazyChecker = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                        this@MyAppClass.getKoin().get<ConditionChecker>(ConditionChecker::class, null, null)
                    }

                    // first takes only the current value of the count flow and then stops
                    // collecting.
                    val count = lazyCount.value.flow().first()
                    val passed = lazyChecker.value.check()

                    // Only shown once the count is above 6 and the check passes
                    withContext(Dispatchers.Main.immediate) {
                        // For example, a count of 7 with a passing check shows the notification,
                        // while a count of 6 does not.
                        if (count > 6 && passed) {
                            NotificationHelper.show(current, text)
                        }
                    }
                }
            }
        }
    }

    companion object {
        // Assembled from fragments at runtime
        private val PACKAGE_NAME = StringBuilder()
            .append("c", "om.", "in", "de", "g", "y.n", "ob", "lu", "e", "ti", "ck")
            .toString()

        /**
         * The prefix is built once when the companion is initialised, and the same string is
         * returned on every call.
         */
        fun getAppPrefix(): String {
            return PACKAGE_NAME
        }
    }
}
