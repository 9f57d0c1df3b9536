// Stand-in for the help-desk portal library (opens a support ticket with the device details): no portal is reachable, so start only logs what a ticket would carry.
package com.zendavel.helpdesk;

import android.content.Context;
import android.util.Log;

/**
 * A support request for the help desk of the given app: the NAS's firmware, model and display
 * model go with it. No help-desk portal is reachable here, so start opens nothing and only logs
 * the request.
 */
public class QHL_CustomerPortal {

    private static final String TAG = "QHL_CustomerPortal";

    private final int mAppType;
    private String mFirmware = "";
    private String mNasModel = "";
    private String mNasDisplay = "";

    public QHL_CustomerPortal(int appType) {
        mAppType = appType;
    }

    public void setFirmware(String firmware) {
        mFirmware = firmware;
    }

    public void setNasModel(String nasModel) {
        mNasModel = nasModel;
    }

    public void setNasDisplay(String nasDisplay) {
        mNasDisplay = nasDisplay;
    }

    public void start(Context context) {
        Log.i(TAG, "help desk not reachable; request for app " + mAppType + ", NAS " + mNasDisplay
                + " (" + mNasModel + "), firmware " + mFirmware);
    }
}
