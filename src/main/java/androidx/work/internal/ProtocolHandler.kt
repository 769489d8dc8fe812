/*
 * Declares a suspending handler that receives one of two protocol versions.
 */
package androidx.work.internal

public interface ProtocolHandler {
    public suspend fun handle(version: ProtocolVersion)

    public enum class ProtocolVersion {
        ALPHA,
        BETA
    }

}
