package app.tasks;

import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import top.drararen.blackbox.entity.pm.InstallResult;

/**
 * Runnable that replies with a verified install: the installer's success flag, whether the app
 * was then found, its package and the message. kind only tags the caller (0 installApp, 1
 * installApkFile).
 */
public final class InstallOutcomeTask implements Runnable {
    public final int kind;
    public final Result callback;
    public final boolean verified;
    public final InstallResult result;
    public final String message;

    public InstallOutcomeTask(Result resultCallback, boolean verified, InstallResult installResult, String message, int kind) {
        this.kind = kind;
        this.callback = resultCallback;
        this.verified = verified;
        this.result = installResult;
        this.message = message;
    }

    @Override
    public final void run() {
        // packageName is sent as an empty string when the result has none, so the map never holds
        // null there. success is the installer's flag, while verified comes from the later lookup.
        this.callback.success(MapsKt.mapOf(
                new Pair("success", this.result.success),
                new Pair("verified", this.verified),
                new Pair("packageName", this.result.packageName != null ? this.result.packageName : ""),
                new Pair("message", this.message)));
    }
}
