/*
 * Provides NotificationL views via BlackReflection.create. A null target selects static access
 * through NotificationLStatic, and a supplied object goes with NotificationLContext. The methods
 * keep no state, and only the third argument, false or true, separates get from getWithException.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRNotificationL {
    public static NotificationLStatic get() {
        return BlackReflection.create(NotificationLStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(NotificationLContext.class);
    }

    public static NotificationLStatic getWithException(){
        return BlackReflection.create(NotificationLStatic.class, null, true);
    }

    /**
     * The object given here becomes the target of create.
     */
    public static NotificationLContext get(Object o) {
        return BlackReflection.create(NotificationLContext.class, o, false);
    }

    public static NotificationLContext getWithException(Object o) {
        return BlackReflection.create(NotificationLContext.class, o, true);
    }
}
