/*
 * Identity copied into every telemetry ping. The caller supplies the anonymous and session ids,
 * while product, variant and version are the same for every instance, and equality and hashing
 * cover all five fields.
 */
package app.telemetry

class TelemetryConfig(
    val anonId: String,
    val sessionId: String,
) {
    /**
     * These three fields are constant, so in equals and hashCode they never tell two configs
     * apart. Only anonId and sessionId can do that.
     */
    val productId: String = "samplekit"
    val variant: String = "android"
    val version: String = "1.5.0"
    override fun toString(): String = "TelemetryConfig(anonId=$anonId, productId=$productId, version=$version, sessionId=$sessionId, variant=$variant)"

    override fun hashCode(): Int {
        var result = anonId.hashCode()
        result = 31 * result + productId.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + variant.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TelemetryConfig) return false

        if (anonId != other.anonId) return false
        if (productId != other.productId) return false
        if (version != other.version) return false
        if (sessionId != other.sessionId) return false
        if (variant != other.variant) return false

        return true
    }
}
