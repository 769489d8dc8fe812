package androidx.work.internal

/**
 * Creates a connection for the requested transport.
 */
interface ConnectionFactory {
    fun create(protocol: Protocol): Connection
    enum class Protocol {
        UDP, TCP;
    }
}
