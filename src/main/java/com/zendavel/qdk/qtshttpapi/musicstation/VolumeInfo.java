package com.zendavel.qdk.qtshttpapi.musicstation;

import java.util.ArrayList;

/**
 * Where the NAS can make a new share folder: its volumes and its storage pools.
 */
public class VolumeInfo {
    private final ArrayList<VolumeDetail> mVolumeDetailArrayList = new ArrayList<VolumeDetail>();
    private final ArrayList<PoolDetail> mPoolDetailArrayList = new ArrayList<PoolDetail>();

    public ArrayList<VolumeDetail> getVolumeDetailArrayList() {
        return mVolumeDetailArrayList;
    }

    public ArrayList<PoolDetail> getPoolDetailArrayList() {
        return mPoolDetailArrayList;
    }

    /**
     * One volume: label, the number a new folder is made on, whether it is the default volume,
     * how many share folders it holds and its free space in bytes.
     */
    public static class VolumeDetail {
        private final String mVolumeLabel;
        private final int mVolumeValue;
        private final boolean mIsDefaultVolume;
        private final int mFolderCounter;
        private final long mFreeSize;

        VolumeDetail(String volumeLabel, int volumeValue, boolean isDefaultVolume, int folderCounter, long freeSize) {
            mVolumeLabel = volumeLabel;
            mVolumeValue = volumeValue;
            mIsDefaultVolume = isDefaultVolume;
            mFolderCounter = folderCounter;
            mFreeSize = freeSize;
        }

        public String getVolumeLabel() {
            return mVolumeLabel;
        }

        public int getVolumeValue() {
            return mVolumeValue;
        }

        public boolean getIsDefaultVolume() {
            return mIsDefaultVolume;
        }

        public int getFolderCounter() {
            return mFolderCounter;
        }

        public long getFreeSize() {
            return mFreeSize;
        }
    }

    /**
     * One storage pool: its ID, capacity and free space in bytes.
     */
    public static class PoolDetail {
        private final int mPoolID;
        private final long mCapacityBytes;
        private final long mFreesizeBytes;

        PoolDetail(int poolID, long capacityBytes, long freesizeBytes) {
            mPoolID = poolID;
            mCapacityBytes = capacityBytes;
            mFreesizeBytes = freesizeBytes;
        }

        public int getPoolID() {
            return mPoolID;
        }

        public long getCapacityBytes() {
            return mCapacityBytes;
        }

        public long getFreesizeBytes() {
            return mFreesizeBytes;
        }
    }
}
