package com.qnapcomm.common.library.sdcard;

/**
 * One mounted storage of the device: its kind, the folder at its root and its volume id. The
 * volume id is the one a document-tree URI names before the ":" ("primary" for the built-in
 * storage, the volume UUID for a removable card).
 */
public class QCL_StorageInfo {

    public enum StorageType {
        InternalSD,
        ExternalSD
    }

    public StorageType mStorageType;
    public String mAbsolutePath;
    public String mUUID;

    public QCL_StorageInfo(StorageType storageType, String absolutePath, String uuid) {
        mStorageType = storageType;
        mAbsolutePath = absolutePath;
        mUUID = uuid;
    }
}
