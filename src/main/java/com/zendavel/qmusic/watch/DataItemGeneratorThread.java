/*
 * Builds a data map in a subclass and publishes it to the wearable data layer on its own
 * background thread. run() asks initDataMap() for the request and converts it to a PutDataRequest.
 * When the serialized payload reaches 100000 bytes, those bytes are wrapped in an Asset stored
 * under getPath() instead. The request is then marked urgent, and the thread blocks until the put
 * finishes, logging either the stored item or the failure.
 */
package com.zendavel.qmusic.watch;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.qnapcomm.debugtools.DebugLog;

import java.util.concurrent.ExecutionException;

public abstract class DataItemGeneratorThread  extends Thread{
    protected Context mAppContext = null;
    public DataItemGeneratorThread(Context context)
    {
        mAppContext = context;
    }

    /**
     * Base path for subclasses that do not override it; run() reads it only when building the
     * asset fallback for an oversized payload.
     */
    public String getPath()
    {
        return "";
    }
    @Override
    public void run() {
        super.run();

        DataClient client = Wearable.getDataClient(mAppContext);
        PutDataRequest request = null;
        request = initDataMap().asPutDataRequest();
        DebugLog.log("Generating DataItem: " + request);
        if (request.getData().length >= 100000) { // large payloads are sent as an asset
            DebugLog.log("list size > 1000 DataItem: " + request);
            // The replacement request carries only the asset, so the receiver gets the original
            // map's bytes under the large-data key rather than the individual keys.
            PutDataMapRequest asset_request = PutDataMapRequest.create(getPath());
            Asset asset = Asset.createFromBytes(request.getData());
            asset_request.getDataMap().putAsset("watch_asset_key_large_data", asset);
            request = asset_request.asPutDataRequest();
        }
        request.setUrgent();

        Task<DataItem> putDataTask = client.putDataItem(request);

        try {
            // Tasks.await blocks the calling thread and must not run on the main thread, which is
            // why the put is done inside this worker's run().
            DataItem item = Tasks.await(putDataTask);

            DebugLog.log("DataItem saved: " + item);
        } catch (ExecutionException exception) {
            DebugLog.log("Task failed: " + exception);

        } catch (InterruptedException exception) {
            DebugLog.log("Interrupt occurred: " + exception);
        }
    }

    /**
     * Called once per run() on the worker thread; the returned map becomes the data item, or the
     * asset bytes when it is too large.
     */
    abstract protected PutDataMapRequest initDataMap();
}
