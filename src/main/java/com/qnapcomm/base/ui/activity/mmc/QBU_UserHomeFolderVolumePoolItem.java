package com.qnapcomm.base.ui.activity.mmc;

/**
 * A place on the NAS where a shared folder can be made: a volume (by its value and label) or a
 * storage pool (by its id), with its space and folder count.
 */
public class QBU_UserHomeFolderVolumePoolItem {
    public static final int TYPE_VOLUME = 0;
    public static final int TYPE_POOL = 1;

    public int type = TYPE_VOLUME;

    // volume
    public String volumeLabel = "";
    public int volumeValue = -1;
    public boolean is_default_volume = false;
    public int FolderCounter = 0;
    public long freeSize = 0;

    // pool
    public int poolID = -1;
    public long capacity_bytes = 0;
    public long freesize_bytes = 0;

    public boolean isVolume() {
        return type == TYPE_VOLUME;
    }
}
