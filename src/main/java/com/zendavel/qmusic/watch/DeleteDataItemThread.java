package com.zendavel.qmusic.watch;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Removes data items this phone put into the Data Layer for the watch, so the watch no longer
 * shows a queue or a playback status that is gone. Without paths every item of the app is removed;
 * with paths only the items at those paths (for example "/music_playing_list_path").
 * <p>
 * Run on its own thread (start) it waits for each removal to finish, at most a few seconds. Run
 * directly (run) on the main thread it only sends the requests, because waiting for a Task there
 * is not allowed.
 */
public class DeleteDataItemThread extends Thread {
    private static final long WAIT_SECONDS = 5;

    private final Context mContext;
    private final String[] mPaths;

    public DeleteDataItemThread(Context context) {
        this(context, new String[0]);
    }

    public DeleteDataItemThread(Context context, String... paths) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPaths = paths != null ? paths : new String[0];
    }

    @Override
    public void run() {
        DataClient client = Wearable.getDataClient(mContext);
        ArrayList<Task<Integer>> tasks = new ArrayList<>();
        if (mPaths.length == 0) {
            // every item under the root, on any node
            Uri all = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).path("/").build();
            tasks.add(client.deleteDataItems(all, DataClient.FILTER_PREFIX));
        } else {
            for (String path : mPaths) {
                Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).path(path).build();
                tasks.add(client.deleteDataItems(uri, DataClient.FILTER_LITERAL));
            }
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            DebugLog.log("DeleteDataItemThread: " + tasks.size() + " removal(s) sent");
            return;
        }
        for (Task<Integer> task : tasks) {
            try {
                Integer count = Tasks.await(task, WAIT_SECONDS, TimeUnit.SECONDS);
                DebugLog.log("DeleteDataItemThread: removed " + count + " item(s)");
            } catch (ExecutionException | TimeoutException e) {
                DebugLog.log("DeleteDataItemThread: removal failed: " + e);
            } catch (InterruptedException e) {
                DebugLog.log("DeleteDataItemThread: interrupted");
                return;
            }
        }
    }
}
