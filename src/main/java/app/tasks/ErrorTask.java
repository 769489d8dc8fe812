/*
 * Reports a captured exception to a Flutter result callback when run. For most kinds the reply is
 * a Flutter error with code "ERROR" and the exception's message, while kind 6 answers with a
 * normal success result whose map has success set to false.
 */
package app.tasks;

import kotlin.collections.MapsKt;

import kotlin.Pair;
import io.flutter.plugin.common.MethodChannel.Result;

public final class ErrorTask implements Runnable {
    // Selects how run() reports the exception.
    public final int kind;
    public final Result callback;
    public final Exception exception;

    public ErrorTask(Result resultCallback, Exception exc, int kind) {
        this.kind = kind;
        this.callback = resultCallback;
        this.exception = exc;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.callback.error("ERROR", this.exception.getMessage(), null);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Kinds 1 to 14 except 6 give the same error reply as kind 0 and any unlisted
                // kind. A null getMessage() is passed on as the message.
                this.callback.error("ERROR", this.exception.getMessage(), null);
                return;
            case 6:
                // Kind 6 reports failure as an ordinary result. For example, an exception with
                // message "timeout" yields {success=false, message="Error: timeout"}.
                this.callback.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("message", "Error: " + this.exception.getMessage())));
                return;
            default:
                this.callback.error("ERROR", this.exception.getMessage(), null);
                return;
        }
    }
}
