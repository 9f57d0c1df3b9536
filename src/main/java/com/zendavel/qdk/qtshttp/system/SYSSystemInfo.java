package com.zendavel.qdk.qtshttp.system;

/**
 * Facts about the NAS system that its sign-in reply gives beside the model and firmware.
 */
public class SYSSystemInfo {

    private boolean mHAL = false;

    SYSSystemInfo() {
    }

    /**
     * The NAS manages its disks in storage pools (volumes live in pools and an app may be
     * installed to a chosen volume).
     */
    public boolean isHAL() {
        return mHAL;
    }

    void setHAL(boolean hal) {
        mHAL = hal;
    }
}
