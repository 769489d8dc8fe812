/*
 * Installs an APK into a virtual user, checks that the package can then be found, logs analytics
 * for each outcome and posts the Flutter reply to the main looper. run() blocks for both the
 * install and the verification call, which receives an attempt count and a delay, so it never
 * calls the callback directly. There are four paths: a null result, a reported failure, a reported
 * success that may or may not be verified, and an exception. Each path ends by posting a single
 * reply task.
 */
package app.tasks;

import kotlin.collections.MapsKt;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

import kotlin.Pair;
import kotlin.text.StringsKt;
import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.entity.pm.InstallResult;
import io.flutter.plugin.common.MethodChannel.Result;

public final class InstallAppTask implements Runnable {
    public final String apkPath;
    /**
     * When attempts or delayMs is null, a device default is used. For example, both null on a
     * device that is not older Fire OS pass 4 attempts and 400 ms to verifyInstallation.
     */
    public final Integer attempts;
    public final Integer delayMs;
    /**
     * Wall-clock start of the request, taken from System.currentTimeMillis(). Every duration_ms
     * value is measured from it.
     */
    public final long startTimeMillis;
    /**
     * When true, a File built from apkPath is installed. When false, the raw string goes to the
     * String overload.
     */
    public final boolean useFile;
    public final int userId;
    public final Result callback;

    /**
     * blackboxPlugin is not kept. Only static BlackboxPlugin helpers are used.
     */
    public InstallAppTask(boolean useFile, String apkPath, int userId, long startTimeMillis, BlackboxPlugin blackboxPlugin, Integer attempts, Integer delayMs, Result resultCallback) {
        this.useFile = useFile;
        this.apkPath = apkPath;
        this.userId = userId;
        this.startTimeMillis = startTimeMillis;
        this.attempts = attempts;
        this.delayMs = delayMs;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        try {
            InstallResult installResult;
            if (this.useFile) {
                installResult = BlackBoxCore.get().installPackageAsUser(new File(this.apkPath), this.userId);
            } else {
                installResult = BlackBoxCore.get().installPackageAsUser(this.apkPath, this.userId);
            }
            if (installResult == null) {
                long duration = System.currentTimeMillis() - this.startTimeMillis;
                Log.e("BlackboxPlugin", "Install returned null - server process may have crashed");
                // Only the first 80 characters of the path are logged, so a 120-character path is
                // cut to its first 80. The null_result, sdk_int and device_model entries set this
                // event apart from the reported-failure event that shares its name.
                FirebaseHelper.logAnalyticsEvent("virtual_install_failed", MapsKt.mapOf(new Pair("package_name", StringsKt.take(this.apkPath, 80)), new Pair("error_message", "Install returned null - server process may have crashed"), new Pair("duration_ms", duration), new Pair("is_older_fire_os", BlackboxPlugin.isOlderFireOs()), new Pair("sdk_int", Build.VERSION.SDK_INT), new Pair("device_model", Build.MODEL), new Pair("null_result", 1)));
                FirebaseHelper.recordMessage("Install returned null - server process may have crashed", "installApp null result");
                // ReplyTask kind 2 answers with a success=false map instead of a Flutter error, so
                // the caller receives a normal result.
                new Handler(Looper.getMainLooper()).post(new ReplyTask(this.callback, 2));
                return;
            }
            if (!installResult.success) {
                long failedDuration = System.currentTimeMillis() - this.startTimeMillis;
                // "unknown" is the fallback for both the package name and the message.
                String failedPackage = installResult.packageName != null ? installResult.packageName : "unknown";
                String failureMessage = installResult.msg != null ? installResult.msg : "unknown";
                FirebaseHelper.logAnalyticsEvent("virtual_install_failed", MapsKt.mapOf(new Pair("package_name", failedPackage), new Pair("error_message", failureMessage), new Pair("duration_ms", failedDuration), new Pair("is_older_fire_os", BlackboxPlugin.isOlderFireOs())));
                // recordMessage gets the raw msg, so a null message appears as "Install failed:
                // null", while the analytics event uses "unknown".
                FirebaseHelper.recordMessage("Install failed: " + installResult.msg, "installApp");
                // InstallResultTask kind 1 copies the package name and message into a
                // success=false map.
                new Handler(Looper.getMainLooper()).post(new InstallResultTask(this.callback, installResult, 1));
                return;
            }
            // The package name from a successful result may be null. It goes to verification
            // unchanged and is shown as "unknown" only in analytics.
            String installedPackage = installResult.packageName;
            int attemptCount = this.attempts != null ? this.attempts : BlackboxPlugin.isOlderFireOs() ? 8 : 4;
            // Older Fire OS devices get more attempts and a longer delay by default.
            Pair<Boolean, Integer> verification = BlackboxPlugin.verifyInstallation(this.userId, attemptCount, this.delayMs != null ? this.delayMs.intValue() : BlackboxPlugin.isOlderFireOs() ? 800 : 400, installedPackage);
            // verifyInstallation returns a pair: whether the app was found, and the total app
            // count.
            boolean verified = verification.getFirst();
            int totalApps = verification.getSecond();
            long duration = System.currentTimeMillis() - this.startTimeMillis;
            String detail;
            // A verified install keeps the core's message, or "Installed successfully" if there is
            // none. An unverified one gets text built here: for example, totalApps=12 ends in
            // "(totalApps=12)", while older Fire OS gets a fixed text without the count.
            if (verified) {
                detail = installResult.msg != null ? installResult.msg : "Installed successfully";
            } else {
                detail = BlackboxPlugin.isOlderFireOs() ? "Install reported success but app not found. Fire OS 7 may have compatibility issues." : "Install reported success but app not found (totalApps=" + totalApps + ")";
            }
            if (verified) {
                FirebaseHelper.logAnalyticsEvent("virtual_install_success", MapsKt.mapOf(new Pair("package_name", (installedPackage != null ? installedPackage : "unknown")), new Pair("duration_ms", duration), new Pair("total_apps", totalApps), new Pair("is_older_fire_os", BlackboxPlugin.isOlderFireOs())));
            } else {
                FirebaseHelper.logAnalyticsEvent("virtual_install_verification_failed", MapsKt.mapOf(new Pair("package_name", (installedPackage != null ? installedPackage : "unknown")), new Pair("duration_ms", duration), new Pair("total_apps", totalApps), new Pair("is_older_fire_os", BlackboxPlugin.isOlderFireOs()), new Pair("sdk_int", Build.VERSION.SDK_INT), new Pair("device_model", Build.MODEL)));
                FirebaseHelper.recordMessage("Install verification failed: success=true but app not found. totalApps=" + totalApps + ", isOlderFireOS=" + BlackboxPlugin.isOlderFireOs(), "installApp verification");
            }
            // This is posted even when verification failed. The verified flag and detail are
            // passed along so the reply can tell the two cases apart.
            new Handler(Looper.getMainLooper()).post(new InstallOutcomeTask(this.callback, verified, installResult, detail, 0));
        } catch (Exception e) {
            Log.e("BlackboxPlugin", "Error installing app: " + e.getMessage(), e);
            FirebaseHelper.recordException(e, "installApp exception");
            // A null exception message is logged to analytics as "unknown".
            String errorMessage = e.getMessage() != null ? e.getMessage() : "unknown";
            FirebaseHelper.logAnalyticsEvent("virtual_install_exception", MapsKt.mapOf(new Pair("error", errorMessage), new Pair("is_older_fire_os", BlackboxPlugin.isOlderFireOs())));
            new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 5));
        }
    }
}
