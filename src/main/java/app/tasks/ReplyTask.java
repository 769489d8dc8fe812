/*
 * Sends a fixed reply to a Flutter callback when run: true, a canned success=false or success=true
 * map, or, for kind 0, a fetched user list. Other tasks post it with a kind once an operation has
 * finished, so most branches carry no data of their own.
 */
package app.tasks;

import kotlin.collections.MapsKt;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.Pair;
import io.flutter.plugin.common.MethodChannel.Result;

public final class ReplyTask implements Runnable {
    // Selects which reply run() sends back on the callback.
    public final int kind;
    public final Result callback;

    /**
     * Constructor for kind 0. The plugin is not kept, because getUsers is static.
     */
    public ReplyTask(BlackboxPlugin plugin, Result callback) {
        this.kind = 0;
        this.callback = callback;
    }

    public ReplyTask(Result callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    // getUsers() runs on whichever thread runs this task. The list is then posted
                    // again to the main looper as a ListReplyTask.
                    new Handler(Looper.getMainLooper()).post(new ListReplyTask(this.callback, BlackboxPlugin.getUsers(), 1));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error getting users: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 11));
                    return;
                }
            case 1:
                // Kinds 1, 5 and 7, and any unlisted kind such as 8 from PackageTask, all answer
                // Boolean.TRUE.
                this.callback.success(Boolean.TRUE);
                return;
            case 2:
                // Kinds 2 and 6 differ only in their message text. Both report a null install
                // result as a normal success=false result with an empty package name.
                this.callback.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("packageName", ""), new Pair("message", "Install returned null - server process may have crashed")));
                return;
            case 3:
                // Kinds 3 and 4 return fixed GMS and download texts, with no packageName key.
                this.callback.success(MapsKt.mapOf(new Pair("success", Boolean.TRUE), new Pair("message", "GMS already installed")));
                return;
            case 4:
                this.callback.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("message", "Download failed or file is corrupted")));
                return;
            case 5:
                this.callback.success(Boolean.TRUE);
                return;
            case 6:
                this.callback.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("packageName", ""), new Pair("message", "APK install returned null - server process may have crashed")));
                return;
            case 7:
                this.callback.success(Boolean.TRUE);
                return;
            default:
                this.callback.success(Boolean.TRUE);
                return;
        }
    }
}
