/*
 * Routes ServiceStartArgs access through BlackReflection.create. Static lookups pass a null target
 * and instance lookups pass the given object. get uses false as the final argument and
 * getWithException uses true, and no state is shared between calls.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRServiceStartArgs {
    public static ServiceStartArgsStatic get() {
        return BlackReflection.create(ServiceStartArgsStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(ServiceStartArgsContext.class);
    }

    public static ServiceStartArgsStatic getWithException(){
        return BlackReflection.create(ServiceStartArgsStatic.class, null, true);
    }

    /**
     * The object is handed to create unchanged as the target.
     */
    public static ServiceStartArgsContext get(Object o) {
        return BlackReflection.create(ServiceStartArgsContext.class, o, false);
    }

    public static ServiceStartArgsContext getWithException(Object o) {
        return BlackReflection.create(ServiceStartArgsContext.class, o, true);
    }
}
