package com.zendavel.qmusic.transferstatus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the upload tasks stored in the transfer task database ("qmusic_db", upload table) while
 * the app runs, and publishes their counts through TransferStatusUtil.setUploadInfo. Started and
 * bound by TransferStatusUtil.startUploadService.
 */
public class UploadService extends Service {

    private final IBinder mBinder = new UploadServiceBinder();
    private final CopyOnWriteArrayList<UploadTask> mUploadTaskList = new CopyOnWriteArrayList<>();

    public class UploadServiceBinder extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            TransferTaskDatabaseManager dbManager = new TransferTaskDatabaseManager(this, TransferTaskDatabaseManager.DATABASE_TYPE_UPLOAD);
            ArrayList<UploadTask> storedTasks = dbManager.queryAllUploadTask();
            mUploadTaskList.addAll(storedTasks);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        publishUploadInfo();
    }

    /**
     * True when a stored upload task goes to this server (matched by unique ID).
     */
    public synchronized boolean hasTasks(QCL_Server server) {
        if (server == null || server.getUniqueID() == null) {
            return false;
        }
        for (UploadTask task : mUploadTaskList) {
            QCL_Server taskServer = task.getServer();
            if (taskServer != null && server.getUniqueID().equals(taskServer.getUniqueID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Total and completed (status 2 done or 6 skipped) counts; the service keeps no auto uploads,
     * so both auto counts are 0.
     */
    private void publishUploadInfo() {
        int total = mUploadTaskList.size();
        int completed = 0;
        for (UploadTask task : mUploadTaskList) {
            if (task.getFileItem() != null) {
                int status = task.getFileItem().getTransferStatus();
                if (status == 2 || status == 6) {
                    completed++;
                }
            }
        }
        TransferStatusUtil.setUploadInfo(Integer.toString(total), Integer.toString(completed), "0", "0");
    }
}
