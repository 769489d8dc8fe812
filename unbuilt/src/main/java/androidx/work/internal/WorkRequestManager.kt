package androidx.work.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import o5.m0_2

/**
 * Continually loops to receive new stream connection requests, finished tasks and cancellation
 * requests. Each new request gets a [RequestTask] whose messages are handled by a
 * [RequestProcessor] in its own job.
 *
 * The loop only ends with an error. All tasks are then closed and the scope is cancelled before
 * the error is returned as a failed [Result].
 */
class WorkRequestManager(
  private val session: Session,
  private val cancelChannel: ReceiveChannel<Int>,
  private val responseChannel: SendChannel<ParsedRequest>,
  private val context: CoroutineContext,
  logger: LogWriter,
) {
  private val taskFactory = NetworkLogger(logger)
  private val responder = MessageLogger(logger)
  private val scope = CoroutineScope(context)
  /**
   * Unlimited, so a finishing job never suspends on send while the loop is busy or shutting down.
   */
  private val finishedChannel = Channel<Int>(Channel.UNLIMITED)

  /**
   * Keyed by task hash. The map is only changed from the loop and the shutdown path, never from
   * the launched jobs, which report through finishedChannel instead.
   */
  private val tasks = mutableMapOf<Int, RequestTask>()

  /**
   * The loop has no normal exit, so this Result is only ever a failure carrying the exception that
   * ended it.
   */
  suspend fun runLoop(): Result<Unit> = runCatching {
    try {
      // Each pass handles whichever comes first: a new request, a finished task or a cancellation.
      while (true) {
        select<Unit> {
          session.incomingRequests().onReceive { event: RequestEvent -> startReceiving(event) }

          finishedChannel.onReceive { hash -> removeTask(hash) }

          cancelChannel.onReceive { hash -> cancelTask(hash) }
        }
      }
    } catch (e: Throwable) {
      // This is a terminating exception
      withContext(m0_2.b) {
        // Tasks are closed and the scope's jobs cancelled and joined before the exception is
        // rethrown, so no processor outlives the loop.
        this@WorkRequestManager.CancelAllJob().invoke()
      }
      throw e
    }
  }

  private fun removeTask(hash: Int) {
    tasks.remove(hash)
  }

  private fun cancelTask(hash: Int) {
    // Removing first means a later finish report for the same hash finds nothing and is a no-op.
    tasks.remove(hash)?.close()
  }

  private fun startReceiving(event: RequestEvent) {
    val requestTask =
      RequestTask(
        session.hashCode(),
        event,
        RequestTask.Direction.RECEIVING,
        taskFactory.getDelegate(),
        context,
      )
    tasks[requestTask.getHash()] = requestTask
    val requestProcessor = RequestProcessor(requestTask, responseChannel, responder)

    // Job to process messages until receiving or handling one fails.
    scope.launch {
      requestProcessor.process()
      // Report the finished task so the loop removes it
      finishedChannel.send(requestTask.getHash())
    }
  }

  /**
   * Closes all existing tasks, then cancels the scope and waits for its jobs. To be used when we
   * have an error to handle that is better as a full shutdown rather than localised.
   */
  private inner class CancelAllJob {
    suspend operator fun invoke() {
      for (task in tasks.values) {
        task.close()
      }
      scope.coroutineContext.job.cancelAndJoin()
    }
  }
}
