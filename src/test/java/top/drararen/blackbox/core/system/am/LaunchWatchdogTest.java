package top.drararen.blackbox.core.system.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchWatchdogTest {
    /**
     * Each test uses its own package names, so reports logged by other tests are not counted.
     */
    private final LaunchWatchdog watchdog = LaunchWatchdog.get();

    /** The launch_watchdog_result events reported for a package. */
    private static List<Bundle> reports(String packageName) {
        List<Bundle> found = new ArrayList<>();
        // Every logged event is scanned; events of other names or packages are skipped.
        for (Map.Entry<String, Bundle> event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events) {
            if (event.getKey().equals("launch_watchdog_result")
                    && packageName.equals(event.getValue().getString("package_name"))) {
                found.add(event.getValue());
            }
        }
        return found;
    }

    private static void pass(int seconds) {
        // Moves the main looper's clock forward and runs what falls due, so timeouts fire with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void resumedLaunchReportsSuccessWithTheElapsedTime() throws Exception {
        watchdog.onLaunchStarted("com.watch.ok", 2, new ComponentName("com.watch.ok", ".Main"));
        watchdog.onActivityCreated("com.watch.ok", 2);
        // Real time must pass for elapsed_ms to reach 30: the looper clock does not move until
        // pass().
        Thread.sleep(30);
        watchdog.onActivityResumed("com.watch.ok", 2);
        pass(20);

        List<Bundle> reports = reports("com.watch.ok");
        assertEquals(1, reports.size());
        assertEquals("SUCCESS", reports.get(0).getString("diagnosis"));
        assertEquals("2", reports.get(0).getString("user_id"));
        assertTrue(Long.parseLong(reports.get(0).getString("elapsed_ms")) >= 30);
    }

    @Test
    public void pendingLaunchIsDiagnosedWhenItsTimeoutPasses() {
        ComponentName main = new ComponentName("com.watch.black", ".Main");
        // Each package stops at a different step of its launch, and the diagnosis names the step
        // last reached.
        watchdog.onLaunchStarted("com.watch.crashBefore", 0, null);
        watchdog.onProcessDied("com.watch.crashBefore", 0, 1234);
        watchdog.onLaunchStarted("com.watch.crashAfter", 0, null);
        watchdog.onActivityCreated("com.watch.crashAfter", 0);
        watchdog.onProcessDied("com.watch.crashAfter", 0, 1235);
        watchdog.onLaunchStarted("com.watch.destroyed", 0, null);
        watchdog.onActivityCreated("com.watch.destroyed", 0);
        watchdog.onActivityDestroyed("com.watch.destroyed", 0);
        watchdog.onLaunchStarted("com.watch.black", 4, main);
        watchdog.onActivityCreated("com.watch.black", 4);
        watchdog.onLaunchStarted("com.watch.never", 0, null);
        // Nothing at 14 seconds and everything at 15, so the timeout lies after 14 and no later
        // than 15.
        pass(14);
        assertEquals(0, reports("com.watch.never").size());
        pass(1);

        assertEquals("CRASH_BEFORE_CREATE", reports("com.watch.crashBefore").get(0).getString("diagnosis"));
        assertEquals("true", reports("com.watch.crashBefore").get(0).getString("process_died"));
        assertEquals("CRASH_AFTER_CREATE", reports("com.watch.crashAfter").get(0).getString("diagnosis"));
        assertEquals("CREATED_THEN_DESTROYED", reports("com.watch.destroyed").get(0).getString("diagnosis"));
        Bundle black = reports("com.watch.black").get(0);
        assertEquals("BLACK_SCREEN_SUSPECTED", black.getString("diagnosis"));
        assertEquals("com.watch.black/.Main", black.getString("component"));
        assertEquals("4", black.getString("user_id"));
        Bundle never = reports("com.watch.never").get(0);
        assertEquals("ACTIVITY_NEVER_CREATED", never.getString("diagnosis"));
        assertEquals("unknown", never.getString("component"));
        assertEquals("false", never.getString("activity_created"));
    }

    @Test
    public void timerOfAnEarlierLaunchOfTheSamePackageAndUserStaysSilent() throws Exception {
        watchdog.onLaunchStarted("com.watch.again", 0, null);
        Thread.sleep(5);
        pass(10);
        // The second launch starts at 10 seconds. The first timer falls due at 15 and must report
        // nothing; the second one falls due at 25, between the checks at 16 and 26.
        watchdog.onLaunchStarted("com.watch.again", 0, null);
        watchdog.onActivityCreated("com.watch.again", 0);
        pass(6);
        assertEquals(0, reports("com.watch.again").size());

        pass(10);
        List<Bundle> reports = reports("com.watch.again");
        assertEquals(1, reports.size());
        assertEquals("BLACK_SCREEN_SUSPECTED", reports.get(0).getString("diagnosis"));
    }
}
