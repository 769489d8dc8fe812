/*
 * Handles one message sent from Dart on a platform channel, on whatever thread runs this task. run
 * first ends the async trace tied to messageId. It then passes the message and a MessageReply to
 * the listener. Its outer finally releases messageData through flutterJNI whatever happened
 * before.
 */
package app.tasks

import android.os.Trace

class DartMessageTask(
    private val messenger: messaging.MessageChannel,
    private val channel: String,
    private val messageId: Int,
    private val callback: messaging.BinaryMessageListener?,
    private val message: java.nio.ByteBuffer?,
    private val messageData: Long
) : Runnable {
    override fun run() {
        val flutterJNI = messenger.flutterJNI
        val handlerTraceName = profiling.TraceLogger.traceName("PlatformChannel ScheduleHandler on $channel")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            traceapi.AsyncTracer.asyncEnd(messageId, traceutil.TraceUtils.sanitize(handlerTraceName))
        } else {
            val sanitizedName = traceutil.TraceUtils.sanitize(handlerTraceName)
            // The reflected Method is cached in TraceUtils, so later messages skip the lookup;
            // lookup or call failures go to handleReflectionError and do not stop the message.
            try {
                // Below API 29 the async trace end is looked up by reflection
                if (traceutil.TraceUtils.asyncTraceEndMethod == null) {
                    traceutil.TraceUtils.asyncTraceEndMethod = Trace::class.java.getMethod(
                        "asyncTraceEnd",
                        Long::class.javaPrimitiveType,
                        String::class.java,
                        Int::class.javaPrimitiveType
                    )
                }
                traceutil.TraceUtils.asyncTraceEndMethod!!.invoke(
                    null,
                    traceutil.TraceUtils.traceTag,
                    sanitizedName,
                    messageId
                )
            } catch (e: Exception) {
                traceutil.TraceUtils.handleReflectionError(e)
            }
        }

        try {
            profiling.TraceLogger.beginSection("DartMessenger#handleMessageFromDart on $channel")
            try {
                if (callback != null) {
                    try {
                        val messageReply = messaging.MessageReply(flutterJNI, messageId)
                        callback.handler.onMessage(message, messageReply)
                    } catch (exception: Exception) {
                        android.util.Log.e("DartMessenger", "Uncaught exception in binary message listener", exception)
                        flutterJNI.invokePlatformMessageEmptyResponseCallback(messageId)
                    } catch (error: Error) {
                        // An Error goes to the thread's uncaught-exception handler, or is rethrown
                        // when there is none; the finally blocks still end the section and free
                        // messageData.
                        val thread = Thread.currentThread()
                        val handler = thread.uncaughtExceptionHandler
                        if (handler == null) {
                            throw error
                        }
                        handler.uncaughtException(thread, error)
                    }
                } else {
                    // With no listener for the channel, Dart receives an empty reply.
                    flutterJNI.invokePlatformMessageEmptyResponseCallback(messageId)
                }

                if (message != null && message.isDirect()) {
                    // Leaves the direct buffer with no remaining bytes before messageData is
                    // released in the outer finally.
                    message.limit(0)
                }
            } finally {
                Trace.endSection()
            }
        } finally {
            flutterJNI.cleanupMessageData(messageData)
        }
    }
}
