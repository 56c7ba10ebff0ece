/*
 * Robolectric Compose tests of the settings screen that read rows by their joined texts. They
 * check row order and text, and the disabled dynamic-colors row on older systems. They check that
 * the switches and the preview-rows row write the DataStore and redraw, that Notice shows a toast,
 * and that the activity's providers resolve from Koin on each call. Every test first waits for all
 * seven rows, six settings plus the Notice button.
 */
package com.taldelia.nobluetick

import android.os.Build.VERSION
import androidx.compose.ui.semantics.SemanticsProperties.Disabled
import androidx.compose.ui.semantics.SemanticsProperties.ToggleableState
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState.On
import androidx.datastore.preferences.core.stringPreferencesKey
import com.taldelia.nobluetick.activities.main.ComposeMainActivityServiceProvider
import com.taldelia.nobluetick.activities.main.ComposeMainActivityStoreProvider
import com.taldelia.nobluetick.core.shared.data.dataSource.GeneralDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.setStaticField
import unnamed.ThemeRepository

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    private fun start() = launch().get().also { activity -> await { rows(activity).size == 7 } }

    private fun <T> value(flow: Flow<T>) = runBlocking { flow.first() }

    @Test
    fun listsTheSettingsInOrder() {
        val activity = start()
        assertEquals(
            listOf(
                "Custom wallpaper", "Themes Default", "Dynamic colors Use colors from your wallpaper",
                "Show all tab Show a tab with every chat", "Use 24-hour format 1:00 pm", "Message preview rows 1", "Notice"
            ),
            rows(activity).keys.toList()
        )
        // A stored name that no preset has shows as a custom theme by that name.
        store { it[stringPreferencesKey("theme")] = "Ocean" }
        await { "Themes Ocean" in rows(activity) }
    }

    @Test
    fun dynamicColorsRowIsDisabledWithoutSupport() {
        // SDK_INT is forced below 31 only while the activity starts. The finally block sets it
        // back, so later tests see a system with dynamic colors.
        setStaticField(VERSION::class.java, "SDK_INT", 30)
        val row = try { row(start(), "Dynamic colors") } finally { setStaticField(VERSION::class.java, "SDK_INT", 35) }
        // On the older system the row gains a third text and a Disabled semantics entry.
        assertEquals("Dynamic colors Use colors from your wallpaper Needs Android 12 or newer", row.key)
        assertTrue(Disabled in row.value.config)
    }

    @Test
    fun switchRowsFlipTheirStoredValueBackAndForth() {
        val activity = start()
        val store = koinGet<GeneralDataStore>()
        mapOf(
            "Show all tab" to store.showAllTab(), "Use 24-hour format" to store.use24HourFormat(),
            "Dynamic colors" to koinGet<ThemeRepository>().useDynamicColors()
        ).forEach { (title, stored) ->
            fun on() = row(activity, title).value.children.firstNotNullOf { it.config.getOrNull(ToggleableState) } == On
            // Two taps return each value to false, so the flags start and end the test unset.
            tap(activity, title)
            await { value(stored) && on() }
            tap(activity, title)
            await { !value(stored) && !on() }
        }
    }

    @Test
    fun previewRowsCycleThroughOneToThree() {
        val activity = start()
        // From the default 1, taps give 2, 3 and then 1 again, through rowCount % 3 + 1.
        listOf(2, 3, 1).forEach { next ->
            tap(activity, "Message preview rows")
            await { value(koinGet<GeneralDataStore>().messagePreviewRows()) == next && "Message preview rows $next" in rows(activity) }
        }
    }

    @Test
    fun noticeButtonShowsTheNotice() {
        tap(start(), "Notice")
        await { ShadowToast.getTextOfLatestToast() == "Messages are read without sending read receipts" }
    }

    @Test
    fun providersLookTheirTypeUpOnEveryCall() {
        val store = ComposeMainActivityStoreProvider(RuntimeEnvironment.getApplication())
        val service = ComposeMainActivityServiceProvider(RuntimeEnvironment.getApplication())
        assertSame(koinGet<GeneralDataStore>(), store())
        assertSame(koinGet<ThemeRepository>(), service())
        // GeneralDataStore and ThemeRepository keep Object equality, so this compares identity.
        // The providers must return the newly declared instances, not ones cached when they were
        // created.
        val replaced = GeneralDataStore(koinGet()) to ThemeRepository(koinGet())
        GlobalContext.get().declare(replaced.first, allowOverride = true)
        GlobalContext.get().declare(replaced.second, allowOverride = true)
        assertEquals(replaced, store() to service())
    }
}
