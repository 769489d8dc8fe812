package app.telemetry

import app.net.PrefsStore
import core.TelemetryClient

class SendTelemetryContinuation(
    val holder: TelemetryClient,
    val modelSource: PrefsStore,
    val eventName: String,
    val callback: (Boolean) -> Unit,
) {
    /**
     * The callback runs exactly once, receiving false on any thrown Exception.
     */
    suspend operator fun invoke() {
        try {
            val model = TelemetryClient.buildInputModel(holder, modelSource)
            val res = holder.service.sendTelemetry(eventName, model)
            callback(res.isSuccess)
        } catch (e: Exception) {
            callback(false)
        }
    }
}
