/*
 * Provides SharedPreferencesImpl handles from BlackReflection.create. The Static interface goes
 * with a null target and the Context interface with the caller's object. The trailing boolean is
 * false in get and true in getWithException, and getRealClass goes through ClassUtil.classReady.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRSharedPreferencesImpl {
    public static SharedPreferencesImplStatic get() {
        return BlackReflection.create(SharedPreferencesImplStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(SharedPreferencesImplContext.class);
    }

    public static SharedPreferencesImplStatic getWithException(){
        return BlackReflection.create(SharedPreferencesImplStatic.class, null, true);
    }

    /**
     * Each call builds a new view of the object passed in, since no cache exists here.
     */
    public static SharedPreferencesImplContext get(Object o) {
        return BlackReflection.create(SharedPreferencesImplContext.class, o, false);
    }

    public static SharedPreferencesImplContext getWithException(Object o) {
        return BlackReflection.create(SharedPreferencesImplContext.class, o, true);
    }
}
