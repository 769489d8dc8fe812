/*
 * Periodic activity ping. sendAndReset cancels the pending timer, builds a payload of worker
 * stats, elapsed seconds and app identity, sends it on an IO coroutine and schedules the next ping
 * from the returned interval. Without an interval, scheduleNextPing backs off between the
 * configured bounds. Elapsed time lives in timing as start and stop stamps plus whole-second
 * records, all read and written under timing.lock.
 */
package app.telemetry

import actions.TimerAction
import app.bridge.ProxyWorker
import app.bridge.ServiceHub
import app.bridge.StreamWriter
import app.net2.ExceptionLogger

import id.flutter.sdk.model.TelemetryPingInfo
import id.flutter.sdk.model.TelemetryPingInputModel

import java.util.concurrent.TimeUnit

import kotlin.concurrent.withLock

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import stopwatch.ConnectionOwner2

class TelemetryReporter(
    var config: ReconnectConfig,
    val client: ServiceHub,
    val scheduler: StreamWriter,
) {
    /**
     * When null or empty, the ping carries no workers entry.
     */
    var workers: Array<ProxyWorker>? = null
    var backingOff = false
    /**
     * Delay of the last schedule in milliseconds. The initial 1 is what rescheduleIfIdle passes
     * before anything else sets it.
     */
    var currentIntervalMs: Long = 1
    /**
     * SupervisorJob keeps one failed send from cancelling later launches in this scope.
     */
    val scope =
        CoroutineScope(
            Dispatchers.IO + SupervisorJob(),
        )
    val timing = ConnectionOwner2()
    val dispatcher = ExceptionLogger(CoroutineExceptionHandler.Key, 5)

    fun buildPingModel(): TelemetryPingInputModel {
        val activities = mutableListOf<Map<String, Any>>()
        // An exception from any worker stops collection but keeps the activities already gathered.
        try {
            workers?.forEach { worker ->
                val stats = worker.activityStats()
                if (stats.isNotEmpty()) {
                    val name = worker.name as String
                    val activity = mapOf(
                            "id" to "proxy",
                            "name" to name,
                            "data" to stats,
                        )
                    activities.add(activity)
                }
            }
        } catch (e: Exception) {
            "Failed to pull activity stats: $e"
        }

        val stats =
            if (activities.isNotEmpty()) {
                mapOf(
                    "workers" to activities
                )
            } else {
                null
            }

        // Closes the running measurement and records it in whole seconds.
        val passed =
            timing.lock.withLock {
                val now = if (timing.running) System.nanoTime() else timing.stopNanos
                TimeUnit.SECONDS.convert(now - timing.startNanos, TimeUnit.NANOSECONDS)
            }
        timing.lock.withLock {
            if (passed > 0) {
                timing.records.add(passed)
            }
        }
        // Stops and immediately restarts the measurement.
        timing.lock.withLock {
            timing.lock.withLock {
                timing.stopNanos = System.nanoTime()
                timing.running = false
            }
            timing.lock.withLock {
                timing.startNanos = System.nanoTime()
                timing.running = true
            }
        }

        // Sum of every record kept since the records were last cleared.
        val totalTime =
            timing.lock.withLock {
                var sum = 0L
                timing.records.forEach { seconds ->
                    sum += seconds
                }
                sum
            }

        val telemetryPingInfo =
            TelemetryPingInfo(
                config.telemetry.anonId,
                config.telemetry.productId,
                config.telemetry.version,
                config.telemetry.variant,
                config.telemetry.sessionId,
            )
        val appData =
            mapOf(
                "productId" to config.clientInfo.productId,
                "distId" to config.clientInfo.distId,
            )

        // Without worker stats, the payload holds only totalTime and app.
        val eventData = stats ?: emptyMap()

        val customData =
            mapOf(
                "totalTime" to totalTime,
                "app" to appData,
            )
        val payload = eventData + customData
        return TelemetryPingInputModel(
            System.currentTimeMillis(),
            telemetryPingInfo,
            payload,
        )
    }

    /**
     * A positive server interval becomes the delay, ends backoff and clears the time records.
     */
    fun scheduleNextPing(nextIntervalMs: Long) {
        if (nextIntervalMs > 0) {
            backingOff = false
            currentIntervalMs = nextIntervalMs

            timing.lock.withLock { timing.records.clear() }
        } else {
            // Without a server interval, start at the minimum and double up to the maximum.
            currentIntervalMs =
                if (backingOff) {
                    // For example, with min 1000 and max 8000, successive calls without an
                    // interval give 1000, 2000, 4000, 8000, 8000.
                    minOf(currentIntervalMs * 2, config.maxReconnectIntervalMs)
                } else {
                    backingOff = true
                    config.minReconnectIntervalMs
                }
        }

        scheduler.schedule(currentIntervalMs, 0L, TimerAction(26, this))
    }

    fun sendAndReset() {
        // Runs under the same instance lock as rescheduleIfIdle and updateReconnectIntervals. The
        // model is built before the timing reset below, so this ping includes the finished
        // measurement.
        val pingModel =
            synchronized(this) {
                scheduler.cancel()
                buildPingModel()
            }
        // Sending and rescheduling run on the IO scope, so this method returns before the ping
        // completes; exceptions escaping the coroutine go to dispatcher.
        scope.launch(dispatcher) {
            scheduleNextPing(sendPing(this@TelemetryReporter, pingModel))
        }
        // Leaves timing stopped at zero, so the next buildPingModel records nothing for this gap
        // and then restarts the measurement.
        timing.lock.withLock {
            timing.startNanos = 0L
            timing.stopNanos = 0L
            timing.running = false
        }
        timing.lock.withLock {
            timing.records.clear()
        }
    }

    @Synchronized
    fun rescheduleIfIdle() {
        // Schedules only when no timer is set. A positive currentIntervalMs takes the
        // server-interval branch, ending backoff and clearing records.
        if (scheduler.timer == null) {
            scheduleNextPing(currentIntervalMs)
        }
    }

    /**
     * Keeps both identities and replaces only the bounds. They apply from the next backoff step,
     * and the current delay is left unchanged.
     */
    @Synchronized
    fun updateReconnectIntervals(
        minIntervalMs: Long,
        maxIntervalMs: Long,
    ) {
        this.config =
            this.config.run {
                ReconnectConfig(
                    telemetry = telemetry,
                    clientInfo = clientInfo,
                    minReconnectIntervalMs = minIntervalMs,
                    maxReconnectIntervalMs = maxIntervalMs,
                )
            }
        "Updated reconnect intervals: min=${minIntervalMs}ms, max=${maxIntervalMs}ms"
    }

    companion object {
        @JvmStatic
        fun sendPing(
            reporter: TelemetryReporter,
            model: TelemetryPingInputModel,
        ): Long {
            // A failure, a missing result or a missing interval yields 0, which makes
            // scheduleNextPing back off. A server interval of 30 seconds becomes 30000 ms.
            val pingInterval =
                try {
                    val res = reporter.client.sendPing(model)
                    res.getOrNull()?.interval ?: run {
                        "Failed to send activity ping ${res.exceptionOrNull()}"
                        0L
                    }
                } catch (e: Exception) {
                    0L
                }
            return TimeUnit.SECONDS.toMillis(pingInterval)
        }
    }
}
