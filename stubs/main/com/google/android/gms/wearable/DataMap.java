// Stand-in for the Play services wearable API (com.google.android.gms.wearable), which needs Play services and a paired watch: only the calls the app makes, served by WatchDevice.
package com.google.android.gms.wearable;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

/**
 * The values of a data item, kept in a Bundle.
 */
public class DataMap {
    final Bundle mValues = new Bundle();

    public void putInt(String key, int value) {
        mValues.putInt(key, value);
    }

    public void putLong(String key, long value) {
        mValues.putLong(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mValues.putBoolean(key, value);
    }

    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        mValues.putStringArrayList(key, value);
    }

    /** The asset's bytes are kept under the key. */
    public void putAsset(String key, Asset value) {
        mValues.putByteArray(key, value.mData);
    }

    /** The map as sent over the link. */
    byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(mValues);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
