/*
 * Value holder pairing a product id with a distribution id, with equality and hashing over both
 * fields, so two instances holding the same pair compare equal.
 */
package app.telemetry

class ClientInfo(
    val productId: String,
    val distId: String,
) {
    override fun toString(): String = "ClientInfo(productId=$productId, distId=$distId)"

    override fun hashCode(): Int {
        var result = productId.hashCode()
        result = 31 * result + distId.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClientInfo) return false

        if (productId != other.productId) return false
        if (distId != other.distId) return false

        return true
    }
}
