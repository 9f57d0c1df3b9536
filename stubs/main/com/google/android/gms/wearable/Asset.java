// Stand-in for the Play services wearable API (com.google.android.gms.wearable), which needs Play services and a paired watch: only the calls the app makes, served by WatchDevice.
package com.google.android.gms.wearable;

/**
 * Bytes sent beside a data item.
 */
public class Asset {
    final byte[] mData;

    private Asset(byte[] data) {
        mData = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone());
    }
}
