// Stand-in for the Play services wearable API (com.google.android.gms.wearable), which needs Play services and a paired watch: only the calls the app makes, served by WatchDevice.
package com.google.android.gms.wearable;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The paired watch, as a plain device with state: it is connected or not, sends messages to the
 * phone's listeners (send), and keeps what the phone sends it: the messages ("path text", in
 * order) and the data items (the last values put at each path, until deleted).
 */
public final class WatchDevice implements Node {
    private static final WatchDevice sDevice = new WatchDevice();

    private final List<MessageClient.OnMessageReceivedListener> mListeners = new ArrayList<>();
    private final List<String> mMessages = new ArrayList<>();
    private final Map<String, Bundle> mDataItems = new LinkedHashMap<>();
    private boolean mConnected = true;
    private int mNextRequestId = 1;

    private WatchDevice() {
    }

    public static WatchDevice get() {
        return sDevice;
    }

    @Override
    public String getId() {
        return "watch";
    }

    /** Forgets everything and connects again: a new watch. */
    public synchronized void reset() {
        mListeners.clear();
        mMessages.clear();
        mDataItems.clear();
        mConnected = true;
    }

    public synchronized void setConnected(boolean connected) {
        mConnected = connected;
    }

    /** The watch sends a message to the phone; the phone's listeners get it here and now. */
    public void send(String path, String text) {
        List<MessageClient.OnMessageReceivedListener> listeners;
        final int requestId;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners);
            requestId = mNextRequestId++;
        }
        final byte[] data = text.getBytes();
        MessageEvent event = new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public String toString() {
                return "MessageEvent[" + requestId + ", " + path + "]";
            }
        };
        for (MessageClient.OnMessageReceivedListener listener : listeners)
            listener.onMessageReceived(event);
    }

    /** The messages the phone sent, as "path text", in order. */
    public synchronized List<String> messages() {
        return new ArrayList<>(mMessages);
    }

    /** The values of the data item at path, or null when there is none. */
    public synchronized Bundle dataItem(String path) {
        Bundle values = mDataItems.get(path);
        return values == null ? null : new Bundle(values);
    }

    synchronized void addListener(MessageClient.OnMessageReceivedListener listener) {
        mListeners.add(listener);
    }

    synchronized boolean removeListener(MessageClient.OnMessageReceivedListener listener) {
        return mListeners.remove(listener);
    }

    synchronized List<Node> connectedNodes() {
        List<Node> nodes = new ArrayList<>();
        if (mConnected)
            nodes.add(this);
        return nodes;
    }

    synchronized Task<Integer> receive(String nodeId, String path, byte[] data) {
        if (!mConnected || !getId().equals(nodeId))
            return Tasks.forException(new IllegalStateException("no node " + nodeId));
        mMessages.add(path + " " + new String(data));
        return Tasks.forResult(mNextRequestId++);
    }

    /** Keeps the item as the watch reads it back: the values from the bytes sent. */
    synchronized DataItem put(PutDataRequest request) {
        byte[] bytes = request.getData();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            mDataItems.put(request.mPath, parcel.readBundle(getClass().getClassLoader()));
        } finally {
            parcel.recycle();
        }
        final String path = request.mPath;
        return new DataItem() {
            @Override
            public String toString() {
                return "DataItem[" + path + "]";
            }
        };
    }

    synchronized int delete(String path, boolean prefix) {
        int count = 0;
        for (Iterator<String> it = mDataItems.keySet().iterator(); it.hasNext(); ) {
            String itemPath = it.next();
            if (prefix ? itemPath.startsWith(path) : itemPath.equals(path)) {
                it.remove();
                count++;
            }
        }
        return count;
    }
}
