/*
 * Suspending task that builds a model from the client and prefs store, sends it under eventName
 * and passes the success flag to the callback. An Exception in building or sending reports false
 * instead.
 */
package app.telemetry

import app.net.PrefsStore
import core.TelemetryClient

class SendTelemetryContinuation(
    val client: TelemetryClient,
    val modelSource: PrefsStore,
    val eventName: String,
    val callback: (Boolean) -> Unit,
) {
    suspend operator fun invoke() {
        try {
            val model = TelemetryClient.buildInputModel(client, modelSource)
            val res = client.service.sendTelemetry(eventName, model)
            callback(res.isSuccess)
        } catch (e: Exception) {
            callback(false)
        }
    }
}
