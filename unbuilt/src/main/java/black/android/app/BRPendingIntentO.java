/*
 * Wraps PendingIntentO with BlackReflection.create. The Static interface is used with a null
 * target and the Context interface with the caller's object. Only the final flag, false for get
 * and true for getWithException, tells each pair apart.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRPendingIntentO {
    public static PendingIntentOStatic get() {
        return BlackReflection.create(PendingIntentOStatic.class, null, false);
    }

    /**
     * The result comes from ClassUtil.classReady given PendingIntentOContext.
     */
    public static Class getRealClass() {
        return ClassUtil.classReady(PendingIntentOContext.class);
    }

    public static PendingIntentOStatic getWithException(){
        return BlackReflection.create(PendingIntentOStatic.class, null, true);
    }

    public static PendingIntentOContext get(Object o) {
        return BlackReflection.create(PendingIntentOContext.class, o, false);
    }

    public static PendingIntentOContext getWithException(Object o) {
        return BlackReflection.create(PendingIntentOContext.class, o, true);
    }
}
