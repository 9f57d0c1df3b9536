package com.qnapcomm.common.library.datastruct.multizone;

/**
 * What every output device the NAS can play to has: a name, an ID and a type such as
 * "Nas dlna device", "Nas Airplay device", "Nas chromecast device", "Nas bluetooth device",
 * "Nas usb device", "Nas analog device" or "Nas alsa hdmi device". Text starts as "".
 */
public class QCL_BaseMultizoneInfo {

    private String mBaseDeviceName = "";
    private String mBaseDeviceID = "";
    private String mBaseDeviceType = "";

    public String getBaseDeviceName() {
        return mBaseDeviceName;
    }

    public void setBaseDeviceName(String baseDeviceName) {
        mBaseDeviceName = baseDeviceName;
    }

    public String getBaseDeviceID() {
        return mBaseDeviceID;
    }

    public void setBaseDeviceID(String baseDeviceID) {
        mBaseDeviceID = baseDeviceID;
    }

    public String getBaseDeviceType() {
        return mBaseDeviceType;
    }

    public void setBaseDeviceType(String baseDeviceType) {
        mBaseDeviceType = baseDeviceType;
    }
}
