package com.qnapcomm.common.library.datastruct;

/**
 * A volume, or a storage pool, a station can be installed to: its number (pool ID for a pool) and
 * the label shown to the user.
 */
public class QCL_VolumeInfo {

    private boolean mStoragePool = false;
    private String mVolumeLabel = "";
    private int mVolumeNumber = 0;

    public QCL_VolumeInfo() {
    }

    /**
     * @param storagePool true when the entry stands for a storage pool rather than a volume
     */
    public QCL_VolumeInfo(boolean storagePool) {
        mStoragePool = storagePool;
    }

    public boolean isStoragePool() {
        return mStoragePool;
    }

    public String getVolumeLabel() {
        return mVolumeLabel;
    }

    public void setVolumeLabel(String volumeLabel) {
        mVolumeLabel = volumeLabel;
    }

    public int getVolumeNumber() {
        return mVolumeNumber;
    }

    public void setVolumeNumber(int volumeNumber) {
        mVolumeNumber = volumeNumber;
    }
}
