package top.drararen.blackbox.utils;

import android.content.Context;
import android.os.Build;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Method;
import java.util.Map;

import top.drararen.blackbox.BlackBoxCore;

/**
 * Helper class for Firebase Crashlytics and Firebase Analytics logging.
 * Calls Firebase through cached reflective methods and quietly does nothing when it can't be set up.
 */
public class FirebaseCrashlyticsHelper {
    private static final String TAG = "FirebaseCrashlyticsHelper";
    
    /**
     * These flags are volatile because isAvailable() and isAnalyticsAvailable() read them without
     * the lock. The synchronized initializers re-check them, so setup runs at most once.
     */
    private static volatile boolean initialized = false;
    private static volatile boolean firebaseAvailable = false;
    private static Object crashlyticsInstance = null;
    private static Method logMethod = null;
    private static Method recordExceptionMethod = null;
    private static Method setCustomKeyStringMethod = null;
    private static Method setCustomKeyBoolMethod = null;
    private static Method setCustomKeyIntMethod = null;
    
    // Firebase Analytics
    private static Object analyticsInstance = null;
    private static Method analyticsLogEventMethod = null;
    private static volatile boolean analyticsInitialized = false;
    private static volatile boolean analyticsAvailable = false;
    
    /**
     * Get application context using reflection
     */
    private static Context getAppContext() {
        try {
            // Use BlackBoxCore.getContext() which returns the application context
            Method getContextMethod = BlackBoxCore.class.getMethod("getContext");
            // The call passes a null receiver because getContext is invoked as a static method.
            // Any failure makes this method return null.
            return (Context) getContextMethod.invoke(null);
        } catch (Exception e) {
            // This is expected to fail in some cases during early initialization
        }
        return null;
    }
    
    /**
     * Initialize Firebase Crashlytics using reflection.
     * Runs only once; later calls return immediately.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // The flag is set before the lookup, so a failed setup is never retried. It also lets
        // setDeviceInfo's setCustomKey calls pass isAvailable() without starting initialize()
        // again.
        initialized = true;
        
        try {
            // Try to get FirebaseCrashlytics instance
            Class<?> crashlyticsClass = FirebaseCrashlytics.class;
            Method getInstanceMethod = crashlyticsClass.getMethod("getInstance");
            crashlyticsInstance = getInstanceMethod.invoke(null);
            
            // A null instance leaves firebaseAvailable false. Every logging method then returns
            // without doing anything for the rest of the process.
            if (crashlyticsInstance != null) {
                // Cache methods to avoid repeated reflection calls
                logMethod = crashlyticsClass.getMethod("log", String.class);
                recordExceptionMethod = crashlyticsClass.getMethod("recordException", Throwable.class);
                setCustomKeyStringMethod = crashlyticsClass.getMethod("setCustomKey", String.class, String.class);
                setCustomKeyBoolMethod = crashlyticsClass.getMethod("setCustomKey", String.class, boolean.class);
                setCustomKeyIntMethod = crashlyticsClass.getMethod("setCustomKey", String.class, int.class);
                // This must be true before setDeviceInfo() runs, because every setCustomKey
                // overload returns early while isAvailable() is false.
                firebaseAvailable = true;
                
                // Set device information as custom keys
                setDeviceInfo();
            }
        } catch (Exception e) {
            // Some other error - log but don't crash
            android.util.Log.w(TAG, "Failed to initialize Firebase Crashlytics: " + e.getMessage());
        }
        
        // Also initialize Firebase Analytics
        initializeAnalytics();
    }
    
    /**
     * Initialize Firebase Analytics using reflection
     * Safe to call multiple times - initialization happens only once
     */
    public static synchronized void initializeAnalytics() {
        if (analyticsInitialized) {
            return;
        }
        
        try {
            Context appContext = getAppContext();
            // This returns without setting analyticsInitialized, so the next
            // isAnalyticsAvailable() or initialize() call tries again once a context exists.
            if (appContext == null) {
                // Context not available yet - will retry on a later call
                return;
            }
            
            // Mark as initialized BEFORE attempting to load FirebaseAnalytics
            // This prevents repeated attempts if FirebaseAnalytics is not available
            analyticsInitialized = true;
            
            // Try to get FirebaseAnalytics instance using reflection
            Class<?> analyticsClass = FirebaseAnalytics.class;
            Method getInstanceMethod = analyticsClass.getMethod("getInstance", Context.class);
            analyticsInstance = getInstanceMethod.invoke(null, appContext);
            
            // Cache logEvent method
            analyticsLogEventMethod = analyticsClass.getMethod("logEvent", String.class, android.os.Bundle.class);
            // This is set last, so it is true only when the instance and logEvent were both
            // obtained without an exception.
            analyticsAvailable = true;
        } catch (Exception e) {
            // Some other error - log but don't crash, and don't retry
            analyticsInitialized = true;
            android.util.Log.w(TAG, "Failed to initialize Firebase Analytics: " + e.getMessage());
        }
    }
    
    /**
     * Check if Firebase Analytics is available and initialized
     */
    public static boolean isAnalyticsAvailable() {
        // While no context is available, every call repeats this attempt until one succeeds in
        // reaching the lookup.
        if (!analyticsInitialized) {
            initializeAnalytics();
        }
        return analyticsAvailable;
    }
    
    /**
     * Check if Firebase Crashlytics is available and initialized
     */
    public static boolean isAvailable() {
        // The first use of any logging method starts Crashlytics setup, which also attempts
        // Analytics setup.
        if (!initialized) {
            initialize();
        }
        return firebaseAvailable;
    }
    
    /**
     * Log a message to Crashlytics
     */
    public static void log(String message) {
        // logMethod is only set when the instance was found, so this guards a partly failed setup.
        if (!isAvailable() || logMethod == null) {
            return;
        }
        try {
            logMethod.invoke(crashlyticsInstance, message);
        } catch (Exception ignored) {
            // Ignore logging failures
        }
    }
    
    /**
     * Log an event to Firebase Analytics
     */
    public static void logAnalyticsEvent(String eventName, Map<String, String> parameters) {
        if (!isAnalyticsAvailable() || analyticsLogEventMethod == null) {
            return;
        }
        try {
            android.os.Bundle bundle = new android.os.Bundle();
            // A null map sends the event with an empty Bundle.
            if (parameters != null) {
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    // Truncate parameter values to 100 characters
                    String value = entry.getValue();
                    // Values longer than 100 characters are cut down. For example, a 150-character
                    // value keeps characters 0 to 99. Null values are passed to the Bundle
                    // unchanged.
                    if (value != null && value.length() > 100) {
                        value = value.substring(0, 100);
                    }
                    bundle.putString(entry.getKey(), value);
                }
            }
            // Failures here are logged to logcat, unlike the Crashlytics methods, which drop
            // errors silently.
            analyticsLogEventMethod.invoke(analyticsInstance, eventName, bundle);
        } catch (Exception e) {
            android.util.Log.w(TAG, "Failed to log analytics event '" + eventName + "': " + e.getMessage());
        }
    }
    
    /**
     * Log an error with exception
     */
    public static void logError(String tag, String message, Throwable throwable) {
        if (!isAvailable()) {
            return;
        }
        
        // The tag goes through log(String, String). For example, tag "Pm" and message "x" become
        // "[Pm] ERROR: x".
        log(tag, "ERROR: " + message);
        if (throwable != null) {
            recordException(throwable);
        }
    }
    
    /**
     * Log a warning
     */
    public static void logWarning(String tag, String message, Throwable throwable) {
        if (!isAvailable()) {
            return;
        }
        
        log(tag, "WARN: " + message);
        // For warnings, don't record as exception
        // But log the stack trace if available
        if (throwable != null) {
            // Warnings go only to the breadcrumb log. The stack trace is flattened into one
            // message instead of being recorded as a non-fatal exception.
            log(tag, "WARN stacktrace: " + android.util.Log.getStackTraceString(throwable));
        }
    }
    
    /**
     * Record an exception with tag and message
     */
    public static void recordException(String tag, String message, Throwable throwable) {
        if (!isAvailable()) {
            return;
        }
        
        // Unlike logError, the message is logged with no severity prefix.
        log(tag, message);
        if (throwable != null) {
            recordException(throwable);
        }
    }
    
    /**
     * Record an exception directly
     */
    public static void recordException(Throwable throwable) {
        // A null throwable is ignored, so callers may pass one unchecked.
        if (!isAvailable() || recordExceptionMethod == null || throwable == null) {
            return;
        }
        try {
            recordExceptionMethod.invoke(crashlyticsInstance, throwable);
        } catch (Exception ignored) {
            // Ignore recording failures
        }
    }
    
    /**
     * Set a custom key-value pair for context
     */
    public static void setCustomKey(String key, String value) {
        if (!isAvailable() || setCustomKeyStringMethod == null) {
            return;
        }
        try {
            // A null value is stored as the four-character string "null" rather than passed
            // through.
            setCustomKeyStringMethod.invoke(crashlyticsInstance, key, value != null ? value : "null");
        } catch (Exception ignored) {
            // Ignore
        }
    }
    
    /**
     * Set a custom boolean key for context
     */
    public static void setCustomKey(String key, boolean value) {
        if (!isAvailable() || setCustomKeyBoolMethod == null) {
            return;
        }
        try {
            setCustomKeyBoolMethod.invoke(crashlyticsInstance, key, value);
        } catch (Exception ignored) {
            // Ignore
        }
    }
    
    /**
     * Set a custom integer key for context
     */
    public static void setCustomKey(String key, int value) {
        if (!isAvailable() || setCustomKeyIntMethod == null) {
            return;
        }
        try {
            setCustomKeyIntMethod.invoke(crashlyticsInstance, key, value);
        } catch (Exception ignored) {
            // Ignore
        }
    }
    
    /**
     * Set device information as custom keys
     */
    private static void setDeviceInfo() {
        try {
            // Device information
            setCustomKey("device_manufacturer", Build.MANUFACTURER);
            setCustomKey("device_model", Build.MODEL);
            setCustomKey("device_brand", Build.BRAND);
            setCustomKey("device_product", Build.PRODUCT);
            setCustomKey("sdk_int", Build.VERSION.SDK_INT);
            setCustomKey("android_version", Build.VERSION.RELEASE);
            
            // Amazon-specific checks
            boolean isAmazon = "Amazon".equalsIgnoreCase(Build.MANUFACTURER) || 
                               "Amazon".equalsIgnoreCase(Build.BRAND);
            setCustomKey("is_amazon_device", isAmazon);
            // The model prefix check ignores case, so "aft..." and "AFT..." both match. A null
            // MODEL gives false.
            setCustomKey("is_fire_tv", isAmazon && Build.MODEL != null && 
                         Build.MODEL.toUpperCase().startsWith("AFT"));
            // This is true for Amazon devices reporting API level 28 or lower.
            setCustomKey("is_older_fire_os", isAmazon && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P);
            
        } catch (Exception e) {
            // Ignore device info failures
            android.util.Log.w(TAG, "Failed to set device info: " + e.getMessage());
        }
    }
    
    /**
     * Set current operation context for error tracking
     */
    public static void setCurrentOperation(String operation) {
        setCustomKey("current_operation", operation);
    }
    
    /**
     * Set current package being processed
     */
    public static void setCurrentPackage(String packageName) {
        setCustomKey("current_package", packageName);
    }
    
    /**
     * Set current user ID being processed
     */
    public static void setCurrentUserId(int userId) {
        setCustomKey("current_user_id", userId);
    }
    
    /**
     * Record a fatal exception that would normally cause app termination.
     * This should be called BEFORE the exception is re-thrown or handled.
     * 
     * @param tag Log tag for context
     * @param message Context message
     * @param throwable The exception to record
     * @param packageName Optional package name for context (can be null)
     */
    public static void recordFatalException(String tag, String message, Throwable throwable, String packageName) {
        // Without Crashlytics, the fatal error still reaches logcat under this class's TAG, with
        // the full stack trace.
        if (!isAvailable()) {
            // If Firebase not available, at least log to Android logcat
            android.util.Log.e(TAG, "Crashlytics not available for fatal: [" + tag + "] " + message, throwable);
            return;
        }
        
        try {
            // Set comprehensive context before recording
            setCustomKey("fatal_tag", tag);
            setCustomKey("fatal_message", message != null ? message : "null");
            setCustomKey("fatal_package", packageName != null ? packageName : "unknown");
            
            // Exception details
            setCustomKey("fatal_error_class", throwable != null ? throwable.getClass().getName() : "null");
            setCustomKey("fatal_error_message", throwable != null && throwable.getMessage() != null 
                ? throwable.getMessage() : "null");
            
            // Get the root cause for better debugging
            Throwable cause = throwable != null ? throwable.getCause() : null;
            // Only the directly wrapped cause is recorded, one level down, even when the chain is
            // deeper.
            if (cause != null) {
                setCustomKey("fatal_root_cause_class", cause.getClass().getName());
                setCustomKey("fatal_root_cause_message", cause.getMessage() != null 
                    ? cause.getMessage() : "null");
            }
            
            // Log to Crashlytics logs
            log(tag, "FATAL: " + message);
            // When throwable is null, only the FATAL message line is logged, and the
            // recordException call below returns without recording anything.
            if (throwable != null) {
                log(tag, "FATAL exception: " + throwable.getClass().getName() + ": " + throwable.getMessage());
                if (cause != null) {
                    log(tag, "FATAL root cause: " + cause.getClass().getName() + ": " + cause.getMessage());
                }
                log(tag, "FATAL stacktrace: " + android.util.Log.getStackTraceString(throwable));
            }
            
            // Record as exception in Crashlytics
            recordException(throwable);
            
            // Give Crashlytics time to write before returning
            try {
                // This blocks the calling thread for 500 ms on every fatal record, including when
                // the calls above were silently ignored.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // This restores the interrupt status that sleep() cleared, so callers further up
                // still see the interruption.
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            // Last resort: if Crashlytics fails, at least log to Android
            android.util.Log.e(TAG, "Failed to record fatal exception", e);
        }
    }
    
    /**
     * Log a message with a tag prefix
     */
    public static void log(String tag, String message) {
        // All tagged variants end here and are formatted as "[tag] message".
        log("[" + tag + "] " + message);
    }
}
