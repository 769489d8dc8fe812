/*
 * Provides NotificationO handles from BlackReflection.create. Static access uses a null target and
 * instance access binds the given object. get passes false as the final flag and getWithException
 * passes true, while getRealClass uses NotificationOContext with ClassUtil.classReady.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRNotificationO {
    public static NotificationOStatic get() {
        return BlackReflection.create(NotificationOStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(NotificationOContext.class);
    }

    public static NotificationOStatic getWithException(){
        return BlackReflection.create(NotificationOStatic.class, null, true);
    }

    /**
     * The given object is bound as the target of create.
     */
    public static NotificationOContext get(Object o) {
        return BlackReflection.create(NotificationOContext.class, o, false);
    }

    public static NotificationOContext getWithException(Object o) {
        return BlackReflection.create(NotificationOContext.class, o, true);
    }
}
