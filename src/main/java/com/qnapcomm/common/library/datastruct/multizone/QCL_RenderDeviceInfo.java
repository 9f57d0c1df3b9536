package com.qnapcomm.common.library.datastruct.multizone;

/**
 * An output the NAS renders to itself or drives over the network (DLNA, AirPlay, Chromecast, its
 * own USB, analog or HDMI audio). The device ID is the renderer's own ID, which commands to the
 * device use instead of the base ID.
 */
public class QCL_RenderDeviceInfo extends QCL_BaseMultizoneInfo {

    private String mDeviceID = "";

    public String getDeviceID() {
        return mDeviceID;
    }

    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }
}
