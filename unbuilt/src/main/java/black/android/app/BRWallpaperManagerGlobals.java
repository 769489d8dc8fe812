/*
 * Exposes WallpaperManagerGlobals through BlackReflection.create. No-argument calls use the Static
 * interface with a null target, and one-argument calls bind the caller's object to the Context
 * interface. get passes false as the last argument and getWithException passes true.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRWallpaperManagerGlobals {
    public static WallpaperManagerGlobalsStatic get() {
        return BlackReflection.create(WallpaperManagerGlobalsStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(WallpaperManagerGlobalsContext.class);
    }

    public static WallpaperManagerGlobalsStatic getWithException(){
        return BlackReflection.create(WallpaperManagerGlobalsStatic.class, null, true);
    }

    /**
     * The object supplied here becomes the create target, and this method makes no check of it,
     * null included.
     */
    public static WallpaperManagerGlobalsContext get(Object o) {
        return BlackReflection.create(WallpaperManagerGlobalsContext.class, o, false);
    }

    public static WallpaperManagerGlobalsContext getWithException(Object o) {
        return BlackReflection.create(WallpaperManagerGlobalsContext.class, o, true);
    }
}
