package app.tasks;

import kotlin.collections.MapsKt;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.Pair;
import top.drararen.blackbox.BlackBoxCore;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Runnable that runs one per-package operation for a user and posts the result or error to the
 * main looper.
 */
public final class PackageTask implements Runnable {
    // Selects which package operation run() performs.
    public final int kind;
    public final Result callback;
    public final String packageName;
    public final int userId;

    public PackageTask(int userId, BlackboxPlugin blackboxPlugin, String packageName, Result resultCallback) {
        // This constructor always selects kind 1, which launches the package.
        this.kind = 1;
        this.packageName = packageName;
        this.userId = userId;
        this.callback = resultCallback;
    }

    public PackageTask(String packageName, int userId, Result resultCallback, int kind) {
        this.kind = kind;
        this.packageName = packageName;
        this.userId = userId;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        String contextLabel;
        switch (this.kind) {
            case 0:
                String uninstallPackageName = this.packageName;
                int uninstallUserId = this.userId;
                Result uninstallCallback = this.callback;
                try {
                    BlackBoxCore.get().uninstallPackageAsUser(uninstallPackageName, uninstallUserId);
                    // Uninstall replies plain TRUE through ReplyTask kind 7.
                    new Handler(Looper.getMainLooper()).post(new ReplyTask(uninstallCallback, 7));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error uninstalling app: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(uninstallCallback, e, 13));
                    return;
                }
            case 1:
                // Exactly four parameters are filled in below, one slot for each index 0 to 3.
                Pair[] eventParams = new Pair[4];
                String launchPackageName = this.packageName;
                int launchUserId = this.userId;
                Result launchCallback = this.callback;
                try {
                    // The launch is logged before the attempt, so an exception thrown by launchApk
                    // still leaves a trace of it.
                    FirebaseHelper.logMessage("launching_app", launchPackageName);
                    boolean launchApk = BlackBoxCore.get().launchApk(launchPackageName, launchUserId);
                    eventParams[0] = new Pair("package_name", (Object) launchPackageName);
                    eventParams[1] = new Pair("user_id", (Object) Integer.valueOf(launchUserId));
                    eventParams[2] = new Pair("success", (Object) Boolean.valueOf(launchApk));
                    eventParams[3] = new Pair("is_older_fire_os", (Object) BlackboxPlugin.isOlderFireOs());
                    FirebaseHelper.logAnalyticsEvent("virtual_app_launch", MapsKt.mapOf(eventParams));
                    // A false return from launchApk is not an exception; it is recorded, and false
                    // is still sent back as a success value.
                    if (!launchApk) {
                        FirebaseHelper.recordMessage("Launch failed for ".concat(launchPackageName), "launchApp");
                    }
                    new Handler(Looper.getMainLooper()).post(new ReportUploadTask(launchCallback, Boolean.valueOf(launchApk), 1));
                    return;
                } catch (Exception e2) {
                    Log.e("BlackboxPlugin", "Error launching app: " + e2.getMessage());
                    contextLabel = "launchApp: ".concat(launchPackageName);
                    // Reports the exception through the reflectively loaded crash reporter, if available.
                    if (FirebaseHelper.crashReportingEnabled && FirebaseHelper.crashlytics != null) {
                        try {
                            // contextLabel is always non-null at this point, so in practice only
                            // setCustomKeyMethod is checked.
                            if (!(contextLabel == null || FirebaseHelper.setCustomKeyMethod == null)) {
                                FirebaseHelper.setCustomKeyMethod.invoke(FirebaseHelper.crashlytics, "Context: ".concat(contextLabel));
                            }
                            if (FirebaseHelper.recordExceptionMethod != null) {
                                FirebaseHelper.recordExceptionMethod.invoke(FirebaseHelper.crashlytics, e2);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(launchCallback, e2, 8));
                    return;
                }
            case 2:
                String clearPackageName = this.packageName;
                int clearUserId = this.userId;
                Result clearCallback = this.callback;
                try {
                    BlackBoxCore.get().clearPackage(clearPackageName, clearUserId);
                    // ReplyTask kind 8 hits the default case there and replies TRUE.
                    new Handler(Looper.getMainLooper()).post(new ReplyTask(clearCallback, 8));
                    return;
                } catch (Exception e3) {
                    Log.e("BlackboxPlugin", "Error clearing app data: " + e3.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(clearCallback, e3, 14));
                    return;
                }
            case 3:
                String stopPackageName = this.packageName;
                int stopUserId = this.userId;
                Result stopCallback = this.callback;
                try {
                    BlackBoxCore.get().stopPackage(stopPackageName, stopUserId);
                    new Handler(Looper.getMainLooper()).post(new ReplyTask(stopCallback, 1));
                    return;
                } catch (Exception e4) {
                    Log.e("BlackboxPlugin", "Error stopping app: " + e4.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(stopCallback, e4, 0));
                    return;
                }
            // Any kind other than 0 to 3 checks whether the package is installed and replies with
            // that Boolean.
            default:
                String checkPackageName = this.packageName;
                int checkUserId = this.userId;
                Result checkCallback = this.callback;
                try {
                    new Handler(Looper.getMainLooper()).post(new ReportUploadTask(checkCallback, Boolean.valueOf(BlackBoxCore.get().isInstalled(checkPackageName, checkUserId)), 0));
                    return;
                } catch (Exception e5) {
                    Log.e("BlackboxPlugin", "Error checking installation: " + e5.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(checkCallback, e5, 4));
                    return;
                }
        }
    }
}
