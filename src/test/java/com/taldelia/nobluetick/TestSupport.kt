/*
 * Helpers for Robolectric tests that boot the app, reach its Koin objects and DataStore, and drive
 * its Compose screen. Main-looper work runs only on idle(), so settle() and await() alternate
 * short sleeps with idling to let background IO post back.
 */
package com.taldelia.nobluetick

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.core.view.children
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.startup.InitializationProvider
import com.taldelia.nobluetick.activities.main.ComposeMainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does: its content providers first, then the launcher activity. */
fun launch(): ActivityController<ComposeMainActivity> {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.taldelia.nobluetick.androidx-startup")
    return Robolectric.buildActivity(ComposeMainActivity::class.java).setup()
}

/**
 * Throws IllegalStateException if no Koin context has been started yet.
 */
inline fun <reified T : Any> koinGet(): T = GlobalContext.get().get()

fun store(edit: (MutablePreferences) -> Unit) = runBlocking { koinGet<DataStore<Preferences>>().edit(edit) }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the IO work and the main looper run for a while. */
fun settle() = repeat(15) { Thread.sleep(20); idle() }

fun await(condition: () -> Boolean) {
    // Polls up to 250 times, 20 ms apart, so about 5 seconds of sleep before failing.
    repeat(250) { idle(); if (condition()) return; Thread.sleep(20) }
    fail("condition not met")
}

/**
 * Depth-first: returns the first view that is a Compose root, or null if there is none.
 */
private fun composeRoot(view: View): ViewRootForTest? =
    view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { composeRoot(it) }

/** The tappable nodes on the screen, top to bottom, by the texts they show. */
fun rows(activity: Activity) = idle().let {
    // Uses the merged tree, so a row's texts join into one key. When two rows show the same text,
    // the lower row replaces the upper one.
    composeRoot(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
        .filter { OnClick in it.config && Text in it.config }.sortedBy { it.positionInRoot.y }
        .associateBy { it.config[Text].joinToString(" ") }
}

/**
 * Matches by prefix, so "Sync" finds "Sync now". Throws NoSuchElementException when no row
 * matches.
 */
fun row(activity: Activity, title: String) = rows(activity).entries.first { it.key.startsWith(title) }

/**
 * Invokes the click action directly rather than simulating a touch.
 */
fun tap(activity: Activity, title: String) = row(activity, title).value.config[OnClick].action!!()
