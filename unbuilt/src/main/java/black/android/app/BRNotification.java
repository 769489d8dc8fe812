/*
 * Gives typed access to Notification through BlackReflection.create. Static access passes a null
 * target and instance access passes the given object. The trailing flag is false in get and true
 * in getWithException, and getRealClass goes through ClassUtil.classReady with
 * NotificationContext.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

/**
 * Every method here is static, so the class holds no fields.
 */
public class BRNotification {
    public static NotificationStatic get() {
        return BlackReflection.create(NotificationStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(NotificationContext.class);
    }

    public static NotificationStatic getWithException(){
        return BlackReflection.create(NotificationStatic.class, null, true);
    }

    public static NotificationContext get(Object o) {
        return BlackReflection.create(NotificationContext.class, o, false);
    }

    public static NotificationContext getWithException(Object o) {
        return BlackReflection.create(NotificationContext.class, o, true);
    }
}
