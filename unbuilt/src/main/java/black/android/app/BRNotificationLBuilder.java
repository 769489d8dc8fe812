/*
 * Hands out NotificationLBuilder handles from BlackReflection.create. The Static interface is
 * paired with a null target and the Context interface with the caller's object. get always passes
 * false as the final argument and getWithException always passes true.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRNotificationLBuilder {
    public static NotificationLBuilderStatic get() {
        return BlackReflection.create(NotificationLBuilderStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(NotificationLBuilderContext.class);
    }

    public static NotificationLBuilderStatic getWithException(){
        return BlackReflection.create(NotificationLBuilderStatic.class, null, true);
    }

    /**
     * Nothing is checked here, so whatever object is passed in goes straight to create.
     */
    public static NotificationLBuilderContext get(Object o) {
        return BlackReflection.create(NotificationLBuilderContext.class, o, false);
    }

    public static NotificationLBuilderContext getWithException(Object o) {
        return BlackReflection.create(NotificationLBuilderContext.class, o, true);
    }
}
