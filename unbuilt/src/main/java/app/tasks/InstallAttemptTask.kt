package app.tasks

import android.content.Context
import android.net.ConnectivityManager
import java.util.Objects

/**
 * Runnable that runs one attempt: it queues a task with the task handler, then
 * attempts the install when a network is connected or queues a retry otherwise.
 */
class InstallAttemptTask(
    private val scheduler: scheduling.InstallScheduler,
    private val request: requests.InstallRequest,
    private val retryCount: Int,
    private val done: Runnable
) : Runnable {
    /**
     * done is called in finally, so it runs on every exit, including rejection and exceptions that
     * propagate.
     */
    override fun run() {
        try {
            // requireNonNull throws before anything is queued if taskHandler is null.
            val timeoutTask = actions.RetryTask(10, Objects.requireNonNull(scheduler.taskHandler))
            (scheduler.taskExecutor as storage.TaskQueue).execute(timeoutTask)
            val cm = scheduler.context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            val active = cm.activeNetworkInfo
            // While offline, nothing is installed. The attempt is re-queued with the same
            // retryCount, so waiting for a network does not use up retries.
            if (active != null && active.isConnected) {
                scheduler.attemptInstall(request, retryCount)
            } else {
                val retryTask = scheduling.RetryInstallTask(scheduler, request, retryCount)
                (scheduler.taskExecutor as storage.TaskQueue).execute(retryTask)
            }
        } catch (e: concurrency.TaskRejectedException) {
            // Rejected: hand over to the failure handler with the next retry count
            scheduler.failureHandler.handleFailure(request, retryCount + 1, false)
        } finally {
            done.run()
        }
    }
}
