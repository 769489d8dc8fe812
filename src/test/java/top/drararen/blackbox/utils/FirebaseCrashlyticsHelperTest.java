package top.drararen.blackbox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import top.drararen.blackbox.BlackBoxCore;

@RunWith(RobolectricTestRunner.class)
public class FirebaseCrashlyticsHelperTest {
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private final List<Map.Entry<String, Bundle>> events =
            FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events;

    /** The helper's set-up flags live for the whole sandbox: start each test before set-up. */
    @Before
    public void beforeSetUp() {
        for (String flag : new String[]{"initialized", "firebaseAvailable", "analyticsInitialized", "analyticsAvailable"}) {
            ReflectionHelpers.setStaticField(FirebaseCrashlyticsHelper.class, flag, false);
        }
        crashlytics.logs.clear();
        crashlytics.customKeys.clear();
        crashlytics.exceptions.clear();
        events.clear();
    }

    @Test
    public void logsThroughTheFirebaseClassesPresent() {
        RuntimeException failure = new RuntimeException("boom");
        FirebaseCrashlyticsHelper.log("first");
        FirebaseCrashlyticsHelper.logError("Pm", "install failed", failure);
        FirebaseCrashlyticsHelper.logAnalyticsEvent("install", Map.of("package", "com.example.sample", "long", "x".repeat(150)));

        assertEquals(List.of("first", "[Pm] ERROR: install failed"), crashlytics.logs);
        assertEquals(List.of(failure), crashlytics.exceptions);
        assertEquals(Build.MANUFACTURER, crashlytics.customKeys.get("device_manufacturer"));
        assertEquals(Build.VERSION.SDK_INT, crashlytics.customKeys.get("sdk_int"));
        assertEquals(false, crashlytics.customKeys.get("is_amazon_device"));
        assertEquals(1, events.size());
        assertEquals("install", events.get(0).getKey());
        assertEquals("com.example.sample", events.get(0).getValue().getString("package"));
        assertEquals("x".repeat(100), events.get(0).getValue().getString("long"));
    }

    @Test
    public void setsUpOnce() {
        FirebaseCrashlyticsHelper.initialize();
        assertTrue(crashlytics.customKeys.containsKey("device_model"));
        crashlytics.customKeys.clear();
        FirebaseCrashlyticsHelper.initialize();
        FirebaseCrashlyticsHelper.log("again");
        assertEquals(Map.of(), crashlytics.customKeys);
        assertEquals(List.of("again"), crashlytics.logs);
    }

    @Test
    public void analyticsIsTriedAgainOnceTheEngineHasAContext() {
        Context context = BlackBoxCore.getContext();
        ReflectionHelpers.setStaticField(BlackBoxCore.class, "sContext", null);
        try {
            FirebaseCrashlyticsHelper.logAnalyticsEvent("early", null);
        } finally {
            ReflectionHelpers.setStaticField(BlackBoxCore.class, "sContext", context);
        }
        FirebaseCrashlyticsHelper.logAnalyticsEvent("later", null);

        assertEquals(1, events.size());
        assertEquals("later", events.get(0).getKey());
    }
}
