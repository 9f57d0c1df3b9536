package com.zendavel.qmusic.transferstatus;

import android.os.Handler;
import android.os.Looper;

import com.zendavel.qmusic.R;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The work the app runs in the background: the downloads of the download service, the uploads of
 * the upload service and the auto uploads of the sync-folder upload manager, read afresh on each
 * call. While status updates run, the list is read again every second and each listener is told
 * of every task that appeared, changed or went since the last reading.
 */
public class BackgroundTaskManager {

    private static final int UPDATE_INTERVAL = 1000;

    private static BackgroundTaskManager sInstance = null;

    private final List<StatusUpdateListener> mListenerList = new CopyOnWriteArrayList<StatusUpdateListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ArrayList<BackgroundTask> mLastTaskList = new ArrayList<BackgroundTask>();
    private boolean mIsUpdating = false;

    private final Runnable mUpdateStatusRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayList<BackgroundTask> taskList = getTaskList();
            for (BackgroundTask task : taskList) {
                if (!mLastTaskList.contains(task)) {
                    notifyUpdate(task);
                }
            }
            for (BackgroundTask task : mLastTaskList) {
                if (!taskList.contains(task)) {
                    notifyUpdate(task);
                }
            }
            mLastTaskList = taskList;
            if (mIsUpdating) {
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    public static synchronized BackgroundTaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new BackgroundTaskManager();
        }
        return sInstance;
    }

    /**
     * Downloads, then uploads, then auto uploads; section headers of the transfer lists are left
     * out.
     */
    public ArrayList<BackgroundTask> getTaskList() {
        ArrayList<BackgroundTask> taskList = new ArrayList<BackgroundTask>();
        DownloadManager downloadManager = DownloadManager.getInstance();
        DownloadService downloadService = downloadManager != null ? downloadManager.getDownloadService() : null;
        if (downloadService != null) {
            for (QCL_AudioEntry item : downloadService.getDownloadList()) {
                if (!isHeader(item.getListType())) {
                    int status = item.getTransferStatus();
                    String name = item.getDestFileName().isEmpty() ? item.getName() : item.getDestFileName();
                    taskList.add(new BackgroundTask(name, R.string.i18_download, TransferListItemAdapter.getStatusStringId(status, false),
                            status == 4 ? Math.max(downloadService.getProgress(item), 0) : -1));
                }
            }
        }
        UploadService uploadService = TransferStatusUtil.getUploadService();
        if (uploadService != null) {
            for (QCL_AudioEntry item : uploadService.getUploadList()) {
                if (!isHeader(item.getListType())) {
                    UploadTask task = uploadService.getTask(item);
                    taskList.add(new BackgroundTask(item.getName(), R.string.i18_upload, TransferListItemAdapter.getStatusStringId(item.getTransferStatus(), true),
                            item.getTransferStatus() == 1 && task != null ? task.getProgress() : -1));
                }
            }
        }
        for (QsyncUploadTask task : QsyncUploadTaskManager.getTaskList()) {
            taskList.add(new BackgroundTask(TransferStatusUtil.getFileName(task.getLocalFileName()), R.string.i18_auto_upload,
                    TransferListItemAdapter.getStatusStringId(task.getStatus(), true), task.getStatus() == 10 ? task.getProgress() : -1));
        }
        return taskList;
    }

    public int getTotalTaskCount() {
        return getTaskList().size();
    }

    /**
     * Adding a listener twice keeps one entry.
     */
    public void setStatusUpdateListener(StatusUpdateListener listener, boolean isAdd) {
        if (!isAdd) {
            mListenerList.remove(listener);
        } else if (!mListenerList.contains(listener)) {
            mListenerList.add(listener);
        }
    }

    /**
     * Takes the current list as the starting point and reads it again every second.
     */
    public void startUpdateStatus() {
        if (!mIsUpdating) {
            mIsUpdating = true;
            mLastTaskList = getTaskList();
            mHandler.postDelayed(mUpdateStatusRunnable, UPDATE_INTERVAL);
        }
    }

    public void stopUpdateStatus() {
        mIsUpdating = false;
        mHandler.removeCallbacks(mUpdateStatusRunnable);
    }

    private void notifyUpdate(BackgroundTask task) {
        for (StatusUpdateListener listener : mListenerList) {
            listener.onUpdate(task);
        }
    }

    private static boolean isHeader(int listType) {
        return listType == 1 || listType == 2 || listType == 5;
    }
}
