/*
 * Supplies a MainActivityStore from Koin on each invocation. It reaches Koin through the given
 * component callbacks and passes along the optional qualifier and parameters.
 */
package com.taldelia.nobluetick.activities.main

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import unnamed.MainActivityStore

class ComposeMainActivityStoreProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier? = null,
    private val default: ParametersDefinition? = null
) : () -> MainActivityStore {
    override fun invoke() =
        callbacks.getKoin().get<MainActivityStore>(MainActivityStore::class, qualifier, default)
}
