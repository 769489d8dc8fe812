/*
 * Wraps BlackReflection.create for LoadedApkReceiverDispatcherInnerReceiver. Static lookups use a
 * null target and the Static interface, while instance lookups bind a given object to the Context
 * interface. The boolean passed last is false in both get methods and true in both
 * getWithException methods.
 */
package black.android.app;

import top.drararen.blackreflection.BlackReflection;
import top.drararen.blackreflection.utils.ClassUtil;

public class BRLoadedApkReceiverDispatcherInnerReceiver {
    public static LoadedApkReceiverDispatcherInnerReceiverStatic get() {
        return BlackReflection.create(LoadedApkReceiverDispatcherInnerReceiverStatic.class, null, false);
    }

    /**
     * The Context interface, not the Static one, is what ClassUtil.classReady receives here.
     */
    public static Class getRealClass() {
        return ClassUtil.classReady(LoadedApkReceiverDispatcherInnerReceiverContext.class);
    }

    public static LoadedApkReceiverDispatcherInnerReceiverStatic getWithException(){
        return BlackReflection.create(LoadedApkReceiverDispatcherInnerReceiverStatic.class, null, true);
    }

    public static LoadedApkReceiverDispatcherInnerReceiverContext get(Object o) {
        return BlackReflection.create(LoadedApkReceiverDispatcherInnerReceiverContext.class, o, false);
    }

    public static LoadedApkReceiverDispatcherInnerReceiverContext getWithException(Object o) {
        return BlackReflection.create(LoadedApkReceiverDispatcherInnerReceiverContext.class, o, true);
    }
}
