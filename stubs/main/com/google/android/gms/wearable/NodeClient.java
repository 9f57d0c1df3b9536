// Stand-in for the Play services wearable API (com.google.android.gms.wearable), which needs Play services and a paired watch: only the calls the app makes, served by WatchDevice.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
    /** The watch while it is connected, else an empty list. */
    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(WatchDevice.get().connectedNodes());
    }
}
