package com.qnapcomm.common.library.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Facts about the device and the look the app asked for.
 */
public class QCL_AndroidDevice {

    private static boolean sSupportUiRounded = false;

    /**
     * A tablet is a device whose screen layout size is large or bigger.
     */
    public static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True on a Koibot device (told by its manufacturer, brand or model name).
     */
    public static boolean isKoibotDevice() {
        return containsKoibot(Build.MANUFACTURER) || containsKoibot(Build.BRAND) || containsKoibot(Build.MODEL);
    }

    /**
     * Whether dialogs and panels use the rounded-corner style. Set once at app start.
     */
    public static boolean isSupportUiRounded() {
        return sSupportUiRounded;
    }

    public static void setSupportUIRounded(boolean supportUiRounded) {
        sSupportUiRounded = supportUiRounded;
    }

    private static boolean containsKoibot(String value) {
        return value != null && value.toLowerCase(Locale.ROOT).contains("koibot");
    }
}
