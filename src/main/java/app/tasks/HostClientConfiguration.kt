/*
 * Supplies the host settings BlackBoxCore reads when it is embedded: the host package name, daemon
 * service on, root hiding and VPN networking off, and install requests routed back to
 * installPackageAsUser.
 */
package app.tasks

import android.content.Context
import android.util.Log
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.configuration.ClientConfiguration
import java.io.File

/**
 * Host ClientConfiguration used when embedding Blackbox.
 */
class HostClientConfiguration(
    private val context: Context
) : ClientConfiguration() {

    override fun getHostPackageName(): String {
        return try {
            // Try to get actual package name
            context.packageName
        } catch (e: Exception) {
            Log.e("BlackboxPlugin", "Error getting package name: ${e.message}")
            "unknown"
        }
    }

    override fun isEnableDaemonService(): Boolean = true

    override fun isHideRoot(): Boolean = false

    override fun isUseVpnNetwork(): Boolean = false

    /**
     * Installs synchronously on the calling thread and reports only success; a null result from
     * the core throws on the success read and is caught, giving false.
     */
    override fun requestInstallPackage(file: File?, userId: Int): Boolean {
        if (file == null || !file.exists()) {
            Log.w("BlackboxPlugin", "requestInstallPackage: file is null or missing")
            return false
        }
        return try {
            val result = BlackBoxCore.get().installPackageAsUser(file, userId)
            result.success
        } catch (e: Exception) {
            Log.e("BlackboxPlugin", "requestInstallPackage: error: ${e.message}", e)
            false
        }
    }
}
