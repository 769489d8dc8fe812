// Stand-in for Firebase Crashlytics (not served here): one instance per process that keeps the
// log lines, custom keys and exceptions it is given.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public final List<String> logs = new ArrayList<>();
    public final Map<String, Object> customKeys = new LinkedHashMap<>();
    public final List<Throwable> exceptions = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void setCustomKey(String key, boolean value) {
        customKeys.put(key, value);
    }

    public synchronized void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }
}
