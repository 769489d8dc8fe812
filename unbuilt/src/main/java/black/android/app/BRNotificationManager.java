/*
 * Wraps NotificationManager for reflective access. Each factory calls BlackReflection.create with
 * the Static interface and null, or with the Context interface and the caller's object. The get
 * methods pass false last and the getWithException methods pass true, with no state kept between
 * calls.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRNotificationManager {
    public static NotificationManagerStatic get() {
        return BlackReflection.create(NotificationManagerStatic.class, null, false);
    }

    /**
     * The Context interface is what ClassUtil.classReady is given to produce this Class.
     */
    public static Class getRealClass() {
        return ClassUtil.classReady(NotificationManagerContext.class);
    }

    public static NotificationManagerStatic getWithException(){
        return BlackReflection.create(NotificationManagerStatic.class, null, true);
    }

    public static NotificationManagerContext get(Object o) {
        return BlackReflection.create(NotificationManagerContext.class, o, false);
    }

    public static NotificationManagerContext getWithException(Object o) {
        return BlackReflection.create(NotificationManagerContext.class, o, true);
    }
}
