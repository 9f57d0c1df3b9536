package com.qnapcomm.common.library.util;

import android.os.Build;

/**
 * Checks of the Android version the app runs on.
 */
public class QCL_AndroidVersion {

    /** Android 2.2 (API 8) or later. */
    public static boolean isFroyoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /** Android 3.0 (API 11) or later. */
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Android 12 (API 31) or later. */
    public static boolean isSnowConeOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Android 13 (API 33) or later. */
    public static boolean isTiramisuOrLatter() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
