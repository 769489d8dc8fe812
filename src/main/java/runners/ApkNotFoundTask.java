package runners;

import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import top.drararen.blackbox.core.system.user.BUserInfo;

/**
 * Runnable that replies with a value the worker produced; kind picks how it is sent: 8 a created
 * user as a map of id and name, 9 an APK path that was not found as a failed install, 10 the
 * debug-info map as it is.
 */
public final class ApkNotFoundTask implements Runnable {
    public final int kind;
    public final Result callback;
    public final Object value;

    public ApkNotFoundTask(int kind, Result resultCallback, Object value) {
        this.kind = kind;
        this.callback = resultCallback;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 8:
                // Kind 8 needs value to be a BUserInfo; any other object fails this cast.
                BUserInfo user = (BUserInfo) this.value;
                this.callback.success(MapsKt.mapOf(new Pair("id", user.id), new Pair("name", user.name)));
                return;
            case 9:
                // value is appended as given, so a null path reads "APK file not found: null".
                // This reply has no verified key.
                this.callback.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("packageName", ""), new Pair("message", "APK file not found: " + this.value)));
                return;
            // Every kind other than 8 and 9, not just 10, replies with value unchanged.
            default:
                this.callback.success(this.value);
                return;
        }
    }
}
