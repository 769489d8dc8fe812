/*
 * Performs one operation for a virtual user id, chosen by kind, and posts the result or an
 * ErrorTask to the main looper. The operations are create, delete, install GMS, or list the user's
 * virtual apps. Every branch catches its own exception, so each run posts one reply.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import runners.ApkNotFoundTask;
import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.core.system.user.BUserInfo;
import top.drararen.blackbox.entity.pm.InstallResult;
import io.flutter.plugin.common.MethodChannel.Result;

public final class UserTask implements Runnable {
    // Selects which user operation run() performs.
    public final int kind;
    public final Result callback;
    public final int userId;

    /**
     * Shorthand for listing the user's virtual apps. Kind 3 reaches the default branch, and
     * blackboxPlugin is not stored.
     */
    public UserTask(int userId, BlackboxPlugin blackboxPlugin, Result callback) {
        this.kind = 3;
        this.userId = userId;
        this.callback = callback;
    }

    /**
     * Kind 0 creates the user, 1 deletes it, 2 installs GMS, and any other value lists its apps.
     */
    public UserTask(int userId, Result callback, int kind) {
        this.kind = kind;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    BUserInfo user = BlackBoxCore.get().createUser(this.userId);
                    // The created BUserInfo is handed to ApkNotFoundTask with code 8 for the
                    // reply, and a null user is passed on unchecked.
                    new Handler(Looper.getMainLooper()).post(new ApkNotFoundTask(8, this.callback, user));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error creating user: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 7));
                    return;
                }
            case 1:
                try {
                    BlackBoxCore.get().deleteUser(this.userId);
                    // ReplyTask kind 5 answers true once deleteUser returns.
                    new Handler(Looper.getMainLooper()).post(new ReplyTask(this.callback, 5));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error deleting user: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 10));
                    return;
                }
            case 2:
                try {
                    InstallResult installResult = BlackBoxCore.get().installGms(this.userId);
                    // InstallResultTask kind 0 sends the result's success flag and message, using
                    // "" for a null message.
                    new Handler(Looper.getMainLooper()).post(new InstallResultTask(this.callback, installResult, 0));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error installing GMS: " + e.getMessage());
                    // ErrorTask kind 1 produces the plain "ERROR" reply.
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 1));
                    return;
                }
            default:
                try {
                    List virtualApps = BlackboxPlugin.getVirtualApps(this.userId);
                    // The app list is sent unchanged through ListReplyTask.
                    new Handler(Looper.getMainLooper()).post(new ListReplyTask(this.callback, virtualApps, 0));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error getting virtual apps: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(this.callback, e, 2));
                    return;
                }
        }
    }
}
