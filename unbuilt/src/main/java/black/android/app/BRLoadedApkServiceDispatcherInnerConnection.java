/*
 * Builds Static and Context views of LoadedApkServiceDispatcherInnerConnection by calling
 * BlackReflection.create with the matching interface class. The target is null for the Static view
 * and the supplied object for the Context view. The last argument is false in get and true in
 * getWithException.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRLoadedApkServiceDispatcherInnerConnection {
    public static LoadedApkServiceDispatcherInnerConnectionStatic get() {
        return BlackReflection.create(LoadedApkServiceDispatcherInnerConnectionStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(LoadedApkServiceDispatcherInnerConnectionContext.class);
    }

    public static LoadedApkServiceDispatcherInnerConnectionStatic getWithException(){
        return BlackReflection.create(LoadedApkServiceDispatcherInnerConnectionStatic.class, null, true);
    }

    /**
     * Each call makes a new create request, since nothing is cached in this class.
     */
    public static LoadedApkServiceDispatcherInnerConnectionContext get(Object o) {
        return BlackReflection.create(LoadedApkServiceDispatcherInnerConnectionContext.class, o, false);
    }

    public static LoadedApkServiceDispatcherInnerConnectionContext getWithException(Object o) {
        return BlackReflection.create(LoadedApkServiceDispatcherInnerConnectionContext.class, o, true);
    }
}
