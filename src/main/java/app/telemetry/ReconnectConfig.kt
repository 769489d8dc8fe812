/*
 * Immutable bundle of telemetry identity, client identity and the bounds used to back off when a
 * ping gets no server interval. To change the bounds, the whole object is replaced rather than
 * mutated.
 */
package app.telemetry

class ReconnectConfig(
    val telemetry: TelemetryConfig,
    val clientInfo: ClientInfo,
    val minReconnectIntervalMs: Long,
    val maxReconnectIntervalMs: Long,
) {
    override fun toString(): String = "Config(telemetry=$telemetry, clientInfo=$clientInfo, minReconnectIntervalMs=$minReconnectIntervalMs, maxReconnectIntervalMs=$maxReconnectIntervalMs)"

    /**
     * Combines all four fields. The nested configs contribute their own field-wise hashes, so
     * copies holding equal values hash alike.
     */
    override fun hashCode(): Int {
        var result = telemetry.hashCode()
        result = 31 * result + clientInfo.hashCode()
        result = 31 * result + minReconnectIntervalMs.hashCode()
        result = 31 * result + maxReconnectIntervalMs.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReconnectConfig) return false

        if (telemetry != other.telemetry) return false
        if (clientInfo != other.clientInfo) return false
        if (minReconnectIntervalMs != other.minReconnectIntervalMs) return false
        if (maxReconnectIntervalMs != other.maxReconnectIntervalMs) return false

        return true
    }
}
