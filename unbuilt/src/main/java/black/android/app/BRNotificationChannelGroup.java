/*
 * Exposes NotificationChannelGroup through BlackReflection.create. Calls that take no argument use
 * NotificationChannelGroupStatic with a null target, and calls that take an object bind it to
 * NotificationChannelGroupContext. get passes false and getWithException passes true as the last
 * argument.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRNotificationChannelGroup {
    public static NotificationChannelGroupStatic get() {
        return BlackReflection.create(NotificationChannelGroupStatic.class, null, false);
    }

    /**
     * The class comes from ClassUtil.classReady given the Context interface, so the Static
     * interface plays no part.
     */
    public static Class getRealClass() {
        return ClassUtil.classReady(NotificationChannelGroupContext.class);
    }

    public static NotificationChannelGroupStatic getWithException(){
        return BlackReflection.create(NotificationChannelGroupStatic.class, null, true);
    }

    public static NotificationChannelGroupContext get(Object o) {
        return BlackReflection.create(NotificationChannelGroupContext.class, o, false);
    }

    public static NotificationChannelGroupContext getWithException(Object o) {
        return BlackReflection.create(NotificationChannelGroupContext.class, o, true);
    }
}
