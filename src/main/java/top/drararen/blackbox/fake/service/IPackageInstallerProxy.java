/*
 * Intercepts package installer calls through dynamic proxies and turns an installer session into
 * an install inside the BlackBox sandbox, so no session reaches the real system. createSession
 * reserves an id and a cache file path, and openSession returns a session proxy over that shared
 * SessionState. openWrite hands the caller one end of a socket pair, and a bridge thread decodes
 * framed commands from it into the file. A CLOSE frame installs the file on the bridge thread;
 * commit then reports that stored result, or otherwise installs on its own thread and reports
 * through the caller's IntentSender. The expected order is createSession, openSession, openWrite
 * with writes and close, then commit.
 */
package top.drararen.blackbox.fake.service;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.content.pm.ParceledListSlice;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.core.env.BEnvironment;
import top.drararen.blackbox.entity.pm.InstallResult;

/**
 * 代理 IPackageInstaller，拦截包安装相关调用。
 *
 * 策略：
 * - createSession → 创建临时 APK 文件，返回 sessionId
 * - openSession → 返回该 session 的 SessionProxy
 * - SessionProxy.openWrite → 创建 pipe，用户写入的数据会被保存到文件
 * - SessionProxy.commit → 触发后台安装到 BlackBox 沙箱
 * - SessionProxy.close → 无操作
 * - SessionProxy.abandon → 清理
 */
public class IPackageInstallerProxy implements InvocationHandler {
    private static final String TAG = "IPackageInstallerProxy";

    /**
     * Session ids come from this counter, starting at 100000 and rising by one per createSession;
     * each proxy instance has its own counter, so ids are unique only within one instance.
     */
    private final AtomicInteger mNextSessionId = new AtomicInteger(100000);
    /**
     * Concurrent map because sessions are added on the calling thread and removed again by cleanup
     * on the commit install thread.
     */
    private final Map<Integer, SessionState> mSessions = new ConcurrentHashMap<>();
    /**
     * The real installer object; every method that invoke does not answer itself is forwarded to
     * it by reflection.
     */
    private final Object mBase;

    public IPackageInstallerProxy(Object base) {
        this.mBase = base;
    }

    /**
     * Used by openWrite to turn the socket pair's FileDescriptor objects into raw numbers for
     * ParcelFileDescriptor.adoptFd.
     */
    public static int fdToInt(FileDescriptor fd) {
        return getFdInt(fd);
    }

    /**
     * Calls on the returned IPackageInstallerSession go to a SessionProxy bound to this id and
     * state; if proxy creation throws, openSession hands null to its caller.
     */
    private Object createSessionProxy(int sessionId, SessionState state) {
        try {
            return Proxy.newProxyInstance(
                    IPackageInstallerSession.class.getClassLoader(),
                    new Class[]{IPackageInstallerSession.class},
                    new SessionProxy(sessionId, state)
            );
        } catch (Exception e) {
            Log.w(TAG, "Failed to create session proxy", e);
            return null;
        }
    }

    /**
     * Walks up through every superclass collecting directly implemented interfaces; the
     * LinkedHashSet drops repeats while keeping first-seen order, since Proxy.newProxyInstance
     * rejects duplicate interfaces.
     */
    private static Class<?>[] getAllInterfaces(Class<?> clazz) {
        Set<Class<?>> ifaces = new LinkedHashSet<>();
        while (clazz != null) {
            for (Class<?> iface : clazz.getInterfaces()) {
                ifaces.add(iface);
            }
            clazz = clazz.getSuperclass();
        }
        return ifaces.toArray(new Class<?>[0]);
    }

    /** 反射获取 FileDescriptor 的 int 值 (fd number) */
    private static int getFdInt(FileDescriptor fd) {
        try {
            // Reads the field named "descriptor" first and falls back to "fd"; if both lookups or
            // reads fail the result is -1.
            Field field = FileDescriptor.class.getDeclaredField("descriptor");
            field.setAccessible(true);
            return field.getInt(fd);
        } catch (Exception e) {
            try {
                Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                return field.getInt(fd);
            } catch (Exception e2) {
                return -1;
            }
        }
    }

    // ============ 获取反射包装 ============

    public static Object wrap(Object base) {
        // A null base yields null; a base with no interfaces, or one whose proxy cannot be built,
        // is returned unwrapped, so otherwise the caller gets a proxy implementing all of base's
        // interfaces with this class as handler.
        if (base == null) return null;
        try {
            Class<?>[] ifaces = getAllInterfaces(base.getClass());
            if (ifaces.length == 0) {
                return base;
            }
            return Proxy.newProxyInstance(
                    base.getClass().getClassLoader(),
                    ifaces,
                    new IPackageInstallerProxy(base));
        } catch (Exception e) {
            Log.e(TAG, "Failed to wrap IPackageInstaller", e);
            return base;
        }
    }

    // ============ InvocationHandler ============

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        Log.w(TAG, "Installer." + methodName + " called");

        // Session lifecycle methods are answered locally, and the list queries return an empty
        // list so no real system sessions appear; Object methods are answered here so they never
        // reach mBase.
        switch (methodName) {
            case "createSession":
                return handleCreateSession(args);

            case "openSession":
                return handleOpenSession(args);

            case "abandonSession":
                return handleAbandonSession(args);

            case "getAllSessions":
            case "getMySessions":
                return ParceledListSlice.emptyList();

            case "toString":
                return "IPackageInstallerProxy";

            case "hashCode":
                // Identity hash of the proxy, consistent with the identity comparison used by
                // equals.
                return System.identityHashCode(proxy);

            case "equals":
                return proxy == args[0];

            default:
                try {
                    Log.w(TAG, "Installer." + methodName + " passing to real system");
                    // Forwards with the same arguments; the InvocationTargetException is unwrapped
                    // so the caller sees the real service's own exception rather than a reflection
                    // wrapper.
                    return method.invoke(mBase, args);
                } catch (InvocationTargetException e) {
                    Log.w(TAG, "Installer." + methodName + " EXCEPTION: " +
                            (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
                    throw e.getCause() != null ? e.getCause() : e;
                }
        }
    }

    /**
     * The session parameters in args are ignored; only an id and a path are reserved. The file is
     * not created until a bridge thread opens it, and the UUID keeps paths distinct even when two
     * proxy instances hand out the same id, e.g. id 100000 gives
     * installer_session_100000_<uuid>.apk.
     */
    private Object handleCreateSession(Object[] args) {
        int sessionId = mNextSessionId.getAndIncrement();
        SessionState state = new SessionState();
        state.apkFile = new File(
                BEnvironment.getCacheDir(),
                "installer_session_" + sessionId + "_" + UUID.randomUUID() + ".apk"
        );
        mSessions.put(sessionId, state);
        Log.w(TAG, "createSession: id=" + sessionId
                + ", file=" + state.apkFile.getAbsolutePath());
        return sessionId;
    }

    private Object handleOpenSession(Object[] args) {
        // args[0] is unboxed as the Integer session id.
        int sessionId = (int) args[0];
        SessionState state = mSessions.get(sessionId);
        // An id not created here, or already cleaned up, still gets a fresh state and path, so
        // openSession does not fail on an unknown id.
        if (state == null) {
            Log.w(TAG, "openSession: unknown session " + sessionId);
            // 创建新 session
            state = new SessionState();
            state.apkFile = new File(
                    BEnvironment.getCacheDir(),
                    "installer_session_" + sessionId + "_" + UUID.randomUUID() + ".apk"
            );
            mSessions.put(sessionId, state);
        }
        Log.w(TAG, "openSession: id=" + sessionId);
        return createSessionProxy(sessionId, state);
    }

    private Object handleAbandonSession(Object[] args) {
        // After removal a later openSession for this id builds fresh state; the cached file is
        // deleted only if present, and null serves as the void return.
        int sessionId = (int) args[0];
        SessionState state = mSessions.remove(sessionId);
        if (state != null && state.apkFile != null && state.apkFile.exists()) {
            state.apkFile.delete();
        }
        Log.w(TAG, "abandonSession: id=" + sessionId);
        return null;
    }

    // ============ SessionState ============

    /** 每个安装会话的状态 */
    public static class SessionState {
        /**
         * Target of the bridge thread's writes and input of both install paths; deleted by
         * autoInstall, cleanup and abandonSession.
         */
        File apkFile;
        String packageName;
        /**
         * Set by handleCommit so a repeated commit does not start a second install thread.
         */
        boolean committed;
        /**
         * Set by autoInstall before it installs, so the install runs at most once per state;
         * handleCommit checks it to report that result instead of installing again.
         */
        boolean autoInstallDone;
        /**
         * Outcome of autoInstall, read by handleCommit; meaningful only once autoInstallDone is
         * true.
         */
        boolean autoInstallSuccess;
        String autoInstallPackage;
    }

    // ============ SessionProxy ============

    /**
     * 代理 IPackageInstallerSession。
     *
     * openWrite 流程：
     * 1. 创建 socketpair
     * 2. 返回其中一端的 ParcelFileDescriptor
     * 3. 启动后台线程，从另一端读取用户写入的数据
     * 4. 数据写入 state.apkFile
     * 5. commit/close 时处理
     */
    public class SessionProxy implements InvocationHandler {
        private final int sessionId;
        private final SessionState state;

        public SessionProxy(int sessionId, SessionState state) {
            this.sessionId = sessionId;
            this.state = state;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();

            Log.w(TAG, "Session." + methodName
                    + "(" + (args != null ? Arrays.toString(args) : "null")
                    + ") sessionId=" + sessionId);

            // Nothing is forwarded to a real session: listed methods are answered here, unlisted
            // ones are logged and return null, and any exception is logged and rethrown unchanged.
            try {
                switch (methodName) {
                    case "openWrite":
                        return handleOpenWrite();

                    case "openRead":
                        return handleOpenRead();

                    case "commit":
                        handleCommit(args);
                        return null;

                    case "abandon":
                        handleAbandon();
                        return null;

                    case "getNames":
                        // Always one fixed name, because the session backs exactly one file.
                        return new String[]{"base.apk"};

                    case "setStagingDirAllocated":
                    case "setClientProgress":
                        return null;

                    case "close":
                    case "fsync":
                        return null;

                    case "toString":
                        return "SessionProxy{" + sessionId + "}";

                    case "hashCode":
                        return sessionId;

                    case "equals":
                        return proxy == args[0];

                    case "asBinder":
                        return null;

                    default:
                        Log.w(TAG, "Session." + methodName + " UNHANDLED, returning null");
                        return null;
                }
            } catch (Throwable e) {
                Log.w(TAG, "Session." + methodName + " EXCEPTION: " + e.getMessage(), e);
                throw e;
            }
        }

        /**
         * openWrite: 创建 socketpair，返回一端给调用方，
         * 后台线程读取数据写入 state.apkFile。
         */
        private Object handleOpenWrite() throws ErrnoException {
                // 确保父目录存在
                state.apkFile.getParentFile().mkdirs();

                // 用 Unix socketpair 自定义协议支持 commit/close 信号
                // 协议：4字节 BE cmd + 4字节 BE arg，cmd=1 WRITE, cmd=2 FSYNC, cmd=3 CLOSE
                Log.w(TAG, "openWrite: creating FileBridge-compatible pipe for "
                        + state.apkFile.getAbsolutePath());
                FileDescriptor fd0 = new FileDescriptor();
                FileDescriptor fd1 = new FileDescriptor();
                // Stream socket pair: the caller writes framed commands into its end and reads
                // replies from it, while the bridge thread serves the other end.
                Os.socketpair(OsConstants.AF_UNIX, OsConstants.SOCK_STREAM, 0, fd0, fd1);
                // fd1 becomes serviceFd, returned to the caller; fd0 becomes clientFd, owned and
                // finally closed by the bridge thread.
                ParcelFileDescriptor serviceFd = ParcelFileDescriptor.adoptFd(fdToInt(fd1));
                ParcelFileDescriptor clientFd = ParcelFileDescriptor.adoptFd(fdToInt(fd0));
                // Each openWrite starts a new bridge thread, and since serveBridge opens apkFile
                // with a truncating stream, a second openWrite restarts the file from empty.
                Thread bridgeThread = new Thread(
                        () -> serveBridge(clientFd),
                        "PackageInstallerBridge-" + sessionId);
                bridgeThread.start();
                return serviceFd;
        }

        private Object handleOpenRead() throws FileNotFoundException {
                // The file is absent before any write and after an install has deleted it; null is
                // returned then.
                if (state.apkFile.exists()) {
                    return ParcelFileDescriptor.open(state.apkFile,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                }
                return null;
        }

        private void handleCommit(Object[] args) {
                // 提取 IntentSender（第一个参数，类型为 IntentSender）
                IntentSender onFinished;
                // The IntentSender is taken from args[0] only when it has that type; with none,
                // status results are dropped.
                if (args != null && args.length > 0 && args[0] instanceof IntentSender) {
                    onFinished = (IntentSender) args[0];
                } else {
                    onFinished = null;
                }

                // 如果 FileBridge 已处理 CMD_CLOSE 自动安装，直接返回结果
                if (state.autoInstallDone) {
                    Log.w(TAG, "commit: autoInstall already done, sending status="
                            + state.autoInstallSuccess);
                    // The writer's close has already installed and deleted the file, so commit
                    // only reports the stored outcome and removes the session.
                    sendStatus(onFinished,
                            state.autoInstallSuccess ? PackageInstaller.STATUS_SUCCESS
                                                     : PackageInstaller.STATUS_FAILURE,
                            state.autoInstallSuccess ? null : "Install failed");
                    cleanup();
                    return;
                }

                // The flag is set before the thread starts, so a second commit arriving while the
                // first install runs returns without doing anything.
                if (state.committed) {
                    return;
                }
                state.committed = true;

                // 后台线程执行安装
                new Thread(() -> commitInstall(onFinished)).start();
        }

        /** commit 时调用：将 APK 安装到 BlackBox 沙箱 */
        private void commitInstall(IntentSender onFinished) {
            // Runs on its own thread so commit returns at once, and the result reaches the caller
            // only through onFinished; the finally block runs cleanup on every path, so the
            // session is gone afterwards.
            try {
                // 检查文件是否存在且有内容
                if (!state.apkFile.exists() || state.apkFile.length() == 0) {
                    Log.w(TAG, "commit: APK file missing or empty: " + state.apkFile);
                    sendStatus(onFinished, PackageInstaller.STATUS_FAILURE,
                            "APK file is missing or empty");
                    return;
                }

                Log.w(TAG, "commit: Installing APK from session " + sessionId
                        + ", size=" + state.apkFile.length()
                        + ", path=" + state.apkFile.getAbsolutePath());

                // Installs for the user id reported by BActivityThread.
                int userId = BActivityThread.getUserId();
                InstallResult result = BlackBoxCore.get().installPackageAsUser(state.apkFile, userId);

                if (result != null && result.success) {
                    Log.w(TAG, "commit: Install SUCCESS, pkg=" + result.packageName);
                    sendStatus(onFinished, PackageInstaller.STATUS_SUCCESS, null);
                } else {
                    // A null result counts as failure with a generic message.
                    String msg = result != null ? result.msg : "Unknown error";
                    Log.w(TAG, "commit: Install FAILED: " + msg);
                    sendStatus(onFinished, PackageInstaller.STATUS_FAILURE, msg);
                }
            } catch (Exception e) {
                Log.w(TAG, "commit: Exception during install", e);
                sendStatus(onFinished, PackageInstaller.STATUS_FAILURE, e.getMessage());
            } finally {
                cleanup();
            }
        }

        private void handleAbandon() {
            cleanup();
        }

        private void cleanup() {
            // After removal a later openSession for this id creates new state; deletion is skipped
            // when autoInstall has already removed the file.
            mSessions.remove(sessionId);
            if (state.apkFile != null && state.apkFile.exists()) {
                state.apkFile.delete();
            }
        }

        /**
         * Command codes carried in the first four bytes of each frame header.
         */
        private static final int CMD_WRITE = 1;
        private static final int CMD_FSYNC = 2;
        private static final int CMD_CLOSE = 3;

        /** 后台线程：从 pipe 读取命令流，写入 APK 文件 */
        private void serveBridge(ParcelFileDescriptor clientFd) {
            // Opening the FileOutputStream creates or truncates apkFile as soon as the bridge
            // starts.
            try (InputStream in = new FileInputStream(clientFd.getFileDescriptor());
                 FileOutputStream out = new FileOutputStream(state.apkFile)) {

                // Every frame starts with an 8-byte header: a big-endian command followed by a
                // big-endian argument.
                byte[] cmdHeader = new byte[8];
                // WRITE payloads are copied through this 64 KiB buffer.
                byte[] buf = new byte[64 * 1024];
                boolean closed = false;
                int n;

                bridgeLoop:
                while (!closed) {
                    // Fewer than 8 bytes means the stream ended, possibly mid-header; the loop
                    // stops without installing, since only CMD_CLOSE installs.
                    n = readFully(in, cmdHeader, 0, 8);
                    if (n < 8) {
                        Log.w(TAG, "openWrite: bridge EOF (read=" + n + ")");
                        break;
                    }

                    // Example: header bytes 00 00 00 01 00 01 86 A0 give cmd=1 (WRITE) and
                    // arg=100000.
                    int cmd = ((cmdHeader[0] & 0xFF) << 24)
                            | ((cmdHeader[1] & 0xFF) << 16)
                            | ((cmdHeader[2] & 0xFF) << 8)
                            | (cmdHeader[3] & 0xFF);
                    int arg = ((cmdHeader[4] & 0xFF) << 24)
                            | ((cmdHeader[5] & 0xFF) << 16)
                            | ((cmdHeader[6] & 0xFF) << 8)
                            | (cmdHeader[7] & 0xFF);

                    switch (cmd) {
                        case CMD_WRITE: {
                            // arg is the payload length in bytes; for arg=100000 the loop reads
                            // 65536 and then 34464. A zero or negative arg copies nothing, and if
                            // the stream ends early the partial bytes are written and the next
                            // header read ends the loop.
                            int remaining = arg;
                            while (remaining > 0) {
                                int toRead = Math.min(remaining, buf.length);
                                int read = readFully(in, buf, 0, toRead);
                                if (read <= 0) break;
                                out.write(buf, 0, read);
                                remaining -= read;
                            }
                            // WRITE sends no reply, unlike FSYNC and CLOSE.
                            break;
                        }
                        case CMD_FSYNC:
                            // Data is flushed and synced to disk before the reply of 0 is sent.
                            out.flush();
                            out.getFD().sync();
                            sendBridgeResponse(clientFd, 0);
                            break;
                        // CMD_CLOSE installs on this bridge thread before it replies, so a commit
                        // that follows the writer's close finds autoInstallDone and the result.
                        case CMD_CLOSE:
                            out.flush();
                            closed = true;
                            Log.w(TAG, "openWrite: CMD_CLOSE handled, auto-installing APK");
                            autoInstall();
                            // The reply is 0 whatever the install outcome; that outcome is
                            // delivered only through commit.
                            sendBridgeResponse(clientFd, 0);
                            break;
                        default:
                            Log.w(TAG, "openWrite: unknown bridge cmd=" + cmd);
                            // An unknown command ends the loop, so no install happens.
                            break bridgeLoop;
                    }
                }

                Log.w(TAG, "openWrite: bridge done, file size=" + state.apkFile.length());

            } catch (Exception e) {
                Log.w(TAG, "openWrite: bridge thread error", e);
            } finally {
                // Runs whether the loop ended normally or threw; closing this end lets the
                // caller's end see end of stream.
                try { clientFd.close(); } catch (Exception ignored) {}
            }
        }

        /** 安装由 FileBridge 写入的 APK 到 BlackBox 沙箱 */
        private void autoInstall() {
            // Runs on the bridge thread while handling CMD_CLOSE.
            if (state.autoInstallDone) return;
            state.autoInstallDone = true;
            try {
                // A missing or empty file is recorded as failure without attempting an install.
                if (!state.apkFile.exists() || state.apkFile.length() == 0) {
                    Log.w(TAG, "autoInstall: APK missing or empty");
                    state.autoInstallSuccess = false;
                    return;
                }
                Log.w(TAG, "autoInstall: installing " + state.apkFile.length() + " bytes");

                int userId = BActivityThread.getUserId();
                InstallResult result = BlackBoxCore.get().installPackageAsUser(state.apkFile, userId);

                if (result != null && result.success) {
                    Log.w(TAG, "autoInstall: SUCCESS pkg=" + result.packageName);
                    state.autoInstallSuccess = true;
                    state.autoInstallPackage = result.packageName;
                } else {
                    Log.w(TAG, "autoInstall: FAILED " + (result != null ? result.msg : "null"));
                    state.autoInstallSuccess = false;
                }
            } catch (Exception e) {
                Log.w(TAG, "autoInstall: exception", e);
                state.autoInstallSuccess = false;
            } finally {
                // The file is deleted on every outcome, so a later commit must rely on the
                // autoInstall flags rather than the file.
                if (state.apkFile != null && state.apkFile.exists()) {
                    state.apkFile.delete();
                }
            }
        }

        /**
         * Loops until len bytes are read or the stream ends, blocking for data; e.g. asking for 8
         * with only 5 bytes before end of stream returns 5, and an immediate end returns 0.
         */
        private int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
            int total = 0;
            while (total < len) {
                int n = in.read(buf, off + total, len - total);
                if (n < 0) break;
                total += n;
            }
            return total;
        }

        private void sendBridgeResponse(ParcelFileDescriptor clientFd, int result) {
            // 发送 8 字节响应：4 字节 BE cmd + 4 字节 BE 结果
            byte[] resp = new byte[8];
            // The reply header always carries cmd 1, whichever command is being answered; result
            // goes big-endian into bytes 4 to 7, so 0 gives 00 00 00 01 00 00 00 00.
            resp[0] = 0; resp[1] = 0; resp[2] = 0; resp[3] = 1; // cmd=1
            resp[4] = (byte) ((result >> 24) & 0xFF);
            resp[5] = (byte) ((result >> 16) & 0xFF);
            resp[6] = (byte) ((result >> 8) & 0xFF);
            resp[7] = (byte) (result & 0xFF);
            try {
                // The stream is left unclosed, because closing a FileOutputStream built on a
                // descriptor closes that descriptor and would cut off later frames.
                FileOutputStream out = new FileOutputStream(clientFd.getFileDescriptor());
                out.write(resp);
                out.flush();
            } catch (Exception e) {
                Log.w(TAG, "sendBridgeResponse error", e);
            }
        }

        private void sendStatus(IntentSender sender, int status, String message) {
            // With no sender from commit, the status is dropped.
            if (sender == null) return;
            try {
                Intent intent = new Intent();
                // The result Intent carries the status code, an optional message and the session
                // id, and is sent with BlackBoxCore's context; a send failure is only logged.
                intent.putExtra(PackageInstaller.EXTRA_STATUS, status);
                if (message != null) {
                    intent.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
                }
                intent.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
                sender.sendIntent(BlackBoxCore.getContext(), 0, intent, null, null);
            } catch (Exception e) {
                Log.w(TAG, "Failed to send status", e);
            }
        }
    }
}
