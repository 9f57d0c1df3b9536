// Stand-in for the Play services wearable API (com.google.android.gms.wearable), which needs Play services and a paired watch: only the calls the app makes, served by WatchDevice.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Data items shared with the watch, one per path.
 */
public class DataClient {
    public static final int FILTER_LITERAL = 0;
    public static final int FILTER_PREFIX = 1;

    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Tasks.forResult(WatchDevice.get().put(request));
    }

    /** Removes the item at the uri's path (FILTER_LITERAL) or every item under it (FILTER_PREFIX); returns how many. */
    public Task<Integer> deleteDataItems(Uri uri, int filterType) {
        return Tasks.forResult(WatchDevice.get().delete(uri.getPath(), filterType == FILTER_PREFIX));
    }
}
