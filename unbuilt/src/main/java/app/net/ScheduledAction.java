/*
 * Runnable posted to a ConnectionOwner's handlers; the kind fixed at construction selects which of
 * two controller jobs run performs.
 */
package app.net;

import android.content.Intent;

// kind 0 sends the ordered broadcast and schedules its timeout; any other kind refreshes and reschedules the periodic task
public final class ScheduledAction implements Runnable {
    public final int kind;
    public final ConnectionOwner controller;

    public ScheduledAction(final ConnectionOwner controller, final int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Skipped entirely once the controller has started, so neither the broadcast nor
                // its timeout is posted.
                if (!controller.started) {
                    Intent intent = new Intent(controller.broadcastAction);
                    controller.context
                            .sendOrderedBroadcast(intent, null, new BundleResultReceiver(controller), null, -1, null, null);
                    // The timeout runnable fires 60 seconds after the broadcast is sent.
                    controller.handler.postDelayed(controller.timeoutRunnable, 60000L);
                }
                break;
            default:
                ConnectionOwner.resumeIfStarted(new Object[]{controller});
                // Posted on the main handler 55 seconds later, after the resume call has run.
                controller.mainHandler.postDelayed(controller.delayedTask, 55000L);
                break;
        }
    }
}
