// Stand-in for Firebase Analytics (not served here): one instance per process that keeps every
// event and user property it is given, in order, for whoever reads them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final List<Map.Entry<String, Bundle>> events = new ArrayList<>();
    public final Map<String, String> userProperties = new LinkedHashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new AbstractMap.SimpleEntry<>(name, params));
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
