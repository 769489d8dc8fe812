package androidx.work.internal

import androidx.work.internal.StreamMessage.Control.CloseMessage
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.withContext
import o5.m0_2

/**
 * Receives a task's request bytes, parses each request and passes it to the response channel.
 * When receiving or handling fails, a close message is sent for the stream. The task is always
 * closed at the end.
 */
internal class RequestProcessor(
  private val task: RequestTask,
  private val responseChannel: SendChannel<ParsedRequest>,
  private val responder: RequestResponder,
) {
  /**
   * Holds the id of the last parsed request so a failure close message can name it. Before any
   * parse it is the default id.
   */
  private var lastRequestId: String = MessageId.defaultValue()

  suspend fun process(): Result<Unit> {
    try {
      return runCatching {
        while (true) {
          // Wait for the next bytes to be received
          val request = task.getChannel().receive()
          val parsedRequest = RequestParser.get().parse(request)
          if (parsedRequest != null) {
            lastRequestId = parsedRequest.id
            parsedRequest.setStreamId(task.getHash())
            responder.respond(parsedRequest)
            responseChannel.send(parsedRequest)
          } else {
            // An unparsable request gets an error reply but does not end the loop.
            responder.respondError(task, "Unable to parse request")
          }
        }
      }.onFailure {
        // Any failure, including a failed send, ends the loop and is reported as a close message
        // for this stream.
        val transportError =
          ParsedRequest(
            lastRequestId,
            task.getHash(),
            CloseMessage(reason = ConnectionFailureReason.UNEXPECTED_ERROR),
            null,
          )
        responseChannel.send(transportError)
      }
    } finally {
      // Runs on success, failure or cancellation, so the task is closed however processing ends.
      closeTask()
    }
  }

  private suspend fun closeTask() {
    withContext(m0_2.b) { task.close() }
  }
}
