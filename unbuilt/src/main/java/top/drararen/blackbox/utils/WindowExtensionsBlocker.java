package top.drararen.blackbox.utils;

import black.android.app.BRLoadedApk;

import java.util.Enumeration;

/**
 * Blocks window extension classes from being loaded by the app.
 *
 * <p>This blocks all classes in the following packages:
 * <ul>
 *   <li>androidx.window.sidecar</li>
 *   <li>androidx.window.extensions</li>
 * </ul>
 *
 * <p>Installs a wrapping ClassLoader into the LoadedApk that fails loading of
 * window extension classes and delegates everything else to the original ClassLoader.
 */
public class WindowExtensionsBlocker {
    private static final String TAG = "WindowExtensionsBlocker";

    /**
     * Install the blocking ClassLoader on the given LoadedApk.
     *
     * @param loadedApk The LoadedApk object to patch
     */
    public static void install(Object loadedApk) {
        // A null LoadedApk is ignored without logging.
        if (loadedApk == null) return;

        try {
            ClassLoader original = BRLoadedApk.get(loadedApk).getClassLoader();
            // With no class loader there is nothing to wrap, so the LoadedApk is left unchanged.
            if (original == null) return;

            // Don't double-wrap
            if (original instanceof BlockingClassLoader) return;

            // Replace the mClassLoader field directly through reflection.
            java.lang.reflect.Field mClassLoaderField = Class
                    .forName("android.app.LoadedApk")
                    .getDeclaredField("mClassLoader");
            // The field is private in LoadedApk, so access must be enabled before the set call.
            mClassLoaderField.setAccessible(true);
            // The wrapper takes the original loader as delegate, so every lookup not blocked still
            // resolves through the same loader and sees the same classes.
            mClassLoaderField.set(loadedApk, new BlockingClassLoader(original));

            Slog.d(TAG, "Window extensions blocker installed");
        } catch (Exception e) {
            // Any reflection failure is logged and swallowed, so the app keeps running with its
            // original loader.
            Slog.w(TAG, "Failed to install window extensions blocker, continuing without it: " + e);
        }
    }

    /**
     * ClassLoader that blocks loading of window extension classes.
     *
     * All class and resource lookups that are not blocked go to the
     * original APK classloader.
     */
    public static class BlockingClassLoader extends ClassLoader {
        /**
         * Resolves every class and resource lookup that is not blocked.
         */
        private final ClassLoader mDelegate;

        public BlockingClassLoader(ClassLoader original) {
            // Parent is the original loader's parent; lookups go through mDelegate
            super(original.getParent());
            // super() receives the original loader's parent so the inherited ClassLoader machinery
            // never routes back into the original loader; explicit lookups use mDelegate.
            this.mDelegate = original;
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            // The check runs before delegation, so a blocked class is refused even if the delegate
            // has already loaded it.
            if (shouldBlock(name)) {
                Slog.d(TAG, "Blocking window extension class: " + name);
                throw new ClassNotFoundException("Blocked in virtual environment: " + name);
            }
            return mDelegate.loadClass(name);
        }

        @Override
        public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // resolve is not passed on; the class comes from the delegate's one-argument loadClass
            // either way.
            if (shouldBlock(name)) {
                Slog.d(TAG, "Blocking window extension class: " + name);
                throw new ClassNotFoundException("Blocked in virtual environment: " + name);
            }
            return mDelegate.loadClass(name);
        }

        @Override
        public java.net.URL getResource(String name) {
            // Resources are not filtered; only class lookups are blocked, so files under the
            // blocked package paths still resolve.
            return mDelegate.getResource(name);
        }

        @Override
        public java.io.InputStream getResourceAsStream(String name) {
            return mDelegate.getResourceAsStream(name);
        }

        @Override
        public Enumeration<java.net.URL> getResources(String name) throws java.io.IOException {
            return mDelegate.getResources(name);
        }

        /**
         * The trailing dot limits matching to classes inside these packages and their subpackages,
         * so a name such as "androidx.window.sidecarX" is not blocked.
         */
        private static boolean shouldBlock(String className) {
            return className.startsWith("androidx.window.sidecar.")
                || className.startsWith("androidx.window.extensions.");
        }
    }
}
