/*
 * Runs the song download queue as a bound Android service. Each queued item has a DownloadTask,
 * and both live in static collections shared by every instance. A handler thread picks the newest
 * waiting item whenever the queue changes or a task ends. It submits that item to a one-thread
 * pool for manual downloads or to another for auto downloads, so at most one of each kind runs at
 * a time. A finished task reports to update(), which sets the item's status, records finished
 * songs, frees the slot and asks for the next item. Bulk start, stop, pause and remove requests
 * run in turn on a second handler thread, and status changes are written to the transfer task
 * database so that INIT can rebuild the queue.
 */
package com.zendavel.qmusic.transferstatus;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.DefineValue;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.definevalue.QCL_FileTransferPolicy;
import com.qnapcomm.common.library.util.QCL_FileSizeConvert;
import com.qnapcomm.common.library.util.QCL_MessageEvent;
import com.qnapcomm.debugtools.DebugLog;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Every DownloadTask created here registers this service as its observer, so update() receives
 * each task's TaskResult when the task reports.
 */
public class DownloadService extends Service implements Observer {
    private static final String DATABASE_NAME    = "qmusic_db";
    private static final int DATABASE_VERSION    = 4;
    /**
     * What codes for mHandler: INIT builds the pools and reloads the saved tasks, DEINIT shuts
     * everything down and ends the thread, and MANAGE_DOWNLOAD_QUEUE starts the next waiting
     * items.
     */
    public static final int INIT = 0;
    public static final int DEINIT = 1;
    public static final int MANAGE_DOWNLOAD_QUEUE = 2;
    public static final int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = 1;
    /**
     * One thread per pool is what limits downloads to one manual and one auto download at a time;
     * more tasks submitted to a pool wait in that pool's queue.
     */
    public static final int DEFAULT_THREAD_POOL_SIZE = 1;

    /**
     * Filled with base name, number and extension, so "song", 2 and ".mp3" give "song(2).mp3".
     */
    private static final String RENAME_DUPLICATE_FILE_FORMAT = "%s(%d)%s";

    /**
     * What codes for mStatusHandler. Each public bulk request posts one of these, so those
     * requests run one after another on the status thread rather than on the caller's thread.
     */
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
    private static final int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 1;
    private static final int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 8;
    private static final int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 2;
    private static final int STATUS_STOP_ALL_TASKS = 3;
    private static final int STATUS_PAUSE_ALL_TASKS = 4;
    private static final int STATUS_REMOVE_ALL_COMPLETED_TASKS = 5;
    private static final int STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 6;
    private static final int STATUS_REMOVE_ALL_TASKS = 7;
    private static final int STATUS_REMOVE_ALL_SERVER_TASKS = 9;
    private static final int STATUS_CANCEL_ALL_RUNNING_TASKS = 10;
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 11;

    /**
     * Created on INIT and shut down on DEINIT; startTask picks the pool by the task's auto flag.
     */
    private static ThreadPoolExecutor mManualDlThreadPool;
    private static ThreadPoolExecutor mAutoDlThreadPool;
    /**
     * Static, so the queue and the maps below are shared by every instance of the service and
     * survive until DEINIT clears them. Items are kept in the order they were added.
     * CopyOnWriteArrayList iterators walk a snapshot, so the scans below see no change made while
     * they loop.
     */
    private static CopyOnWriteArrayList<QCL_AudioEntry> mDownloadList = new CopyOnWriteArrayList<>(new ArrayList<QCL_AudioEntry>());
    /**
     * The task of every queued item, whatever its status. An item with no entry here is left out
     * of the display list, the counts and the older position lists.
     */
    private static ConcurrentHashMap<QCL_AudioEntry, DownloadTask> mFileItemToTaskMap = new ConcurrentHashMap<>();
    /**
     * Items whose task was submitted to a pool and not yet taken out by update(), stopItem,
     * pauseItemWithWifiOnly, removeItem or a bulk removal. manageDownloadQueue reads it to decide
     * which pool is busy.
     */
    private static ConcurrentHashMap<QCL_AudioEntry, DownloadTask> mActiveTaskMap = new ConcurrentHashMap<>();
    /**
     * Future of each submitted task, kept so that a stop or a remove can cancel the running
     * download with interruption.
     */
    private static ConcurrentHashMap<DownloadTask, Future<TaskResult>> mActiveFutureTaskMap = new ConcurrentHashMap<>();

    public static int NF_ID = 2;
    /**
     * Counters rebuilt by each notificationInfo pass and read by the getters and by
     * getDownloadStatusInfo. Between passes they can lag behind the list.
     */
    private static int mTotal = 0;
    private static int mCompleted = 0;
    private static int mFailed  = 0;
    private static int mWaiting  = 0;
    private static int mIncomplete  = 0;
    /**
     * Written by getDownloadTransferRate with one active task's average speed.
     */
    private static float mTransferRate  = 0.0f;

    /**
     * Index into QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS. It rises
     * by one with each automatic retry, up to the last entry, and drops back to 0 whenever an item
     * is added.
     */
    private static int mRetryThresholdIndex = 0;
    /**
     * False while INIT runs and after DEINIT; MANAGE_DOWNLOAD_QUEUE does nothing while it is
     * false.
     */
    private static boolean mIsInitialized = false;
    /**
     * Set by stopCurrentRunningTaskAndThread to hold the queue, so that MANAGE_DOWNLOAD_QUEUE
     * messages are ignored. INIT and startAllIncompletedNotStopTasksAndThread clear it.
     */
    private static boolean mIsAppPauseThread = false;

    /**
     * Runs INIT, DEINIT and every queue pass posted through mHandler one message at a time, so two
     * such passes never overlap.
     */
    private static HandlerThread mHandlerThread = null;
    private static Handler mHandler = null;

    /**
     * Runs the bulk actions posted by the public start, stop, pause and remove methods.
     */
    private static HandlerThread mStatusHandlerThread = null;
    private static Handler mStatusHandler = null;

    private final IBinder    mBinder = new DownloadServiceBinder();
    /**
     * Uptime in milliseconds when an item was last started or when failed items were last reset.
     * manageDownloadQueue measures the wait before an automatic retry from this value.
     */
    private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
    private Context mAppContext = null;

    /**
     * Guard shared by the bulk actions. Each action clears it on entry and sets it again when
     * done, and a call that finds it false returns without doing anything. A request that arrives
     * during another action is therefore dropped, not queued.
     */
    private boolean mPreviousActionCompleted = true;
    private int mIncompleteAutoDlCount = 0;
    private int mIncompleteManualDlCount = 0;
    /**
     * The item most recently picked for each pool by manageDownloadQueue, or null when that pool
     * was busy or had nothing waiting.
     */
    private QCL_AudioEntry mDownloadingManualDlItem = null;
    private QCL_AudioEntry mDownloadingAutoDlItem = null;

    /**
     * Listeners that get the incomplete count and a transfer rate. CopyOnWriteArrayList lets a
     * listener be added or removed while the list is being walked.
     */
    private List<OnDownloadTransferListener> mOnDownloadTransferListenerList = new CopyOnWriteArrayList<>();

    /**
     * startTask gives this to each running task. On every report it passes the task's rate on to
     * each registered listener, together with the incomplete count from the last notificationInfo
     * pass.
     */
    private DownloadTask.OnDownloadTaskListener mOnDownloadTaskListener = new DownloadTask.OnDownloadTaskListener() {
        @Override
        public void onDownloadTask(float transferRate) {
            if(mOnDownloadTransferListenerList.size() > 0) {
                for (OnDownloadTransferListener listener : mOnDownloadTransferListenerList) {
                    if(listener != null){
                        listener.onDownloadTransfer(mIncomplete, transferRate);
                    }
                }
            }
        }
    };

    /**
     * Returned from onBind so that a bound client can call this service's methods directly.
     */
    public class DownloadServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Receives the number of items that are neither done nor skipped, and a transfer rate.
     */
    public interface OnDownloadTransferListener {
        void onDownloadTransfer(int incompleteCount, float speed);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Starts the queue thread and posts INIT to it. It then makes sure the static status thread
     * exists and attaches a new status handler to it. An exception is only logged.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mAppContext = getApplicationContext();

        try {
            mHandlerThread = new HandlerThread("DownloadServiceHandlerThread");
            mHandlerThread.start();

            mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(final Message msg) {
                    switch (msg.what) {
                        case INIT:
                            // Cleared while the pools are rebuilt, so that no queue pass acts on a
                            // half-built state.
                            mIsInitialized = false;

                            try {
                                // Two one-thread pools, so manual and auto downloads wait in
                                // separate queues and never block each other.
                                mManualDlThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
                                mAutoDlThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
                                // Handled on this same thread only after INIT returns, by which
                                // point mIsInitialized is true again.
                                mHandler.sendEmptyMessage(MANAGE_DOWNLOAD_QUEUE);

                                // Reloads the saved tasks from the transfer task database. Each
                                // one goes through the private addDownloadItem with its stored
                                // policies and auto flag, so its item gets a task and a place in
                                // the list but keeps the status it was saved with.
                                TransferTaskDatabaseManager dbManager = new TransferTaskDatabaseManager(DownloadService.this, 1);
                                List<DownloadTask> downloadTaskList =  dbManager.queryAllDownloadTask();

                                for (DownloadTask downloadTask : downloadTaskList ) {
                                    addDownloadItem(downloadTask.getServer(), downloadTask.getFileItem(), downloadTask.getFileItem().getPath(),
                                            downloadTask.getNetworkPolicy(), downloadTask.getOverwritePolicy(), downloadTask.isAutoDownload(), null);
                                }

                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                            // Set even when loading threw, so the queue still runs with whatever
                            // was reloaded before the failure.
                            mIsInitialized = true;
                            mIsAppPauseThread = false;
                            notifyTaskManagerThread();

                            break;

                        case DEINIT:
                            try {
                                mIsInitialized = false;
                                mIsAppPauseThread = false;

                                // shutdownNow interrupts the running downloads and drops the ones
                                // still queued in each pool.
                                mManualDlThreadPool.shutdownNow();
                                mAutoDlThreadPool.shutdownNow();

                                // The static state is cleared so that a later INIT rebuilds the
                                // queue from the database alone.
                                mDownloadList.clear();
                                mFileItemToTaskMap.clear();
                                mActiveFutureTaskMap.clear();
                                // Listeners are detached before mActiveTaskMap is cleared, because
                                // once it is cleared the running tasks can no longer be reached
                                // from here.
                                resetDownloadTaskListener();
                                mActiveTaskMap.clear();

                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                            // The next onCreate starts a new handler thread.
                            Looper.myLooper().quit();
                            break;

                        case MANAGE_DOWNLOAD_QUEUE:
                            // A message that arrives during INIT or while the queue is held does
                            // nothing and is not retried. Later events send new ones.
                            if (mIsInitialized && !mIsAppPauseThread) {
                                manageDownloadQueue();
                            }
                            break;
                    }

                    return true;
                }
            });

            if(mHandlerThread != null) {
                // INIT is posted as soon as the handler exists, so reloading the saved tasks
                // happens off the main thread.
                mHandler.sendEmptyMessage(INIT);
            }

            // The status thread is static and created only once. A later instance reuses the one
            // already running, with a handler of its own.
            if(mStatusHandlerThread == null) {
                mStatusHandlerThread = new HandlerThread("DownloadServiceStatusHandlerThread");
                mStatusHandlerThread.start();
            }
                // A new handler is made for every service instance, even when the thread is
                // reused, so mStatusHandler belongs to the newest instance.
                mStatusHandler = new Handler(mStatusHandlerThread.getLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(final Message msg) {
                        DebugLog.log("Status Handler: " + msg.what);
                        switch (msg.what) {
                            case STATUS_START_ALL_INCOMPLETED_TASKS:
                                actionStartAllIncompleteTasks();
                                break;

                            case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G:
                                actionStartAllIncompletedTasksForce3G();
                                break;

                            case STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS:
                                actionStartAllIncompletedWifiPausedTasks();
                                break;

                            case STATUS_STOP_ALL_TASKS:
                                actionStopAllTasks();
                                break;

                            case STATUS_PAUSE_ALL_TASKS:
                                actionPauseAllTasks();
                                break;

                            case STATUS_REMOVE_ALL_SERVER_TASKS:
                                // The server travels in msg.obj, and a message without one is
                                // dropped.
                                final QCL_Server server = (QCL_Server) msg.obj;
                                if(server != null) {
                                    actionRemoveAllServerTasks(server);
                                }
                                break;

                            case STATUS_REMOVE_ALL_COMPLETED_TASKS:
                                actionRemoveAllCompletedTasks();
                                break;

                            case STATUS_REMOVE_ALL_TASKS:
                                actionRemoveAllTasks();
                                break;

                            case STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
                                changeAllIncompletedTaskPolicy();
                                break;
                        }

                        return true;
                    }
                });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * manageDownloadQueue posts this with a delay as the automatic retry timer. It only sends
     * MANAGE_DOWNLOAD_QUEUE, and removing the callback cancels a pending retry.
     */
    private final Runnable NotifyManageThreadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                notifyTaskManagerThread();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    /**
     * Cancels any pending retry, then asks the queue thread to run DEINIT. Because DEINIT is a
     * message, messages posted before it are handled first, and DEINIT quits the thread's looper
     * at the end.
     */
    @Override
    public void onDestroy() {

        if(mHandler != null) {
            mHandler.removeCallbacks(NotifyManageThreadRunnable);
        }

        if (mHandler != null && mHandlerThread != null) {
            mHandler.sendEmptyMessage(DEINIT);
        }

        super.onDestroy();
    }

    /**
     * Called by a DownloadTask when it ends. The item is found in the list from the result's file
     * item, and the result code picks its new status unless the task was cancelled. The task then
     * leaves both active maps, the row is written and the counts are refreshed. The finally block
     * asks for the next item even when something above threw.
     */
    @Override
    public void update(final Observable observable, final Object data) {
        QCL_AudioEntry item;
        boolean isCompleted = false;
        try {
            // Only DownloadTask observables with TaskResult data are expected. Other types throw
            // ClassCastException, which the catch below only logs.
            final DownloadTask taskFuture = (DownloadTask) observable;
            final TaskResult result = (TaskResult) data;

            if (taskFuture != null && result != null) {
                // An item already removed from the list gives -1. That case is only logged, and
                // the queue is still nudged in finally.
                int index = mDownloadList.indexOf(result.mFileItem);
                if ((index != -1) && (index < mDownloadList.size())) {
                    item = mDownloadList.get(index);
                    if (item != null ) {

                        DebugLog.log("item.getName(): " + item.getDestFileName());

                        // When the task reports that it was cancelled, the status set by whoever
                        // cancelled it (5 from stopItem, 7 from pauseItemWithWifiOnly, 11 from
                        // removeItem) is kept.
                        if (!taskFuture.isCancelled()) {
                            // Success and skipped count as completed and get a complete time. The
                            // failure codes give statuses that notificationInfo counts as failed
                            // (3, 9, 12, 13, 17). The Wi-Fi-only result (7) counts as neither done
                            // nor failed.
                            if (result.getError() == TaskResult.ReturnCode.SUCCESS) {
                                item.setTransferStatus(2);

                                // Only a successful download stores the audio info and lyric,
                                // keyed by the task server's MAC0.
                                DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(mAppContext);
                                downloadedAudioDatabaseManager.writeAudioInfo(taskFuture.getServer().getMAC0(), item);
                                downloadedAudioDatabaseManager.writeLyric(taskFuture.getServer().getMAC0(), item);

                                isCompleted = true;
                            } else if (result.getError() == TaskResult.ReturnCode.SKIPPED) {
                                item.setTransferStatus(6);
                                isCompleted = true;
                            } else if (result.getError() == TaskResult.ReturnCode.FAILED_WIFI_ONLY) {
                                item.setTransferStatus(7);
                            } else if (result.getError() == TaskResult.ReturnCode.AUTHENTICATION_FAILED) {
                                item.setTransferStatus(9);
                            } else if (result.getError() == TaskResult.ReturnCode.FAILED_SSLCERTIFICATE){
                                item.setTransferStatus(12);
                            } else if (result.getError() == TaskResult.ReturnCode.INSUFFICIENT_SPACE) {
                                item.setTransferStatus(13);
                                TransferStatusUtil.showDownloadFailNotification(mAppContext, R.string.str_out_of_space);
                            } else if (result.getError() == TaskResult.ReturnCode.PATH_NOT_EXIST) {
                                item.setTransferStatus(17);
                                TransferStatusUtil.showDownloadFailNotification(mAppContext, R.string.folder_does_not_exist);
                            } else {
                                DebugLog.log("item.getTransferStatus() = QCL_FileListDefineValue.DONE_FAILED");
                                item.setTransferStatus(3);
                            }
                        }

                        DownloadStatusManager.getInstance().onDownloadStatusUpdated(taskFuture, result, item);
                        // Taking the item out of mActiveTaskMap frees its pool as
                        // manageDownloadQueue sees it, which is why the nudge in finally can start
                        // the next item of the same kind.
                        mActiveFutureTaskMap.remove(taskFuture);

                        DownloadTask downloadTask = mActiveTaskMap.remove(item);
                        if(downloadTask != null){
                            downloadTask.setOnDownloadTaskListener(null);
                        }

                        // Set before writeFileInfoIntoDB so that the complete_time column gets
                        // this value.
                        if(isCompleted){
                            item.setCompleteTime(getDateTimeNow());
                        }

                        writeFileInfoIntoDB(taskFuture.getServer(), item, isCompleted, taskFuture.getNetworkPolicy(), taskFuture.getOverwritePolicy(), taskFuture.isAutoDownload());
                    } else {
                        DebugLog.log("mDownloadList.get(index) is null! index: " + index);
                    }
                } else {
                    DebugLog.log("mDownloadList.get(index) out of bound! index: " + index);
                }

                if (isCompleted) {
                    DownloadManager.increaseDownloadDisplayCompleteCount();
                }
                // After a completion, notificationInfo takes its full notification path; otherwise
                // it only refreshes the download info.
                showNotification(isCompleted);
            } else {
                DebugLog.log("taskFuture.get() is null!");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally{
            // Runs in every case, including after an exception, so one bad report never stalls the
            // queue.
            notifyTaskManagerThread();
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Builds the list for the transfer screen: auto items, then manual items, then completed
     * items. Each group is preceded by a header entry whose list type marks the group, and a
     * header is added only when its group is non-empty. Items without a task are left out. For
     * example, two waiting auto items and one done item give [header 5, auto, auto, header 2,
     * done].
     */
    public ArrayList<QCL_AudioEntry> getDownloadList() {
        ArrayList<QCL_AudioEntry> downloadItemList = new ArrayList<>();
        QCL_AudioEntry categoryHeader = null;
        if (mDownloadList != null) {
            if (mDownloadList.size() > 0) {
                ArrayList<QCL_AudioEntry> completedList = new ArrayList<>();
                ArrayList<QCL_AudioEntry> normalDownloadList = new ArrayList<>();
                ArrayList<QCL_AudioEntry> autoDownloadList = new ArrayList<>();
                Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                while (itemListIter.hasNext()) {
                    QCL_AudioEntry item = itemListIter.next();

                    DownloadTask task = mFileItemToTaskMap.get(item);
                    if (task != null) {
                        // Done items show their full length as transferred and skipped items (6)
                        // show zero. Both go into the completed group with list type 3.
                        if (item.getTransferStatus() == 2) {
                            task.setTransferedFileLengthInBytes(task.getTotalFileLengthBytes());
                            item.setListType(3);
                            completedList.add(item);
                        } else if (item.getTransferStatus() == 6) {
                            task.setTransferedFileLengthInBytes(0);
                            item.setListType(3);
                            completedList.add(item);
                        } else {
                            if(task.isAutoDownload()){
                                item.setListType(4);
                                autoDownloadList.add(item);
                            } else {
                                item.setListType(0);
                                normalDownloadList.add(item);
                            }
                        }
                    }
                }

                // The active groups show the newest insert time first, and the completed group
                // shows the oldest complete time first.
                Collections.sort(autoDownloadList, new LastInsertTimeComparator());
                Collections.sort(normalDownloadList, new LastInsertTimeComparator());
                Collections.sort(completedList, new CompleteTimeComparator());

                if (autoDownloadList.size() > 0) {
                    categoryHeader = new QCL_AudioEntry();
                    categoryHeader.setListType(5);
                    downloadItemList.add(categoryHeader);
                }

                downloadItemList.addAll(autoDownloadList);

                if (normalDownloadList.size() > 0) {
                    categoryHeader = new QCL_AudioEntry();
                    categoryHeader.setListType(1);
                    downloadItemList.add(categoryHeader);
                }

                downloadItemList.addAll(normalDownloadList);

                if (completedList.size() > 0) {
                    categoryHeader = new QCL_AudioEntry();
                    categoryHeader.setListType(2);
                    downloadItemList.add(categoryHeader);
                }

                downloadItemList.addAll(completedList);
            }
        }
        return downloadItemList;
    }

      /**
       * Among entries with the same LinkID whose task's server has the same unique ID, returns the
       * status of the entry inserted last; on equal times the later one in the list wins. Returns
       * -1 when nothing matches or when either argument is null.
       */
      public synchronized int getItemTransferStatus(QCL_Server server, QCL_AudioEntry item) {
        QCL_AudioEntry oldItem = null;

        if (server != null && item != null) {
            if (mDownloadList.size() > 0) {
                Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                while (itemListIter.hasNext()) {
                    QCL_AudioEntry downloadItem = itemListIter.next();
                    if (item.getLinkID().equals(downloadItem.getLinkID())) {
                        DownloadTask task = mFileItemToTaskMap.get(downloadItem);
                        if (task != null && task.getServer() != null){
                            if (task.getServer().getUniqueID().equals(server.getUniqueID())) {
                                // Insert times use the zero-padded, year-first pattern of
                                // getDateTimeNow, so comparing the strings compares the times.
                                if ((oldItem == null) || ((oldItem.getInsertTime().toLowerCase().compareTo(downloadItem.getInsertTime().toLowerCase()) <= 0))) {
                                    oldItem = downloadItem;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (oldItem == null) {
            return -1;
        } else {
            return oldItem.getTransferStatus();
        }
    }

    /**
     * Returns the average speed of the first active task, in map iteration order, whose speed is
     * above zero, not a sum over the tasks. Returns 0 when no task has a speed. The result is also
     * left in mTransferRate.
     */
    private float getDownloadTransferRate(){

        mTransferRate = 0.0f;

        if(mActiveTaskMap.size() > 0){
            for (Map.Entry<QCL_AudioEntry, DownloadTask> downloadTaskEntry : mActiveTaskMap.entrySet()) {
                DownloadTask downloadTask = downloadTaskEntry.getValue();
                if (downloadTask != null) {
                    if(downloadTask.getAverageSpeed() > 0){
                        mTransferRate = downloadTask.getAverageSpeed();
                        break;
                    }
                }
            }
        }

        return mTransferRate;
    }

    /**
     * Combines the counters from the last notificationInfo pass with the current rate, formatted
     * by QCL_FileSizeConvert with "/s" appended.
     */
    public SummaryInfo getDownloadStatusInfo() {

        mTransferRate = getDownloadTransferRate();

        String transferrate = QCL_FileSizeConvert.convertToStringRepresentation(this, (long) mTransferRate);
        transferrate += "/s";

        return new SummaryInfo(Integer.toString(mTotal), Integer.toString(mCompleted), Integer.toString(mFailed), Integer.toString(mIncomplete), transferrate);
    }

    public QCL_AudioEntry getCrtDownloadingManualDlItem() {
        return mDownloadingManualDlItem;
    }

    public QCL_AudioEntry getCrtDownloadingAutoDlItem() {
        return mDownloadingAutoDlItem;
    }

    /**
     * Returns null when the item is not queued.
     */
    public DownloadTask getTask(QCL_AudioEntry fileItem) {
        if(mFileItemToTaskMap != null) {
            return mFileItemToTaskMap.get(fileItem);
        }

        return null;
    }

    /**
     * Returns the waiting item (status 0) of the requested kind with the latest insert time,
     * because LastInsertTimeComparator sorts newest first; returns null when none waits. Of two
     * waiting items added a minute apart, the later one is picked.
     */
    private QCL_AudioEntry getFirstWaitingItem(boolean isAutoDownload) {
        QCL_AudioEntry firstWaitingItem = null;

        if (mDownloadList != null) {
            if (mDownloadList.size() > 0) {
                ArrayList<QCL_AudioEntry> firstWaitingItemList = new ArrayList<>();
                Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                while (itemListIter.hasNext()) {
                    QCL_AudioEntry item = itemListIter.next();
                    DownloadTask task = mFileItemToTaskMap.get(item);
                    if (task != null) {
                        if(task.isAutoDownload() == isAutoDownload) {
                            if (item.getTransferStatus() == 0) {
                                task.setTransferedFileLengthInBytes(task.getTransferedFileLengthInBytes());
                                firstWaitingItemList.add(item);
                            }
                        }
                    }
                }

                Collections.sort(firstWaitingItemList, new LastInsertTimeComparator());

                if(firstWaitingItemList.size() > 0) {
                    firstWaitingItem = firstWaitingItemList.get(0);
                }
            }
        }

        return firstWaitingItem;
    }

    /**
     * Returns null when the item is not in the list or has no task.
     */
    public String getServerName(QCL_AudioEntry item) {
        String serverName = null;

        if (mDownloadList != null) {
            int index = mDownloadList.indexOf(item);
            if ((index >= 0) && (index < mDownloadList.size())) {
                if (item != null) {
                    DownloadTask task = mFileItemToTaskMap.get(item);
                    if (task != null) {
                        serverName = task.getServerName();
                    }
                }
            }
        }

        return serverName;
    }

    /**
     * Returns -1 when the item is not in the list (a null item included), 0 when it has no task,
     * and otherwise the task's own progress. getPercentageInfo turns -1 into 0.
     */
    public int getProgress(QCL_AudioEntry item) {
        int progress = -1;

        if (mDownloadList != null) {
            int index = mDownloadList.indexOf(item);
            if ((index >= 0) && (index < mDownloadList.size())) {
                if (item != null) {
                    DownloadTask task = mFileItemToTaskMap.get(item);
                    if (task != null) {
                        progress = task.getProgress();
                    } else {
                        progress = 0;
                    }
                }
            }
        }

        return progress;
    }

    /**
     * Uses the same pattern as getProgress: -1 when the item is not listed, 0 when it has no task.
     */
    public float getAverageSpeed(QCL_AudioEntry item) {
        float averageSpeed = -1;

        if (mDownloadList != null) {
            int index = mDownloadList.indexOf(item);
            if ((index >= 0) && (index < mDownloadList.size())) {
                if (item != null) {
                    DownloadTask task = mFileItemToTaskMap.get(item);
                    if (task != null) {
                        averageSpeed = task.getAverageSpeed();
                    } else {
                        averageSpeed = 0;
                    }
                }
            }
        }

        return averageSpeed;
    }

    /**
     * The fields are zero-padded with the year first, so strings from here sort in time order;
     * convertStringToDate parses the same pattern back.
     */
    private String getDateTimeNow() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();

        return simpleDateFormat.format(date);
    }

    /**
     * Returns 0 when the item is not listed or has no task.
     */
    public long getTransferedFileLengthInBytes(QCL_AudioEntry item) {
        long transferedFileLengthInBytes = 0;

        if (mDownloadList != null) {
            int index = mDownloadList.indexOf(item);
            if ((index >= 0) && (index < mDownloadList.size())) {
                if (item != null) {
                    DownloadTask task = mFileItemToTaskMap.get(item);
                    if (task != null) {
                        transferedFileLengthInBytes = task.getTransferedFileLengthInBytes();
                    }
                }
            }
        }

        return transferedFileLengthInBytes;
    }

    public long getTotalFileLengthInBytes(QCL_AudioEntry item) {
        long totalFileLengthInBytes = 0;

        if (mDownloadList != null) {
            int index = mDownloadList.indexOf(item);
            if ((index >= 0) && (index < mDownloadList.size())) {
                if (item != null) {
                    DownloadTask task = mFileItemToTaskMap.get(item);
                    if (task != null) {
                        totalFileLengthInBytes = task.getTotalFileLengthBytes();
                    }
                }
            }
        }

        return totalFileLengthInBytes;
    }

    public String getInsertTime(QCL_AudioEntry item) {
        if (item != null) {
            return item.getInsertTime();
        } else {
            return "";
        }
    }

    public int getFileTotalCount() {
        return mTotal;
    }

    public int getFileCompletedCount() {
        return mCompleted;
    }

    public int getFileFailedCount() {
        return mFailed;
    }

    public int getFileWaitingCount() {
        return mWaiting;
    }

    public int getFileIncompleteCount() {
        return mIncomplete;
    }

    /**
     * From the last notificationInfo pass. Only items with a task are counted, split by the task's
     * auto flag, and done and skipped items are excluded.
     */
    public int getFileIncompleteAutoDownloadCount(){
        return mIncompleteAutoDlCount;
    }

    public int getFileIncompleteManualDownloadCount(){
        return mIncompleteManualDlCount;
    }

    /**
     * Adds the listener once, ignoring a duplicate, or removes it when isAdd is false.
     */
    public void setOnDownloadTransferListener(OnDownloadTransferListener onDownloadTransferListener, boolean isAdd) {

        if (!isAdd) {
            mOnDownloadTransferListenerList.remove(onDownloadTransferListener);
        } else if (!mOnDownloadTransferListenerList.contains(onDownloadTransferListener)) {
            mOnDownloadTransferListenerList.add(onDownloadTransferListener);
        }
    }

    /**
     * Needs the mHandler set up by onCreate. The message is acted on only when the service is
     * initialized and the queue is not held.
     */
    public void notifyTaskManagerThread() {
        mHandler.sendEmptyMessage(MANAGE_DOWNLOAD_QUEUE);
    }

    /**
     * True while any item is neither done nor skipped, which includes stopped and failed items.
     */
    public synchronized boolean isWorking() {
        return mIncomplete > 0;
    }

    /**
     * True when any queued item has a task for a server with the same unique ID; false for a null
     * server.
     */
    public synchronized boolean hasTasks(QCL_Server server) {

        if (server != null)
        {
            if (mDownloadList.size() > 0) {
                Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                while (itemListIter.hasNext()) {
                    QCL_AudioEntry downloadItem = itemListIter.next();
                    DownloadTask oldTask = mFileItemToTaskMap.get(downloadItem);
                    if(oldTask != null)
                    {
                        QCL_Server oldServer = oldTask.getServer();
                        if (oldServer != null) {
                            if (oldServer.getUniqueID().equals(server.getUniqueID())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Splits the active tasks by kind and, for each kind with nothing running, starts its newest
     * waiting item. When neither kind starts anything and the network is up with some item still
     * unfinished, it runs the automatic retry. Failed items are reset to waiting once the current
     * interval has passed since the last start or reset, and a timer is set to run this method
     * again after the current interval.
     */
    public synchronized void manageDownloadQueue() {
        if (mDownloadList.size() > 0) {
            DebugLog.log(
                    "mManualDlThreadPool.getActiveCount(): " + mManualDlThreadPool.getActiveCount() + "\n" +
                            "mManualDlThreadPool.getQueue().size(): " + mManualDlThreadPool.getQueue().size() + "\n" +
                            "mAutoDlThreadPool.getActiveCount(): " + mAutoDlThreadPool.getActiveCount() + "\n" +
                            "mAutoDlThreadPool.getQueue().size(): " + mAutoDlThreadPool.getQueue().size() + "\n" +
                            "mActiveFutureTaskMap.size(): " + mActiveFutureTaskMap.size() + "\n" +
                            "mActiveTaskMap.size(): " + mActiveTaskMap.size()
            );

            boolean startManualDlItem = false;
            boolean startAutoDlItem = false;
            ArrayList<Map.Entry<QCL_AudioEntry, DownloadTask>> manualDlTasks = new ArrayList<>();
            ArrayList<Map.Entry<QCL_AudioEntry, DownloadTask>> autoDlTasks = new ArrayList<>();

            for (Map.Entry<QCL_AudioEntry, DownloadTask> downloadTaskEntry : mActiveTaskMap.entrySet()) {
                if (downloadTaskEntry.getValue().isAutoDownload()) {
                    autoDlTasks.add(downloadTaskEntry);
                } else {
                    manualDlTasks.add(downloadTaskEntry);
                }
            }

            if (manualDlTasks.size() < 1) {
                startManualDlItem = true;
            }

            if (autoDlTasks.size() < 1) {
                startAutoDlItem = true;
            }

            if (startAutoDlItem || startManualDlItem) {
                QCL_AudioEntry manualDownloadItem = null;
                QCL_AudioEntry autoDownloadItem = null;

                if (startManualDlItem) {
                    manualDownloadItem = getFirstWaitingItem(false);
                    mDownloadingManualDlItem = manualDownloadItem;
                }else {
                    mDownloadingManualDlItem = null;
                }

                if (startAutoDlItem) {
                    autoDownloadItem = getFirstWaitingItem(true);
                    mDownloadingAutoDlItem = autoDownloadItem;
                }else {
                    mDownloadingAutoDlItem = null;
                }

                // Any pending retry timer is dropped first, so at most one timer is pending, and
                // starting an item cancels it.
                if(mHandler != null){
                    mHandler.removeCallbacks(NotifyManageThreadRunnable);
                }

                if ((manualDownloadItem != null) || (autoDownloadItem != null)) {
                    // Starting something restarts the retry wait from now.
                    mAutoRetryStartPeriod = SystemClock.uptimeMillis();

                    if (manualDownloadItem != null) {
                        startTask(manualDownloadItem);
                    }

                    if (autoDownloadItem != null) {
                        startTask(autoDownloadItem);
                    }
                } else {
                    // Seconds since the last start or reset; 45000 ms of uptime difference gives
                    // 45.0.
                    float delta = (SystemClock.uptimeMillis() - mAutoRetryStartPeriod) / 1000.0f;

                    if (CommonResource.checkNetworkAvailable(DownloadService.this, null) && !areAllItemsDownloaded()) {
                        // The index grows by one per retry and stops at the last entry. With a
                        // three-entry interval table it goes 0, 1, 2 on successive retries and
                        // then stays at 2.
                        if (delta > QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]) {
                            // Only statuses 3, 9 and 12 go back to waiting. Out-of-space (13),
                            // missing-path (17) and Wi-Fi-only (7) items stay as they are.
                            resetAllFailedTaskToWaiting();
                            mAutoRetryStartPeriod = SystemClock.uptimeMillis();

                            if (mRetryThresholdIndex < (QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1)) {
                                ++mRetryThresholdIndex;
                            }
                        }

                        // The timer uses the interval at the index as it stands after any raise
                        // above, so the next check comes after that many seconds.
                        if(mHandler != null){
                            mHandler.postDelayed(NotifyManageThreadRunnable, QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);
                        }
                    }
                }
            }
        } else {
            // With an empty list, both picked items are cleared.
            mDownloadingManualDlItem = null;
            mDownloadingAutoDlItem = null;
        }
    }

    /**
     * Public entry for queueing a song. If a file already exists at the destination or the same
     * song and link are running, an auto request is dropped and a manual one is queued as skipped
     * (status 6). Otherwise the kept same-file rule (download_rule; rename-existing while none was
     * chosen) decides: a free destination name is chosen, or the name is kept to be overwritten, or,
     * with skip and a file of that name there, the item is handled as above. An audio record is created
     * before a download. With preDownload the task row is written at once.
     */
    public synchronized void addDownloadItem(QCL_Server server, QCL_AudioEntry item,
                                              String path, boolean preDownload, boolean isAutoDownload, String selectedPlaylistTitle) {

        // The saved Wi-Fi-only switch gives network policy 1, and 0 when it is off or missing.
        SharedPreferences sharedPreferences = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        boolean savedWifiOnly = sharedPreferences.getBoolean("wifi_only",false);

        int defaultNetworkPolicy = savedWifiOnly ? 1 : 0;
        // The older settings' rule: its spinner positions match the policy values.
        int defaultOverwritePolicy = sharedPreferences.getInt("download_rule", QCL_FileTransferPolicy.OVERWRITE_RULE_RENAME_EXISTING);

        // Each call re-marks the item as waiting with a fresh insert time, so it sorts as the
        // newest entry and is the next one picked for its kind.
        item.setInsertTime(getDateTimeNow());

        item.setTransferStatus(0);

        // The renaming below starts from the source file name.
        item.setDestFileName(item.getFileName());

        boolean isTheSameTaskIsRunning = false;
        DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(mAppContext);

        // A file that the downloaded-audio database already knows at the destination for this song
        // skips the naming loop.
        DownloadedFile downloadedFile = downloadedAudioDatabaseManager.getDownloadedFile(mAppContext, item.getDownloadDestPath(), server, item);

        // A running task with the same song ID and LinkID counts as the same download already in
        // progress.
        for (Map.Entry<QCL_AudioEntry, DownloadTask> downloadTaskEntry : mActiveTaskMap.entrySet()) {
            QCL_AudioEntry runningFileItem = downloadTaskEntry.getValue().getFileItem();
            if(runningFileItem.getSongID().equals(item.getSongID()) && runningFileItem.getLinkID().equals(item.getLinkID())) {
                isTheSameTaskIsRunning = true;
                break;
            }
        }

        if((downloadedFile == null || !downloadedFile.exists()) && !isTheSameTaskIsRunning) {

            String fileName = "";
            boolean isDuplicateFileName = false;
            int postfix = 0;
            // Finds a free name under rename-existing. Postfix 0 tries the name as is, and each
            // clash adds one.
            // "song.mp3" with postfix 2 becomes "song(2).mp3", and "song" with no dot becomes
            // "song(2)". Only the last dot splits, so "a.b.mp3" becomes "a.b(1).mp3".
            do {
                // Each round starts again from the unsuffixed name, so suffixes never pile up as
                // "song(1)(2)".
                fileName = item.getDestFileName();
                isDuplicateFileName = false;

                if (postfix != 0) {
                    String extension = "";
                    int indexOfDot = fileName.lastIndexOf('.');
                    if (indexOfDot == -1) {
                        fileName = String.format(RENAME_DUPLICATE_FILE_FORMAT, fileName, postfix, extension);
                    } else {
                        extension = fileName.substring(indexOfDot, fileName.length());
                        fileName = String.format(RENAME_DUPLICATE_FILE_FORMAT, fileName.substring(0, indexOfDot), postfix, extension);
                    }
                }

                String destFolder = item.getDownloadDestPath();
                DownloadedFile file = new DownloadedFile(mAppContext, destFolder + fileName);

                // Under skip an existing file stays, as for a song already present. Under rename a
                // name counts as taken if the file exists or the downloaded-audio database already
                // has a record with that name. Under overwrite the name is kept.
                if (defaultOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING && file.exists()) {
                    // An auto request returns here without queueing anything.
                    if (isAutoDownload) {
                        return;
                    }
                    // A manual request is still queued, but as skipped. A playlist named in the
                    // request gets the song record already stored under this name.
                    item.setTransferStatus(6);
                    if(selectedPlaylistTitle != null) {
                        downloadedAudioDatabaseManager.createPlaylistItems(destFolder, selectedPlaylistTitle, downloadedAudioDatabaseManager.getSongByFileName(destFolder, fileName));
                    }
                } else if (defaultOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_RENAME_EXISTING
                        && (file.exists() || downloadedAudioDatabaseManager.getFileCountByFileName("", fileName) > 0)) {
                    // If "song.mp3" is taken and "song(1).mp3" is free, the second round ends with
                    // "song(1).mp3".
                    isDuplicateFileName = true;
                    ++postfix;
                } else {
                    isDuplicateFileName = false;
                    // delete the stale song record with this name in db
                    downloadedAudioDatabaseManager.deleteSongByFileName(destFolder, fileName);
                    item.setFileName(fileName);
                    item.setDestFileName(fileName);
                    // The audio record is created under the final name before the transfer starts,
                    // so a later request for the same name sees the name as taken.
                    downloadedAudioDatabaseManager.createAudioInfoBeforeDownload(item);

                    if(selectedPlaylistTitle != null) {
                        downloadedAudioDatabaseManager.createPlaylistItems(destFolder, selectedPlaylistTitle, downloadedAudioDatabaseManager.getSongByFileName("", fileName));
                    }
                }

            } while (isDuplicateFileName);
        } else if(isAutoDownload) {
            // With the file present or the same song running, an auto request is dropped.
            return;
        } else {
            // A manual request is queued as skipped. A named playlist gets the running song's item
            // ID, or the record of the stored file.
            item.setTransferStatus(6);

            if(selectedPlaylistTitle != null) {
                int itemId = isTheSameTaskIsRunning ? downloadedAudioDatabaseManager.getItemId(item.getSongID(), item.getLinkID()) : downloadedFile.getId();
                downloadedAudioDatabaseManager.writePlaylistItem(item.getDownloadDestPath(), selectedPlaylistTitle, itemId);
            }
        }

        // The row is written as not completed with the status set above, 0 or 6, and
        // writeFileInfoIntoDB inserts a status 6 row as a new row.
        if(preDownload) {
            writeFileInfoIntoDB(server, item, false, defaultNetworkPolicy, defaultOverwritePolicy, isAutoDownload);
        }

        // Every path that reaches here queues the item with the default network policy and the
        // kept rule as overwrite policy.
        addDownloadItem(server, item, path, defaultNetworkPolicy, defaultOverwritePolicy, isAutoDownload, selectedPlaylistTitle);
    }

    /**
     * Starts a listed item at once, whatever its status. If its pool is busy, the task waits in
     * that pool's queue. It then refreshes the counts and nudges the queue.
     */
    public synchronized void startItem(QCL_AudioEntry fileItem) {
        int index = mDownloadList.indexOf(fileItem);
        if ((index >= 0) && (index < mDownloadList.size())) {
            startTask(fileItem);
        }

        notificationInfo(false);
        notifyTaskManagerThread();
    }

    //it's only used there are any waiting or stop jobs to redownload.
    //it won't restart skip(complete) job.
    public synchronized void startAllIncompleteTasks() {
        // With the status thread up, the work is posted and this returns at once; otherwise it
        // runs on the caller's thread.
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
        } else {
            actionStartAllIncompleteTasks();
        }
    }

    /**
     * Clears the hold set by stopCurrentRunningTaskAndThread. Every item that is not done, skipped
     * or stopped (2, 6, 5), including a running one (4), is reset to waiting with zero length and
     * speed, and the queue is nudged. Runs on the caller's thread.
     */
    public synchronized void startAllIncompletedNotStopTasksAndThread() {
        if (mPreviousActionCompleted) {

            mIsAppPauseThread = false;
            mPreviousActionCompleted = false;

            if (mDownloadList != null) {
                if (mDownloadList.size() > 0) {
                    Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                    while (itemListIter.hasNext()) {
                        QCL_AudioEntry downloadItem = itemListIter.next();
                        int state = downloadItem.getTransferStatus();

                        if (state != 2 && state != 6 && state != 5) {
                            downloadItem.setTransferStatus(0);
                            DownloadTask task = mFileItemToTaskMap.get(downloadItem);
                            if (task != null) {
                                task.setTransferedFileLengthInBytes(0);
                                task.setAverageSpeed(0);
                                writeFileInfoIntoDB(task.getServer(), downloadItem, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
                            }
                        }
                    }
                }
            }

            notificationInfo(false);
            notifyTaskManagerThread();

            mPreviousActionCompleted = true;
        }
    }

    /**
     * Posts to the status thread when it is up, otherwise runs inline.
     */
    public synchronized void startAllIncompletedTasksForce3G() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
        } else {
            actionStartAllIncompletedTasksForce3G();
        }
    }

    public synchronized void startAllIncompletedWifiPausedTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
        } else {
            actionStartAllIncompletedWifiPausedTasks();
        }
    }

    /**
     * Posts to the status thread when it is up, otherwise runs inline.
     */
    public synchronized void pauseAllTasks() {
        if(mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
        } else {
            actionPauseAllTasks();
        }
    }

    /**
     * Works like stopItem but marks the item 7 and leaves a stopped (5) item alone. It does not
     * reset progress or send a per-item status report.
     */
    public synchronized void pauseItemWithWifiOnly(QCL_AudioEntry fileItem) {
        int index = mDownloadList.indexOf(fileItem);
        if ((index >= 0) && (index < mDownloadList.size())) {
            if (fileItem != null) {
                // A stopped item keeps its 5, so actionStartAllIncompletedWifiPausedTasks, which
                // restarts 7, does not pick it up.
                if (fileItem.getTransferStatus() != 5){
                    DebugLog.log("fileItem: " + fileItem.getDestFileName());
                    fileItem.setTransferStatus(7);
                    // The task is detached and its future cancelled before the row is written, so
                    // the stored status is 7.
                    DownloadTask task = mActiveTaskMap.remove(fileItem);
                    if (task != null) {
                        task.setOnDownloadTaskListener(null);
                        Future<TaskResult> future = mActiveFutureTaskMap.remove(task);
                        if(future != null){
                            task.cancel();
                            future.cancel(true);
                        }
                        writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
                    } else {
                        DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                    }

                    DownloadTask oldTask = mFileItemToTaskMap.get(fileItem);
                    if (oldTask != null) {
                        writeFileInfoIntoDB(oldTask.getServer(), fileItem, false, oldTask.getNetworkPolicy(), oldTask.getOverwritePolicy(), oldTask.isAutoDownload());
                    }
                }
            }
        }
    }

    /**
     * Stops every waiting (0) or running (4) item; stopItem checks list membership again.
     */
    public synchronized void stopAllDownloadingWaitingItems() {

        for(QCL_AudioEntry fileItem: mDownloadList){
            if(fileItem.getTransferStatus() == 4 ||
                    fileItem.getTransferStatus() == 0){
                stopItem(fileItem);
            }
        }
    }

    /**
     * Collects the running items first, then stops only those whose task is an auto download.
     */
    public synchronized void stopAutoDownloadItems() {
        ArrayList<QCL_AudioEntry> deleteItemList = new ArrayList<>();
        for (QCL_AudioEntry fileItem : mDownloadList) {
            if (fileItem.getTransferStatus() == 4) {
                deleteItemList.add(fileItem);
            }
        }

        for (QCL_AudioEntry fileItem : deleteItemList) {
            if (mFileItemToTaskMap.containsKey(fileItem)) {
                if (mFileItemToTaskMap.get(fileItem).isAutoDownload()) {
                    stopItem(fileItem);
                }
            }
        }
    }

    /**
     * Marks the item stopped (5), detaches and cancels its running task if there is one, writes
     * the row, zeroes the task's progress and reports CANCELED to DownloadStatusManager. The item
     * stays in the list and is not picked again until something resets it to 0.
     */
    public synchronized void stopItem(QCL_AudioEntry fileItem) {
        int index = mDownloadList.indexOf(fileItem);
        if ((index >= 0) && (index < mDownloadList.size())) {
            if (fileItem != null) {
                DebugLog.log("fileItem: " + fileItem.getDestFileName());
                fileItem.setTransferStatus(5);
                // Removed from the active map first, so the next queue pass sees this item's pool
                // as free.
                DownloadTask task = mActiveTaskMap.remove(fileItem);
                if (task != null) {
                    task.setOnDownloadTaskListener(null);
                    Future<TaskResult> future = mActiveFutureTaskMap.remove(task);
                    if(future != null){
                        // cancel() is called on the task and cancel(true) on its Future;
                        // cancel(true) interrupts the pool thread if it is running the task.
                        task.cancel();
                        future.cancel(true);
                    }
                    writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
                } else {
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                }

                DownloadTask oldTask = mFileItemToTaskMap.get(fileItem);
                if (oldTask != null) {
                    // Reset so that a later restart shows 0 percent.
                    oldTask.setProgress(0);
                    writeFileInfoIntoDB(oldTask.getServer(), fileItem, false, oldTask.getNetworkPolicy(), oldTask.getOverwritePolicy(), oldTask.isAutoDownload());

                    TaskResult result = new TaskResult();
                    result.setError(TaskResult.ReturnCode.CANCELED);
                    DownloadStatusManager.getInstance().onDownloadStatusUpdated(oldTask, result, fileItem);
                }
            }
        }
    }

    public synchronized void stopAllTasks() {
        if(mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
        } else {
            actionStopAllTasks();
        }
    }

    /**
     * Cancels the running (status 4) tasks of the server and, if any was cancelled, holds the
     * queue through mIsAppPauseThread so nothing new starts until the hold is cleared. Entries
     * stay in the active maps and statuses are not changed here. Returns whether any task was
     * cancelled. The server must not be null, because its unique ID is read for every active task.
     */
    public synchronized boolean stopCurrentRunningTaskAndThread(QCL_Server server) {
        boolean isRemoved = false;
        if (mPreviousActionCompleted) {
            mPreviousActionCompleted = false;

            ArrayList<QCL_AudioEntry> deleteFileItems = new ArrayList<>();

            // Collect the active items first.
            if (mActiveTaskMap.size() > 0) {
                for (Map.Entry<QCL_AudioEntry, DownloadTask> entry : mActiveTaskMap.entrySet()) {
                    if (entry != null && entry.getKey() != null) {
                        deleteFileItems.add(entry.getKey());
                    }
                }
            }

            for (QCL_AudioEntry oldItem : deleteFileItems) {
                DownloadTask oldTask = mActiveTaskMap.get(oldItem);
                if (oldTask != null && oldTask.getServer().getUniqueID().equals(server.getUniqueID())
                        && oldItem.getTransferStatus() == 4) {
                    Future<TaskResult> future = mActiveFutureTaskMap.get(oldTask);
                    if(future != null){
                        oldTask.cancel();
                        future.cancel(true);
                        isRemoved = true;
                        mIsAppPauseThread = true;
                    }
                } else {
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                }
            }

            // Sent after the hold is set, so once something was cancelled this message finds the
            // hold on and does nothing, unless the hold is cleared first.
            notifyTaskManagerThread();
            mPreviousActionCompleted = true;
        }

        return isRemoved;
    }

    /**
     * Takes the item out of the list and the task map, deletes its task row and every song record
     * and playlist entry stored under its file name, cancels its running task, marks it 11 and
     * reports CANCELED. An item that is not listed only triggers the count refresh.
     */
    public synchronized void removeItem(QCL_AudioEntry fileItem) {

        int index = mDownloadList.indexOf(fileItem);
        if ((index >= 0) && (index < mDownloadList.size())) {
            if (fileItem != null) {
                // Taken out of the list first, so the getters called during the rest of this
                // method already return their not-listed values for the item.
                mDownloadList.remove(index);

                DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + fileItem.getDestFileName());

                DownloadTask oldTask = mFileItemToTaskMap.remove(fileItem);
                if (oldTask != null) {
                    deleteByLinkIdFromDB(oldTask.getServer(), fileItem, oldTask.isAutoDownload());

                    DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(mAppContext);

                    // The lookup is by file name, so every record stored under that name is
                    // removed, not only this download's record.
                    ArrayList<QCL_AudioEntry> removeSongList = downloadedAudioDatabaseManager.getSongByFileName("", fileItem.getFileName());
                    // remove the songs from the playlist items
                    downloadedAudioDatabaseManager.removePlaylistItemsByIds(removeSongList);
                    // delete the songs from db
                    downloadedAudioDatabaseManager.deleteSongByIds(removeSongList);
                }

                DownloadTask task = mActiveTaskMap.remove(fileItem);
                if (task != null) {
                    task.setOnDownloadTaskListener(null);
                    Future<TaskResult> future = mActiveFutureTaskMap.remove(task);
                    if(future != null){
                        task.cancel();
                        future.cancel(true);
                    }
                } else {
                    DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                }

                // From here on, the removed item object carries status 11.
                fileItem.setTransferStatus(11);

                TaskResult result = new TaskResult();
                result.setError(TaskResult.ReturnCode.CANCELED);

                // oldTask is null when the item had no task.
                DownloadStatusManager.getInstance().onDownloadStatusUpdated(oldTask, result, fileItem);
            }
        }

        notificationInfo(false);

    }

    /**
     * Marks a listed item skipped (6) in memory and in its task row, found through the item's
     * stored row ID, and reports CANCELED. A running task for it is not cancelled here.
     */
    public synchronized void skipManualDownload(QCL_AudioEntry fileItem) {
        int index = mDownloadList.indexOf(fileItem);
        if ((index >= 0) && (index < mDownloadList.size())) {
            if (fileItem != null) {
                DownloadTask task = mFileItemToTaskMap.get(fileItem);

                // The row is found by the ID that writeFileInfoIntoDB stored on the item when it
                // inserted the row.
                TransferTaskDatabaseManager DbManager = new TransferTaskDatabaseManager(this, 1);
                DbManager.updateTaskStatusById(fileItem.getItemId(), 6);

                fileItem.setTransferStatus(6);

                TaskResult result = new TaskResult();
                result.setError(TaskResult.ReturnCode.CANCELED);

                DownloadStatusManager.getInstance().onDownloadStatusUpdated(task, result, fileItem);
            }
        }

        notificationInfo(false);
    }

    /**
     * Removes auto items that are waiting or running and were inserted fewer than delta seconds
     * ago. With delta 60, an item added 30 s ago is removed and one added 90 s ago is kept. This
     * method is not synchronized itself; each removal goes through the synchronized removeItem,
     * and the iterator's snapshot is not disturbed by those removals.
     */
    public void removeAutoDownloadingItemsWithinSec(int delta) {
        if (mDownloadList != null) {
            if (mDownloadList.size() > 0) {
                Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();
                Date now = new Date();

                while (itemListIter.hasNext()) {
                    QCL_AudioEntry item = itemListIter.next();
                    DownloadTask task = mFileItemToTaskMap.get(item);
                    int status = item.getTransferStatus();
                    if (task != null && task.isAutoDownload() && (status == 4 || status == 0)) {
                        // Parsed with the same pattern getDateTimeNow writes.
                        Date insertTime = convertStringToDate(item.getInsertTime());
                        long diff = now.getTime() - insertTime.getTime();
                        // Truncated to whole seconds, so 59.9 s counts as 59.
                        long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);

                        if (diffSeconds < delta) {
                            removeItem(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every entry of the given kind with this LinkID. Matches are collected first and
     * removed after the scan.
     */
    public synchronized void removeSameLinkIdItem(String linkId, boolean isAutoDownloadTask) {
        ArrayList<QCL_AudioEntry> deleteFileItems = new ArrayList<>();
        Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

        while (itemListIter.hasNext()) {
            QCL_AudioEntry downloadItem = itemListIter.next();

            DownloadTask task = mFileItemToTaskMap.get(downloadItem);
            if (task != null && task.isAutoDownload() == isAutoDownloadTask && downloadItem.getLinkID().equals(linkId)) {
                deleteFileItems.add(downloadItem);
            }
        }

        for (QCL_AudioEntry downloadItem : deleteFileItems) {
            removeItem(downloadItem);
        }

        notificationInfo(false);
    }

    /**
     * Posts to the status thread when it is up, otherwise runs inline.
     */
    public synchronized void removeAllCompletedTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
        } else {
            actionRemoveAllCompletedTasks();
        }
    }

    /**
     * The server goes in msg.obj, and the status handler drops a message whose server is null.
     */
    public synchronized void removeAllServerTasks(QCL_Server server) {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            Message msg = Message.obtain();
            msg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
            msg.obj = server;
            mStatusHandler.sendMessage(msg);
        } else {
            actionRemoveAllServerTasks(server);
        }
    }

    /**
     * Posts to the status thread when it is up, otherwise runs inline.
     */
    public synchronized void removeAllTasks() {
        if (mStatusHandler != null && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
        } else {
            actionRemoveAllTasks();
        }
    }

    /**
     * Posts message event 2 with the server on the EventBus. It then removes, one by one through
     * removeItem, every entry whose task's server has the same unique ID, and refreshes the counts
     * once at the end.
     */
    private synchronized void removeAllServerItems(QCL_Server server) {
        sendMessageEvent(2, server);

        ArrayList<QCL_AudioEntry> deleteFileItems = new ArrayList<>();
        Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

        while (itemListIter.hasNext()) {
            QCL_AudioEntry downloadItem = itemListIter.next();

            DownloadTask task = mFileItemToTaskMap.get(downloadItem);
            if (task != null && task.getServer().getUniqueID().equals(server.getUniqueID())) {
                deleteFileItems.add(downloadItem);
            }
        }

        for (QCL_AudioEntry downloadItem : deleteFileItems) {
            removeItem(downloadItem);
        }

        notificationInfo(false);
    }

    /**
     * Posts message event 2 without a server, cancels every running task and tells
     * DownloadStatusManager that all statuses changed. It then detaches the listeners and clears
     * the list and both active maps. actionRemoveAllTasks removes the database rows afterwards.
     */
    private synchronized void removeAllItems() {
        sendMessageEvent(2, null);

        for (Map.Entry<QCL_AudioEntry, DownloadTask> downloadTaskEntry : mActiveTaskMap.entrySet()) {
            DownloadTask downloadTask = downloadTaskEntry.getValue();
            Future<TaskResult> future = mActiveFutureTaskMap.remove(downloadTask);
            if(future != null){
                downloadTask.cancel();
                future.cancel(true);
            }
        }

        DownloadStatusManager.getInstance().onAllDownloadStatusUpdated();

        // Listeners are detached before mActiveTaskMap is cleared, while the tasks can still be
        // reached through it.
        resetDownloadTaskListener();

        mActiveTaskMap.clear();
        mActiveFutureTaskMap.clear();
        mDownloadList.clear();

        notificationInfo(false);
    }

    /**
     * Moves every item that is neither done nor skipped to destPath: its running task is
     * cancelled, its length and speed are zeroed and its row is rewritten. With needStart, all
     * these items become waiting and the first one that was running is started at once. Without
     * needStart, running items become stopped (5) and the others keep their status.
     */
    public synchronized void changeAllIncompletedTaskDownloadPath(String destPath, boolean needStart) {
        ArrayList<QCL_AudioEntry> autoDownloadingItemList = new ArrayList<>();
        if (mDownloadList != null) {
            if (mDownloadList.size() > 0) {
                Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                while (itemListIter.hasNext()) {
                    QCL_AudioEntry downloadItem = itemListIter.next();

                    if (downloadItem.getTransferStatus() != 2
                            && downloadItem.getTransferStatus() != 6) {
                        downloadItem.getDownloadDestPath().split("/");

                        // Remembered before the status changes below, while status 4 still shows
                        // which items were running.
                        if(downloadItem.getTransferStatus() == 4) {
                            autoDownloadingItemList.add(downloadItem);
                        }
                        if(needStart) {
                            downloadItem.setTransferStatus(0);
                        } else if(downloadItem.getTransferStatus() == 4) {
                            downloadItem.setTransferStatus(5);
                        }

                        DownloadTask task = mActiveTaskMap.remove(downloadItem);
                        mActiveTaskMap.putAll(mActiveTaskMap);
                        if (task != null) {
                            task.setOnDownloadTaskListener(null);
                            Future<TaskResult> future = mActiveFutureTaskMap.remove(task);
                            if(future != null){
                                task.cancel();
                                future.cancel(true);
                            }
                        } else {
                            DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
                        }

                        DownloadTask oldTask = mFileItemToTaskMap.get(downloadItem);

                        // Set before the write so that the row stores the new to_path.
                        downloadItem.setDownloadDestPath(destPath);

                        if (oldTask != null) {
                            oldTask.setTransferedFileLengthInBytes(0);
                            oldTask.setAverageSpeed(0);

                            writeFileInfoIntoDB(oldTask.getServer(), downloadItem, false, oldTask.getNetworkPolicy(), oldTask.getOverwritePolicy(), oldTask.isAutoDownload());
                        }
                    }
                }
            }
        }

        // startItem also refreshes the counts and nudges the queue, so the else branch does only
        // that when nothing was running.
        if (needStart) {
            if (autoDownloadingItemList.size() > 0) {
                startItem(autoDownloadingItemList.get(0));
            } else {
                notificationInfo(false);
                notifyTaskManagerThread();
            }
        }
    }

    /**
     * True as soon as one item waits (0) or runs (4); false for an empty list.
     */
    public boolean isDownloading(){
        boolean isDownloading = false;
        for(int i = 0; i < mDownloadList.size(); i++){
            QCL_AudioEntry fileItem = mDownloadList.get(i);
            int state = fileItem.getTransferStatus();
            if(state == 0 ||
                    state == 4) {
                isDownloading = true;
                break;
            }
        }

        return isDownloading;
    }

    /**
     * Resets every item that is not done, skipped or running (2, 6, 4) to waiting, clears its
     * length and speed and rewrites its row, then nudges the queue. Running items keep going, and
     * stopped items (5) are restarted too, unlike in startAllIncompletedNotStopTasksAndThread.
     */
    private void actionStartAllIncompleteTasks() {
        if (mPreviousActionCompleted) {
            mPreviousActionCompleted = false;

            if (mDownloadList != null) {
                if (mDownloadList.size() > 0) {
                    Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                    while (itemListIter.hasNext()) {
                        QCL_AudioEntry downloadItem = itemListIter.next();
                        int state = downloadItem.getTransferStatus();

                        if (state != 2 && state != 6 && state != 4) {
                            downloadItem.setTransferStatus(0);
                            DownloadTask task = mFileItemToTaskMap.get(downloadItem);
                            if (task != null) {
                                task.setTransferedFileLengthInBytes(0);
                                task.setAverageSpeed(0);
                                writeFileInfoIntoDB(task.getServer(), downloadItem, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
                            }
                        }
                    }
                }
            }

            notificationInfo(false);
            notifyTaskManagerThread();

            mPreviousActionCompleted = true;
        }
    }

    /**
     * Does the same reset as actionStartAllIncompleteTasks but sets setForce3GTransfer(true) on
     * each task and writes no row, so the flag lives only in memory. actionPauseAllTasks then
     * leaves these tasks running.
     */
    private void actionStartAllIncompletedTasksForce3G() {
        if (mPreviousActionCompleted) {
            mPreviousActionCompleted = false;

            if (mDownloadList != null) {
                if (mDownloadList.size() > 0) {
                    Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                    while (itemListIter.hasNext()) {
                        QCL_AudioEntry downloadItem = itemListIter.next();
                        int state = downloadItem.getTransferStatus();

                        if (state != 2 && state != 6 && state != 4) {
                            downloadItem.setTransferStatus(0);

                            DownloadTask task = mFileItemToTaskMap.get(downloadItem);
                            if (task != null) {
                                task.setTransferedFileLengthInBytes(0);
                                task.setAverageSpeed(0);
                                task.setForce3GTransfer(true);
                            }
                        }
                    }
                }
            }

            notificationInfo(false);
            notifyTaskManagerThread();

            mPreviousActionCompleted = true;
        }
    }

    /**
     * Resets Wi-Fi-only pauses (7) and failures 3, 9 and 12 to waiting. Each task gets the network
     * policy of the current Wi-Fi-only setting, so a changed setting takes effect on restart, and
     * the rewritten row stores that policy. Items that failed for space (13) or a missing path
     * (17) are not reset.
     */
    private void actionStartAllIncompletedWifiPausedTasks() {
        if (mPreviousActionCompleted) {
            mPreviousActionCompleted = false;

            if (mDownloadList != null) {
                if (mDownloadList.size() > 0) {
                    Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                    while (itemListIter.hasNext()) {
                        QCL_AudioEntry downloadItem = itemListIter.next();
                        SharedPreferences sharedPreferences = getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                        boolean savedWifiOnly = sharedPreferences.getBoolean("wifi_only",false);
                        int defaultNetworkPolicy = savedWifiOnly ? 1 : 0;
                        if(downloadItem.getTransferStatus() == 7 ||
                                downloadItem.getTransferStatus() == 3 ||
                                downloadItem.getTransferStatus() == 9 ||
                                downloadItem.getTransferStatus() == 12) {

                            downloadItem.setTransferStatus(0);

                            DownloadTask task = mFileItemToTaskMap.get(downloadItem);
                            if (task != null) {
                                task.setTransferedFileLengthInBytes(0);
                                task.setAverageSpeed(0);
                                task.setNetworkPolicy(defaultNetworkPolicy);
                                writeFileInfoIntoDB(task.getServer(), downloadItem, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
                            }
                        }
                    }
                }
            }

            notificationInfo(false);
            notifyTaskManagerThread();

            mPreviousActionCompleted = true;
        }
    }

    /**
     * Stops, through stopItem, every item that is neither done nor skipped, including waiting,
     * failed and already stopped ones.
     */
    private void actionStopAllTasks() {
        if (mPreviousActionCompleted) {

            DebugLog.log("actionStopAllTasks()");
            mPreviousActionCompleted = false;

            if (mDownloadList != null) {
                if (mDownloadList.size() > 0) {
                    Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                    while (itemListIter.hasNext()) {
                        QCL_AudioEntry downloadItem = itemListIter.next();
                        int state = downloadItem.getTransferStatus();

                        if (state != 2 && state != 6) {
                           stopItem(downloadItem);
                        }
                    }
                }
            }

            notificationInfo(false);
            mPreviousActionCompleted = true;
        }
    }

    /**
     * For each item that is neither done nor skipped and whose task is not marked by
     * setForce3GTransfer, calls pauseItemWithWifiOnly when QBW_NetworkUtil reports a network whose
     * connection type is not 2. The item's task must exist, because its flag is read without a
     * null check.
     */
    private void actionPauseAllTasks() {
        if (mPreviousActionCompleted) {
            mPreviousActionCompleted = false;

            if (mDownloadList != null) {
                if (mDownloadList.size() > 0) {
                    Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                    while (itemListIter.hasNext()) {
                        QCL_AudioEntry downloadItem = itemListIter.next();
                        int state = downloadItem.getTransferStatus();

                        if (state != 2 && state != 6) {
                            if(!mFileItemToTaskMap.get(downloadItem).isForce3GTransfer() &&
                                    QBW_NetworkUtil.isAvailable() &&
                                    QBW_NetworkUtil.getConnectiveType() != 2) {

                                pauseItemWithWifiOnly(downloadItem);
                            }
                        }
                    }
                }
            }

            // One report for all items follows, because pauseItemWithWifiOnly sends none per item.
            DownloadStatusManager.getInstance().onAllDownloadStatusUpdated();
            notificationInfo(false);
            mPreviousActionCompleted = true;
        }
    }

    /**
     * Removes done and skipped items from the list and the task map, and deletes their rows by
     * LinkID and task type.
     */
    private synchronized void actionRemoveAllCompletedTasks() {
        if (mPreviousActionCompleted) {
            mPreviousActionCompleted = false;

            // iterate backwards since items are removed by index
            for (int i = mDownloadList.size() - 1; i >= 0; i--) {
                QCL_AudioEntry fileItem = mDownloadList.get(i);

                if (fileItem != null && (fileItem.getTransferStatus() == 2 ||
                        fileItem.getTransferStatus() == 6)) {

                    DownloadTask task = mActiveTaskMap.remove(fileItem);
                    if (task != null) {
                        task.setOnDownloadTaskListener(null);
                        Future<TaskResult> future = mActiveFutureTaskMap.remove(task);
                        if(future != null){
                            task.cancel();
                            future.cancel(true);
                            mFileItemToTaskMap.remove(fileItem);
                            DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + fileItem.getDestFileName());
                        }
                    }

                    DownloadTask oldTask = mFileItemToTaskMap.remove(fileItem);
                    if (oldTask != null) {
                        mDownloadList.remove(i);
                        deleteByLinkIdFromDB(oldTask.getServer(), fileItem, oldTask.isAutoDownload());
                    }
                }
            }

            notificationInfo(false);
            mPreviousActionCompleted = true;
        }
    }

    /**
     * Removes the server's items from memory, then deletes all of its rows at once by server ID.
     */
    private void actionRemoveAllServerTasks(QCL_Server server) {
        if (mPreviousActionCompleted) {
            mPreviousActionCompleted = false;

            removeAllServerItems(server);
            deleteByServerIdFromDB(server);

            mPreviousActionCompleted = true;
        }
    }

    /**
     * Clears memory first, then deletes every download row.
     */
    private void actionRemoveAllTasks() {
        if (mPreviousActionCompleted) {

            DebugLog.log("actionRemoveAllTasks()");
            mPreviousActionCompleted = false;

            removeAllItems();
            deleteAllFileInfoFromDB();

            mPreviousActionCompleted = true;
        }
    }

    /**
     * Returns null when the string does not match the pattern; the parse error is only printed.
     */
    private Date convertStringToDate(String timeString) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date convertedDate = null;
        try {
            convertedDate = simpleDateFormat.parse(timeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertedDate;
    }

    /**
     * Posts a QCL_MessageEvent carrying what and the server on the default EventBus. The removal
     * methods call this before they clear items.
     */
    private void sendMessageEvent(int what, QCL_Server serverObject) {
        QCL_MessageEvent messageEvent = new QCL_MessageEvent();

        messageEvent.message = new Message();
        messageEvent.message.what = what;
        messageEvent.message.obj = serverObject;

        EventBus.getDefault().post(messageEvent);
    }

    /**
     * True when every item with a task is done, stopped or skipped (2, 5, 6), and for an empty
     * list. The first other status found, for example a failed 3, makes it false and is logged.
     */
    private boolean areAllItemsDownloaded() {
        boolean possibleWaiting = false;

        if (mDownloadList != null) {
            if (mDownloadList.size() > 0) {
                Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                while (itemListIter.hasNext()) {
                    QCL_AudioEntry fileItem = itemListIter.next();
                    DownloadTask task = mFileItemToTaskMap.get(fileItem);
                    if (task != null) {
                        if (fileItem.getTransferStatus() != 2 &&
                                fileItem.getTransferStatus() != 5 &&
                                fileItem.getTransferStatus() != 6) {
                            possibleWaiting = true;

                            DebugLog.log("fileItem.getTransferStatus(): " + fileItem.getTransferStatus());

                            break;
                        }
                    }
                }
            }
        }

        return !possibleWaiting;
    }

    /**
     * Resets failed items (3, 9, 12) to waiting in memory only. Their rows keep the failed status
     * until the next write.
     */
    private void resetAllFailedTaskToWaiting() {

        Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

        while (itemListIter.hasNext()) {
            QCL_AudioEntry fileItem = itemListIter.next();
            int state = fileItem.getTransferStatus();

            if (state == 3 ||
                    state == 9 ||
                    state == 12) {
                fileItem.setTransferStatus(0);
            }
        }
    }

    /**
     * Creates the item's DownloadTask with its server, policies, kind and playlist title,
     * registers this service as its observer, maps the task and appends the item, then refreshes
     * the counts and nudges the queue. Status and insert time are not touched, so INIT keeps the
     * saved ones. A null server or item only refreshes and nudges.
     */
    private synchronized void addDownloadItem(QCL_Server server, QCL_AudioEntry item, String targetPath,
                                              int networkPolicy, int overwritePolicy, boolean isAutoDownload, String selectedPlaylistTitle) {
        if ((server != null) && (item != null)) {
            item.setTargetPath(targetPath);

            DownloadTask newTask = new DownloadTask();
            newTask.localPlaylistTitle = selectedPlaylistTitle;
            item.setPath(targetPath);
            // The task gets a new QCL_Server built from server rather than the caller's object.
            newTask.setServer(new QCL_Server(server));
            newTask.setFileItem(item);
            newTask.setContext(mAppContext);
            newTask.setNetworkPolicy(networkPolicy);
            newTask.setOverwritePolicy(overwritePolicy);
            newTask.addObserver(this);
            newTask.setAutoDownload(isAutoDownload);

            // Add to file item - download task pair map.
            mFileItemToTaskMap.put(item, newTask);

            // Add to normal list.
            mDownloadList.add(item);

            // A new item restarts the retry back-off from the first interval.
            mRetryThresholdIndex = 0;
        }

        notificationInfo(false);

        notifyTaskManagerThread();
    }

    /**
     * Submits the item's task to its pool unless another task is already running the same song ID
     * and LinkID, or the file already exists. In either of those cases an auto item is removed and
     * a manual one is skipped. For a non-null item, every path except a successful submission ends
     * by nudging the queue, so the next waiting item is tried.
     */
    private void startTask(QCL_AudioEntry fileItem) {
        if (fileItem != null) {
            DownloadTask newTask = mFileItemToTaskMap.get(fileItem);

            boolean isTheSameTaskIsRunning = false;
            for (Map.Entry<QCL_AudioEntry, DownloadTask> downloadTaskEntry : mActiveTaskMap.entrySet()) {
                QCL_AudioEntry runningFileItem = downloadTaskEntry.getValue().getFileItem();
                DownloadTask runningTask = downloadTaskEntry.getValue();
                if(runningFileItem.getSongID().equals(fileItem.getSongID())
                        && runningFileItem.getLinkID().equals(fileItem.getLinkID())
                        && runningTask != newTask) {
                    isTheSameTaskIsRunning = true;
                    break;
                }
            }

            if(isTheSameTaskIsRunning) {
                // A duplicate auto item is removed, and a duplicate manual one stays in the list
                // as skipped.
                if(newTask.isAutoDownload()) {
                    removeItem(fileItem);
                }else {
                    skipManualDownload(fileItem);
                }
            } else {

                DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(mAppContext);
                DownloadedFile downloadedFile = downloadedAudioDatabaseManager.getDownloadedFile(mAppContext, fileItem.getDownloadDestPath(), newTask.getServer(), fileItem);

                // Same existence test as in addDownloadItem, made again because the file can
                // appear between queueing and start.
                if (downloadedFile == null || !downloadedFile.exists()) {
                    if (newTask != null) {

                        newTask.retry();

                        fileItem.setTransferStatus(4);
                        DownloadStatusManager.getInstance().onDownloadStatusUpdated(newTask, new TaskResult(), fileItem);
                        // Status 4 is set before submission, so getFirstWaitingItem, which only
                        // takes status 0, cannot pick the item a second time. The task goes to the
                        // pool of its own kind. It is active before it runs: a task that ends at
                        // once (e.g. no space) is taken out again by update().
                        mActiveTaskMap.put(fileItem, newTask);
                        // The pool's single thread runs the task when it is free.
                        final Future<TaskResult> handler = newTask.isAutoDownload() ? mAutoDlThreadPool.submit(newTask) : mManualDlThreadPool.submit(newTask);

                        mActiveFutureTaskMap.put(newTask, handler);

                        // Set last; stopItem and the other cancel paths clear it again.
                        newTask.setOnDownloadTaskListener(mOnDownloadTaskListener);
                    }
                    return;
                } else  {
                    if (newTask.isAutoDownload()) {
                        removeItem(fileItem);
                    } else {
                        skipManualDownload(fileItem);
                    }

                    // A playlist named in the request still gets the stored file's record.
                    if (newTask.localPlaylistTitle != null && !newTask.localPlaylistTitle.isEmpty()) {
                        downloadedAudioDatabaseManager.writePlaylistItem(fileItem.getDownloadDestPath(), newTask.localPlaylistTitle, downloadedFile.getId());
                    }
                }
            }

            mHandler.sendEmptyMessage(MANAGE_DOWNLOAD_QUEUE);
        }
    }

    /**
     * Gives every task that is neither done nor skipped the rename-existing overwrite policy and
     * rewrites its row. Statuses are unchanged and nothing is restarted.
     */
    private void changeAllIncompletedTaskPolicy() {
        if (mPreviousActionCompleted) {
            mPreviousActionCompleted = false;
            int policy = QCL_FileTransferPolicy.OVERWRITE_RULE_RENAME_EXISTING;

            if (mDownloadList != null) {
                if (mDownloadList.size() > 0) {
                    Iterator<QCL_AudioEntry> itemListIter = mDownloadList.listIterator();

                    while (itemListIter.hasNext()) {
                        QCL_AudioEntry downloadItem = itemListIter.next();
                        int state = downloadItem.getTransferStatus();

                        if ((state != 2) && (state != 6)) {
                            DownloadTask task = mFileItemToTaskMap.get(downloadItem);
                            if (task != null) {
                                task.setOverwritePolicy(policy);
                                writeFileInfoIntoDB(task.getServer(), downloadItem, false, task.getNetworkPolicy(), task.getOverwritePolicy(), task.isAutoDownload());
                            }
                        }
                    }
                }
            }

            notificationInfo(false);
            mPreviousActionCompleted = true;
        }
    }

    /**
     * Keeps a notification failure from escaping update().
     */
    private void showNotification(boolean isCompleted) {
        try {
            notificationInfo(isCompleted);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Recounts the list, stores the counters, updates the notification and tells the listeners.
     * Five items with statuses 2, 6, 3, 0 and 4 give total 5, completed 2, failed 1, waiting 1 and
     * incomplete 3, where the running item counts only toward incomplete.
     */
    private void notificationInfo(boolean isCompleted) {
        int total = 0;
        int completed = 0;
        int failed  = 0;
        int waiting  = 0;
        int incompleteAutoDlCount = 0;
        int incompleteManualDlCount = 0;

        if (mDownloadList != null) {
            total = mDownloadList.size();

            for (int i = 0; i < total; ++i) {
                int state = mDownloadList.get(i).getTransferStatus();

                if (state == 2 ||
                        state == 6) {
                    ++completed;
                } else if (state == 3 ||
                        state == 9 ||
                        state == 12 ||
                        state == 13 ||
                        state == 17) {
                    ++failed;
                } else if (state == 0) {
                    ++waiting;
                }

                if (state != 2 &&
                        state != 6) {

                    DownloadTask task = mFileItemToTaskMap.get(mDownloadList.get(i));

                    if (task != null) {
                        if (task.isAutoDownload()) {
                            incompleteAutoDlCount++;
                        } else {
                            incompleteManualDlCount++;
                        }
                    }
                }
            }
        }

        mTotal = total;
        mCompleted = completed;
        mFailed = failed;
        mWaiting = waiting;
        mIncomplete = (total - completed);
        mIncompleteAutoDlCount = incompleteAutoDlCount;
        mIncompleteManualDlCount = incompleteManualDlCount;

        // The full notification update happens only after a completion, once the service is
        // initialized; every other call only refreshes the download info.
        if(mIsInitialized && isCompleted == true) {
            TransferStatusUtil.updateNotification(mAppContext, false);
        } else {
            TransferStatusUtil.updateDownloadInfo(mAppContext);
        }

        if(mOnDownloadTransferListenerList.size() > 0) {
            for (OnDownloadTransferListener listener : mOnDownloadTransferListenerList) {
                if (listener != null) {
                    // Each listener also gets the rate from getDownloadTransferRate, which
                    // rewrites mTransferRate.
                    listener.onDownloadTransfer(mIncomplete, getDownloadTransferRate());
                }
            }
        }
    }

    /**
     * Stores the task row for the item: the server's connection fields, file names and paths,
     * status, policies as strings, IDs and the auto or manual type. With a null server it only
     * logs.
     */
    private synchronized void writeFileInfoIntoDB(QCL_Server server, QCL_AudioEntry item, boolean isCompleted, int networkPolicy, int overwritePolicy, boolean isAutoDownload) {
        if (server == null) {
            DebugLog.logE("QCL_Server is null");
            return;
        }

        ContentValues contentValue = new ContentValues();
        contentValue.put("server_id", server.getUniqueID());
        contentValue.put("server_name", server.getName());
        contentValue.put("server_host", server.getHost());
        contentValue.put("server_local_ip", server.getLocalIPstring());
        contentValue.put("server_mycloudnas_name", "");
        contentValue.put("server_ddns", server.getDdnsListString());
        contentValue.put("server_external_ip", server.getExternalIP());
        contentValue.put("server_port", server.getPort());
        contentValue.put("ssl_login", server.getSSL());
        contentValue.put("user_name", server.getUsername());
        contentValue.put("password", server.getPassword());
        contentValue.put("file_size", item.getSize());
        contentValue.put("source_file_name", item.getName());
        // An empty destination name falls back to the item name.
        contentValue.put("destination_file_name", item.getDestFileName().isEmpty() ? item.getName() : item.getDestFileName());
        contentValue.put("from_path", item.getTargetPath());
        contentValue.put("to_path", item.getDownloadDestPath());
        contentValue.put("task_status", Integer.toString(item.getTransferStatus()));
        contentValue.put("task_action", "Download");
        contentValue.put("content_type", item.getType());
        contentValue.put("insert_time", item.getInsertTime());
        contentValue.put("modify_time", item.getTime());
        contentValue.put("network_policy", Integer.valueOf(networkPolicy).toString());
        contentValue.put("overwrite_policy", Integer.valueOf(overwritePolicy).toString());
        contentValue.put("link_id", item.getLinkID());
        contentValue.put("file_id", item.getSongID());

        // complete_time is added only on a completed write, so other writes leave it out of the
        // values.
        if (isCompleted) {
            contentValue.put("complete_time", item.getCompleteTime());
        }

        String taskType = isAutoDownload ? DefineValue.TASK_TYPE_AUTO : DefineValue.TASK_TYPE_MANUAL;
        contentValue.put("type", taskType);

        TransferTaskDatabaseManager dbManager = new TransferTaskDatabaseManager(this, 1);

        // A skipped entry (status 6) written before completion gets a new row. Other writes insert
        // only when no row exists for this server, link ID and type, and update that row otherwise.
        if(item.getTransferStatus() == 6 && !isCompleted) {
            long itemId = dbManager.insertDownloadItem(contentValue);
            // Stores the new row ID on the item; skipManualDownload uses it to update this row.
            item.setItemId(itemId);
        } else if(dbManager.getDownloadCountByLinkId(server.getUniqueID(), item.getLinkID(), taskType) == 0) {
            long itemId = dbManager.insertDownloadItem(contentValue);
            item.setItemId(itemId);
        } else {
            dbManager.updateDownloadItemByLinkId(contentValue, server.getUniqueID(), item.getLinkID(), taskType, isCompleted);
        }
    }

    private  synchronized void deleteByServerIdFromDB(QCL_Server server) {

        TransferTaskDatabaseManager dbManager = new TransferTaskDatabaseManager(this, 1);
        dbManager.deleteDownloadItemByServerId(server.getUniqueID());
    }

    /**
     * Deletes the rows that match the server, the LinkID and the task type, so a manual entry and
     * an auto entry for the same link are removed separately.
     */
    private synchronized void deleteByLinkIdFromDB(QCL_Server server, QCL_AudioEntry item, boolean isRemoveAutoDownloadTask) {
        String taskType = isRemoveAutoDownloadTask ? DefineValue.TASK_TYPE_AUTO : DefineValue.TASK_TYPE_MANUAL;

        TransferTaskDatabaseManager dbManager = new TransferTaskDatabaseManager(this, 1);

        dbManager.deleteDownloadItemByLinkId(server.getUniqueID(), item.getLinkID(), taskType);
    }

    private synchronized void deleteAllFileInfoFromDB() {

        TransferTaskDatabaseManager dbManager = new TransferTaskDatabaseManager(this, 1);
        dbManager.deleteAllDownloadItem();
    }

    /**
     * Detaches the progress listener from every active task.
     */
    private void resetDownloadTaskListener(){
        if(mActiveTaskMap.size() > 0) {
            for (Map.Entry<QCL_AudioEntry, DownloadTask> downloadTaskEntry : mActiveTaskMap.entrySet()) {
                DownloadTask downloadTask = downloadTaskEntry.getValue();
                if (downloadTask != null) {
                    downloadTask.setOnDownloadTaskListener(null);
                }
            }
        }
    }

    /**
     * Sorts by lower-cased insert time, newest first, because the second item is compared with the
     * first. A null time counts as empty and therefore sorts last.
     */
    private class LastInsertTimeComparator implements Comparator<Object> {

        @Override
        public int compare(Object obj1, Object obj2) {
            String timeString1 = "";
            String timeString2 = "";

            if ((obj1 != null) && (obj2 != null)) {
                QCL_AudioEntry item1 = (QCL_AudioEntry) obj1;
                QCL_AudioEntry item2 = (QCL_AudioEntry) obj2;

                timeString1 = item1.getInsertTime();
                if (timeString1 == null) {
                    timeString1 = "";
                }

                timeString2 = item2.getInsertTime();
                if (timeString2 == null) {
                    timeString2 = "";
                }
            }

            return timeString2.toLowerCase().compareTo(timeString1.toLowerCase());
        }
    }

    /**
     * Sorts by lower-cased complete time, oldest first. A null time counts as empty and therefore
     * sorts first.
     */
    private class CompleteTimeComparator implements Comparator<Object> {

        @Override
        public int compare(Object obj1, Object obj2) {
            String timeString1 = "";
            String timeString2 = "";

            if ((obj1 != null) && (obj2 != null)) {
                QCL_AudioEntry item1 = (QCL_AudioEntry) obj1;
                QCL_AudioEntry item2 = (QCL_AudioEntry) obj2;

                timeString1 = item1.getCompleteTime();
                if (timeString1 == null) {
                    timeString1 = "";
                }

                timeString2 = item2.getCompleteTime();
                if (timeString2 == null) {
                    timeString2 = "";
                }
            }

            return timeString1.toLowerCase().compareTo(timeString2.toLowerCase());
        }
    }

    //======================================================================================
    // Older forms (mediacenter/TransferStatus, DownloadListItem, DownloadListItemAdapter): the
    // tasks of mDownloadList as rows (CommonResource.audioEntryToRow), positions counted in that
    // list, and the older status codes 1 waiting, 2 downloading, 3 completed, -1 failed.
    //======================================================================================

    public interface DownloadStatusListener {
        /**
         * The wrapper in setOnStatusChangeListener calls this with 2.
         */
        void notifyChange(int status);
    }

    /**
     * The wrapper for the current older listener, kept so that the next call can unregister it.
     */
    private OnDownloadTransferListener mOlderStatusListener = null;

    /**
     * One listener at a time; it hears 2 (downloading) each time a running task reports.
     */
    public void setOnStatusChangeListener(final DownloadStatusListener listener) {
        // The previous wrapper is removed first, so passing null only clears it.
        if (mOlderStatusListener != null) {
            setOnDownloadTransferListener(mOlderStatusListener, false);
            mOlderStatusListener = null;
        }
        if (listener != null) {
            // notificationInfo calls every registered listener on each count refresh, so
            // notifyChange(2) also fires then, not only on task reports.
            mOlderStatusListener = new OnDownloadTransferListener() {
                @Override
                public void onDownloadTransfer(int incompleteCount, float speed) {
                    listener.notifyChange(2);
                }
            };
            setOnDownloadTransferListener(mOlderStatusListener, true);
        }
    }

    /**
     * Items that have a task, in list order; the older methods count positions in this list.
     */
    private ArrayList<QCL_AudioEntry> getOlderTaskList() {
        ArrayList<QCL_AudioEntry> list = new ArrayList<>();
        for (QCL_AudioEntry item : mDownloadList) {
            if (mFileItemToTaskMap.get(item) != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * One row per such item from CommonResource.audioEntryToRow, which also receives the list
     * size.
     */
    public ArrayList<java.util.HashMap<String, Object>> getDownloadFileList() {
        ArrayList<java.util.HashMap<String, Object>> rows = new ArrayList<>();
        ArrayList<QCL_AudioEntry> list = getOlderTaskList();
        for (QCL_AudioEntry item : list) {
            rows.add(CommonResource.audioEntryToRow(item, list.size()));
        }
        return rows;
    }

    /**
     * Waiting (0) gives 1, downloading (4) 2, done or skipped (2, 6) 3, anything else (stopped,
     * failed, or a position no longer listed) -1.
     */
    public int getDownloadItemStatus(int position) {
        // The list is rebuilt on each call, so a position is valid only against the queue as it is
        // now; an out-of-range position gives -1.
        ArrayList<QCL_AudioEntry> list = getOlderTaskList();
        if (position < 0 || position >= list.size()) {
            return -1;
        }
        switch (list.get(position).getTransferStatus()) {
            case 0:
                return 1;
            case 4:
                return 2;
            case 2:
            case 6:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * The progress (0-100) of the song being downloaded, 0 when none is.
     */
    public int getPercentageInfo() {
        // The manual item is preferred. With neither item picked, getProgress(null) returns -1,
        // which becomes 0.
        QCL_AudioEntry item = (mDownloadingManualDlItem != null) ? mDownloadingManualDlItem : mDownloadingAutoDlItem;
        int progress = getProgress(item);
        return (progress < 0) ? 0 : progress;
    }

    /**
     * True when no task waits or runs.
     */
    public boolean IsAllListDownloadCompleted() {
        // Same test as isDownloading, negated, but only over items with a task.
        for (QCL_AudioEntry item : getOlderTaskList()) {
            if (item.getTransferStatus() == 0 || item.getTransferStatus() == 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the completed tasks at once (the older screen reads the list again right after).
     */
    public synchronized void clearCompletedTask() {
        // Runs on the caller's thread rather than the status thread, so the removal is finished
        // when this returns. It does nothing while another bulk action is in progress.
        actionRemoveAllCompletedTasks();
    }

    /**
     * Removes the task at position when it is still the one of fileItem (same LinkID).
     */
    public synchronized void deleteDownloadItem(java.util.HashMap<String, Object> fileItem, int position) {
        ArrayList<QCL_AudioEntry> list = getOlderTaskList();
        // The map value is compared with equals, so it must be a matching LinkID string. If the
        // list has shifted, the check fails and nothing is removed.
        if (fileItem != null && position >= 0 && position < list.size()
                && list.get(position).getLinkID().equals(fileItem.get("LinkID"))) {
            removeItem(list.get(position));
        }
    }
}
