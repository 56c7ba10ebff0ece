/*
 * Sets up dependency injection for the process. One Koin module holds, as singletons, the shared
 * preferences DataStore and the repositories built on it. Notification filters and flag resolvers
 * are instead made fresh on each request, from the parameters the caller passes.
 */
package com.taldelia.nobluetick.base

import android.app.Application
import android.service.notification.StatusBarNotification
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.taldelia.nobluetick.core.shared.data.dataSource.GeneralDataStore
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import unnamed.CancelRepository
import unnamed.ChatMessage
import unnamed.ChatRepository
import unnamed.ConditionChecker
import unnamed.ConfigScope
import unnamed.FlagResolver
import unnamed.NotificationFilter
import unnamed.PackSelector
import unnamed.StartEventResolver
import unnamed.ThemeRepository
import unnamed.UsageCountRepository

open class BaseApplication : Application() {

    /**
     * Koin starts afresh for each Application, with the one DataStore that every store shares.
     */
    override fun onCreate() {
        super.onCreate()
        val app = this
        // startKoin throws when Koin is already running, so stopping it first lets onCreate run
        // more than once in a process.
        stopKoin()
        startKoin {
            modules(module {
                // Every store reads and writes this one settings file, and a second DataStore over
                // the same file is not allowed, hence a single instance.
                single { PreferenceDataStoreFactory.create { app.preferencesDataStoreFile("settings") } }
                single { GeneralDataStore(get()) }
                single { ThemeRepository(get()) }
                single { UsageCountRepository(get()) }
                single { StartEventResolver(get()) }
                single { ConditionChecker(app) }
                single { ConfigScope() }
                single { CancelRepository() }
                single { ChatRepository() }
                single { PackSelector(get()) }
                // Factories take their arguments from the caller's parametersOf, in this order.
                factory { (sbn: StatusBarNotification, packageName: String) -> NotificationFilter(sbn, packageName) }
                factory { (chatMessage: ChatMessage) -> FlagResolver(chatMessage) }
            })
        }
    }
}
