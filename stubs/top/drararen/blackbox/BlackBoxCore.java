// Stand-in for the container engine, a whole engine that is not rebuilt here. It keeps its state
// on disk under the app's data dir, in blackbox/: each virtual user is a folder data/user/<id>, an
// app installed for a user is a folder data/user/<id>/<package> (the app's data), and the app's
// APK is copied once to data/app/<package>/base.apk. Apps are read with
// PackageManager.getPackageArchiveInfo; apps installed on the device are installed by package name
// from their source APK, and GMS is the device's com.google.android.gms. Launching only marks the
// app as running for its user: the stand-in does not run the app's code.
package top.drararen.blackbox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kotlin.io.FilesKt;
import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.app.configuration.ClientConfiguration;
import top.drararen.blackbox.core.system.user.BUserInfo;
import top.drararen.blackbox.entity.pm.InstallResult;

public class BlackBoxCore {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final BlackBoxCore sInstance = new BlackBoxCore();
    private static Context sContext;

    private ClientConfiguration mConfiguration;
    private final Set<String> mRunning = new HashSet<>();

    public static BlackBoxCore get() {
        return sInstance;
    }

    public static Context getContext() {
        return sContext;
    }

    public static PackageManager getPackageManager() {
        return sContext.getPackageManager();
    }

    /** Starts the engine for the host; user 0 is there from the first start on. */
    public synchronized void init(Context context, ClientConfiguration configuration) {
        sContext = context;
        mConfiguration = configuration;
        mRunning.clear();
        createUser(0);
    }

    private File root() {
        return new File(sContext.getCacheDir().getParentFile(), "blackbox");
    }

    private File userDir(int userId) {
        return new File(root(), "data/user/" + userId);
    }

    private File apkOf(String packageName) {
        return new File(root(), "data/app/" + packageName + "/base.apk");
    }

    public synchronized BUserInfo createUser(int userId) {
        File dir = userDir(userId);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create user " + userId);
        }
        return new BUserInfo(userId, "User " + userId);
    }

    public synchronized void deleteUser(int userId) {
        List<String> packages = packagesOf(userId);
        FilesKt.deleteRecursively(userDir(userId));
        for (String packageName : packages) {
            stopPackage(packageName, userId);
            dropApkIfUnused(packageName);
        }
    }

    public synchronized List<BUserInfo> getUsers() {
        Set<Integer> ids = new TreeSet<>();
        String[] names = new File(root(), "data/user").list();
        for (String name : names != null ? names : new String[0]) {
            ids.add(Integer.parseInt(name));
        }
        List<BUserInfo> users = new ArrayList<>();
        for (int id : ids) {
            users.add(new BUserInfo(id, "User " + id));
        }
        return users;
    }

    private List<String> packagesOf(int userId) {
        List<String> packages = new ArrayList<>();
        String[] names = userDir(userId).list();
        for (String name : names != null ? names : new String[0]) {
            if (apkOf(name).isFile()) {
                packages.add(name);
            }
        }
        return packages;
    }

    private void dropApkIfUnused(String packageName) {
        for (BUserInfo user : getUsers()) {
            if (isInstalled(packageName, user.id)) {
                return;
            }
        }
        FilesKt.deleteRecursively(apkOf(packageName).getParentFile());
    }

    public synchronized InstallResult installPackageAsUser(File apk, int userId) {
        if (!userDir(userId).isDirectory()) {
            return new InstallResult(false, null, "User " + userId + " does not exist");
        }
        PackageInfo info = sContext.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            return new InstallResult(false, null, "Not a valid APK: " + apk.getAbsolutePath());
        }
        try {
            File target = apkOf(info.packageName);
            target.getParentFile().mkdirs();
            if (!target.getCanonicalPath().equals(apk.getCanonicalPath())) {
                Files.copy(apk.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            new File(userDir(userId), info.packageName).mkdirs();
        } catch (Exception e) {
            return new InstallResult(false, info.packageName, "Copy failed: " + e.getMessage());
        }
        return new InstallResult(true, info.packageName, null);
    }

    /** Installs an app that is installed on the device, from its APK. */
    public InstallResult installPackageAsUser(String packageName, int userId) {
        ApplicationInfo info;
        try {
            info = sContext.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new InstallResult(false, packageName, "Package not installed on the device: " + packageName);
        }
        return installPackageAsUser(new File(info.sourceDir), userId);
    }

    public synchronized void uninstallPackageAsUser(String packageName, int userId) {
        stopPackage(packageName, userId);
        FilesKt.deleteRecursively(new File(userDir(userId), packageName));
        dropApkIfUnused(packageName);
    }

    public synchronized boolean isInstalled(String packageName, int userId) {
        return apkOf(packageName).isFile() && new File(userDir(userId), packageName).isDirectory();
    }

    /** The user's apps, or null when there is no such user. */
    public synchronized List<ApplicationInfo> getInstalledApplications(int flags, int userId) {
        if (!userDir(userId).isDirectory()) {
            return null;
        }
        List<ApplicationInfo> apps = new ArrayList<>();
        for (String packageName : packagesOf(userId)) {
            String path = apkOf(packageName).getAbsolutePath();
            PackageInfo info = sContext.getPackageManager().getPackageArchiveInfo(path, flags);
            if (info != null && info.applicationInfo != null) {
                info.applicationInfo.sourceDir = path;
                info.applicationInfo.publicSourceDir = path;
                apps.add(info.applicationInfo);
            }
        }
        return apps;
    }

    public synchronized boolean launchApk(String packageName, int userId) {
        if (!isInstalled(packageName, userId)) {
            return false;
        }
        mRunning.add(packageName + ":" + userId);
        BActivityThread.setUserId(userId);
        return true;
    }

    public synchronized boolean isRunning(String packageName, int userId) {
        return mRunning.contains(packageName + ":" + userId);
    }

    public synchronized void stopPackage(String packageName, int userId) {
        mRunning.remove(packageName + ":" + userId);
    }

    /** Stops the app and empties its data folder for that user. */
    public synchronized void clearPackage(String packageName, int userId) {
        stopPackage(packageName, userId);
        File[] files = new File(userDir(userId), packageName).listFiles();
        for (File file : files != null ? files : new File[0]) {
            FilesKt.deleteRecursively(file);
        }
    }

    public boolean isBlackBoxApp(String packageName) {
        String host = mConfiguration.getHostPackageName();
        return packageName.equals(host) || packageName.startsWith(host + ".");
    }

    public boolean isSupportGms() {
        try {
            sContext.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public InstallResult installGms(int userId) {
        return installPackageAsUser(GMS_PACKAGE, userId);
    }

    public boolean isInstallGms(int userId) {
        return isInstalled(GMS_PACKAGE, userId);
    }
}
