package com.qnapcomm.common.library.startupwizard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The service region the app works in: China or global. The user's choice is kept; until there
 * is one, the device's country decides.
 */
public class QCL_RegionUtil {

    private static final String PREFERENCES_NAME = "qcl_region";
    private static final String KEY_IN_CHINA = "in_china";
    private static final String COUNTRY_CHINA = "CN";

    /** Look of the region setting screen. */
    public enum RegionStyle {
        STYLE_2
    }

    public static boolean isInChina(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences.contains(KEY_IN_CHINA)) {
            return preferences.getBoolean(KEY_IN_CHINA, false);
        }
        return COUNTRY_CHINA.equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /**
     * Keeps the region the user chose.
     */
    public static void setInChina(Context context, boolean inChina) {
        getPreferences(context).edit().putBoolean(KEY_IN_CHINA, inChina).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
