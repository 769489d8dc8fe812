/*
 * Gives Service views through BlackReflection.create. The no-argument methods use ServiceStatic
 * and null, and the one-argument methods bind the given object to ServiceContext. get passes false
 * last and getWithException passes true.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRService {
    public static ServiceStatic get() {
        return BlackReflection.create(ServiceStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(ServiceContext.class);
    }

    public static ServiceStatic getWithException(){
        return BlackReflection.create(ServiceStatic.class, null, true);
    }

    /**
     * No check of the object's type is made here.
     */
    public static ServiceContext get(Object o) {
        return BlackReflection.create(ServiceContext.class, o, false);
    }

    public static ServiceContext getWithException(Object o) {
        return BlackReflection.create(ServiceContext.class, o, true);
    }
}
