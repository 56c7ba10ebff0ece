package com.taldelia.nobluetick.activities.main

import android.content.ComponentCallbacks
import unnamed.DependencyLocator
import unnamed.DependencyQualifier
import unnamed.MainActivityService

class ComposeMainActivityServiceProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: DependencyQualifier? = null,
    private val default: (() -> Any)? = null
) : () -> MainActivityService {
    /**
     * The locator is queried again on every call. The qualifier and default are passed through
     * unchanged.
     */
    override fun invoke() =
        DependencyLocator.of(callbacks).get(MainActivityService::class, qualifier, default)
}
