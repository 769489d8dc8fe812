/*
 * Connects a Flutter method channel to the BlackBoxCore virtual container. onMethodCall maps each
 * method name either to an immediate reply or to a new Thread running a task object, which gets
 * the channel Result to answer later. The instance methods depend on the application context
 * captured in onAttachedToEngine, while the companion methods need no instance and also hold the
 * volatile coreInitialized flag. Activity attachment drives the storage-permission flow:
 * requestStoragePermission parks its Result in pendingResult and onRequestPermissionsResult
 * answers it. ProxyService connections opened by launchApp are kept in proxyConnections and
 * unbound when the engine detaches, and most steps report device traits and outcomes through
 * FirebaseHelper.
 */
package app.tasks

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import top.drararen.blackbox.BlackBoxCore
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

/**
 * One instance serves the engine and, through ActivityAware, whichever activity is currently
 * attached, so the activity fields can be null while channel calls keep arriving.
 */
class BlackboxPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, RequestPermissionsResultListener {
    /**
     * Assigned only in onAttachedToEngine, so onDetachedFromEngine must not run before it or the
     * lateinit access throws.
     */
    lateinit var channel: MethodChannel
    /**
     * Application context rather than an activity, so every startActivity call made with it must
     * carry FLAG_ACTIVITY_NEW_TASK, as each settings intent below does.
     */
    lateinit var context: Context
    /**
     * Snapshot of coreInitialized taken at attach time; it feeds only the attach analytics event
     * and does not follow later changes to the flag.
     */
    var wasInitialized = false
    var activity: Activity? = null
    var activityBinding: ActivityPluginBinding? = null
    /**
     * Holds at most one parked Result; it is set just before the runtime permission dialog and
     * cleared either in onRequestPermissionsResult or in the error path of
     * requestStoragePermission.
     */
    var pendingResult: Result? = null
    /**
     * Keyed by virtual user id; in this class only key 0 is ever added, and only after bindService
     * reports success.
     */
    val proxyConnections = mutableMapOf<Int, ServiceConnection>()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "dev.app.virtualizer/blackbox")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        wasInitialized = coreInitialized

        // Initialization comes before every other FirebaseHelper call in this method, so the
        // logging and property calls below run against an initialized helper.
        FirebaseHelper.init(context)

        // Log device and Amazon detection info
        FirebaseHelper.logMessage("device_manufacturer", Build.MANUFACTURER)
        FirebaseHelper.logMessage("device_model", Build.MODEL)
        FirebaseHelper.logMessage("device_brand", Build.BRAND)
        FirebaseHelper.setUserProperty("sdk_int", Build.VERSION.SDK_INT)

        // Log Amazon device detection
        val amazonDevice = isAmazonDevice()
        FirebaseHelper.setCustomBool("is_amazon_device", amazonDevice)
        // Requires both the manufacturer or brand match and a model prefix; a null Build.MODEL
        // makes the safe-call chain yield null, and null == true is false.
        val fireTv = amazonDevice && Build.MODEL?.uppercase()?.startsWith("AFT") == true
        FirebaseHelper.setCustomBool("is_fire_tv", fireTv)
        // Same test as isOlderFireOs(): the device must be flagged by isAmazonDevice and run API
        // 28 (Build.VERSION_CODES.P) or lower.
        FirebaseHelper.setCustomBool("is_older_fire_os", amazonDevice && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)

        // The event recomputes the device checks through the companion helpers instead of reusing
        // the local values, and the results are the same because both read the same Build fields.
        FirebaseHelper.logAnalyticsEvent("blackbox_plugin_attached", mapOf(
            "initialized" to wasInitialized,
            "is_amazon_device" to isAmazonDevice(),
            "is_older_fire_os" to isOlderFireOs(),
            "sdk_int" to Build.VERSION.SDK_INT
        ))
    }

    /**
     * Clears the handler first so no new calls are dispatched while connections are being
     * released.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Unbind all ProxyService connections
        for ((userId, connection) in proxyConnections) {
            // Each unbind is wrapped on its own, so one connection that throws does not stop the
            // rest from being released.
            try {
                context.unbindService(connection)
            } catch (e: Exception) {
                Log.w("BlackboxPlugin", "Error unbinding ProxyService :p$userId: ${e.message}")
            }
        }
        // Emptying the map lets a later launchApp bind ProxyService again, because binding is
        // skipped only while key 0 is present.
        proxyConnections.clear()
    }

    /**
     * Handlers run on the platform thread, so anything that queries or modifies the container is
     * moved to a new Thread that replies through the Result it is given. Missing userId arguments
     * default to 0 and missing strings to the empty string, so calls without arguments still reach
     * the tasks.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isInitialized" -> result.success(coreInitialized)

            "scanApkFiles" -> {
                // QueryTask is picked by an integer code; the same class serves getDebugInfo (0),
                // scanApkFiles (1) and getInstalledApps (2).
                Thread(QueryTask(1, this, result)).start()
            }

            "createUser" -> {
                val userId = call.argument<Int>("userId") ?: 0
                // UserTask is used with two signatures: (userId, result, code) for createUser (0),
                // deleteUser (1) and installGms (2), and (userId, this, result) for
                // getVirtualApps.
                Thread(UserTask(userId, result, 0)).start()
            }

            "launchApp" -> {
                val packageName = call.argument<String>("packageName") ?: ""
                val userId = call.argument<Int>("userId") ?: 0

                // Ensure ProxyService :p0 is bound
                if (!proxyConnections.containsKey(0)) {
                    try {
                        val intent = Intent()
                        // The escaped dollar keeps the nested class name P0 literal instead of
                        // starting a Kotlin string template.
                        intent.setClassName(context.packageName, "top.drararen.blackbox.proxy.ProxyService\$P0")
                        val connection = ProxyServiceConnection(this)
                        // BIND_AUTO_CREATE starts the service if it is not running, and
                        // BIND_IMPORTANT asks the system to treat it as important to the caller.
                        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)) {
                            proxyConnections[0] = connection
                        } else {
                            Log.w("BlackboxPlugin", "Failed to bind ProxyService :p0")
                        }
                    } catch (e: Exception) {
                        Log.e("BlackboxPlugin", "Error binding ProxyService :p0: ${e.message}")
                    }
                }

                // PackageTask also has two signatures: this one, with the plugin instance, for
                // launching, and (packageName, userId, result, code) for the other package
                // operations.
                Thread(PackageTask(userId, this, packageName, result)).start()
            }

            "installApp" -> {
                val source = call.argument<String>("source") ?: ""
                val userId = call.argument<Int>("userId") ?: 0
                // Left nullable and passed through unchanged, so any defaults for retry count and
                // delay are decided inside the install task.
                val maxRetries = call.argument<Int>("maxRetries")
                val retryDelayMs = call.argument<Int>("retryDelayMs")
                val startTime = System.currentTimeMillis()
                // The source is treated as a file only if it exists on disk at call time; for
                // example "com.example.app" is logged as "package", while an existing
                // "/sdcard/Download/a.apk" is logged as "file".
                val isFilePath = File(source).exists()

                FirebaseHelper.logAnalyticsEvent("virtual_install_started", mapOf(
                    "source_type" to if (isFilePath) "file" else "package",
                    "user_id" to userId,
                    "is_amazon_device" to isAmazonDevice(),
                    "is_older_fire_os" to isOlderFireOs(),
                    "sdk_int" to Build.VERSION.SDK_INT
                ))

                // take(100) keeps at most the first 100 characters; a 150-character path is logged
                // truncated, and a short one unchanged.
                FirebaseHelper.logMessage("last_install_source", source.take(100))

                Thread(InstallAppTask(isFilePath, source, userId, startTime, this, maxRetries, retryDelayMs, result)).start()
            }

            "installApkFile" -> {
                val apkPath = call.argument<String>("apkPath") ?: ""
                val userId = call.argument<Int>("userId") ?: 0
                val maxRetries = call.argument<Int>("maxRetries")
                val retryDelayMs = call.argument<Int>("retryDelayMs")
                val startTime = System.currentTimeMillis()

                FirebaseHelper.logAnalyticsEvent("virtual_apk_install_started", mapOf(
                    "user_id" to userId,
                    "is_amazon_device" to isAmazonDevice(),
                    "is_older_fire_os" to isOlderFireOs(),
                    "sdk_int" to Build.VERSION.SDK_INT
                ))

                FirebaseHelper.logMessage("last_apk_path", apkPath.take(100))

                Thread(ApkInstallTask(apkPath, userId, startTime, this, maxRetries, retryDelayMs, result)).start()
            }

            "uninstallApp" -> {
                val packageName = call.argument<String>("packageName") ?: ""
                val userId = call.argument<Int>("userId") ?: 0
                // Package operation codes used with this signature: 0 uninstallApp, 2
                // clearAppData, 3 stopApp, 4 isInstalled.
                Thread(PackageTask(packageName, userId, result, 0)).start()
            }

            "getVirtualApps" -> {
                val userId = call.argument<Int>("userId") ?: 0
                Thread(UserTask(userId, this, result)).start()
            }

            "getUsers" -> {
                Thread(ReplyTask(this, result)).start()
            }

            "getInstalledApps" -> {
                Thread(QueryTask(2, this, result)).start()
            }

            "installGms" -> {
                val userId = call.argument<Int>("userId") ?: 0
                Thread(UserTask(userId, result, 2)).start()
            }

            "isGmsInstalled" -> {
                val userId = call.argument<Int>("userId") ?: 0
                // These two GMS queries run synchronously on the platform thread and reply at
                // once, unlike the GMS install, which gets a thread.
                result.success(BlackBoxCore.get().isInstallGms(userId))
            }

            "isSupportGms" -> {
                result.success(BlackBoxCore.get().isSupportGms())
            }

            "requestStoragePermission" -> {
                val sdkInt = Build.VERSION.SDK_INT

                try {
                    val currentActivity = activity
                    // The runtime dialog is shown only when an activity is attached and the
                    // permission is missing. With no activity, or with the permission already
                    // held, control falls through to the settings screens below, which reply null
                    // immediately.
                    if (currentActivity != null && !hasStoragePermission()) {
                        // Parked before the request so onRequestPermissionsResult can find it; the
                        // early return leaves the reply to that callback.
                        pendingResult = result
                        ActivityCompat.requestPermissions(
                            currentActivity,
                            arrayOf(
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ),
                            9001
                        )
                        return
                    }

                    Log.w("BlackboxPlugin", "No activity for runtime permission, falling back to Settings navigation")
                    // On API 30+ the app-specific all-files screen is tried first, then the
                    // general all-files list. startActivitySafely returns false only when no
                    // activity handles the intent.
                    if (sdkInt >= Build.VERSION_CODES.R) {
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        intent.data = Uri.parse("package:${context.packageName}")
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        if (startActivitySafely(intent)) {
                            result.success(null)
                            return
                        }
                        val fallbackIntent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                        fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        if (startActivitySafely(fallbackIntent)) {
                            result.success(null)
                            return
                        }
                    }
                    // Last resort, started without startActivitySafely, so a missing handler
                    // throws into the catch and the caller gets PERMISSION_ERROR.
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:${context.packageName}")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    Log.e("BlackboxPlugin", "Error requesting storage permission", e)
                    // Cleared because a throw from requestPermissions could leave the Result
                    // parked; the error reply below answers it, and a later callback must not
                    // answer it again.
                    pendingResult = null
                    result.error("PERMISSION_ERROR", e.message ?: "Unknown error", null)
                }
            }

            "hasStoragePermission" -> {
                result.success(hasStoragePermission())
            }

            "openAppSettings" -> {
                // Tries screens from most to least specific and replies true as soon as one
                // starts: app-specific all-files access, general all-files access (both API 30+
                // only), the vendor settings activity, then the app details page.
                val sdkInt = Build.VERSION.SDK_INT

                try {
                    // Try Android 11+ (API 30+) - App-specific all files access
                    if (sdkInt >= Build.VERSION_CODES.R) {
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        intent.data = Uri.parse("package:${context.packageName}")
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        if (startActivitySafely(intent)) {
                            result.success(true)
                            return
                        }
                        Log.w("BlackboxPlugin", "App-specific intent not available, trying general settings")
                        val fallbackIntent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                        fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        if (startActivitySafely(fallbackIntent)) {
                            result.success(true)
                            return
                        }
                    }

                    // Try Amazon-specific settings intent
                    if (isAmazonDevice()) {
                        val amazonIntent = Intent()
                        amazonIntent.setClassName(
                            "com.amazon.tv.settings",
                            "com.amazon.tv.settings.tv.AllApplicationsSettingsActivity"
                        )
                        amazonIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        if (startActivitySafely(amazonIntent)) {
                            result.success(true)
                            return
                        }
                    }

                    // Fallback: Open app-specific details page
                    Log.w("BlackboxPlugin", "Opening app details as fallback")
                    val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    fallbackIntent.data = Uri.parse("package:${context.packageName}")
                    fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Not wrapped by startActivitySafely, so if even this page cannot start, the
                    // catch replies with code "ERROR".
                    context.startActivity(fallbackIntent)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("BlackboxPlugin", "Error opening settings: ${e.message}")
                    result.error("ERROR", e.message, null)
                }
            }

            "getDebugInfo" -> {
                Thread(QueryTask(0, this, result)).start()
            }

            "downloadAndInstallMicroG" -> {
                val microGUserId = call.argument<Int>("userId") ?: 0
                val microGUrl = call.argument<String>("url") ?: ""
                // An empty URL, including a missing argument, is rejected synchronously before any
                // thread is started.
                if (microGUrl.isEmpty()) {
                    result.error("ERROR", "Missing download source", null)
                } else {
                    Thread(GmsInstallTask(microGUserId, this, microGUrl, result)).start()
                }
            }

            "stopApp" -> {
                val packageName = call.argument<String>("packageName") ?: ""
                val userId = call.argument<Int>("userId") ?: 0
                Thread(PackageTask(packageName, userId, result, 3)).start()
            }

            "clearAppData" -> {
                val packageName = call.argument<String>("packageName") ?: ""
                val userId = call.argument<Int>("userId") ?: 0
                Thread(PackageTask(packageName, userId, result, 2)).start()
            }

            "isInstalled" -> {
                val packageName = call.argument<String>("packageName") ?: ""
                val userId = call.argument<Int>("userId") ?: 0
                Thread(PackageTask(packageName, userId, result, 4)).start()
            }

            "deleteUser" -> {
                val userId = call.argument<Int>("userId") ?: 0
                Thread(UserTask(userId, result, 1)).start()
            }

            else -> {
                // Any method name not listed above is reported back to Dart as not implemented.
                result.notImplemented()
            }
        }
    }

    /**
     * Each section runs in its own try, so a failing section adds an "...Error" key instead of its
     * normal keys while the other sections still fill in. For example, if reading users throws,
     * the map has usersError and lacks usersCount and userIds.
     */
    fun getDeviceInfo(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()

        // Device info
        result["manufacturer"] = Build.MANUFACTURER
        result["model"] = Build.MODEL
        result["brand"] = Build.BRAND
        result["device"] = Build.DEVICE
        result["product"] = Build.PRODUCT
        result["sdkInt"] = Build.VERSION.SDK_INT
        result["release"] = Build.VERSION.RELEASE
        result["isAmazonDevice"] = isAmazonDevice()
        result["isOlderFireOS"] = isOlderFireOs()
        result["coreInitialized"] = coreInitialized

        // Blackbox users info
        try {
            val users = BlackBoxCore.get().users
            result["usersCount"] = users?.size ?: 0
            result["userIds"] = users?.map { it.id } ?: emptyList<Any>()
        } catch (e: Exception) {
            result["usersError"] = e.message
        }

        // Installed apps for user 0
        try {
            // The second argument is the virtual user id, as in getVirtualApps, so this covers
            // user 0 only.
            val apps = BlackBoxCore.get().getInstalledApplications(0, 0)
            result["installedAppsUser0"] = apps?.size ?: 0
            result["installedPackages"] = apps?.map { it.packageName } ?: emptyList<Any>()
        } catch (e: Exception) {
            result["installedAppsError"] = e.message
        }

        // Check data/app directory directly
        try {
            // The blackbox directory is looked up as a sibling of the cache directory, under the
            // parent of cacheDir.
            val blackboxDir = File(context.cacheDir.parent, "blackbox")
            result["blackboxDirExists"] = blackboxDir.exists()
            result["blackboxDirPath"] = blackboxDir.absolutePath

            if (blackboxDir.exists()) {
                val appDir = File(blackboxDir, "data/app")
                result["appDirExists"] = appDir.exists()
                if (appDir.exists()) {
                    // listFiles() returns null when the directory cannot be listed; that case
                    // becomes an empty list and a count of 0.
                    val appFolders = appDir.listFiles()?.filter { it.isDirectory }?.map { it.name } ?: emptyList()
                    result["appFolders"] = appFolders
                    result["appFoldersCount"] = appFolders.size
                }
            }
        } catch (e: Exception) {
            result["dirCheckError"] = e.message
        }

        // GMS support
        try {
            result["isSupportGms"] = BlackBoxCore.get().isSupportGms()
        } catch (e: Exception) {
            result["gmsSupportError"] = e.message
        }

        return result
    }

    /**
     * Lists host-side apps, not virtual ones. The conditions short-circuit, so isBlackBoxApp is
     * queried only for packages that already passed the system-flag and name checks. A non-system
     * com.google.android.* package is still dropped by its prefix, and every kept entry carries an
     * icon encoded by drawableToByteArray.
     */
    fun getUserInstalledApps(): List<Map<String, Any?>> {
        val pm = context.packageManager
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        return packages.filter { app ->
            // Exclude system apps
            (app.flags and ApplicationInfo.FLAG_SYSTEM) == 0 &&
            // Exclude framework/Google packages, our own app and BlackBox apps
            !app.packageName.startsWith("com.android.") &&
            !app.packageName.startsWith("com.google.android.") &&
            !app.packageName.contains("virtualizer") &&
            !BlackBoxCore.get().isBlackBoxApp(app.packageName)
        }.map { app ->
            mapOf(
                "packageName" to app.packageName,
                "appName" to (pm.getApplicationLabel(app)?.toString() ?: app.packageName),
                "sourceDir" to app.sourceDir,
                "iconBytes" to drawableToByteArray(pm.getApplicationIcon(app))
            )
        }
    }

    /**
     * Gathers candidate directories, skipping any whose absolute path is already listed, then
     * walks each to a depth chosen per directory. processedPaths prevents reporting one file twice
     * when directories overlap. For example, Download/a.apk under the storage root is found
     * through Download and again by the root walk at depth 2. Comparison is by absolutePath
     * strings, which are not resolved through links.
     */
    fun scanApkFiles(): List<Map<String, Any?>> {
        val apkList = mutableListOf<Map<String, Any?>>()
        val pm = context.packageManager
        val processedPaths = mutableSetOf<String>()

        // Build list of paths to scan
        val pathsToScan = mutableListOf<File>()

        // 1. System temp directory
        val systemTmp = File("/data/local/tmp")
        if (systemTmp.exists()) {
            pathsToScan.add(systemTmp)
        }

        // 2. Checking public Download folder
        val publicDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (publicDownload != null && publicDownload.exists()) {
            pathsToScan.add(publicDownload)
        }

        // 3. Also check /sdcard/Download directly (may not match publicDownload)
        val sdcardDownload = File("/sdcard/Download")
        // Added only when no listed directory has the same absolute path string.
        if (sdcardDownload.exists() && (pathsToScan.isEmpty() || !pathsToScan.any { it.absolutePath == sdcardDownload.absolutePath })) {
            pathsToScan.add(sdcardDownload)
        }

        // 4. External storage root
        val externalStorage = Environment.getExternalStorageDirectory()
        if (externalStorage != null && externalStorage.exists()) {
            pathsToScan.add(externalStorage)
        }

        // 5. Other common APK locations
        val commonPaths = listOf(
            "/sdcard/APK", "/sdcard/APKs", "/sdcard/Apps",
            "/storage/emulated/0/Download", "/storage/emulated/0/APK"
        )
        for (path in commonPaths) {
            val dir = File(path)
            if (dir.exists() && !pathsToScan.any { it.absolutePath == dir.absolutePath }) {
                pathsToScan.add(dir)
            }
        }

        // 6. App-specific external storage, if readable
        val androidDataPaths = listOf(
            "/sdcard/Android/data",
            "/storage/emulated/0/Android/data"
        )
        for (path in androidDataPaths) {
            val dir = File(path)
            // Unlike the earlier entries, these also require canRead(), so an unreadable
            // Android/data directory is never walked.
            if (dir.exists() && dir.canRead() && !pathsToScan.any { it.absolutePath == dir.absolutePath }) {
                pathsToScan.add(dir)
            }
        }

        for (scanPath in pathsToScan) {
            try {
                // Checked again because an entry may have vanished, or may be a file rather than a
                // directory, by the time it is walked.
                if (!scanPath.exists() || !scanPath.isDirectory) continue

                // Adaptive depth: Download folders can be deep, root needs shallow
                val depth = when {
                    scanPath.name.endsWith("Download") -> 3
                    scanPath.name == "data" && scanPath.parentFile?.name == "Android" -> 4
                    scanPath.absolutePath == Environment.getExternalStorageDirectory()?.absolutePath -> 2
                    else -> 3
                }

                scanPath.walkTopDown()
                    .maxDepth(depth)
                    .filter { it.isFile && it.extension.equals("apk", ignoreCase = true) }
                    .forEach { file ->
                        if (file.absolutePath in processedPaths) return@forEach
                        processedPaths.add(file.absolutePath)

                        try {
                            // Returns null for archives that cannot be parsed; those are skipped
                            // without a log entry.
                            val packageInfo = pm.getPackageArchiveInfo(
                                file.absolutePath,
                                PackageManager.GET_META_DATA
                            )

                            if (packageInfo != null) {
                                // Point sourceDir and publicSourceDir at the archive
                                packageInfo.applicationInfo?.sourceDir = file.absolutePath
                                packageInfo.applicationInfo?.publicSourceDir = file.absolutePath

                                // Safely get app name with fallback
                                val appName = try {
                                    packageInfo.applicationInfo?.let {
                                        pm.getApplicationLabel(it).toString()
                                    } ?: file.nameWithoutExtension
                                } catch (e: Exception) {
                                    file.nameWithoutExtension
                                }

                                // Safely get icon with fallback
                                val iconBytes = try {
                                    // A missing applicationInfo or a failed icon load both give an
                                    // empty byte array, the same empty value drawableToByteArray
                                    // returns on failure.
                                    packageInfo.applicationInfo?.let {
                                        drawableToByteArray(pm.getApplicationIcon(it))
                                    } ?: ByteArray(0)
                                } catch (e: Exception) {
                                    ByteArray(0)
                                }

                                apkList.add(mapOf(
                                    "filePath" to file.absolutePath,
                                    "fileName" to file.name,
                                    "packageName" to packageInfo.packageName,
                                    "appName" to appName,
                                    "iconBytes" to iconBytes,
                                    "fileSize" to file.length(),
                                    "versionName" to (packageInfo.versionName ?: ""),
                                    "versionCode" to packageInfo.versionCode,
                                    "lastModified" to file.lastModified()
                                ))
                            }
                        } catch (e: Exception) {
                            // A per-file failure is logged and the walk continues with the next
                            // file; the outer catch covers failures of the walk itself for one
                            // directory.
                            Log.w("BlackboxPlugin", "Error processing APK ${file.absolutePath}: ${e.message}")
                        }
                    }
            } catch (e: Exception) {
                Log.w("BlackboxPlugin", "Error scanning directory ${scanPath.absolutePath}: ${e.message}")
            }
        }

        return apkList
    }

    // ActivityAware implementation
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Both detach paths drop the listener and the activity, so a permission request made during a
     * configuration change goes to the settings screens.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
        activityBinding = null
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattachment reuses the attach logic, which registers the listener again on the new
        // binding.
        onAttachedToActivity(binding)
        activity!!
    }

    // Answers the request that requestStoragePermission parked, with the permission state.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // Returns false for other request codes so other listeners can handle them. The reply uses
        // hasStoragePermission() rather than grantResults, so on API 30+ all-files access counts
        // as granted too.
        if (requestCode != 9001) return false
        pendingResult?.success(hasStoragePermission())
        pendingResult = null
        return true
    }

    fun hasStoragePermission(): Boolean {
        // On API 30+ either all-files access or a granted READ_EXTERNAL_STORAGE is enough; below
        // that only READ_EXTERNAL_STORAGE is checked. WRITE_EXTERNAL_STORAGE is never checked.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                android.os.Environment.isExternalStorageManager() ||
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            else -> {
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * Only ActivityNotFoundException is turned into false; any other exception from startActivity
     * reaches the caller's catch.
     */
    fun startActivitySafely(intent: Intent): Boolean {
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w("BlackboxPlugin", "Activity not found for intent: ${intent.action ?: intent.component}")
            false
        }
    }

    companion object {
        /**
         * Volatile so a read on any thread, such as the platform thread in isInitialized, sees the
         * latest write.
         */
        @Volatile
        var coreInitialized: Boolean = false

        /**
         * Case-insensitive match on manufacturer or brand; a null Build value compares as false.
         */
        fun isAmazonDevice(): Boolean {
            val manufacturer = Build.MANUFACTURER
            val brand = Build.BRAND
            return "Amazon".equals(manufacturer, ignoreCase = true) ||
                   "Amazon".equals(brand, ignoreCase = true)
        }

        @JvmStatic
        fun isOlderFireOs(): Boolean {
            return isAmazonDevice() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
        }

        /**
         * Null names fall back to "User <id>", so user 3 without a name becomes "User 3"; a null
         * user list gives an empty list.
         */
        @JvmStatic
        fun getUsers(): List<Map<String, Any?>> {
            val users = BlackBoxCore.get().users
            return users?.map { user ->
                mapOf(
                    "id" to user.id,
                    "name" to (user.name ?: "User ${user.id}")
                )
            } ?: emptyList()
        }

        @JvmStatic
        fun getVirtualApps(userId: Int): List<Map<String, Any?>> {
            val startTime = System.currentTimeMillis()

            // Small delay before the first query on older Fire OS
            if (isOlderFireOs()) {
                // This pre-query pause is included in the duration_ms reported below.
                Thread.sleep(200)
            }

            try {
                val apps = BlackBoxCore.get().getInstalledApplications(0, userId)

                if (apps != null) {
                    // 1 when the first query returned an empty list, 0 otherwise.
                    val initialEmpty = if (apps.isEmpty()) {
                        FirebaseHelper.logAnalyticsEvent("get_apps_returned_empty", mapOf(
                            "user_id" to userId,
                            "is_older_fire_os" to isOlderFireOs(),
                            "sdk_int" to Build.VERSION.SDK_INT,
                            "device_model" to Build.MODEL
                        ))
                        1
                    } else {
                        0
                    }

                    val durationMs = System.currentTimeMillis() - startTime
                    FirebaseHelper.logAnalyticsEvent("virtual_apps_list_loaded", mapOf(
                        "user_id" to userId,
                        "app_count" to apps.size,
                        "duration_ms" to durationMs,
                        "retry_count" to 0,
                        "is_older_fire_os" to if (isOlderFireOs()) 1 else 0,
                        "initial_null" to 0,
                        "initial_empty" to initialEmpty
                    ))

                    return apps.map { toAppInfoMap(it) }
                }

                Log.w("BlackboxPlugin", "getInstalledApplications returned null!")
                FirebaseHelper.logAnalyticsEvent("get_apps_returned_null", mapOf(
                    "user_id" to userId,
                    "is_older_fire_os" to isOlderFireOs(),
                    "sdk_int" to Build.VERSION.SDK_INT,
                    "device_model" to Build.MODEL
                ))
                FirebaseHelper.logMessage("getVirtualApps: returned null for userId=$userId")

                // If null on older Fire OS, retry once
                if (isOlderFireOs()) {
                    Thread.sleep(500)
                    val retryApps = BlackBoxCore.get().getInstalledApplications(0, userId)

                    val durationMs = System.currentTimeMillis() - startTime
                    FirebaseHelper.logAnalyticsEvent("virtual_apps_list_loaded", mapOf(
                        "user_id" to userId,
                        "app_count" to (retryApps?.size ?: 0),
                        "duration_ms" to durationMs,
                        "retry_count" to 1,
                        "is_older_fire_os" to 1,
                        "initial_null" to 1,
                        "retry_null" to if (retryApps == null) 1 else 0
                    ))

                    if (retryApps != null && retryApps.isNotEmpty()) {
                        return retryApps.map { toAppInfoMap(it) }
                    }
                }
                // Reached when the first result was null and either the device is not flagged or
                // the retry gave null or an empty list.
                return emptyList()
            } catch (e: Exception) {
                Log.e("BlackboxPlugin", "Exception in getVirtualApps: ${e.message}", e)
                FirebaseHelper.recordException(e, "getVirtualApps exception")
                FirebaseHelper.logAnalyticsEvent("get_apps_exception", mapOf(
                    "user_id" to userId,
                    "error" to (e.message ?: "unknown"),
                    "is_older_fire_os" to isOlderFireOs()
                ))
                return emptyList()
            }
        }

        /**
         * A BitmapDrawable's own bitmap is reused. Any other drawable is drawn into a new
         * ARGB_8888 bitmap at its intrinsic size, with 96 standing in for a side that reports 0 or
         * less, as some drawables without intrinsic size report -1.
         */
        fun drawableToByteArray(drawable: android.graphics.drawable.Drawable): ByteArray {
            return try {
                val bitmap = if (drawable is android.graphics.drawable.BitmapDrawable) {
                    drawable.bitmap
                } else {
                    val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 96
                    val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 96
                    val bmp = android.graphics.Bitmap.createBitmap(
                        width,
                        height,
                        android.graphics.Bitmap.Config.ARGB_8888
                    )
                    val canvas = android.graphics.Canvas(bmp)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    bmp
                }

                // Scale down large icons to 96x96
                val iconSize = 96
                // Scales to exactly 96x96 only when either side exceeds 96, without keeping the
                // aspect ratio: 192x144 becomes 96x96, while 48x48 stays as it is.
                val resizedBitmap = if (bitmap.width > iconSize || bitmap.height > iconSize) {
                    android.graphics.Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true)
                } else {
                    bitmap
                }

                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument has no effect on the output.
                resizedBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream)  // Keep quality at 100
                stream.toByteArray()
            } catch (e: Exception) {
                Log.e("BlackboxPlugin", "Error converting icon to bytes: ${e.message}")
                // The empty array matches the fallback used by the other callers in this class, so
                // Dart receives empty bytes rather than an error for any icon that fails.
                ByteArray(0)  // Return empty bytes instead of crashing
            }
        }

        /**
         * Label and icon come from BlackBoxCore's package manager rather than the host context,
         * and each is caught separately, so a failed icon still keeps the resolved label.
         */
        fun toAppInfoMap(info: ApplicationInfo): Map<String, Any?> {
            val appName = try {
                val pm = BlackBoxCore.getPackageManager()
                // Fall back to the package name when no label is available
                val label = pm.getApplicationLabel(info)?.toString()
                label ?: info.packageName
            } catch (e: Exception) {
                info.packageName
            }

            val iconBytes = try {
                val pm = BlackBoxCore.getPackageManager()
                val drawable = pm.getApplicationIcon(info)
                drawableToByteArray(drawable)
            } catch (e: Exception) {
                // If the icon can't be loaded, return empty bytes
                ByteArray(0)
            }

            // Ensure sourceDir is never null when sending to Flutter by using empty string fallback.
            val sourceDir = info.sourceDir ?: ""

            return mapOf(
                "packageName" to info.packageName,
                "appName" to appName,
                "sourceDir" to sourceDir,
                "iconBytes" to iconBytes
            )
        }

        /**
         * Verify that an app is actually installed in the Blackbox virtual container.
         * Uses a dual-check approach: getInstalledApplications() first, then isInstalled() as fallback.
         */
        @JvmStatic
        fun verifyInstallation(
            userId: Int,
            maxRetries: Int,
            retryDelayMs: Long,
            packageName: String?
        ): Pair<Boolean, Int> {
            if (packageName.isNullOrEmpty()) {
                Log.w("BlackboxPlugin", "verifyInstallationWithRetry: packageName is null or empty")
                val e = Exception("verifyInstallation: packageName is null/empty")
                FirebaseHelper.recordException(e, "verification")
                return Pair(false, 0)
            }
            var lastException: String? = null
            var totalApps = 0
            for (attempt in 1..maxRetries) {
                try {
                    Thread.sleep(retryDelayMs)
                    val allApps = BlackBoxCore.get().getInstalledApplications(0, userId)
                    // Overwritten on each attempt, so the final count reflects the latest listing;
                    // a null listing counts as 0.
                    totalApps = allApps?.size ?: 0

                    // Primary check: getInstalledApplications
                    if (!allApps.isNullOrEmpty()) {
                        val foundInGetInstalled = allApps.any { it.packageName == packageName }
                        if (foundInGetInstalled) {
                            FirebaseHelper.logAnalyticsEvent("verification_success", mapOf(
                                "package_name" to packageName,
                                "attempt" to attempt,
                                "total_apps" to totalApps,
                                "method" to "getInstalledApplications",
                                "is_older_fire_os" to isOlderFireOs()
                            ))
                            return Pair(true, totalApps)
                        }
                    }

                    // Fallback check: isInstalled
                    if (BlackBoxCore.get().isInstalled(packageName, userId)) {
                        FirebaseHelper.logAnalyticsEvent("verification_success_isinstalled_only", mapOf(
                            "package_name" to packageName,
                            "attempt" to attempt,
                            "total_apps" to totalApps,
                            "method" to "isInstalled",
                            "is_older_fire_os" to isOlderFireOs()
                        ))
                        return Pair(true, totalApps)
                    }
                } catch (e: Exception) {
                    // A failed attempt, including one whose sleep is interrupted, is only
                    // recorded; the loop goes on to the next attempt.
                    Log.w("BlackboxPlugin", "Verification attempt $attempt failed: ${e.message}")
                    lastException = e.message
                    FirebaseHelper.logMessage("Verification attempt $attempt exception: ${e.message}")
                }
            }
            Log.w("BlackboxPlugin", "App $packageName NOT verified after $maxRetries attempts")
            FirebaseHelper.logAnalyticsEvent("verification_failed_all_attempts", mapOf(
                "package_name" to packageName,
                "max_retries" to maxRetries,
                "total_apps" to totalApps,
                "last_exception" to (lastException ?: "none"),
                "is_older_fire_os" to isOlderFireOs(),
                "sdk_int" to Build.VERSION.SDK_INT,
                "device_model" to Build.MODEL
            ))
            return Pair(false, totalApps)
        }
    }
}
