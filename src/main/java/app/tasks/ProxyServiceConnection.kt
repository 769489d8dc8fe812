package app.tasks

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

/**
 * Connection to ProxyService :p0. When the service goes, it unbinds and drops itself from the
 * plugin's connections, so the next launchApp binds again.
 */
class ProxyServiceConnection(private val plugin: BlackboxPlugin) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

    override fun onServiceDisconnected(name: ComponentName?) = drop()

    override fun onBindingDied(name: ComponentName?) = drop()

    private fun drop() {
        // Only the call that actually removed this connection goes on to unbind, so a disconnect
        // followed by binding-died unbinds just once.
        if (!plugin.proxyConnections.values.remove(this)) return
        try {
            // A failed unbind is only logged. The entry is already gone, so the next launchApp
            // binds again.
            plugin.context.unbindService(this)
        } catch (e: Exception) {
            Log.w("BlackboxPlugin", "Error unbinding ProxyService: ${e.message}")
        }
    }
}
