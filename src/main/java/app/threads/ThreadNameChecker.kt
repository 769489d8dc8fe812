/*
 * Zero-argument function reference that reports whether the calling thread belongs to the category
 * chosen by kind, returning a Boolean typed as Any.
 */
package app.threads

import android.os.Looper
import kotlin.jvm.internal.FunctionReferenceImpl

class ThreadNameChecker(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    () -> Any? {
    /**
     * Kinds 0 and 1 test the current thread's name against two fixed prefixes. Any other kind
     * answers true when the caller is not on the main looper thread.
     */
    override fun invoke(): Any =
        when (kind) {
            0 -> {
                val name = Thread.currentThread().name
                name.startsWith("Firebase Background Thread #")
            }
            1 -> {
                val name = Thread.currentThread().name
                name.startsWith("Firebase Blocking Thread #")
            }
            else -> !Looper.getMainLooper().isCurrentThread
        }
}
