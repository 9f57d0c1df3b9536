package com.zendavel.qdk.qtshttp.system.storagesnapshots;

/**
 * One storage pool of a NAS whose volumes live in pools (an app is installed to a pool there).
 */
public class StorageSnapshotsPoolInfo {

    private final int mPoolID;

    public StorageSnapshotsPoolInfo(int poolID) {
        mPoolID = poolID;
    }

    public int getPoolID() {
        return mPoolID;
    }
}
