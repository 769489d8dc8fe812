package dev.app.virtualizer.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import app.installer.ApkInstallerPlugin;
import app.tasks.BlackboxPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does Flutter's part, and the device's, for the two plug-ins under Robolectric: it attaches them
 * to a messenger and an activity as Flutter's engine does, delivers method calls, waits for the
 * replies that the workers post to the main looper, and plays what the device and the user do.
 */
public final class FlutterHost implements BinaryMessenger, ActivityPluginBinding {
    public static final String BLACKBOX = "dev.app.virtualizer/blackbox";
    public static final String INSTALLER = "pr_composer/apk_installer";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() takes the activity through create, start and resume, so the plug-ins are handed a
     * live activity.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final BlackboxPlugin blackbox = new BlackboxPlugin();
    public final ApkInstallerPlugin installer = new ApkInstallerPlugin();
    /**
     * The plug-ins reach this host as their messenger through the binding, so every handler they
     * register lands in handlers.
     */
    private final FlutterPluginBinding binding = new FlutterPluginBinding(app, this);
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Set<PluginRegistry.ActivityResultListener> resultListeners = new LinkedHashSet<>();
    private final Set<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new LinkedHashSet<>();

    public FlutterHost() {
        // As on a device: the app's uid belongs to its package, there is a primary external
        // storage, all-files access follows its permission until the user turns it on, and
        // installs from unknown sources are not allowed yet
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        int uid = app.getApplicationInfo().uid;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        ShadowEnvironment.addExternalDir("primary");
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Engine attachment comes before activity attachment, and detach() undoes them in the
        // reverse order.
        blackbox.onAttachedToEngine(binding);
        installer.onAttachedToEngine(binding);
        blackbox.onAttachedToActivity(this);
        installer.onAttachedToActivity(this);
    }

    public void detach() {
        blackbox.onDetachedFromActivity();
        installer.onDetachedFromActivity();
        blackbox.onDetachedFromEngine(binding);
        installer.onDetachedFromEngine(binding);
    }

    public boolean hasHandler(String channel) {
        // A channel whose handler was set to null counts as having none.
        return handlers.get(channel) != null;
    }

    /** Calls a method on a channel and waits until it replies or its workers are done. */
    public Reply call(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        // Threads alive before the call are never counted as its workers.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), reply);
        // The wait is capped at 60 seconds; a reply still without a kind then is returned as
        // pending.
        long deadline = System.currentTimeMillis() + 60_000;
        while (reply.kind == null && System.currentTimeMillis() < deadline) {
            boolean working = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only new, live threads with the default "Thread-" name count. Work on threads
                // named otherwise, such as executor pools, does not keep the loop waiting.
                working |= !before.contains(thread) && thread.isAlive() && thread.getName().startsWith("Thread-");
            }
            // Replies are posted to the main looper, which runs only when idled. Idling before the
            // check lets a worker that has just finished still deliver its reply.
            shadowOf(Looper.getMainLooper()).idle();
            if (!working) {
                break;
            }
            sleep(5);
        }
        return reply;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt status for the caller rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** The device installs an APK file as an app of its own; returns its package. */
    public String installOnDevice(File apk) {
        // getPackageArchiveInfo gives null for a file it cannot read as an APK. The source dirs
        // point at the file, so the installed package refers to it.
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return info.packageName;
    }

    /** A file lands in the device's public Download folder, as a browser download does. */
    public File download(File file) throws IOException {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs() lets the copy work whether or not the folder exists; a file of the same name is
        // replaced.
        downloads.mkdirs();
        File target = new File(downloads, file.getName());
        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    public void allowUnknownSources() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** The user answers the last permission dialog: each permission as the app now holds it. */
    public boolean answerPermissionRequest() {
        // Only the last request is answered. Each result is what checkSelfPermission reports now,
        // so grant() first for the user to say yes.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        boolean handled = false;
        // A copy, so a listener can remove itself while it handles the result. The answer is true
        // when any listener claims the result.
        for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
            handled |= listener.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return handled;
    }

    /** The user comes back from the last screen started for a result, with this result code. */
    public boolean returnFromScreen(int resultCode) {
        // Taking the entry consumes it, so each screen can be returned from once. The result
        // Intent is always null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        boolean handled = false;
        // Every listener sees the result; true when any of them claims it.
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            handled |= listener.onActivityResult(started.requestCode, resultCode, null);
        }
        return handled;
    }

    /** Every activity started since the last look, from the app or from its activity. */
    public List<Intent> startedActivities() {
        List<Intent> intents = new ArrayList<>();
        // Each call takes one intent off the queue, so this drains it; only the application's
        // queue is read.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            intents.add(intent);
        }
        return intents;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    @Override
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    @Override
    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.remove(listener);
    }

    /** One reply to a method call, as Flutter's side would receive it. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Workers may set these while call() polls kind on the test thread. kind is written last,
         * so a reader that sees it set also sees value, code and message.
         */
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "not implemented";
        }

        @Override
        public String toString() {
            if (kind == null) {
                return "no reply yet";
            }
            switch (kind) {
                case "success":
                    return "success " + format(value);
                case "error":
                    return "error " + code + ": " + message;
                default:
                    return kind;
            }
        }
    }

    /**
     * Byte arrays show only their length, strings are quoted, maps and lists recurse. For example,
     * a map of a to [1, "x"] prints {a: [1, "x"]} and a 3-byte array prints <3 bytes>.
     */
    static String format(Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? ", " : "").append(entry.getKey()).append(": ").append(format(entry.getValue()));
            }
            return out.append("}").toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? ", " : "").append(format(item));
            }
            return out.append("]").toString();
        }
        return String.valueOf(value);
    }
}
