/*
 * Supplies a MainActivityService on each invocation by looking it up in the Koin instance reached
 * through the given component callbacks. The optional qualifier and parameters are passed on to
 * that lookup.
 */
package com.taldelia.nobluetick.activities.main

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import unnamed.MainActivityService

class ComposeMainActivityServiceProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier? = null,
    private val default: ParametersDefinition? = null
) : () -> MainActivityService {
    override fun invoke() =
        callbacks.getKoin().get<MainActivityService>(MainActivityService::class, qualifier, default)
}
