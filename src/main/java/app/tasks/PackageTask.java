/*
 * Runs one package operation in a virtual user, chosen by kind, and posts the reply to the main
 * looper. The operations are uninstall, launch, clear data, stop, or a check for whether the
 * package is installed. Each branch catches its own exception, logs it and posts an ErrorTask, so
 * each run posts one reply: either a result or an error.
 */
package app.tasks;

import kotlin.collections.MapsKt;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.Pair;
import top.drararen.blackbox.BlackBoxCore;
import io.flutter.plugin.common.MethodChannel.Result;

public final class PackageTask implements Runnable {
    // Selects which package operation run() performs.
    public final int kind;
    public final Result callback;
    public final String packageName;
    public final int userId;

    /**
     * Shorthand for the launch operation. The kind is fixed at 1 and blackboxPlugin is not stored.
     */
    public PackageTask(int userId, BlackboxPlugin blackboxPlugin, String packageName, Result resultCallback) {
        this.kind = 1;
        this.packageName = packageName;
        this.userId = userId;
        this.callback = resultCallback;
    }

    /**
     * Kind 0 uninstalls, 1 launches, 2 clears data, 3 stops, and any other value checks whether
     * the package is installed.
     */
    public PackageTask(String packageName, int userId, Result resultCallback, int kind) {
        this.kind = kind;
        this.packageName = packageName;
        this.userId = userId;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    BlackBoxCore.get().uninstallPackageAsUser(this.packageName, this.userId);
                    // Success is reported as true once uninstallPackageAsUser returns without
                    // throwing.
                    new Handler(Looper.getMainLooper()).post(new ReplyTask(this.callback, 7));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error uninstalling app: " + e.getMessage());
                    // ErrorTask turns kinds 13, 8, 14, 0 and 4, all used in this class, into the
                    // same "ERROR" reply.
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 13));
                    return;
                }
            case 1:
                try {
                    // The launch branch also logs analytics. A launched value of false is not
                    // treated as an error: it is still sent as a normal result through
                    // ReportUploadTask kind 1.
                    FirebaseHelper.logMessage("launching_app", this.packageName);
                    boolean launched = BlackBoxCore.get().launchApk(this.packageName, this.userId);
                    FirebaseHelper.logAnalyticsEvent("virtual_app_launch", MapsKt.mapOf(new Pair("package_name", this.packageName), new Pair("user_id", this.userId), new Pair("success", launched), new Pair("is_older_fire_os", BlackboxPlugin.isOlderFireOs())));
                    if (!launched) {
                        FirebaseHelper.recordMessage("Launch failed for " + this.packageName, "launchApp");
                    }
                    new Handler(Looper.getMainLooper()).post(new ReportUploadTask(this.callback, launched, 1));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error launching app: " + e.getMessage());
                    // Reports the exception through the reflectively loaded crash reporter, if available.
                    if (FirebaseHelper.crashReportingEnabled && FirebaseHelper.crashlytics != null) {
                        // Both reflective calls share one try block, so if the log call throws,
                        // the exception is not recorded. Failures here are ignored so that the
                        // error reply below is still posted.
                        try {
                            // Each method handle is checked separately, so either one may be
                            // absent.
                            if (FirebaseHelper.logMethod != null) {
                                FirebaseHelper.logMethod.invoke(FirebaseHelper.crashlytics, "Context: launchApp: " + this.packageName);
                            }
                            if (FirebaseHelper.recordExceptionMethod != null) {
                                FirebaseHelper.recordExceptionMethod.invoke(FirebaseHelper.crashlytics, e);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 8));
                    return;
                }
            case 2:
                try {
                    BlackBoxCore.get().clearPackage(this.packageName, this.userId);
                    // ReplyTask kind 8 falls through to its default branch and answers true.
                    new Handler(Looper.getMainLooper()).post(new ReplyTask(this.callback, 8));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error clearing app data: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 14));
                    return;
                }
            case 3:
                try {
                    BlackBoxCore.get().stopPackage(this.packageName, this.userId);
                    // ReplyTask kind 1 answers true.
                    new Handler(Looper.getMainLooper()).post(new ReplyTask(this.callback, 1));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error stopping app: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 0));
                    return;
                }
            default:
                try {
                    // isInstalled runs before the post, so an exception from it is caught below
                    // instead of surfacing on the main thread.
                    new Handler(Looper.getMainLooper()).post(new ReportUploadTask(this.callback, BlackBoxCore.get().isInstalled(this.packageName, this.userId), 0));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error checking installation: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 4));
                    return;
                }
        }
    }
}
