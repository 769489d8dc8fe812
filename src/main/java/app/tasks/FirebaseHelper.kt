/*
 * Reaches Firebase Analytics and Crashlytics through reflection, so this code runs whether or not
 * those libraries are on the classpath. init must run first: it looks up each class, caches the
 * instance and Method objects in the fields below and sets the enabled flags. Every other method
 * returns at once while its flag is false. The two libraries are probed separately, so one can be
 * enabled without the other. Exceptions from the reflective calls are swallowed or only written to
 * logcat, so reporting does not throw into the caller.
 */
package app.tasks

import android.util.Log

object FirebaseHelper {
    @JvmField var analytics: Any? = null
    @JvmField var crashlytics: Any? = null
    /**
     * Each flag turns true only when every lookup in its block of init succeeds; analytics may
     * already be set while analyticsEnabled stays false.
     */
    @JvmField var analyticsEnabled = false
    @JvmField var crashReportingEnabled = false
    @JvmField var debugEnabled = false

    // Cached reflected Method references
    @JvmField var logEventMethod: java.lang.reflect.Method? = null
    @JvmField var logMethod: java.lang.reflect.Method? = null
    @JvmField var recordExceptionMethod: java.lang.reflect.Method? = null
    @JvmField var setCustomKeyMethod: java.lang.reflect.Method? = null
    @JvmField var setCustomBoolMethod: java.lang.reflect.Method? = null
    @JvmField var setUserPropertyMethod: java.lang.reflect.Method? = null

    /**
     * Finds Firebase Analytics and Crashlytics by reflection and caches their methods; whatever
     * is missing stays disabled.
     */
    fun init(context: android.content.Context) {
        try {
            val analyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
            // getInstance is static, so invoke receives null as its target.
            analytics = analyticsClass.getMethod("getInstance", android.content.Context::class.java).invoke(null, context)
            logEventMethod = analyticsClass.getMethod("logEvent", String::class.java, android.os.Bundle::class.java)
            setUserPropertyMethod = analyticsClass.getMethod("setUserProperty", String::class.java, String::class.java)
            analyticsEnabled = true
        } catch (e: Exception) {
            Log.w("FirebaseHelper", "Firebase Analytics not available: ${e.message}")
        }
        try {
            val crashlyticsClass = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics")
            crashlytics = crashlyticsClass.getMethod("getInstance").invoke(null)
            // Called with one line of context before each recorded exception
            logMethod = crashlyticsClass.getMethod("log", String::class.java)
            recordExceptionMethod = crashlyticsClass.getMethod("recordException", Throwable::class.java)
            setCustomKeyMethod = crashlyticsClass.getMethod("setCustomKey", String::class.java, String::class.java)
            // getMethod matches exact parameter types: the String overload of setCustomKey is
            // cached above and the primitive boolean overload here.
            setCustomBoolMethod = crashlyticsClass.getMethod("setCustomKey", String::class.java, Boolean::class.javaPrimitiveType)
            crashReportingEnabled = true
        } catch (e: Exception) {
            Log.w("FirebaseHelper", "Firebase Crashlytics not available: ${e.message}")
        }
    }

    /**
     * Sets a Firebase Analytics user property
     */
    fun setUserProperty(name: String, value: Any?) {
        if (!analyticsEnabled || analytics == null) {
            return
        }

        try {
            setUserPropertyMethod?.invoke(analytics, name, value?.toString())
        } catch (e: Exception) {
            // Silently fail
        }
    }

    /**
     * Logs a custom event to Firebase Analytics
     */
    @JvmStatic
    fun logAnalyticsEvent(eventName: String, data: Map<String, Any?>) {
        if (!analyticsEnabled || analytics == null || logEventMethod == null) {
            return
        }

        try {
            val firebaseBundle = android.os.Bundle()
            // Each value is put by its runtime type, and Int is tested before Long so an Int stays
            // an int. A Boolean is stored as 1 or 0, so "is_older_fire_os" to true arrives as the
            // int 1. Any other type is stored as its toString().
            data.forEach { (key, value) ->
                when (value) {
                    is String -> firebaseBundle.putString(key, value)
                    is Int -> firebaseBundle.putInt(key, value)
                    is Long -> firebaseBundle.putLong(key, value)
                    is Double -> firebaseBundle.putDouble(key, value)
                    is Boolean -> firebaseBundle.putInt(key, if (value) 1 else 0)
                    null -> firebaseBundle.putString(key, "null") // Handle null values
                    else -> firebaseBundle.putString(key, value.toString())
                }
            }
            logEventMethod?.invoke(analytics, eventName, firebaseBundle)
        } catch (e: Exception) {
            Log.w("FirebaseHelper", "Failed to log analytics event: ${e.message}")
        }
    }

    /**
     * Records a non-fatal exception to Firebase Crashlytics
     */
    @JvmStatic
    fun recordException(exception: Exception, context: String = "") {
        if (!crashReportingEnabled || crashlytics == null) {
            return
        }

        try {
            logMethod?.invoke(crashlytics, "Context: $context")
            recordExceptionMethod?.invoke(crashlytics, exception)
        } catch (e: Exception) {
            // Silently fail
        }
    }

    /**
     * Records a custom message/log to Firebase Crashlytics
     */
    @JvmStatic
    fun recordMessage(message: String, context: String = "") {
        // Wraps the text in a new Exception so it is recorded as a non-fatal whose stack trace
        // points at this call.
        recordException(Exception(message), context)
    }

    /**
     * Passes a message and its context to Firebase Crashlytics
     */
    @JvmStatic
    fun logMessage(message: String, context: String = "") {
        if (!crashReportingEnabled || crashlytics == null) {
            return
        }

        try {
            // message is used as the custom key name and context as its value, so a later call
            // with the same message replaces the stored context.
            setCustomKeyMethod?.invoke(crashlytics, message, context)
        } catch (e: Exception) {
            // Silently fail
        }
    }

    /**
     * Sets a custom boolean key for Firebase Crashlytics
     */
    fun setCustomBool(key: String, value: Boolean) {
        if (!crashReportingEnabled || crashlytics == null) {
            return
        }

        try {
            setCustomBoolMethod?.invoke(crashlytics, key, value)
        } catch (e: Exception) {
            // Silently fail
        }
    }
}
