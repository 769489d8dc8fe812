package app.tasks;

import kotlin.collections.MapsKt;

import java.util.Map;

import kotlin.Pair;
import top.drararen.blackbox.entity.pm.InstallResult;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Runnable that turns an InstallResult into a map and passes it to callback.success().
 */
public final class InstallResultTask implements Runnable {
    // Selects which result map run() builds.
    public final int kind;
    public final Result callback;
    public final InstallResult result;

    public InstallResultTask(Result resultCallback, InstallResult installResult, int kind) {
        this.kind = kind;
        this.callback = resultCallback;
        this.result = installResult;
    }

    @Override
    public final void run() {
        Map map;
        String message;
        switch (this.kind) {
            // Kinds 0, 1 and the default read result without a null check, so result must be
            // non-null for them.
            case 0:
                // The success flag is passed as reported; a null msg becomes an empty string.
                Pair keyValuePair = new Pair("success", this.result.success);
                InstallResult installResult = this.result;
                if (installResult.msg != null) {
                    message = installResult.msg;
                } else {
                    message = "";
                }
                map = MapsKt.mapOf(keyValuePair, new Pair("message", message));
                break;
            // Kind 1 always sets success=false and fills in an empty packageName and "Installation
            // failed" when those values are missing.
            case 1:
                Pair keyValuePair2 = new Pair("success", Boolean.FALSE);
                Pair keyValuePair3 = new Pair("packageName", this.result.packageName != null ? this.result.packageName : "");
                String resultMessage = this.result.msg;
                String failedMessage = "Installation failed";
                if (resultMessage != null) {
                    failedMessage = resultMessage;
                }
                map = MapsKt.mapOf(keyValuePair2, keyValuePair3, new Pair("message", failedMessage));
                break;
            // Only kind 2 accepts a null result, and then sends success=false with "Install
            // completed".
            case 2:
                Pair keyValuePair4 = new Pair("success", this.result != null ? this.result.success : false);
                String completedMessage = "Install completed";
                if (!(this.result == null || this.result.msg == null)) {
                    completedMessage = this.result.msg;
                }
                map = MapsKt.mapOf(keyValuePair4, new Pair("message", completedMessage));
                break;
            // The default builds the same map as kind 1.
            default:
                Pair keyValuePair5 = new Pair("success", Boolean.FALSE);
                Pair keyValuePair6 = new Pair("packageName", this.result.packageName != null ? this.result.packageName : "");
                String defaultResultMessage = this.result.msg;
                String defaultFailedMessage = "Installation failed";
                if (defaultResultMessage != null) {
                    defaultFailedMessage = defaultResultMessage;
                }
                map = MapsKt.mapOf(keyValuePair5, keyValuePair6, new Pair("message", defaultFailedMessage));
                break;
        }
        this.callback.success(map);
    }
}
