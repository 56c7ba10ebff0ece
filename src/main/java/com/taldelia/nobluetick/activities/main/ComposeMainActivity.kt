/*
 * Hosts the settings screen. The ViewModel is built from a store and a service that provider
 * objects supply, and SettingsScreen draws it. Each onCreate also fires the Start event, and every
 * message from PermissionsController is shown as a short toast. Both coroutines run in
 * lifecycleScope, so they stop when the activity is destroyed.
 */
package com.taldelia.nobluetick.activities.main

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.launch
import unnamed.ComposeEvent
import unnamed.MainActivityService
import unnamed.MainActivityStore
import unnamed.PermissionsController
import unnamed.SettingsScreen
import unnamed.SettingsViewModel

class ComposeMainActivity : ComponentActivity() {

    /**
     * Each provider is the lazy initializer and is invoked once per activity, on first access. The
     * ViewModel factory below is normally the first reader, and it runs only when no ViewModel is
     * kept yet.
     */
    private val service: MainActivityService by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ComposeMainActivityServiceProvider(this))
    private val store: MainActivityStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ComposeMainActivityStoreProvider(this))

    private val viewModel: SettingsViewModel by viewModels {
        viewModelFactory { initializer { SettingsViewModel(store, service) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SettingsScreen(viewModel) }
        lifecycleScope.launch {
            ComposeMainActivityEventHandler(this@ComposeMainActivity).handle(ComposeEvent.Start)
        }
        lifecycleScope.launch {
            PermissionsController.events.collect {
                Toast.makeText(this@ComposeMainActivity, it.message.asString(this@ComposeMainActivity), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
