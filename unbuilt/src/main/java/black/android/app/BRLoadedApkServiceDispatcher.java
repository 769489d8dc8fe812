/*
 * Pairs each reflected LoadedApkServiceDispatcher interface with BlackReflection.create. The
 * Static form takes no target and the Context form takes the caller's object. The get and
 * getWithException variants differ only in the final flag, false or true, and no state is shared
 * between calls.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRLoadedApkServiceDispatcher {
    public static LoadedApkServiceDispatcherStatic get() {
        return BlackReflection.create(LoadedApkServiceDispatcherStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(LoadedApkServiceDispatcherContext.class);
    }

    public static LoadedApkServiceDispatcherStatic getWithException(){
        return BlackReflection.create(LoadedApkServiceDispatcherStatic.class, null, true);
    }

    public static LoadedApkServiceDispatcherContext get(Object o) {
        return BlackReflection.create(LoadedApkServiceDispatcherContext.class, o, false);
    }

    public static LoadedApkServiceDispatcherContext getWithException(Object o) {
        return BlackReflection.create(LoadedApkServiceDispatcherContext.class, o, true);
    }
}
