package top.drararen.blackbox.fake.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageInstaller;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.os.RemoteException;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.core.env.BEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IPackageInstallerProxyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageInstaller.SessionInfo info = new PackageInstaller.SessionInfo();
    /** The system installer behind the proxy: answers getSessionInfo(1), fails any other id. */
    private final IPackageInstaller installer = (IPackageInstaller) IPackageInstallerProxy.wrap(
            Proxy.newProxyInstance(IPackageInstaller.class.getClassLoader(),
                    new Class<?>[]{IPackageInstaller.class}, (proxy, method, args) -> {
                        if (method.getName().equals("getSessionInfo") && (int) args[0] == 1) {
                            return info;
                        }
                        throw new RemoteException("system installer down");
                    }));
    /**
     * FLAG_MUTABLE lets the status extras be filled into the broadcast; recent Android requires
     * either a mutable or an immutable flag.
     */
    private final IntentSender sender = PendingIntent.getBroadcast(app, 0,
            new Intent("install.status"), PendingIntent.FLAG_MUTABLE).getIntentSender();

    /**
     * wrap() returns a Proxy whose handler is the IPackageInstallerProxy, so the staging file is
     * read from its private mSessions map. An id without a session throws.
     */
    private File staging(int sessionId) throws Exception {
        Field sessions = IPackageInstallerProxy.class.getDeclaredField("mSessions");
        sessions.setAccessible(true);
        Object handler = Proxy.getInvocationHandler(installer);
        return ((Map<Integer, IPackageInstallerProxy.SessionState>) sessions.get(handler))
                .get(sessionId).apkFile;
    }

    /**
     * The status may arrive after commit() returns, so poll for it for up to 20 seconds.
     */
    private Intent awaitStatus() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (shadowOf(app).getBroadcastIntents().isEmpty()) {
            if (System.currentTimeMillis() > deadline) fail("no install status sent");
            Thread.sleep(20);
        }
        return shadowOf(app).getBroadcastIntents().get(0);
    }

    @Test
    public void commitInstallsTheSessionApkForTheCurrentUserAndSendsTheStatusOnce() throws Exception {
        // User 3 is made current, so the install must land there and not in user 0; finally
        // restores user 0 for the tests that follow.
        BlackBoxCore.get().createUser(3);
        BActivityThread.setUserId(3);
        try {
            int id = installer.createSession(null, "com.example.store", null, 0);
            File apk = staging(id);
            // The APK is placed straight at the session's staging path instead of being written
            // through the session.
            Files.copy(Paths.get("target/test-apks/sample.apk"), apk.toPath());
            IPackageInstallerSession session = installer.openSession(id);
            session.commit(sender, false);
            // The second commit must not lead to a second status, which is checked at the end.
            session.commit(sender, false);

            Intent status = awaitStatus();
            assertEquals(PackageInstaller.STATUS_SUCCESS, status.getIntExtra(PackageInstaller.EXTRA_STATUS, -1));
            assertEquals(id, status.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
            assertNull(status.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            assertTrue(BlackBoxCore.get().isInstalled("com.example.sample", 3));
            assertFalse(BlackBoxCore.get().isInstalled("com.example.sample", 0));
            // The staging file may be deleted after the status is sent, so allow up to 5 seconds
            // for it to go.
            long deadline = System.currentTimeMillis() + 5_000;
            while (apk.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20);
            assertFalse(apk.exists());
            // Gives a second status from the repeated commit time to show up before counting.
            Thread.sleep(300);
            assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        } finally {
            BActivityThread.setUserId(0);
        }
    }

    @Test
    public void createSessionGivesIncreasingIdsAndStagingFilesInTheEngineCache() throws Exception {
        int first = installer.createSession(null, "com.example.store", null, 0);
        int second = installer.createSession(null, "com.example.store", null, 0);
        // Consecutive ids, and each session gets its own file directly in the engine cache
        // directory.
        assertEquals(first + 1, second);
        assertEquals(BEnvironment.getCacheDir(), staging(first).getParentFile());
        assertEquals(BEnvironment.getCacheDir(), staging(second).getParentFile());
        assertNotEquals(staging(first), staging(second));
    }

    @Test
    public void commitOfAnUnknownSessionWithNoApkFailsWithItsMessage() throws Exception {
        // An id that was never created still opens. Committing it fails because there is no
        // staging APK, and the failure carries that same id.
        IPackageInstallerSession session = installer.openSession(555);
        assertNotNull(session);
        session.commit(sender, false);

        Intent status = awaitStatus();
        assertEquals(PackageInstaller.STATUS_FAILURE, status.getIntExtra(PackageInstaller.EXTRA_STATUS, -1));
        assertEquals("APK file is missing or empty", status.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        assertEquals(555, status.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
    }

    @Test
    public void abandonDeletesTheStagingFile() throws Exception {
        int viaSession = installer.createSession(null, "com.example.store", null, 0);
        int viaInstaller = installer.createSession(null, "com.example.store", null, 0);
        File first = staging(viaSession);
        File second = staging(viaInstaller);
        assertTrue(first.createNewFile() && second.createNewFile());

        // Abandoning through the session and through the installer both delete the file.
        installer.openSession(viaSession).abandon();
        installer.abandonSession(viaInstaller);
        assertFalse(first.exists());
        assertFalse(second.exists());
    }

    @Test
    public void sessionQueriesAnswerEmptyLists() throws Exception {
        installer.createSession(null, "com.example.store", null, 0);
        // No session is listed, even one created just before.
        assertEquals(List.of(), installer.getAllSessions(0).getList());
        assertEquals(List.of(), installer.getMySessions("com.example.store", 0).getList());
    }

    @Test
    public void otherCallsGoToTheWrappedInstallerWithItsExceptionsUnwrapped() throws Exception {
        // A call the proxy does not handle reaches the wrapped installer, and its RemoteException
        // comes out as it is, not inside a reflection exception.
        assertSame(info, installer.getSessionInfo(1));
        try {
            installer.getSessionInfo(2);
            fail("the installer's exception was swallowed");
        } catch (RemoteException e) {
            assertEquals("system installer down", e.getMessage());
        }
    }
}
