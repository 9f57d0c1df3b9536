package com.zendavel.deviceicon;

import android.content.Context;

/**
 * Device icons: the app context they are drawn with, the region their source is chosen by, and
 * the tint colour of each icon theme.
 */
public class QnapDeviceIcon {

    private static final String THEME_DARK = "dark";
    private static final String THEME_LIGHT = "light";
    private static final String COLOR_DARK = "#37474F";
    private static final String COLOR_LIGHT = "#FFFFFF";
    private static final String COLOR_DEFAULT = "#78909C";

    private static Context mContext = null;
    private static boolean mIsChina = false;

    public static void initContext(Context context) {
        mContext = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * Whether icons come from the China region's source rather than the global one.
     */
    public static void setChina(boolean isChina) {
        mIsChina = isChina;
    }

    /**
     * The tint of an icon theme as "#RRGGBB": "dark" a dark grey, "light" white, anything else a
     * mid grey.
     */
    public static String getColor(String theme) {
        if (THEME_DARK.equalsIgnoreCase(theme)) {
            return COLOR_DARK;
        }
        if (THEME_LIGHT.equalsIgnoreCase(theme)) {
            return COLOR_LIGHT;
        }
        return COLOR_DEFAULT;
    }
}
