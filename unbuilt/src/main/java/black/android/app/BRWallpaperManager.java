/*
 * Wraps WallpaperManager for reflective use. Each factory calls BlackReflection.create with either
 * WallpaperManagerStatic and null or WallpaperManagerContext and the given object. The final flag
 * is false in get and true in getWithException.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRWallpaperManager {
    public static WallpaperManagerStatic get() {
        return BlackReflection.create(WallpaperManagerStatic.class, null, false);
    }

    /**
     * The Context interface, not the Static one, is what ClassUtil.classReady receives.
     */
    public static Class getRealClass() {
        return ClassUtil.classReady(WallpaperManagerContext.class);
    }

    public static WallpaperManagerStatic getWithException(){
        return BlackReflection.create(WallpaperManagerStatic.class, null, true);
    }

    public static WallpaperManagerContext get(Object o) {
        return BlackReflection.create(WallpaperManagerContext.class, o, false);
    }

    public static WallpaperManagerContext getWithException(Object o) {
        return BlackReflection.create(WallpaperManagerContext.class, o, true);
    }
}
