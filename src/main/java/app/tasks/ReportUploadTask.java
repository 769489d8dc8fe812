package app.tasks;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Runnable that replies with a Boolean; kind only tags the caller (0 isInstalled, 1 launchApp).
 */
public final class ReportUploadTask implements Runnable {
    public final int kind;
    public final Result callback;
    public final Boolean value;

    public ReportUploadTask(Result resultCallback, Boolean value, int kind) {
        this.kind = kind;
        this.callback = resultCallback;
        this.value = value;
    }

    @Override
    public final void run() {
        // The Boolean is passed through as it is, so a null value replies null, not false.
        this.callback.success(this.value);
    }
}
