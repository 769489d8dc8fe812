/*
 * Turns an InstallResult into the map that is sent as a successful Flutter result when run. The
 * kind chooses the map's keys and default texts.
 */
package app.tasks;

import kotlin.collections.MapsKt;

import java.util.Map;

import kotlin.Pair;
import top.drararen.blackbox.entity.pm.InstallResult;
import io.flutter.plugin.common.MethodChannel.Result;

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
        // Kind 0 passes through the result's flag and message. Kind 1 and any unlisted kind report
        // success false along with the package name and message, defaulting to "" and
        // "Installation failed". Only kind 2 checks for a null result, answering success false and
        // "Install completed".
        switch (this.kind) {
            case 0:
                // For example, success=true with msg=null gives {success=true, message=""}.
                map = MapsKt.mapOf(new Pair("success", this.result.success), new Pair("message", this.result.msg != null ? this.result.msg : ""));
                break;
            case 1:
                map = MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("packageName", this.result.packageName != null ? this.result.packageName : ""), new Pair("message", this.result.msg != null ? this.result.msg : "Installation failed"));
                break;
            case 2:
                map = MapsKt.mapOf(new Pair("success", this.result != null ? this.result.success : false), new Pair("message", this.result != null && this.result.msg != null ? this.result.msg : "Install completed"));
                break;
            default:
                map = MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("packageName", this.result.packageName != null ? this.result.packageName : ""), new Pair("message", this.result.msg != null ? this.result.msg : "Installation failed"));
                break;
        }
        this.callback.success(map);
    }
}
