package com.taldelia.nobluetick.activities.main

import kotlin.Lazy
import kotlin.LazyThreadSafetyMode
import unnamed.ComposeEvent
import unnamed.DependencyLocator
import unnamed.StartEventResolver

class ComposeMainActivityEventHandler(private val activity: ComposeMainActivity) {

    /**
     * Only ComposeEvent.Start does anything. All other events are ignored.
     */
    suspend fun handle(event: ComposeEvent) {
        when (event) {
            ComposeEvent.Start -> {
                // The StartEventResolver is looked up only inside the Start branch, so other
                // events never touch the locator.
                val lazyHandler = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                    DependencyLocator.of(activity).get(StartEventResolver::class, null, null)
                }
                resolveHandler(lazyHandler).resolve(activity)
            }
            else -> {
            }
        }
    }

    private fun resolveHandler(lazy: Lazy<StartEventResolver>) = lazy.value
}
