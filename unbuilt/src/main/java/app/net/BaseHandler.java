/*
 * Dispatches callbacks on a kind code. Kind 0 treats target as a NetConnection and routes run to
 * write; any other kind treats target as a StreamContext and routes run to process. Failures from
 * either path return through handleError. For kind 0, handleError closes the connection or fails
 * it with code 7; for other kinds, it passes the throwable to the context's callback.
 */
package app.net;

import java.io.IOException;

public abstract class BaseHandler implements Callback {
    public final int kind;
    public final Object target;

    public BaseHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void handleError(Object[] args) {
        switch (this.kind) {
            case 0: {
                NetConnection conn = (NetConnection) this.target;
                Throwable t = (Throwable) args[0];
                Object ret = args[1];
                int flag = AppLogger.constructed;
                // A StatusException closes the connection with its code. When
                // AppLogger.constructed is zero the method stops there; otherwise it falls
                // through, prints the trace and also fails the connection with code 7.
                if (t instanceof StatusException) {
                    conn.closeWithReason(new Object[]{((StatusException) t).code});
                    if (flag == 0) return;
                }
                t.printStackTrace();
                conn.handleError(new Object[]{t, Integer.valueOf(7)});
                return;
            }
            default: {
                StreamContext ctx = (StreamContext) this.target;
                Throwable t = (Throwable) args[0];
                Object ret = args[1];
                ctx.callback.handleError(new Object[]{t, null});
                return;
            }
        }
    }

    @Override
    public final void run(Object[] args) {
        Object a0 = args[0], a1 = args[1];
        switch (this.kind) {
            case 0: {
                try {
                    write(new Object[]{a0, a1});
                } catch (IOException e) {
                    handleError(new Object[]{e, null});
                }
                break;
            }
            default: {
                try {
                    process(new Object[]{a0, a1});
                } catch (Throwable t) {
                    handleError(new Object[]{t, null});
                }
                break;
            }
        }
    }

    public abstract void process(Object[] args) throws IOException;

    public abstract void write(Object[] args) throws IOException;
}
