/*
 * Exposes PendingIntentJBMR2 through four factories built on BlackReflection.create. A null target
 * goes with PendingIntentJBMR2Static and a supplied object goes with PendingIntentJBMR2Context.
 * The last argument is false in get and true in getWithException.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRPendingIntentJBMR2 {
    public static PendingIntentJBMR2Static get() {
        return BlackReflection.create(PendingIntentJBMR2Static.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(PendingIntentJBMR2Context.class);
    }

    public static PendingIntentJBMR2Static getWithException(){
        return BlackReflection.create(PendingIntentJBMR2Static.class, null, true);
    }

    /**
     * A fresh view is requested on each call, because this class holds no state.
     */
    public static PendingIntentJBMR2Context get(Object o) {
        return BlackReflection.create(PendingIntentJBMR2Context.class, o, false);
    }

    public static PendingIntentJBMR2Context getWithException(Object o) {
        return BlackReflection.create(PendingIntentJBMR2Context.class, o, true);
    }
}
