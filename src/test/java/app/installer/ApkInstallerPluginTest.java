package app.installer;

import static dev.app.virtualizer.example.FlutterHost.INSTALLER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import dev.app.virtualizer.example.FlutterHost;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerPluginTest {
    private final FlutterHost host = new FlutterHost();
    private File apk;

    private FlutterHost.Reply install(String path) {
        // A null path sends no filePath key at all, which is what the INVALID_PATH case needs.
        return host.call(INSTALLER, "installApk", path == null ? Map.of() : Map.of("filePath", path));
    }

    private void assertInstallerOpenedFor(FlutterHost.Reply reply) {
        assertEquals(true, reply.value);
        Intent view = host.startedActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The APK is handed over through the file provider with read access granted, not as a raw
        // path.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("dev.app.virtualizer.pr_composer.fileprovider", view.getData().getAuthority());
        // Querying the content URI checks that the provider serves the same file name and size as
        // the downloaded APK.
        try (Cursor served = host.app.getContentResolver().query(view.getData(), null, null, null, null)) {
            served.moveToFirst();
            assertEquals(apk.getName(), served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void installApkOpensTheSystemInstallerThroughTheFileProvider() throws Exception {
        apk = host.download(new File("target/test-apks/sample.apk"));
        host.allowUnknownSources();

        assertInstallerOpenedFor(install(apk.getPath()));
    }

    @Test
    public void withoutUnknownSourcesItAsksAndInstallsOnlyIfAllowedOnReturn() throws Exception {
        apk = host.download(new File("target/test-apks/sample.apk"));

        FlutterHost.Reply denied = install(apk.getPath());
        // No reply yet, because the call waits for the unknown-sources screen to return.
        assertNull(denied.kind);
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).peekNextStartedActivityForResult();
        assertEquals(1001, asked.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
        assertEquals(Uri.parse("package:dev.app.virtualizer"), asked.intent.getData());
        // Returning without allowing completes the pending reply with PERMISSION_DENIED.
        host.returnFromScreen(Activity.RESULT_CANCELED);
        assertEquals("PERMISSION_DENIED", denied.code);

        // After a detach and reattach for a configuration change, the plugin must still take the
        // screen result for the next request.
        host.installer.onDetachedFromActivityForConfigChanges();
        host.installer.onReattachedToActivityForConfigChanges(host);
        host.startedActivities();
        FlutterHost.Reply allowed = install(apk.getPath());
        // Unknown sources is allowed only after the request, so the install depends on the check
        // made when the screen returns.
        host.allowUnknownSources();
        assertTrue(host.returnFromScreen(Activity.RESULT_OK));
        assertInstallerOpenedFor(allowed);
    }

    @Test
    public void eachErrorHasItsCode() {
        assertEquals("INVALID_PATH", install(null).code);
        assertEquals("FILE_NOT_FOUND", install("/none.apk").code);
        // uninstallApk is not handled by this channel.
        assertEquals("not implemented", host.call(INSTALLER, "uninstallApk", Map.of()).kind);
        // With no activity attached, the installer cannot be shown even for an existing APK path.
        host.installer.onDetachedFromActivity();
        assertEquals("NO_ACTIVITY", install("target/test-apks/sample.apk").code);
    }
}
