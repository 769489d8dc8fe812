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

/**
 * Runnable that runs one user-level operation and posts its result or error back to the main
 * looper.
 */
public final class UserTask implements Runnable {
    // Selects which user operation run() performs.
    public final int kind;
    public final Result callback;
    public final int userId;

    public UserTask(int userId, BlackboxPlugin blackboxPlugin, Result callback) {
        // This constructor always selects kind 3, which falls through to the default case and
        // lists that user's virtual apps.
        this.kind = 3;
        this.userId = userId;
        this.callback = callback;
    }

    public UserTask(int userId, Result callback, int kind) {
        this.kind = kind;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Fields are copied into locals before the call, so the posted reply uses the same
                // callback even though the work may run off the main thread.
                int newUserId = this.userId;
                Result createCallback = this.callback;
                try {
                    BUserInfo createUser = BlackBoxCore.get().createUser(newUserId);
                    // The created user info goes through ApkNotFoundTask with kind 8, which
                    // decides how the callback sees it.
                    new Handler(Looper.getMainLooper()).post(new ApkNotFoundTask(8, createCallback, createUser));
                    return;
                } catch (Exception e) {
                    Log.e("BlackboxPlugin", "Error creating user: " + e.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(createCallback, e, 7));
                    return;
                }
            case 1:
                int deleteUserId = this.userId;
                Result deleteCallback = this.callback;
                try {
                    BlackBoxCore.get().deleteUser(deleteUserId);
                    // A delete has no result value, so ReplyTask kind 5 replies plain TRUE.
                    new Handler(Looper.getMainLooper()).post(new ReplyTask(deleteCallback, 5));
                    return;
                } catch (Exception e2) {
                    Log.e("BlackboxPlugin", "Error deleting user: " + e2.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(deleteCallback, e2, 10));
                    return;
                }
            case 2:
                int gmsUserId = this.userId;
                Result gmsCallback = this.callback;
                try {
                    InstallResult installGms = BlackBoxCore.get().installGms(gmsUserId);
                    // InstallResultTask kind 0 passes on the installer's own success flag and
                    // message.
                    new Handler(Looper.getMainLooper()).post(new InstallResultTask(gmsCallback, installGms, 0));
                    return;
                } catch (Exception e3) {
                    Log.e("BlackboxPlugin", "Error installing GMS: " + e3.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(gmsCallback, e3, 1));
                    return;
                }
            // Any kind other than 0, 1 or 2 lists virtual apps for userId.
            default:
                int appsUserId = this.userId;
                Result appsCallback = this.callback;
                try {
                    List virtualApps = BlackboxPlugin.getVirtualApps(appsUserId);
                    new Handler(Looper.getMainLooper()).post(new ListReplyTask(appsCallback, virtualApps, 0));
                    return;
                } catch (Exception e4) {
                    Log.e("BlackboxPlugin", "Error getting virtual apps: " + e4.getMessage());
                    new Handler(Looper.getMainLooper()).post(new ErrorTask(appsCallback, e4, 2));
                    return;
                }
        }
    }
}
