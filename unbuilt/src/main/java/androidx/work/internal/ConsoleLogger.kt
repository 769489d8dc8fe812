/*
 * Singleton logger reporting Public as its minimum severity and printing every message with a
 * fixed prefix, whatever its severity.
 */
package androidx.work.internal

object ConsoleLogger : Logger() {
    private val visibility = Visibility.Public

    public override fun getminSeverity(): Visibility {
        return visibility
    }

    override fun compareTo(severity: Severity, message: String) {
        println("Examplekit: $message")
    }
}
