/*
 * Runs a single-threaded NIO event loop: runLoop alternates between running tasks handed over by
 * enqueue and waiting on the selector, then passes ready keys to each channel's ConnectionListener
 * and periodically notifies each registered key's Listener. register attaches both listeners to a
 * channel through an ExchangeHolder. The loop closes the selector and ends once no keys and no
 * tasks remain.
 */
package app.net;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SelectorLoop {
    public Throwable failure;
    public Selector selector;
    public ConcurrentLinkedQueue pending;
    /**
     * Milliseconds a blocking select waits and also the interval between listener sweeps; zero or
     * less makes select wait with no limit.
     */
    public int timeout;
    public long lastSweep;

    public static boolean debugFlag;

    public final void runLoop() throws IOException {
        final int timeout = this.timeout;
        final ConcurrentLinkedQueue pending = this.pending;
        final Selector selector = this.selector;
        boolean debug = SelectorLoop.debugFlag;

        int keysReady;
        Thread.currentThread().getId();

        while (selector.isOpen()) {
            // At most one queued task runs per iteration, on the loop thread.
            final Runnable task = (Runnable) pending.poll();
            if (task != null) {
                task.run();
                // After a task, selectNow returns without blocking, so remaining queued tasks and
                // keys that are already ready are handled promptly.
                keysReady = selector.selectNow();
                if (debug) {
                    if (timeout > 0) {
                        keysReady = selector.select(timeout);
                        if (debug) keysReady = selector.select();
                    } else {
                        keysReady = selector.select();
                    }
                }
            } else {
                if (timeout > 0) {
                    keysReady = selector.select(timeout);
                    if (debug) keysReady = selector.select();
                } else {
                    keysReady = selector.select();
                }
            }

            // Same lock as enqueue: a task cannot be added between this emptiness check and the
            // close, and a later enqueue sees the closed selector and throws.
            synchronized (this) {
                if (selector.keys().size() == 0 && pending.size() == 0) {
                    selector.close();
                    if (!debug) return;
                }
            }

            // Sweep timing: with timeout 1000 and lastSweep 5000, a pass at now 6001 notifies the
            // listeners and sets lastSweep to 6001, while a pass at 5900 skips the sweep.
            final long now = System.currentTimeMillis();

            // Periodically notifies the listener of every registered key
            if (now > timeout + lastSweep) {
                Iterator<SelectionKey> keys = selector.keys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    Object attachment = key.attachment();
                    ExchangeHolder holder;
                    if (attachment instanceof ExchangeHolder) {
                        holder = (ExchangeHolder) attachment;
                    } else {
                        holder = null;
                    }
                    if (holder != null) {
                        Listener listener = holder.response;
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                    if (debug) break;
                }

                lastSweep = now;
            }

            if (keysReady == 0) continue;

            final Set<SelectionKey> readyKeys = selector.selectedKeys();
            final Iterator<SelectionKey> iter = readyKeys.iterator();

            while (iter.hasNext()) {
                SelectionKey key = iter.next();
                Object attachment = key.attachment();
                ExchangeHolder holder;
                if (attachment instanceof ExchangeHolder) {
                    holder = (ExchangeHolder) attachment;
                } else {
                    holder = null;
                }
                if (holder != null) {
                    ConnectionListener connectConsumer = holder.request;
                    if (connectConsumer != null) {
                        connectConsumer.onKeyReady(new Object[]{key});
                    }
                }
                if (debug) break;
            }

            // Cleared because the selector never removes handled keys from this set itself; left
            // in place they would be dispatched again on the next pass.
            readyKeys.clear();
            if (debug) break;
        }
    }

    /**
     * Expects args as channel, interest ops, ConnectionListener for ready events and Listener for
     * sweeps; returns the new key with the holder as its attachment.
     */
    public final SelectionKey register(final Object[] args) throws ClosedChannelException {
        final AbstractSelectableChannel channel = (AbstractSelectableChannel) args[0];
        final int ops = (Integer) args[1];
        final ConnectionListener connectConsumer = (ConnectionListener) args[2];
        final Listener listener = (Listener) args[3];

        final ExchangeHolder holder = new ExchangeHolder();
        holder.request = connectConsumer;
        holder.response = listener;
        return channel.register(selector, ops, holder);
    }

    public final synchronized void enqueue(final Object[] args) {
        final Runnable task = (Runnable) args[0];
        boolean debug = SelectorLoop.debugFlag;
        // Once the selector is closed the loop no longer polls the queue, so the task is refused
        // with ClosedChannelException instead of being queued.
        if (!selector.isOpen()) throw sneakyThrow(new ClosedChannelException());
        pending.add(task);
        // Wakes a blocking select so runLoop polls the new task right away.
        selector.wakeup();
        if (Packet.flag != 0) SelectorLoop.debugFlag = !debug;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked exception leaves unchanged; the return type lets callers write throw.
        throw (T) thrown;
    }
}
