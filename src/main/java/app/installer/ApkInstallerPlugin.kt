package app.installer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import java.io.File

/** Flutter plugin that lets the Dart side install APK files via system installer intent */
class ApkInstallerPlugin : FlutterPlugin, ActivityAware, ActivityResultListener, MethodCallHandler {

    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    private var pendingFilePath: String? = null
    private var pendingResult: Result? = null

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == REQUEST_INSTALL_PACKAGES) {
            val filePath = pendingFilePath
            val result = pendingResult
            pendingFilePath = null
            pendingResult = null
            if (filePath != null && result != null) {
                val act = activity
                if (act != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    act.packageManager.canRequestPackageInstalls()
                ) {
                    installPackage(filePath, result)
                } else {
                    result.error("PERMISSION_DENIED", "Install permission not granted", null)
                }
            }
            return true
        }
        return false
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "installApk") {
            val filePath = call.argument<String>("filePath")
            if (filePath == null) {
                result.error("INVALID_PATH", "File path is required", null)
                return
            }

            val act = activity
            if (act == null) {
                result.error("NO_ACTIVITY", "Activity not available", null)
                return
            }

            // Verify file exists before attempting install
            val apkFile = File(filePath)
            if (!apkFile.exists()) {
                result.error("FILE_NOT_FOUND", "APK file not found: $filePath", null)
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !act.packageManager.canRequestPackageInstalls()
            ) {
                // Request install permission, then resume in onActivityResult
                pendingFilePath = filePath
                pendingResult = result
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${act.packageName}")
                )
                act.startActivityForResult(intent, REQUEST_INSTALL_PACKAGES)
            } else {
                installPackage(filePath, result)
            }
        } else {
            result.notImplemented()
        }
    }

    /** Open the system package installer */
    fun installPackage(filePath: String, result: Result) {
        val act = activity
        if (act == null) {
            result.error("NO_ACTIVITY", "Activity not available", null)
            return
        }

        try {
            val apkFile = File(filePath)
            val uri = FileProvider.getUriForFile(
                act,
                "${act.packageName}.pr_composer.fileprovider",
                apkFile
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            act.startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            result.error("INSTALL_FAILED", e.message, null)
        }
    }

    companion object {
        private const val CHANNEL_NAME = "pr_composer/apk_installer"
        private const val REQUEST_INSTALL_PACKAGES = 1001
    }
}
