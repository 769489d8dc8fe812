/*
 * Installs a downloaded package into a sandbox user and answers callback on the main looper. The
 * install is skipped when BlackBoxCore already reports Gms installed for that user. run reuses a
 * cached APK in the app cache directory and downloads it from target only when the copy is missing
 * or under 1,000,000 bytes. downloadTo fetches the file and copyTo writes it into place. The size
 * is checked again after downloading, before installPackageAsUser is called.
 */
package app.tasks

import android.util.Log
import io.flutter.plugin.common.MethodChannel.Result
import top.drararen.blackbox.BlackBoxCore
import java.io.File
import java.io.FileOutputStream

/**
 * Runnable that downloads and installs MicroG to a virtual space.
 */
class GmsInstallTask(
    private val userId: Int,
    private val owner: BlackboxPlugin,
    private val target: String,
    private val callback: Result
) : Runnable {

    override fun run() {
        try {
            if (BlackBoxCore.get().isInstallGms(userId)) {
                android.os.Handler(android.os.Looper.getMainLooper()).post(ReplyTask(callback, 3))
                return
            }

            val context = owner.context
            val targetFile = File(context.cacheDir, "microg-gmscore.apk")
            // Example: a 200,000-byte leftover fails the size test and is downloaded again, while
            // a 30 MB copy is reused without a network call.
            if (!targetFile.exists() || targetFile.length() < 1_000_000L) {
                downloadTo(targetFile)
            }

            // A download that still yields under 1,000,000 bytes, such as a short error body, gets
            // a reply without any install attempt.
            if (targetFile.exists() && targetFile.length() >= 1_000_000L) {
                val result = BlackBoxCore.get().installPackageAsUser(targetFile, userId)
                android.os.Handler(android.os.Looper.getMainLooper()).post(InstallResultTask(callback, result, 2))
            } else {
                android.os.Handler(android.os.Looper.getMainLooper()).post(ReplyTask(callback, 4))
            }
        } catch (e: Exception) {
            Log.e("BlackboxPlugin", "Error downloading/installing MicroG: ${e.message}", e)
            android.os.Handler(android.os.Looper.getMainLooper()).post(ErrorTask(callback, e, 6))
        }
    }

    @Throws(Exception::class)
    private fun downloadTo(targetFile: File) {
        var targetUrl: String? = target
        val connection = java.net.URL(targetUrl).openConnection() as java.net.HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 30000
        connection.readTimeout = 60000
        connection.connect()

        val responseCode = connection.responseCode
        // HttpURLConnection does not follow redirects that change protocol even with
        // instanceFollowRedirects set, so a 3xx reaching here is followed by hand, for one hop.
        if (responseCode == java.net.HttpURLConnection.HTTP_MOVED_PERM ||
            responseCode == java.net.HttpURLConnection.HTTP_MOVED_TEMP ||
            responseCode == 307 || responseCode == 308
        ) {
            targetUrl = connection.getHeaderField("Location")
            connection.disconnect()
            val redirectConnection = java.net.URL(targetUrl).openConnection() as java.net.HttpURLConnection
            redirectConnection.connectTimeout = 30000
            redirectConnection.readTimeout = 60000
            redirectConnection.connect()
            // Each branch disconnects its connection in finally, even when the copy throws; the
            // exception then propagates to run.
            try { redirectConnection.inputStream.use { copyTo(it, targetFile) } } finally { redirectConnection.disconnect() }
        } else {
            try { connection.inputStream.use { copyTo(it, targetFile) } } finally { connection.disconnect() }
        }
    }

    private fun copyTo(inputStream: java.io.InputStream, targetFile: File) {
        // Written beside the target and renamed once complete, so an interrupted download never
        // leaves a partial APK where the next run takes it for a finished one.
        val partFile = File(targetFile.path + ".part")
        FileOutputStream(partFile).use { outputStream ->
            inputStream.copyTo(outputStream)
        }
        partFile.renameTo(targetFile)
    }
}
