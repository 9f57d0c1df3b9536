package com.qnapcomm.base.wrapper.softwareupdate;

import android.content.Context;

/**
 * The app-update check. At launch the app marks the launch and asks whether a newer release is
 * out, so that it can offer it once. No update service is reachable in this build, so the answer
 * is always "no update".
 */
public class QBW_SoftwareUpdateManager {

    private static boolean mAppInitLaunch = false;

    /**
     * Marks that the app has just started: the next check is the launch check.
     */
    public static void setAppInitLaunch() {
        mAppInitLaunch = true;
    }

    /**
     * True when a newer release than the installed one is out. updateSiteUrl names the update
     * site ("" for the default one). No update site is reachable, so this is always false, and
     * the launch mark is used up.
     */
    public static boolean getSoftwareUpdateStatus(Context context, String updateSiteUrl) {
        mAppInitLaunch = false;
        return false;
    }
}
