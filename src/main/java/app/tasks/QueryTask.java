/*
 * Runs one query on the plugin instance, selected by kind, and posts the answer or an ErrorTask to
 * the main looper. The queries are device info, an APK scan, or the list of user-installed apps.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Map;

import runners.ApkNotFoundTask;
import io.flutter.plugin.common.MethodChannel.Result;

public final class QueryTask implements Runnable {
    // Selects which query run() performs on the plugin.
    public final int kind;
    /**
     * This task holds the plugin, unlike the package and user tasks, because all three queries are
     * instance methods on it.
     */
    public final BlackboxPlugin plugin;
    public final Result resultCallback;

    public QueryTask(int kind, BlackboxPlugin blackboxPlugin, Result resultCallback) {
        this.kind = kind;
        this.plugin = blackboxPlugin;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    Map deviceInfo = this.plugin.getDeviceInfo();
                    // The device-info map is handed to ApkNotFoundTask with code 10 for the reply.
                    new Handler(Looper.getMainLooper()).post(new ApkNotFoundTask(10, this.resultCallback, deviceInfo));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error collecting debug info: " + e.getMessage());
                    // ErrorTask kind 15 falls through to its default branch, which is still an
                    // "ERROR" reply carrying the message.
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.resultCallback, e, 15));
                    return;
                }
            case 1:
                try {
                    List scanApkFiles = this.plugin.scanApkFiles();
                    // ListReplyTask's last argument, 0 here and 1 in the default case, tells
                    // the scanned-APK list apart from the installed-apps list.
                    new Handler(Looper.getMainLooper()).post(new ListReplyTask(this.resultCallback, scanApkFiles, 0));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error scanning APKs: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.resultCallback, e, 3));
                    return;
                }
            default:
                try {
                    // The query runs on the calling thread; only the reply moves to the main
                    // looper.
                    List userInstalledApps = this.plugin.getUserInstalledApps();
                    // ListReplyTask passes the list through unchanged for kind 0 and kind 1 alike.
                    new Handler(Looper.getMainLooper()).post(new ListReplyTask(this.resultCallback, userInstalledApps, 1));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error getting installed apps: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.resultCallback, e, 9));
                    return;
                }
        }
    }
}
