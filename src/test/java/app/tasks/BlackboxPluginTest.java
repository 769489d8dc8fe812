package app.tasks;

import static dev.app.virtualizer.example.FlutterHost.BLACKBOX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sun.net.httpserver.HttpServer;

import dev.app.virtualizer.example.FlutterHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import top.drararen.blackbox.BlackBoxCore;

@RunWith(RobolectricTestRunner.class)
public class BlackboxPluginTest {
    private static final File SAMPLE = new File("target/test-apks/sample.apk");
    private static final File GMS = new File("target/test-apks/gms.apk");
    private static final String PKG = "com.example.sample";
    /**
     * The component launchApp starts and binds to in the host package.
     */
    private static final ComponentName PROXY = new ComponentName("dev.app.virtualizer", "top.drararen.blackbox.proxy.ProxyService$P0");

    private final FlutterHost host = new FlutterHost();

    /**
     * Arguments come in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException at i
     * + 1.
     */
    private FlutterHost.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return host.call(BLACKBOX, method, arguments);
    }

    private Object value(String method, Object... keysAndValues) {
        FlutterHost.Reply reply = call(method, keysAndValues);
        // The reply's text is the assertion message, so an error or not-implemented reply shows
        // what actually came back.
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    private void install(int userId) {
        // Fails unless the app was found after installing, not just reported by the installer.
        assertEquals(true, ((Map<?, ?>) value("installApkFile", "apkPath", SAMPLE.getPath(), "userId", userId)).get("verified"));
    }

    @Test
    public void isInitializedAnswersTheFlagTheStartSet() {
        // The flag is set when the application starts the engine, before any call.
        assertEquals(true, value("isInitialized"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("not implemented", call("nonsense").kind);
    }

    @Test
    public void scanApkFilesReportsEachApkAndSkipsOtherFiles() throws Exception {
        File apk = host.download(SAMPLE);
        // A file ending in .apk that is not a zip must be skipped rather than break the scan.
        File notApk = new File(apk.getParentFile(), "broken.apk");
        Files.write(notApk.toPath(), "not a zip".getBytes());

        List<?> apks = (List<?>) value("scanApkFiles");

        assertEquals(1, apks.size());
        Map<?, ?> found = (Map<?, ?>) apks.get(0);
        assertEquals(apk.getAbsolutePath(), found.get("filePath"));
        assertEquals("sample.apk", found.get("fileName"));
        assertEquals(PKG, found.get("packageName"));
        assertEquals("Sample App", found.get("appName"));
        assertEquals("1.7", found.get("versionName"));
        // versionCode must come back as an Integer, and fileSize and lastModified as Longs, to
        // equal these boxed values.
        assertEquals(7, found.get("versionCode"));
        assertEquals(apk.length(), found.get("fileSize"));
        assertEquals(apk.lastModified(), found.get("lastModified"));
    }

    @Test
    public void usersAreCreatedListedAndDeleted() {
        // User 0 exists from the start, and users are named "User " plus their id.
        assertEquals(List.of(Map.of("id", 0, "name", "User 0")), value("getUsers"));
        assertEquals(Map.of("id", 1, "name", "User 1"), value("createUser", "userId", 1));
        // Users are listed in id order.
        assertEquals(List.of(0, 1), ((List<?>) value("getUsers")).stream().map(u -> ((Map<?, ?>) u).get("id")).toList());
        assertEquals(true, value("deleteUser", "userId", 1));
        assertEquals(1, ((List<?>) value("getUsers")).size());
    }

    @Test
    public void installAppFromPathOrDevicePackageIsVerified() {
        Map<?, ?> fromPath = (Map<?, ?>) value("installApp", "source", SAMPLE.getPath(), "userId", 0);
        assertEquals(Map.of("success", true, "verified", true, "packageName", PKG, "message", "Installed successfully"), fromPath);

        // Naming a device package as source copies it from the device into user 1, which has to be
        // created first.
        host.installOnDevice(SAMPLE);
        value("createUser", "userId", 1);
        Map<?, ?> fromDevice = (Map<?, ?>) value("installApp", "source", PKG, "userId", 1);
        assertEquals(true, fromDevice.get("verified"));
        assertTrue(BlackBoxCore.get().isInstalled(PKG, 1));
    }

    @Test
    public void installAppTakesRetriesAndDelayFromTheArguments() {
        // With maxRetries 0 the lookup is not retried, so the install is unverified although the
        // installer succeeded. The message gives the app count it saw.
        Map<?, ?> noTries = (Map<?, ?>) value("installApp", "source", SAMPLE.getPath(), "maxRetries", 0);
        assertEquals(true, noTries.get("success"));
        assertEquals(false, noTries.get("verified"));
        assertEquals("Install reported success but app not found (totalApps=0)", noTries.get("message"));

        long start = System.currentTimeMillis();
        assertEquals(true, ((Map<?, ?>) value("installApp", "source", SAMPLE.getPath(), "maxRetries", 1, "retryDelayMs", 300)).get("verified"));
        // One retry with a 300 ms delay must take at least that long before verifying.
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void installFailuresReplySuccessFalseWithTheEngineMessage() {
        // Failure replies have no verified key. packageName echoes a package source but is empty
        // for an APK path.
        assertEquals(Map.of("success", false, "packageName", "com.missing", "message", "Package not installed on the device: com.missing"),
                value("installApp", "source", "com.missing", "userId", 0));
        assertEquals(Map.of("success", false, "packageName", "", "message", "User 5 does not exist"),
                value("installApkFile", "apkPath", SAMPLE.getPath(), "userId", 5));
    }

    @Test
    public void installApkFileInstallsAndAMissingFileIsNotFound() {
        // installApkFile takes the same maxRetries and retryDelayMs arguments as installApp.
        Map<?, ?> reply = (Map<?, ?>) value("installApkFile", "apkPath", SAMPLE.getPath(), "userId", 0, "maxRetries", 1, "retryDelayMs", 1);
        assertEquals(Map.of("success", true, "verified", true, "packageName", PKG, "message", "Installed successfully"), reply);
        // A missing file gets the kind 9 reply, with the path in the message.
        assertEquals(Map.of("success", false, "packageName", "", "message", "APK file not found: /none.apk"),
                value("installApkFile", "apkPath", "/none.apk", "userId", 0));
    }

    @Test
    public void getVirtualAppsListsTheUsersApps() {
        install(0);

        List<?> apps = (List<?>) value("getVirtualApps", "userId", 0);

        assertEquals(1, apps.size());
        Map<?, ?> app = (Map<?, ?>) apps.get(0);
        assertEquals(PKG, app.get("packageName"));
        assertEquals("Sample App", app.get("appName"));
        // sourceDir points at the engine's own copy under blackbox/data/app, not at the test file.
        assertTrue(((String) app.get("sourceDir")).endsWith("blackbox/data/app/com.example.sample/base.apk"));
        assertTrue(((byte[]) app.get("iconBytes")).length > 0);
        // A user with no apps, here one never created, gives an empty list, not an error.
        assertEquals(List.of(), value("getVirtualApps", "userId", 3));
    }

    @Test
    public void launchAppBindsProxyServiceOnceAndRepliesWhetherLaunched() {
        install(0);
        ShadowApplication app = shadowOf(host.app);

        assertEquals(true, value("launchApp", "packageName", PKG, "userId", 0));
        // An unknown package replies false, but it still goes through the same single bind.
        assertEquals(false, value("launchApp", "packageName", "com.other", "userId", 0));

        // Two launches leave one bound connection because the binding is reused.
        assertEquals(1, app.getBoundServiceConnections().size());
        assertEquals(PROXY, app.getNextStartedService().getComponent());
        assertTrue(BlackBoxCore.get().isRunning(PKG, 0));
    }

    @Test
    public void aFailedOrLostProxyBindIsTriedAgainOnTheNextLaunch() {
        ShadowApplication app = shadowOf(host.app);
        // A refused bind must leave no stored connection, so the next launch binds afresh.
        app.setThrowInBindService(new SecurityException("refused"));
        value("launchApp", "packageName", PKG);
        assertTrue(host.blackbox.getProxyConnections().isEmpty());

        app.setThrowInBindService(null);
        value("launchApp", "packageName", PKG);
        // Losing the service must unbind it and remove its entry.
        host.blackbox.getProxyConnections().get(0).onServiceDisconnected(PROXY);
        assertTrue(host.blackbox.getProxyConnections().isEmpty());
        assertEquals(1, app.getUnboundServiceConnections().size());

        value("launchApp", "packageName", PKG);
        // After the loss, the next launch binds once more.
        assertEquals(1, host.blackbox.getProxyConnections().size());
    }

    @Test
    public void packageOperationsChangeOnlyThatUsersState() throws Exception {
        value("createUser", "userId", 1);
        install(0);
        install(1);
        value("launchApp", "packageName", PKG, "userId", 1);
        // User 1's app data lives under blackbox/data/user/1/<package>, next to the cache
        // directory.
        File data = new File(host.app.getCacheDir().getParentFile(), "blackbox/data/user/1/" + PKG + "/settings.xml");
        // Any file in that folder counts as app data that clearAppData must remove.
        Files.write(data.toPath(), new byte[] {1});

        assertEquals(true, value("stopApp", "packageName", PKG, "userId", 1));
        assertFalse(BlackBoxCore.get().isRunning(PKG, 1));
        assertEquals(true, value("clearAppData", "packageName", PKG, "userId", 1));
        assertFalse(data.exists());
        assertEquals(true, value("uninstallApp", "packageName", PKG, "userId", 1));

        assertEquals(false, value("isInstalled", "packageName", PKG, "userId", 1));
        // Uninstalling for user 1 leaves user 0's copy installed.
        assertEquals(true, value("isInstalled", "packageName", PKG, "userId", 0));
    }

    @Test
    public void getInstalledAppsListsOnlyTheDevicesUserApps() {
        host.installOnDevice(SAMPLE);
        // Each of these packages, including the one flagged as a system app, must be left out, so
        // only the sample is listed.
        for (String name : new String[] {"com.android.chrome", "com.google.android.youtube", "dev.app.virtualizer.ext", "org.system.app"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.flags = name.startsWith("org.") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(host.app.getPackageManager()).installPackage(info);
        }

        List<?> apps = (List<?>) value("getInstalledApps");

        assertEquals(1, apps.size());
        assertEquals(PKG, ((Map<?, ?>) apps.get(0)).get("packageName"));
        assertEquals("Sample App", ((Map<?, ?>) apps.get(0)).get("appName"));
    }

    @Test
    public void gmsIsSupportedOnlyWithTheDevicesGmsAndInstalledPerUser() {
        // GMS support follows whether the device has GMS, checked before and after installing it
        // there.
        assertEquals(false, value("isSupportGms"));
        host.installOnDevice(GMS);
        assertEquals(true, value("isSupportGms"));

        assertEquals(true, ((Map<?, ?>) value("installGms", "userId", 0)).get("success"));

        assertEquals(true, value("isGmsInstalled", "userId", 0));
        // installGms for user 0 does not make GMS installed for user 1.
        assertEquals(false, value("isGmsInstalled", "userId", 1));
    }

    @Test
    public void requestStoragePermissionAsksAndRepliesWhenAnswered() {
        assertEquals(false, value("hasStoragePermission"));

        FlutterHost.Reply reply = call("requestStoragePermission");
        // No reply until the permission dialog is answered.
        assertNull(reply.kind);
        // The request code 9001 is the one the answer must carry.
        assertEquals(9001, shadowOf(host.activity).getLastRequestedPermission().requestCode);

        host.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The pending reply completes from the permission result, true after the grant.
        assertTrue(host.answerPermissionRequest());
        assertEquals(true, reply.value);
        assertEquals(true, value("hasStoragePermission"));
    }

    @Test
    public void withPermissionOrNoActivityStorageRequestsOpenSettingsInTurn() {
        host.grant(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        assertEquals(true, value("hasStoragePermission"));
        // With all-files access already granted, the request opens that settings screen and
        // replies null.
        assertNull(value("requestStoragePermission"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, host.startedActivities().get(0).getAction());

        host.blackbox.onDetachedFromActivity();
        // Unresolved intents now throw, so with no activity both calls fail until a settings
        // activity is registered below.
        shadowOf(host.app).checkActivities(true);
        assertEquals("PERMISSION_ERROR", call("requestStoragePermission").code);
        assertEquals("ERROR", call("openAppSettings").code);

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Details";
        // Registering a resolver for the app's details screen lets openAppSettings succeed even
        // with no activity attached.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:dev.app.virtualizer")), settings);
        assertEquals(true, value("openAppSettings"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.startedActivities().get(0).getAction());
    }

    @Test
    public void getDebugInfoReportsDeviceUsersAppsAndContainer() {
        install(0);

        Map<?, ?> info = (Map<?, ?>) value("getDebugInfo");

        // manufacturer and sdkInt are those of the Robolectric device.
        assertEquals("robolectric", info.get("manufacturer"));
        assertEquals(35, info.get("sdkInt"));
        assertEquals(true, info.get("coreInitialized"));
        assertEquals(List.of(0), info.get("userIds"));
        assertEquals(List.of(PKG), info.get("installedPackages"));
        // appFolders are named by package, so after one install they match installedPackages.
        assertEquals(List.of(PKG), info.get("appFolders"));
        assertEquals(false, info.get("isSupportGms"));
    }

    @Test
    public void downloadAndInstallMicroGDownloadsFollowsARedirectAndInstalls() throws Exception {
        // The GMS APK is repacked with 1,000,000 random bytes so the download is large. Seed 1
        // keeps it the same every run, and random data stays that size when zipped.
        File big = new File(host.app.getFilesDir(), "big.apk");
        try (ZipFile gms = new ZipFile(GMS); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(big))) {
            for (Enumeration<? extends ZipEntry> entries = gms.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                gms.getInputStream(entry).transferTo(out);
            }
            byte[] padding = new byte[1_000_000];
            new Random(1).nextBytes(padding);
            out.putNextEntry(new ZipEntry("assets/padding"));
            out.write(padding);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/gms.apk", big);
        serve(server, "/small.apk", SAMPLE);
        // /cut sends a 200 with a chunked body, then throws after 1,000,500 bytes, so the transfer
        // ends short of the full file.
        server.createContext("/cut", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(Files.readAllBytes(big.toPath()), 0, 1_000_500);
            exchange.getResponseBody().flush();
            throw new IllegalStateException("connection lost");
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/gms.apk");
            // A 302 with no body, pointing at /gms.apk, checks that redirects are followed.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // An empty url gives an ERROR reply, not a failure map.
            assertEquals("ERROR", call("downloadAndInstallMicroG", "url", "").code);
            assertEquals(Map.of("success", false, "message", "Download failed or file is corrupted"),
                    value("downloadAndInstallMicroG", "url", base + "/small.apk"));
            // The download is stored in the cache as microg-gmscore.apk and is removed before the
            // next attempt.
            new File(host.app.getCacheDir(), "microg-gmscore.apk").delete();
            assertEquals(false, ((Map<?, ?>) value("downloadAndInstallMicroG", "url", base + "/cut")).get("success"));

            assertEquals(Map.of("success", true, "message", "Install completed"), value("downloadAndInstallMicroG", "url", base + "/moved"));
            assertTrue(BlackBoxCore.get().isInstallGms(0));
            // A second request sees GMS already installed and does not install again.
            assertEquals(Map.of("success", true, "message", "GMS already installed"), value("downloadAndInstallMicroG", "url", base + "/moved"));
        } finally {
            // Port 0 picked a free port. The server stops even when an assertion fails.
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, File file) {
        server.createContext(path, exchange -> {
            byte[] body = Files.readAllBytes(file.toPath());
            // The exact length is sent, so this body is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void attachLogsTheDeviceStateAndDetachUnbindsProxyService() {
        // Attaching records these keys and the attach event, which must be the last event logged.
        assertEquals("robolectric", FirebaseCrashlytics.getInstance().customKeys.get("device_manufacturer"));
        assertEquals(false, FirebaseCrashlytics.getInstance().customKeys.get("is_amazon_device"));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(host.app);
        assertEquals("35", analytics.userProperties.get("sdk_int"));
        assertEquals("blackbox_plugin_attached", analytics.events.get(analytics.events.size() - 1).getKey());

        value("launchApp", "packageName", PKG);
        // Detach must unbind the proxy connection made by launchApp and remove the channel
        // handler.
        host.detach();

        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        assertTrue(host.blackbox.getProxyConnections().isEmpty());
        assertFalse(host.hasHandler(BLACKBOX));
    }
}
