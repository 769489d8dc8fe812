package top.drararen.blackbox.utils;

import android.util.Log;

/**
 * The engine's logger: writes to logcat.
 */
public class Slog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Passes the throwable to logcat so its stack trace is written with the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
