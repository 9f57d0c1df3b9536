// Stand-in for the Play services wearable API (com.google.android.gms.wearable), which needs Play services and a paired watch: only the calls the app makes, served by WatchDevice.
package com.google.android.gms.wearable;

/**
 * A message the watch sent to the phone.
 */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    int getRequestId();
}
