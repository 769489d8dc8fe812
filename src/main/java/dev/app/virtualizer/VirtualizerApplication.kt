package dev.app.virtualizer

import android.app.Application
import app.tasks.BlackboxPlugin
import app.tasks.HostClientConfiguration
import top.drararen.blackbox.BlackBoxCore

/**
 * Starts the container engine for this host before any plug-in attaches.
 */
class VirtualizerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The engine is started before the flag is set, so if init throws, coreInitialized stays
        // false.
        BlackBoxCore.get().init(this, HostClientConfiguration(this))
        BlackboxPlugin.coreInitialized = true
    }
}
