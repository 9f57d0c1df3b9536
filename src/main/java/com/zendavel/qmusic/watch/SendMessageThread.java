/*
 * Sends one short text message on a given path to every wearable node currently connected. run()
 * waits for the connected-node query, then sends the message bytes to each node, encoded by
 * getBytes() in the platform default charset. If the node query fails or the thread is
 * interrupted, nothing is sent and the exception is dropped.
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class SendMessageThread extends Thread {
    private Context mContext;
    private String mPath;
    private String mMessage;
    public SendMessageThread(Context context, String path, String message) {
        mContext = context;
        mPath = path;
        mMessage = message;
    }

    @Override
    public void run() {

        Task<List<Node>> wearableList =
                Wearable.getNodeClient(mContext).getConnectedNodes();
        try {
            List<Node> nodes = Tasks.await(wearableList);
            // An empty node list means no watch is connected, and the loop sends nothing.
            for (Node node : nodes) {
                Wearable.getMessageClient(mContext).sendMessage(node.getId(), mPath,
                        mMessage.getBytes());
            }
        } catch (ExecutionException exception) {

        } catch (InterruptedException exception) {
        }
    }
}
