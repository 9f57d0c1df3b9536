package com.zendavel.qmusic.transferstatus;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide hub that tells the registered screens when the download status of an item, or of
 * all items, changes. Callbacks run on the caller's thread; receivers post to their own handler.
 */
public class DownloadStatusManager {

    public interface Callback {
        void onDownloadStatusUpdated(DownloadTask task, TaskResult result, QCL_AudioEntry item);

        void onAllDownloadStatusUpdated();
    }

    private static DownloadStatusManager sInstance = null;

    private final CopyOnWriteArrayList<Callback> mCallbackList = new CopyOnWriteArrayList<>();

    public static synchronized DownloadStatusManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadStatusManager();
        }
        return sInstance;
    }

    /**
     * Adding the same callback twice keeps one entry.
     */
    public void addCallback(Callback callback) {
        if (callback != null) {
            mCallbackList.addIfAbsent(callback);
        }
    }

    public void removeCallback(Callback callback) {
        mCallbackList.remove(callback);
    }

    /**
     * task may be null when the change did not come from a running task (a deleted file, an item
     * without a task).
     */
    public void onDownloadStatusUpdated(DownloadTask task, TaskResult result, QCL_AudioEntry item) {
        if (item == null) {
            return;
        }
        for (Callback callback : mCallbackList) {
            callback.onDownloadStatusUpdated(task, result, item);
        }
    }

    public void onAllDownloadStatusUpdated() {
        for (Callback callback : mCallbackList) {
            callback.onAllDownloadStatusUpdated();
        }
    }
}
