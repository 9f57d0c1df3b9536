// Stand-in for the Play services wearable API (com.google.android.gms.wearable), which needs Play services and a paired watch: only the calls the app makes, served by WatchDevice.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Messages between the phone and the watch: listeners get what the watch sends, and what the
 * phone sends is kept by the watch.
 */
public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        WatchDevice.get().addListener(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(WatchDevice.get().removeListener(listener));
    }

    /** Returns the request id of the message, as the real client does. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return WatchDevice.get().receive(nodeId, path, data);
    }
}
