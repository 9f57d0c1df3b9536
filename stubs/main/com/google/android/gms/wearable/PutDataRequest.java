// Stand-in for the Play services wearable API (com.google.android.gms.wearable), which needs Play services and a paired watch: only the calls the app makes, served by WatchDevice.
package com.google.android.gms.wearable;

/**
 * A data item to be put: its path, its values and whether it is sent at once.
 */
public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";

    final String mPath;
    final DataMap mDataMap;
    boolean mUrgent;

    PutDataRequest(String path, DataMap dataMap) {
        mPath = path;
        mDataMap = dataMap;
    }

    /** The serialized values. */
    public byte[] getData() {
        return mDataMap.toByteArray();
    }

    public PutDataRequest setUrgent() {
        mUrgent = true;
        return this;
    }

    @Override
    public String toString() {
        return "PutDataRequest[uri=" + WEAR_URI_SCHEME + ":" + mPath + ", urgent=" + mUrgent + "]";
    }
}
