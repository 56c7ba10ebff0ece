/*
 * Handles events for the main compose activity. A Start event fetches a StartEventResolver from
 * Koin and has it resolve against the activity, and every other event is ignored.
 */
package com.taldelia.nobluetick.activities.main

import kotlin.Lazy
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoin
import unnamed.ComposeEvent
import unnamed.StartEventResolver

class ComposeMainActivityEventHandler(private val activity: ComposeMainActivity) {

    suspend fun handle(event: ComposeEvent) {
        when (event) {
            ComposeEvent.Start -> {
                // The lazy value is read at once by resolveHandler, so the resolver is looked up
                // on every Start event.
                val lazyHandler = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                    activity.getKoin().get<StartEventResolver>(StartEventResolver::class, null, null)
                }
                resolveHandler(lazyHandler).resolve(activity)
            }
            else -> {
            }
        }
    }

    private fun resolveHandler(lazy: Lazy<StartEventResolver>) = lazy.value
}
