/*
 * Wraps NotificationChannel in the same four factories. Each factory calls BlackReflection.create
 * with either the Static interface and a null target or the Context interface and the caller's
 * object. The final boolean is false in get and true in getWithException.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRNotificationChannel {
    public static NotificationChannelStatic get() {
        return BlackReflection.create(NotificationChannelStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(NotificationChannelContext.class);
    }

    public static NotificationChannelStatic getWithException(){
        return BlackReflection.create(NotificationChannelStatic.class, null, true);
    }

    /**
     * The caller must already hold the object to be bound, because this method never creates one.
     */
    public static NotificationChannelContext get(Object o) {
        return BlackReflection.create(NotificationChannelContext.class, o, false);
    }

    public static NotificationChannelContext getWithException(Object o) {
        return BlackReflection.create(NotificationChannelContext.class, o, true);
    }
}
