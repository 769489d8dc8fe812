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

/**
 * Runnable that installs an APK for a user, checks that it is really present, logs analytics, and
 * posts the outcome to the main looper.
 */
public final class InstallAppTask implements Runnable {
    public final String apkPath;
    public final Integer attempts;
    public final Integer delayMs;
    public final long startTimeMillis;
    public final boolean useFile;
    public final int userId;
    public final Result callback;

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
        InstallResult installResult;
        Integer attemptCount;
        long currentTimeMillis;
        String errorMessage;
        String detail;
        String path = this.apkPath;
        long startTime = this.startTimeMillis;
        Result resultCallback = this.callback;
        try {
            // useFile chooses between the File overload and the String overload of
            // installPackageAsUser.
            if (this.useFile) {
                installResult = BlackBoxCore.get().installPackageAsUser(new File(path), this.userId);
            } else {
                installResult = BlackBoxCore.get().installPackageAsUser(path, this.userId);
            }
            // A null result is treated as a failure of its own, separate from success=false, and
            // gets a fixed reply through ReplyTask kind 2.
            if (installResult == null) {
                currentTimeMillis = System.currentTimeMillis() - startTime;
                Log.e("BlackboxPlugin", "Install returned null - server process may have crashed");
                // The path is shortened to 80 characters before it goes into the analytics event.
                detail = StringsKt.take(path, 80);
                errorMessage = "Install returned null - server process may have crashed";
                FirebaseHelper.logAnalyticsEvent("virtual_install_failed", MapsKt.mapOf(new Pair("package_name", (Object) detail), new Pair("error_message", (Object) errorMessage), new Pair("duration_ms", (Object) Long.valueOf(currentTimeMillis)), new Pair("is_older_fire_os", (Object) BlackboxPlugin.isOlderFireOs()), new Pair("sdk_int", (Object) Integer.valueOf(Build.VERSION.SDK_INT)), new Pair("device_model", (Object) Build.MODEL), new Pair("null_result", (Object) 1)));
                FirebaseHelper.recordMessage("Install returned null - server process may have crashed", "installApp null result");
                new Handler(Looper.getMainLooper()).post(new ReplyTask(resultCallback, 2));
                return;
            }
            if (!installResult.success) {
                // Duration is measured from startTimeMillis given by the caller, so it includes
                // any time spent queued before run().
                long failedDuration = System.currentTimeMillis() - startTime;
                // "unknown" is the fallback for the package name; the message is only replaced
                // when msg is non-null.
                String failureMessage = "unknown";
                if (installResult.packageName != null) {
                    detail = installResult.packageName;
                } else {
                    detail = failureMessage;
                }
                if (installResult.msg != null) {
                    failureMessage = installResult.msg;
                }
                Pair[] eventParams = new Pair[4];
                eventParams[0] = new Pair("package_name", (Object) detail);
                eventParams[1] = new Pair("error_message", (Object) failureMessage);
                eventParams[2] = new Pair("duration_ms", (Object) Long.valueOf(failedDuration));
                eventParams[3] = new Pair("is_older_fire_os", (Object) BlackboxPlugin.isOlderFireOs());
                FirebaseHelper.logAnalyticsEvent("virtual_install_failed", MapsKt.mapOf(eventParams));
                FirebaseHelper.recordMessage("Install failed: " + installResult.msg, "installApp");
                new Handler(Looper.getMainLooper()).post(new InstallResultTask(resultCallback, installResult, 1));
                return;
            }
            String installedPackage = installResult.packageName;
            // A null attempts value means the caller left it out; the default is 8 on older Fire
            // OS and 4 elsewhere.
            if (this.attempts != null) {
                attemptCount = this.attempts;
            } else {
                attemptCount = BlackboxPlugin.isOlderFireOs() ? 8 : 4;
            }
            // Older Fire OS devices get more attempts and a longer delay by default.
            Pair verifyInstallation = BlackboxPlugin.verifyInstallation(this.userId, attemptCount.intValue(), this.delayMs != null ? this.delayMs.intValue() : BlackboxPlugin.isOlderFireOs() ? 800 : 400, installedPackage);
            // verifyInstallation returns a pair: first is a Boolean saying whether it was found,
            // second is a Number giving the total app count.
            boolean verified = ((Boolean) verifyInstallation.getFirst()).booleanValue();
            int totalApps = ((Number) verifyInstallation.getSecond()).intValue();
            currentTimeMillis = System.currentTimeMillis() - startTime;
            // A success reported by the installer can still end up unverified; the reply then
            // sends verified=false along with a message that includes totalApps.
            if (verified) {
                detail = installResult.msg != null ? installResult.msg : "Installed successfully";
            } else {
                detail = BlackboxPlugin.isOlderFireOs() ? "Install reported success but app not found. Fire OS 7 may have compatibility issues." : "Install reported success but app not found (totalApps=" + totalApps + ")";
            }
            if (verified) {
                FirebaseHelper.logAnalyticsEvent("virtual_install_success", MapsKt.mapOf(new Pair("package_name", (Object) (installedPackage != null ? installedPackage : "unknown")), new Pair("duration_ms", (Object) Long.valueOf(currentTimeMillis)), new Pair("total_apps", (Object) Integer.valueOf(totalApps)), new Pair("is_older_fire_os", (Object) BlackboxPlugin.isOlderFireOs())));
            } else {
                FirebaseHelper.logAnalyticsEvent("virtual_install_verification_failed", MapsKt.mapOf(new Pair("package_name", (Object) (installedPackage != null ? installedPackage : "unknown")), new Pair("duration_ms", (Object) Long.valueOf(currentTimeMillis)), new Pair("total_apps", (Object) Integer.valueOf(totalApps)), new Pair("is_older_fire_os", (Object) BlackboxPlugin.isOlderFireOs()), new Pair("sdk_int", (Object) Integer.valueOf(Build.VERSION.SDK_INT)), new Pair("device_model", (Object) Build.MODEL)));
                FirebaseHelper.recordMessage("Install verification failed: success=true but app not found. totalApps=" + totalApps + ", isOlderFireOS=" + BlackboxPlugin.isOlderFireOs(), "installApp verification");
            }
            // The reply carries both the verified flag and the raw installResult, so the caller
            // can see the two apart.
            new Handler(Looper.getMainLooper()).post(new InstallOutcomeTask(resultCallback, verified, installResult, detail, 0));
        } catch (Exception e2) {
            Log.e("BlackboxPlugin", "Error installing app: " + e2.getMessage(), e2);
            FirebaseHelper.recordException(e2, "installApp exception");
            // getMessage() may be null; "unknown" stops a null value from reaching the analytics
            // map.
            if (e2.getMessage() != null) {
                errorMessage = e2.getMessage();
            } else {
                errorMessage = "unknown";
            }
            FirebaseHelper.logAnalyticsEvent("virtual_install_exception", MapsKt.mapOf(new Pair("error", (Object) errorMessage), new Pair("is_older_fire_os", (Object) BlackboxPlugin.isOlderFireOs())));
            new Handler(Looper.getMainLooper()).post(new ErrorTask(resultCallback, e2, 5));
        }
    }
}
