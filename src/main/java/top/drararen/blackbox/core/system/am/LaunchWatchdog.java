package top.drararen.blackbox.core.system.am;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import top.drararen.blackbox.utils.FirebaseCrashlyticsHelper;
import top.drararen.blackbox.utils.Slog;

/**
 * Lightweight launch watchdog tracking the launch lifecycle.
 * Tracks simplified states:
 * - LAUNCHING (onLaunchStarted called)
 * - ACTIVITY_CREATED (onActivityCreated called)
 * - SUCCESS (onActivityResumed called before the timeout)
 * - CRASHED (onProcessDied called)
 * - TIMEOUT (15s elapsed without the activity being resumed)
 * - DESTROYED (onActivityDestroyed called)
 * <p>
 * On timeout, performs diagnostic analysis and reports it to the log and Analytics.
 */
public class LaunchWatchdog {

    private static final String TAG = "LaunchWatchdog";
    private static final long WATCHDOG_TIMEOUT_MS = 15_000;
    private static final LaunchWatchdog sInstance = new LaunchWatchdog();
    /**
     * Bound to the main looper, so every timeout callback is delivered on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Key: packageName:userId -> LaunchRecord
    private final ConcurrentHashMap<String, LaunchRecord> mPendingLaunches =
            new ConcurrentHashMap<>();

    public static LaunchWatchdog get() {
        return sInstance;
    }

    private static String makeKey(String packageName, int userId) {
        // For example, package "com.example" and user 0 give the key "com.example:0", so each
        // user's copy of a package is tracked separately.
        return packageName + ":" + userId;
    }

    /**
     * Diagnose the launch failure based on recorded state.
     */
    private String diagnose(LaunchRecord record) {
        // Crashed scenarios
        if (record.processDied) {
            if (record.activityCreated) {
                return "CRASH_AFTER_CREATE";
            }
            return "CRASH_BEFORE_CREATE";
        }

        // Destroyed scenarios (Created then Destroyed)
        if (record.activityCreated && record.activityDestroyed) {
            return "CREATED_THEN_DESTROYED";
        }

        // Activity created but no resume - possible black screen
        if (record.activityCreated) {
            return "BLACK_SCREEN_SUSPECTED";
        }

        // Activity never created
        return "ACTIVITY_NEVER_CREATED";
    }

    /**
     * Handle timeout detection - called by the delayed Runnable.
     * Reports only if the same launch attempt is still pending.
     */
    private void onLaunchTimeout(String key, long startTime) {
        LaunchRecord record = mPendingLaunches.get(key);
        // Matching startTime drops a stale timer: if the same package and user was relaunched, the
        // map holds a newer record and this older timer must not report or remove it. Two launches
        // in the same millisecond share a startTime, so the older timer would still act on the
        // newer record.
        if (record != null && record.startTime == startTime && mPendingLaunches.remove(key, record)) {
            onWatchdogTimeout(record);
        }
    }

    /**
     * Called when the launch watchdog timeout is detected.
     */
    private void onWatchdogTimeout(LaunchRecord record) {
        long elapsed = System.currentTimeMillis() - record.startTime;
        String diagnosis = diagnose(record);

        // Log to logcat
        String message = "Launch watchdog timeout: pkg=" + record.packageName +
                ", component=" + record.component +
                ", userId=" + record.userId +
                ", diagnosis=" + diagnosis +
                ", activityCreated=" + record.activityCreated +
                ", activityResumed=false" +
                ", activityDestroyed=" + record.activityDestroyed +
                ", processDied=" + record.processDied +
                ", elapsed=" + elapsed + "ms";

        // A zero time means the event never happened, so the offset is left out rather than
        // printed as a large negative number.
        if (record.activityCreatedTime > 0) {
            message += ", createdAfter=" + (record.activityCreatedTime - record.startTime) + "ms";
        }

        if (record.processDiedTime > 0) {
            message += ", diedAfter=" + (record.processDiedTime - record.startTime) + "ms";
        }

        if (record.activityDestroyedTime > 0) {
            message += ", destroyedAfter=" + (record.activityDestroyedTime - record.startTime) + "ms";
        }

        Slog.e(TAG, message,
                new RuntimeException("Launch failed: " + diagnosis + " [" + record.packageName + "]"));

        // Report to Analytics
        HashMap<String, String> customKeys = new HashMap<>();
        customKeys.put("package_name", record.packageName);
        ComponentName component = record.component;
        // The component may be null when the launch was started without one, so it is reported as
        // "unknown".
        customKeys.put("component", component != null ? component.flattenToShortString() : "unknown");
        customKeys.put("diagnosis", diagnosis);
        customKeys.put("activity_created", String.valueOf(record.activityCreated));
        customKeys.put("activity_destroyed", String.valueOf(record.activityDestroyed));
        customKeys.put("process_died", String.valueOf(record.processDied));
        customKeys.put("elapsed_ms", String.valueOf(elapsed));
        customKeys.put("user_id", String.valueOf(record.userId));
        FirebaseCrashlyticsHelper.logAnalyticsEvent("launch_watchdog_result", customKeys);
    }

    /**
     * Called when activity onCreate is invoked.
     */
    public void onActivityCreated(String packageName, int userId) {
        String key = makeKey(packageName, userId);
        // Events for a key with no pending launch are ignored, including those that arrive after
        // success or timeout.
        LaunchRecord record = mPendingLaunches.get(key);

        if (record != null) {
            record.activityCreated = true;
            record.activityCreatedTime = System.currentTimeMillis();
        }
    }

    /**
     * Called when activity onDestroy is invoked.
     */
    public void onActivityDestroyed(String packageName, int userId) {
        String key = makeKey(packageName, userId);
        LaunchRecord record = mPendingLaunches.get(key);

        if (record != null) {
            record.activityDestroyed = true;
            record.activityDestroyedTime = System.currentTimeMillis();
        }
    }

    /**
     * Called when activity onResume is invoked - indicates successful launch.
     */
    public void onActivityResumed(String packageName, int userId) {
        String key = makeKey(packageName, userId);
        // Removing here is what marks success: the pending timeout later finds no record and stays
        // silent, so a resume after 15 s reports nothing, and a second resume for the same key is
        // ignored.
        LaunchRecord record = mPendingLaunches.remove(key);

        if (record != null) {
            long elapsed = System.currentTimeMillis() - record.startTime;

            Slog.d(TAG, "Launch successful: pkg=" + packageName + ", elapsed=" + elapsed + "ms");

            // Log to Analytics for statistics
            HashMap<String, String> customKeys = new HashMap<>();
            customKeys.put("package_name", packageName);
            customKeys.put("diagnosis", "SUCCESS");
            customKeys.put("elapsed_ms", String.valueOf(elapsed));
            customKeys.put("user_id", String.valueOf(userId));
            FirebaseCrashlyticsHelper.logAnalyticsEvent("launch_watchdog_result", customKeys);
        }
    }

    /**
     * Called when a launch is about to start.
     */
    public void onLaunchStarted(String packageName, int userId, ComponentName component) {
        String key = makeKey(packageName, userId);
        LaunchRecord record = new LaunchRecord(packageName, userId, component);
        // A repeated launch of the same package and user replaces the older record, and callbacks
        // from then on update only the newest attempt.
        mPendingLaunches.put(key, record);

        long startTime = record.startTime;

        // Lambda captures key + startTime so a newer launch of the same key is not reported
        mHandler.postDelayed(() -> onLaunchTimeout(key, startTime), WATCHDOG_TIMEOUT_MS);

        Slog.d(TAG, "Launch watchdog started: pkg=" + packageName +
                ", component=" + component + ", userId=" + userId);
    }

    /**
     * Called when the target process dies.
     */
    public void onProcessDied(String packageName, int userId, int processPid) {
        String key = makeKey(packageName, userId);
        LaunchRecord record = mPendingLaunches.get(key);

        if (record != null) {
            record.processDied = true;
            record.processDiedTime = System.currentTimeMillis();
            record.processPid = processPid;
        }
    }

    /**
     * Tracks the state of a launch attempt.
     */
    public static class LaunchRecord {
        final String packageName;
        final int userId;
        final ComponentName component;
        final long startTime;

        /**
         * Volatile because lifecycle callbacks may set these on one thread while the main-thread
         * timeout reads them; each field is visible on its own, but the set as a whole is not
         * updated atomically.
         */
        volatile boolean activityCreated;
        volatile boolean activityDestroyed;
        volatile boolean processDied;

        volatile long activityCreatedTime;
        volatile long activityDestroyedTime;
        volatile long processDiedTime;
        volatile int processPid;

        public LaunchRecord(String packageName, int userId, ComponentName component) {
            this.packageName = packageName;
            this.userId = userId;
            this.component = component;
            // Wall-clock time, so all the elapsed values follow any change to the system clock.
            this.startTime = System.currentTimeMillis();
        }
    }
}
