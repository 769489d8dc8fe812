/*
 * Installs one APK into a sandbox user on a background thread and answers a Flutter method call
 * with the outcome. run checks that the file exists and calls BlackBoxCore.installPackageAsUser.
 * After a reported success it confirms the package through BlackboxPlugin.verifyInstallation. Each
 * branch logs to FirebaseHelper, then posts a reply task to the main looper so callback is
 * answered on the main thread. Durations are measured from the startTime the caller passes in, so
 * they include any wait before run starts.
 */
package app.tasks

import android.os.Build
import android.util.Log
import io.flutter.plugin.common.MethodChannel.Result
import top.drararen.blackbox.BlackBoxCore
import java.io.File

/**
 * Runnable that installs an APK file to a virtual space.
 */
class ApkInstallTask(
    private val apkPath: String,
    private val userId: Int,
    private val startTime: Long,
    owner: BlackboxPlugin,
    private val retries: Int?,
    private val timeout: Int?,
    private val callback: Result
) : Runnable {

    override fun run() {
        try {
            val apkFile = File(apkPath)
            // A missing file ends the task before the core is called; the failure is recorded as
            // an exception and answered with the not-found reply.
            if (!apkFile.exists()) {
                Log.e("BlackboxPlugin", "APK file not found: $apkPath")
                val notFoundException = Exception("APK file not found: $apkPath")
                FirebaseHelper.recordException(notFoundException, "installApkFile")
                android.os.Handler(android.os.Looper.getMainLooper()).post(runners.ApkNotFoundTask(9, callback, apkPath))
                return
            }

            // Runs synchronously on this thread; the result may be null, unsuccessful or
            // successful, and each case below ends by posting its own reply.
            val result = BlackBoxCore.get().installPackageAsUser(apkFile, userId)

            // No package name exists in this case, so the event's package_name field holds the
            // first 80 characters of the APK path instead.
            if (result == null) {
                val duration = System.currentTimeMillis() - startTime
                val errorMsg = "APK install returned null - server process may have crashed"
                Log.e("BlackboxPlugin", errorMsg)

                FirebaseHelper.logAnalyticsEvent(
                    "virtual_apk_install_failed",
                    mapOf(
                        "package_name" to apkPath.take(80),
                        "error_message" to errorMsg,
                        "duration_ms" to duration,
                        "is_older_fire_os" to BlackboxPlugin.isOlderFireOs(),
                        "sdk_int" to Build.VERSION.SDK_INT,
                        "device_model" to Build.MODEL,
                        "null_result" to 1
                    )
                )

                FirebaseHelper.recordMessage(errorMsg, "installApkFile null result")

                android.os.Handler(android.os.Looper.getMainLooper()).post(ReplyTask(callback, 6))
                return
            }

            // The core answered but refused the install; result is handed to the reply task so the
            // caller sees its message.
            if (!result.success) {
                val duration = System.currentTimeMillis() - startTime

                FirebaseHelper.logAnalyticsEvent(
                    "virtual_apk_install_failed",
                    mapOf(
                        "package_name" to (result.packageName ?: "unknown"),
                        "error_message" to (result.msg ?: "unknown"),
                        "duration_ms" to duration,
                        "is_older_fire_os" to BlackboxPlugin.isOlderFireOs()
                    )
                )

                FirebaseHelper.recordMessage("APK install failed: ${result.msg}", "installApkFile")

                android.os.Handler(android.os.Looper.getMainLooper()).post(InstallResultTask(callback, result, 3))
                return
            }

            val packageName = result.packageName
            // Defaults apply only when the caller passed null, and a caller value of 0 is used as
            // given. For example, with both null and isOlderFireOs false, verification gets 4
            // retries and a 400 ms timeout.
            val defaultRetries = if (BlackboxPlugin.isOlderFireOs()) 8 else 4
            val defaultTimeout = if (BlackboxPlugin.isOlderFireOs()) 800 else 400

            val (isInstalled, totalApps) = BlackboxPlugin.verifyInstallation(
                userId,
                retries ?: defaultRetries,
                (timeout ?: defaultTimeout).toLong(),
                packageName
            )

            val duration = System.currentTimeMillis() - startTime

            // A reported success is not taken alone: the message follows what verifyInstallation
            // found, and result.msg is used only when the package was seen.
            val resultMsg = when {
                isInstalled -> result.msg ?: "Installed successfully"
                BlackboxPlugin.isOlderFireOs() ->
                    "Install reported success but app not found. Fire OS 7 may have compatibility issues."
                else -> "Install reported success but app not found (totalApps=$totalApps)"
            }

            // A verification failure gets its own event and Crashlytics message, but the reply
            // below still goes out, with isInstalled false.
            if (isInstalled) {
                FirebaseHelper.logAnalyticsEvent(
                    "virtual_apk_install_success",
                    mapOf(
                        "package_name" to (result.packageName ?: "unknown"),
                        "duration_ms" to duration,
                        "file_size" to apkFile.length(),
                        "total_apps" to totalApps,
                        "is_older_fire_os" to BlackboxPlugin.isOlderFireOs()
                    )
                )
            } else {
                FirebaseHelper.logAnalyticsEvent(
                    "virtual_apk_install_verification_failed",
                    mapOf(
                        "package_name" to (result.packageName ?: "unknown"),
                        "duration_ms" to duration,
                        "total_apps" to totalApps,
                        "is_older_fire_os" to BlackboxPlugin.isOlderFireOs(),
                        "sdk_int" to Build.VERSION.SDK_INT,
                        "device_model" to Build.MODEL
                    )
                )

                FirebaseHelper.recordMessage(
                    "APK install verification failed: totalApps=$totalApps, isOlderFireOS=${BlackboxPlugin.isOlderFireOs()}",
                    "installApkFile verification"
                )
            }

            android.os.Handler(android.os.Looper.getMainLooper()).post(InstallOutcomeTask(callback, isInstalled, result, resultMsg, 1))

        } catch (e: Exception) {
            // Catches any Exception from the steps above, including verification, and answers with
            // an error reply.
            Log.e("BlackboxPlugin", "Error installing APK file: ${e.message}", e)
            FirebaseHelper.recordException(e, "installApkFile exception")

            FirebaseHelper.logAnalyticsEvent(
                "virtual_apk_install_exception",
                mapOf(
                    "error" to (e.message ?: "unknown"),
                    "is_older_fire_os" to BlackboxPlugin.isOlderFireOs()
                )
            )

            android.os.Handler(android.os.Looper.getMainLooper()).post(ErrorTask(callback, e, 12))
        }
    }
}
