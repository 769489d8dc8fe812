/*
 * Routes NotificationM lookups through BlackReflection.create. The Static form gets a null target
 * and the Context form gets the given object. The trailing boolean is false in get and true in
 * getWithException, and getRealClass relies on ClassUtil.classReady.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

/**
 * No fields or caching exist here, so every call reaches create afresh.
 */
public class BRNotificationM {
    public static NotificationMStatic get() {
        return BlackReflection.create(NotificationMStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(NotificationMContext.class);
    }

    public static NotificationMStatic getWithException(){
        return BlackReflection.create(NotificationMStatic.class, null, true);
    }

    public static NotificationMContext get(Object o) {
        return BlackReflection.create(NotificationMContext.class, o, false);
    }

    public static NotificationMContext getWithException(Object o) {
        return BlackReflection.create(NotificationMContext.class, o, true);
    }
}
