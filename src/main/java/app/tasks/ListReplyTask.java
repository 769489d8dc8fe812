/*
 * Hands a list to a Flutter result callback as a successful result when run. Kind 0 and every
 * other kind send the list unchanged, so the kind has no effect on the reply.
 */
package app.tasks;

import java.util.List;

import io.flutter.plugin.common.MethodChannel.Result;

public final class ListReplyTask implements Runnable {
    public final int kind;
    public final Result callback;
    /**
     * Sent as is, including null; it is not copied here.
     */
    public final List data;

    public ListReplyTask(Result resultCallback, List list, int kind) {
        this.kind = kind;
        this.callback = resultCallback;
        this.data = list;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.callback.success(this.data);
                return;
            default:
                this.callback.success(this.data);
                return;
        }
    }
}
