package com.qnapcomm.common.library.util;

import android.content.Context;

/**
 * Settings of the automatic app-update check.
 */
public class QCL_SoftwareUpdateHelper {

    private static final String PREFERENCES_NAME = "qcl_software_update";
    private static final String KEY_AUTO_UPDATE_CHECK = "auto_software_update_check";

    /**
     * Whether the app checks for a new version when it starts. No update service is set up for
     * this build, so the check is off unless the "auto_software_update_check" preference was set.
     */
    public static boolean isAutoSoftwareUpdateEnabled(Context context) {
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_AUTO_UPDATE_CHECK, false);
    }
}
