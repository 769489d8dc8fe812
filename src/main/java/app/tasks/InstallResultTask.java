package app.tasks;

import maps.MapFactory;

import java.util.Map;

import pairs.KeyValuePair;
import top.drararen.blackbox.entity.pm.InstallResult;
import callbacks.ResultCallback;

/**
 * Runnable that turns an InstallResult into a map and passes it to callback.success().
 */
public final class InstallResultTask implements Runnable {
    // Selects which result map run() builds.
    public final int kind;
    public final ResultCallback callback;
    public final InstallResult result;

    public InstallResultTask(ResultCallback resultCallback, InstallResult installResult, int kind) {
        this.kind = kind;
        this.callback = resultCallback;
        this.result = installResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Map map;
        String message;
        switch (this.kind) {
            // Kinds 0, 1 and the default read result without a null check, so result must be
            // non-null for them.
            case 0:
                // The success flag is passed as reported; a null msg becomes an empty string.
                KeyValuePair keyValuePair = new KeyValuePair("success", this.result.success);
                InstallResult installResult = this.result;
                if (installResult.msg != null) {
                    message = installResult.msg;
                } else {
                    message = "";
                }
                map = MapFactory.create(keyValuePair, new KeyValuePair("message", message));
                break;
            // Kind 1 always sets success=false and fills in an empty packageName and "Installation
            // failed" when those values are missing.
            case 1:
                KeyValuePair keyValuePair2 = new KeyValuePair("success", Boolean.FALSE);
                KeyValuePair keyValuePair3 = new KeyValuePair("packageName", this.result.packageName != null ? this.result.packageName : "");
                String resultMessage = this.result.msg;
                String failedMessage = "Installation failed";
                if (resultMessage != null) {
                    failedMessage = resultMessage;
                }
                map = MapFactory.create(keyValuePair2, keyValuePair3, new KeyValuePair("message", failedMessage));
                break;
            // Only kind 2 accepts a null result, and then sends success=false with "Install
            // completed".
            case 2:
                KeyValuePair keyValuePair4 = new KeyValuePair("success", this.result != null ? this.result.success : false);
                String completedMessage = "Install completed";
                if (!(this.result == null || this.result.msg == null)) {
                    completedMessage = this.result.msg;
                }
                map = MapFactory.create(keyValuePair4, new KeyValuePair("message", completedMessage));
                break;
            // The default builds the same map as kind 1.
            default:
                KeyValuePair keyValuePair5 = new KeyValuePair("success", Boolean.FALSE);
                KeyValuePair keyValuePair6 = new KeyValuePair("packageName", this.result.packageName != null ? this.result.packageName : "");
                String defaultResultMessage = this.result.msg;
                String defaultFailedMessage = "Installation failed";
                if (defaultResultMessage != null) {
                    defaultFailedMessage = defaultResultMessage;
                }
                map = MapFactory.create(keyValuePair5, keyValuePair6, new KeyValuePair("message", defaultFailedMessage));
                break;
        }
        this.callback.success(map);
    }
}
