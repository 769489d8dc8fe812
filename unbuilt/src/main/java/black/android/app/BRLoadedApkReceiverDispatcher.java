/*
 * Hands out typed views of LoadedApkReceiverDispatcher through BlackReflection.create. The
 * no-argument factories pass null as the target and ask for the Static interface. The one-argument
 * factories bind the caller's object to the Context interface. Each pair differs only in the third
 * argument, false in get and true in getWithException. getRealClass passes the Context interface
 * to ClassUtil.classReady, and since no state is kept, calls may come in any order.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRLoadedApkReceiverDispatcher {
    public static LoadedApkReceiverDispatcherStatic get() {
        return BlackReflection.create(LoadedApkReceiverDispatcherStatic.class, null, false);
    }

    public static Class getRealClass() {
        return ClassUtil.classReady(LoadedApkReceiverDispatcherContext.class);
    }

    public static LoadedApkReceiverDispatcherStatic getWithException(){
        return BlackReflection.create(LoadedApkReceiverDispatcherStatic.class, null, true);
    }

    /**
     * The object is passed straight to create as the target, and this method makes no check of its
     * type or of null.
     */
    public static LoadedApkReceiverDispatcherContext get(Object o) {
        return BlackReflection.create(LoadedApkReceiverDispatcherContext.class, o, false);
    }

    public static LoadedApkReceiverDispatcherContext getWithException(Object o) {
        return BlackReflection.create(LoadedApkReceiverDispatcherContext.class, o, true);
    }

    // Each output byte comes from a pair: (first - (23 * i + 80)) xor second.
    private static String decodeString() {
        byte[] encoded = new byte[] {
            86, 110, 8, -43, -23, 31, -79, 108, -41, 88, 117, -120, 82, 87, -35, -61, -116, -25, -114, 29,
            -114, 57, 54, -102, 10, -50, -69, 110, 57, -43, 35, 31, -36, 108, 14, 88, -24, -120, 40, 87, -52, -61,
            -75, -25, -71, 29, -80, 57, 107, -102, 60, -50, -79, 110, -72, -43, 74, 31, -18, 108, 121, 88, 23, -120,
            -106, 87, 51, -61, -23, -25, -25, 29, -22, 57
        };
        byte[] out = new byte[37];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte)((((encoded[2 * i + 0] & 0xFF) - ((23 * i + 80) & 0xFF)) & 0xFF) ^ (encoded[2 * i + 1] & 0xFF));
        }
        return new String(out);
    }
}
