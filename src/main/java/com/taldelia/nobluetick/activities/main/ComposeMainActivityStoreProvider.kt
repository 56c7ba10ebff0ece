package com.taldelia.nobluetick.activities.main

import android.content.ComponentCallbacks
import unnamed.DependencyLocator
import unnamed.DependencyQualifier
import unnamed.MainActivityStore

class ComposeMainActivityStoreProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: DependencyQualifier? = null,
    private val default: (() -> Any)? = null
) : () -> MainActivityStore {
    /**
     * Nothing is cached here. Each invocation repeats the lookup with the given qualifier and
     * default.
     */
    override fun invoke() =
        DependencyLocator.of(callbacks).get(MainActivityStore::class, qualifier, default)
}
