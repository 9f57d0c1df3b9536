package com.qnapcomm.common.library.datastruct.multizone;

/**
 * A Bluetooth speaker known to the NAS, with its state as the NAS reports it. All values are text
 * as reported: pairing and connection are "Yes" or "No", playing is "Yes" or "No", the last played
 * time is in seconds, volume, repeat and shuffle modes are numbers. Text starts as "".
 */
public class QCL_BluetoothDeviceInfo extends QCL_BaseMultizoneInfo {

    private String mAdapterId = "";
    private String mDeviceID = "";
    private String mPaired = "";
    private String mConnected = "";
    private String mSourcePath = "";
    private String mVolume = "";
    private String mLastPlayedTime = "";
    private String mPlaying = "";
    private String mRepeatMode = "";
    private String mShuffleMode = "";

    public QCL_BluetoothDeviceInfo() {
    }

    /**
     * Takes over every value, base values included, of another device info; null changes nothing.
     */
    public void setBluetoothDeviceInfo(QCL_BluetoothDeviceInfo info) {
        if (info == null) {
            return;
        }
        setBaseDeviceName(info.getBaseDeviceName());
        setBaseDeviceID(info.getBaseDeviceID());
        setBaseDeviceType(info.getBaseDeviceType());
        mAdapterId = info.mAdapterId;
        mDeviceID = info.mDeviceID;
        mPaired = info.mPaired;
        mConnected = info.mConnected;
        mSourcePath = info.mSourcePath;
        mVolume = info.mVolume;
        mLastPlayedTime = info.mLastPlayedTime;
        mPlaying = info.mPlaying;
        mRepeatMode = info.mRepeatMode;
        mShuffleMode = info.mShuffleMode;
    }

    /**
     * ID of the NAS's Bluetooth adapter the device is reached through.
     */
    public String getAdapterId() {
        return mAdapterId;
    }

    public void setAdapterId(String adapterId) {
        mAdapterId = adapterId;
    }

    /**
     * The device's own ID (its MAC address).
     */
    public String getDeviceID() {
        return mDeviceID;
    }

    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    public String getPaired() {
        return mPaired;
    }

    public void setPaired(String paired) {
        mPaired = paired;
    }

    public String getConnected() {
        return mConnected;
    }

    public void setConnected(String connected) {
        mConnected = connected;
    }

    /**
     * The file the device is playing.
     */
    public String getSourcePath() {
        return mSourcePath;
    }

    public void setSourcePath(String sourcePath) {
        mSourcePath = sourcePath;
    }

    public String getVolume() {
        return mVolume;
    }

    public void setVolume(String volume) {
        mVolume = volume;
    }

    public String getLastPlayedTime() {
        return mLastPlayedTime;
    }

    public void setLastPlayedTime(String lastPlayedTime) {
        mLastPlayedTime = lastPlayedTime;
    }

    public String getPlaying() {
        return mPlaying;
    }

    public void setPlaying(String playing) {
        mPlaying = playing;
    }

    public String getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(String repeatMode) {
        mRepeatMode = repeatMode;
    }

    public String getShuffleMode() {
        return mShuffleMode;
    }

    public void setShuffleMode(String shuffleMode) {
        mShuffleMode = shuffleMode;
    }
}
