package com.zendavel.qdk.qtshttp.system.storagesnapshots;

/**
 * One volume of the NAS.
 */
public class SYSVolumeInfo {

    private final int mVolumeNumber;
    private final String mVolumeLabel;
    private final int mVolumeStatus;

    public SYSVolumeInfo(int volumeNumber, String volumeLabel, int volumeStatus) {
        mVolumeNumber = volumeNumber;
        mVolumeLabel = volumeLabel;
        mVolumeStatus = volumeStatus;
    }

    public int getVolumeNumber() {
        return mVolumeNumber;
    }

    public String getVolumeLabel() {
        return mVolumeLabel;
    }

    /**
     * 0 or more: ready; below 0: not usable (e.g. degraded, not mounted).
     */
    public int getVolumeStatus() {
        return mVolumeStatus;
    }
}
