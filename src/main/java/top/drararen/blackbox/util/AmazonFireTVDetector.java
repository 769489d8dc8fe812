package top.drararen.blackbox.util;

import android.os.Build;

import top.drararen.blackbox.utils.Slog;

/**
 * Utility class for detecting Amazon Fire TV devices.
 */
public class AmazonFireTVDetector {

    private static final String TAG = "AmazonFireTVDetector";

    // Cached detection results
    private static Boolean sIsAmazonDevice = null;
    private static Boolean sIsFireTV = null;
    private static Boolean sIsFireTablet = null;
    private static String sDeviceModel = null;

    // Fire TV model prefixes
    private static final String[] FIRE_TV_MODEL_PREFIXES = {
        "AFT",
        "AFTM",
        "AFTT",
        "AFTS",
        "AFTB",
        "AFTN",
        "AFTA",
        "AFTKA",
        "AFTEU",
        "AFTR",
    };

    // Fire Tablet model prefixes
    private static final String[] FIRE_TABLET_MODEL_PREFIXES = {
        "KF",
        "KFTT",
        "KFOT",
        "KFTHWI",
        "KFSOWI",
        "KFMEWI",
        "KFKAWI",
    };

    // Amazon WebView package name
    private static final String AMAZON_WEBVIEW_PACKAGE = "com.amazon.webview.chromium";

    // Manufacturer and brand indicators
    private static final String AMAZON_MANUFACTURER = "Amazon";
    private static final String AMAZON_BRAND = "Amazon";

    /**
     * Checks if the device is an Amazon Fire TV.
     *
     * @return true if this is a Fire TV device
     */
    public static boolean isFireTV() {
        // Each check caches its first answer, true or false, until resetCache(). The fields are
        // plain statics with no locking, so two threads may both compute the answer, but each
        // writes the same result.
        if (sIsFireTV != null) {
            return sIsFireTV;
        }

        // A non-Amazon device is reported as not Fire TV without reading the model, and that false
        // is cached too.
        if (!isAmazonDevice()) {
            sIsFireTV = false;
            return false;
        }

        try {
            final String model = Build.MODEL;
            if (model != null) {
                // Matching ignores case. Because "AFT" is listed, any model starting with it
                // matches, so the longer prefixes never change the result.
                final String upperModel = model.toUpperCase();
                for (final String prefix : FIRE_TV_MODEL_PREFIXES) {
                    if (upperModel.startsWith(prefix)) {
                        sIsFireTV = true;
                        // The model string is kept for getDeviceModel() only when a prefix
                        // matches.
                        sDeviceModel = model;
                        Slog.d(TAG, "Detected Fire TV device: " + model);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Slog.e(TAG, "Error detecting Fire TV: " + e.getMessage());
        }

        // Reached both when no prefix matches and when an exception was logged, so a failed check
        // is cached as false.
        sIsFireTV = false;
        return false;
    }

    /**
     * Checks if the device is an Amazon Fire Tablet.
     *
     * @return true if this is a Fire Tablet device
     */
    public static boolean isFireTablet() {
        if (sIsFireTablet != null) {
            return sIsFireTablet;
        }

        if (!isAmazonDevice()) {
            sIsFireTablet = false;
            return false;
        }

        try {
            final String model = Build.MODEL;
            if (model != null) {
                // "KF" covers every longer tablet prefix listed, so only a leading "KF" in any
                // case matters.
                final String upperModel = model.toUpperCase();
                for (final String prefix : FIRE_TABLET_MODEL_PREFIXES) {
                    if (upperModel.startsWith(prefix)) {
                        sIsFireTablet = true;
                        sDeviceModel = model;
                        Slog.d(TAG, "Detected Fire Tablet device: " + model);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Slog.e(TAG, "Error detecting Fire Tablet: " + e.getMessage());
        }

        sIsFireTablet = false;
        return false;
    }

    /**
     * Checks if the device is any Amazon device, judged by manufacturer or brand.
     *
     * @return true if this is an Amazon device
     */
    public static boolean isAmazonDevice() {
        if (sIsAmazonDevice != null) {
            return sIsAmazonDevice;
        }

        try {
            final String manufacturer = Build.MANUFACTURER;
            final String brand = Build.BRAND;

            // Check if manufacturer or brand indicates Amazon
            sIsAmazonDevice = AMAZON_MANUFACTURER.equalsIgnoreCase(manufacturer) ||
                    AMAZON_BRAND.equalsIgnoreCase(brand);

            if (sIsAmazonDevice) {
                Slog.d(TAG, "Detected Amazon device: " + Build.MODEL +
                        " (Manufacturer: " + manufacturer + ", Brand: " + brand + ")");
            }
        } catch (Exception e) {
            Slog.e(TAG, "Error detecting Amazon device: " + e.getMessage());
            // A failed check is cached as non-Amazon, so it is not retried until resetCache().
            sIsAmazonDevice = false;
        }

        return sIsAmazonDevice;
    }

    /**
     * Gets the Amazon WebView package name on Amazon devices.
     *
     * @return Amazon WebView package name, or null if this is not an Amazon device
     */
    public static String getAmazonWebViewPackage() {
        // Only the manufacturer or brand decides this, not Fire TV or tablet detection.
        if (!isAmazonDevice()) {
            return null;
        }

        return AMAZON_WEBVIEW_PACKAGE;
    }

    /**
     * Gets the device model string.
     *
     * @return device model (e.g., "AFTMM", "KFTT")
     */
    public static String getDeviceModel() {
        // If a Fire TV or tablet check already stored the model, that value is returned. Otherwise
        // Build.MODEL is read now and cached.
        if (sDeviceModel == null) {
            sDeviceModel = Build.MODEL;
        }
        return sDeviceModel;
    }

    /**
     * Gets a human-readable device name.
     *
     * @return device name (e.g., "Fire TV", "Fire Tablet", "Amazon Device")
     */
    public static String getDeviceName() {
        // The order matters because it picks the most specific label first. A Fire TV model wins
        // even if it would also match a tablet prefix.
        if (isFireTV()) {
            return "Fire TV (" + getDeviceModel() + ")";
        } else if (isFireTablet()) {
            return "Fire Tablet (" + getDeviceModel() + ")";
        } else if (isAmazonDevice()) {
            return "Amazon Device (" + getDeviceModel() + ")";
        }
        return "Unknown (" + getDeviceModel() + ")";
    }

    /**
     * Checks if the device is running Amazon's Fire OS.
     *
     * @return true if this device runs Fire OS
     */
    public static boolean isFireOS() {
        // A Fire TV or tablet is always an Amazon device, so this result equals isAmazonDevice().
        // The first two calls only fill their caches.
        return isFireTV() || isFireTablet() || isAmazonDevice();
    }

    /**
     * Resets the detection cache.
     */
    public static void resetCache() {
        // All four fields are cleared, so the next call to each check reads Build again.
        sIsAmazonDevice = null;
        sIsFireTV = null;
        sIsFireTablet = null;
        sDeviceModel = null;
    }

    /**
     * Gets detailed device information for debugging.
     *
     * @return formatted string with device details
     */
    public static String getDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("=== Amazon Fire Device Detection ===\n");
        info.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        info.append("Brand: ").append(Build.BRAND).append("\n");
        info.append("Model: ").append(Build.MODEL).append("\n");
        info.append("Device: ").append(Build.DEVICE).append("\n");
        info.append("Product: ").append(Build.PRODUCT).append("\n");
        // These calls fill the detection caches as a side effect. The raw Build fields above are
        // always read fresh.
        info.append("Is Amazon Device: ").append(isAmazonDevice()).append("\n");
        info.append("Is Fire TV: ").append(isFireTV()).append("\n");
        info.append("Is Fire Tablet: ").append(isFireTablet()).append("\n");
        info.append("Is Fire OS: ").append(isFireOS()).append("\n");
        info.append("Device Name: ").append(getDeviceName()).append("\n");
        info.append("Amazon WebView Package: ").append(getAmazonWebViewPackage()).append("\n");
        return info.toString();
    }
}
