package com.zendavel.qmusic.transferstatus;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.qnapcomm.common.library.database.QCL_UploadDatabaseManager;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.definevalue.QCL_FileTransferPolicy;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the upload tasks stored in the transfer task database ("qmusic_db", upload table) while
 * the app runs, runs the waiting ones (status 0) one at a time, and publishes their counts through
 * TransferStatusUtil.setUploadInfo. Started and bound by TransferStatusUtil.startUploadService.
 */
public class UploadService extends Service {

    private static final String DATABASE_NAME = "qmusic_db";
    private static final int DATABASE_VERSION = 4;
    private static final String TABLE_NAME = "uploadinfotable";

    private final IBinder mBinder = new UploadServiceBinder();
    private final CopyOnWriteArrayList<UploadTask> mUploadTaskList = new CopyOnWriteArrayList<>();
    private final ExecutorService mUploadThread = Executors.newSingleThreadExecutor();
    /**
     * Gives the tasks the app's context, as the sync-folder upload's manager gives its tasks.
     */
    private QsyncUploadTaskManager mTaskManager = null;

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
        mTaskManager = new QsyncUploadTaskManager(getApplicationContext());
        try {
            TransferTaskDatabaseManager dbManager = new TransferTaskDatabaseManager(this, TransferTaskDatabaseManager.DATABASE_TYPE_UPLOAD);
            ArrayList<UploadTask> storedTasks = dbManager.queryAllUploadTask();
            mUploadTaskList.addAll(storedTasks);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        publishUploadInfo();
        uploadWaitingTasks();
    }

    @Override
    public void onDestroy() {
        mUploadThread.shutdownNow();
        super.onDestroy();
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
     * The upload list as the transfer list shows it: a header (list type 1) and the incomplete
     * tasks (list type 0), then a header (list type 2) and the completed ones (status 2 done or 6
     * skipped, list type 3). A header is left out when its section is empty.
     */
    public synchronized ArrayList<QCL_AudioEntry> getUploadList() {
        ArrayList<QCL_AudioEntry> incompleteList = new ArrayList<>();
        ArrayList<QCL_AudioEntry> completedList = new ArrayList<>();
        for (UploadTask task : mUploadTaskList) {
            QCL_AudioEntry item = task.getFileItem();
            if (item == null) {
                continue;
            }
            if (isCompleted(item.getTransferStatus())) {
                item.setListType(3);
                completedList.add(item);
            } else {
                item.setListType(0);
                incompleteList.add(item);
            }
        }
        ArrayList<QCL_AudioEntry> uploadList = new ArrayList<>();
        if (incompleteList.size() > 0) {
            QCL_AudioEntry header = new QCL_AudioEntry();
            header.setListType(1);
            uploadList.add(header);
            uploadList.addAll(incompleteList);
        }
        if (completedList.size() > 0) {
            QCL_AudioEntry header = new QCL_AudioEntry();
            header.setListType(2);
            uploadList.add(header);
            uploadList.addAll(completedList);
        }
        return uploadList;
    }

    /**
     * True while some task is not completed.
     */
    public synchronized boolean isWorking() {
        for (UploadTask task : mUploadTaskList) {
            if (task.getFileItem() != null && !isCompleted(task.getFileItem().getTransferStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every task that is not completed waits again (status 0).
     */
    public synchronized void startAllIncompletedTasks() {
        for (UploadTask task : mUploadTaskList) {
            if (task.getFileItem() != null && !isCompleted(task.getFileItem().getTransferStatus())) {
                task.getFileItem().setTransferStatus(0);
                updateTaskInDatabase(task, null, null);
            }
        }
        publishUploadInfo();
        uploadWaitingTasks();
    }

    /**
     * As startAllIncompletedTasks, and the tasks may use mobile data (network policy 0).
     */
    public synchronized void startAllIncompletedTasksForce3G() {
        for (UploadTask task : mUploadTaskList) {
            if (task.getFileItem() != null && !isCompleted(task.getFileItem().getTransferStatus())) {
                task.getFileItem().setTransferStatus(0);
                task.setNetworkPolicy(0);
                updateTaskInDatabase(task, "network_policy", "0");
            }
        }
        publishUploadInfo();
        uploadWaitingTasks();
    }

    /**
     * Skipped tasks (status 6) wait again, now overwriting the file on the server.
     */
    public synchronized void startAllOverwriteSkippedTasks() {
        for (UploadTask task : mUploadTaskList) {
            if (task.getFileItem() != null && task.getFileItem().getTransferStatus() == 6) {
                task.getFileItem().setTransferStatus(0);
                task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                updateTaskInDatabase(task, "overwrite_policy", Integer.toString(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE));
            }
        }
        publishUploadInfo();
        uploadWaitingTasks();
    }

    /**
     * Every task that is not completed stops (status 5); the running one is cancelled.
     */
    public synchronized void stopAllTasks() {
        for (UploadTask task : mUploadTaskList) {
            if (task.getFileItem() != null && !isCompleted(task.getFileItem().getTransferStatus())) {
                if (task.getFileItem().getTransferStatus() == 1)
                    task.cancel();
                task.getFileItem().setTransferStatus(5);
                updateTaskInDatabase(task, null, null);
            }
        }
        publishUploadInfo();
    }

    public synchronized void removeAllTasks() {
        for (UploadTask task : mUploadTaskList) {
            deleteTaskFromDatabase(task);
        }
        mUploadTaskList.clear();
        publishUploadInfo();
    }

    public synchronized void removeAllCompletedTasks() {
        for (UploadTask task : mUploadTaskList) {
            if (task.getFileItem() == null || isCompleted(task.getFileItem().getTransferStatus())) {
                deleteTaskFromDatabase(task);
                mUploadTaskList.remove(task);
            }
        }
        publishUploadInfo();
    }

    private static boolean isCompleted(int status) {
        return status == 2 || status == 6;
    }

    /**
     * The task of this upload list entry, null when it has none.
     */
    public UploadTask getTask(QCL_AudioEntry item) {
        for (UploadTask task : mUploadTaskList) {
            if (task.getFileItem() == item) {
                return task;
            }
        }
        return null;
    }

    /**
     * Runs the waiting tasks on the upload thread, each as the sync-folder upload runs its task
     * (network and overwrite rules included): status 1 while it runs (a stored 1 waits again on
     * the next start), then the status its run ends with.
     */
    private void uploadWaitingTasks() {
        mUploadThread.execute(new Runnable() {
            @Override
            public void run() {
                UploadTask task;
                while ((task = nextWaitingTask()) != null) {
                    task.call();
                    synchronized (UploadService.this) {
                        task.getFileItem().setTransferStatus(task.getStatus());
                        updateTaskInDatabase(task, null, null);
                        publishUploadInfo();
                    }
                }
            }
        });
    }

    private synchronized UploadTask nextWaitingTask() {
        for (UploadTask task : mUploadTaskList) {
            if (task.getFileItem() != null && task.getFileItem().getTransferStatus() == 0) {
                task.setManager(mTaskManager);
                task.getFileItem().setTransferStatus(1);
                updateTaskInDatabase(task, null, null);
                publishUploadInfo();
                return task;
            }
        }
        return null;
    }

    /**
     * Writes the task's status (and one more column when given) to its row (the task's row ID).
     */
    private void updateTaskInDatabase(UploadTask task, String column, String value) {
        ContentValues values = new ContentValues();
        values.put("task_status", Integer.toString(task.getFileItem().getTransferStatus()));
        if (column != null) {
            values.put(column, value);
        }
        QCL_UploadDatabaseManager dbManager = new QCL_UploadDatabaseManager(this, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            dbManager.getWritableDatabase().update(TABLE_NAME, values, "_id=?", new String[]{task.getRowId()});
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            dbManager.close();
        }
    }

    private void deleteTaskFromDatabase(UploadTask task) {
        QCL_UploadDatabaseManager dbManager = new QCL_UploadDatabaseManager(this, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            dbManager.getWritableDatabase().delete(TABLE_NAME, "_id=?", new String[]{task.getRowId()});
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            dbManager.close();
        }
    }

    /**
     * Total and completed (status 2 done or 6 skipped) counts; the service keeps no auto uploads,
     * so both auto counts are 0.
     */
    void publishUploadInfo() {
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
