/*
 * Caches audio entries into the app's cache directory, one download at a time on a single-thread
 * pool. enqueue builds a queue of maps, each pairing a task with its entry, and start runs the
 * head. When a task ends it posts TASK_FINISH to a main-thread handler, which drops the head and
 * runs the next. Tasks that succeed add themselves to a completed list, which getDestFile reads.
 * waitForCompletion blocks on the head until that task stops waiting or downloading.
 */
package com.zendavel.qmusic.mediacenter.cachefile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.qnapcomm.common.library.util.QCL_PercentageListener;
import com.qnapcomm.debugtools.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class CacheFileTaskManager {

    private ThreadPoolExecutor mThreadPool = null;

    private Context mContext = null;

    /**
     * Each map holds the task under "task" and its entry under "fileItem"; index 0 is the running
     * or next task.
     */
    private ArrayList<HashMap<String, Object>> mDownloadTaskList;

    /**
     * Tasks whose run ended with result >= 0, appended from the pool thread; every access that
     * changes it synchronizes on the list itself.
     */
    private ArrayList<BackgroundCacheFileTask> mCompletedList;

    private static final int DEFAULT_THREAD_POOL_SIZE = 1;
    private static final int TASK_FINISH = 0;
    private static final String TASKLIST_TASK = "task";
    private static final String TASKLIST_FILEITEM = "fileItem";

    /**
     * A Handler built without a looper binds to the constructing thread's looper; messages are
     * acted on only when handled on the main looper, so head removal and startNext run on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if( Looper.myLooper() != Looper.getMainLooper())
                return;
            switch (msg.what) {

                case TASK_FINISH:
                    synchronized (mDownloadTaskList) {
                        if (mDownloadTaskList.size() > 0) {
                            // Removes the task that just finished, so the next one moves to index
                            // 0.
                            mDownloadTaskList.remove(0);
                        }
                    }
                    startNext();
                    break;
            }
        }
    };

    public CacheFileTaskManager(Context context) {
        mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        if (mThreadPool.getPoolSize() == 0) {
            mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        }
        mContext = context;
        mDownloadTaskList = new ArrayList<HashMap<String, Object>>();
        mCompletedList = new ArrayList<BackgroundCacheFileTask>();
    }

    /**
     * Null or empty lists are ignored; locking on this keeps two enqueue calls from interleaving.
     */
    public void enqueue(ArrayList<QCL_AudioEntry> downloadList) {
        synchronized (this) {
            if (downloadList != null && downloadList.size() > 0) {
                enqueueDownloadList(downloadList);
            }
        }
    }

    /**
     * Three cases: an empty queue gets the whole list; a head with the same file name as the new
     * first entry that is still downloading is kept while the rest is stopped and replaced; any
     * other name stops and replaces everything. Example: queue [A downloading, B, C] plus [A, D,
     * E] gives [A, D, E], while [X, Y] stops A, B and C and gives [X, Y]. A matching head that is
     * not downloading leaves the queue unchanged.
     */
    private void enqueueDownloadList(ArrayList<QCL_AudioEntry> downloadList) {
        if (downloadList == null || downloadList.size() == 0) {
            return;
        }

        if (mDownloadTaskList == null) {
            mDownloadTaskList = new ArrayList<HashMap<String, Object>>();
        }

        if (mCompletedList == null) {
            mCompletedList = new ArrayList<BackgroundCacheFileTask>();
        }

        // Clearing here means getDestFile only reports tasks that complete after this call.
        if (mCompletedList != null) {
            synchronized (mCompletedList) {
                mCompletedList.clear();
            }
        }

        if (mDownloadTaskList != null) {
            // Nothing is started on this path; the caller must call start.
            if (mDownloadTaskList.size() == 0) {
                for (int i = 0; i < downloadList.size(); i++) {
                    BackgroundCacheFileTask downloadTask = new BackgroundCacheFileTask(mContext, downloadList.get(i));
                    HashMap<String, Object> downloadTaskHashMap = new HashMap<String, Object>();
                    downloadTaskHashMap.put(TASKLIST_TASK, downloadTask);
                    downloadTaskHashMap.put(TASKLIST_FILEITEM, downloadList.get(i));
                    mDownloadTaskList.add(downloadTaskHashMap);
                }
            } else {
                synchronized (mDownloadTaskList) {
                    BackgroundCacheFileTask downloadTask = (BackgroundCacheFileTask) mDownloadTaskList.get(0).get(TASKLIST_TASK);
                    String downloadTaskFileName = ((QCL_AudioEntry) mDownloadTaskList.get(0).get(TASKLIST_FILEITEM)).getFileName();
                    if (downloadList.get(0).getFileName().equals(downloadTaskFileName)) {
                        if (downloadTask.getStatus() == BackgroundCacheFileTask.DOWNLOADTASK_STATUS_DOWNLOADING) {
                            HashMap<String, Object> tmpDownloadTaskHashMap = mDownloadTaskList.get(0);
                            // keep the running first task, stop the rest and queue the new ones after it
                            for (int i = 1; i < mDownloadTaskList.size(); i++) {
                                BackgroundCacheFileTask downloadTaskItem = (BackgroundCacheFileTask) mDownloadTaskList.get(i).get(TASKLIST_TASK);
                                downloadTaskItem.stop();
                                // Removing the task from the pool's work queue keeps a queued but
                                // unstarted task from running; stop has already set its cancel
                                // flag.
                                mThreadPool.remove(downloadTaskItem);
                            }
                            mDownloadTaskList.clear();
                            mDownloadTaskList.add(tmpDownloadTaskHashMap);
                            for (int i = 1; i < downloadList.size(); i++) {
                                BackgroundCacheFileTask newDownloadTask = new BackgroundCacheFileTask(mContext, downloadList.get(i));
                                HashMap<String, Object> downloadTaskHashMap = new HashMap<String, Object>();
                                downloadTaskHashMap.put(TASKLIST_TASK, newDownloadTask);
                                downloadTaskHashMap.put(TASKLIST_FILEITEM, downloadList.get(i));
                                // After the clear and the head's re-add, the size equals i on each
                                // pass, so add(i, ...) appends. For example, at i=1 the size is 1.
                                mDownloadTaskList.add(i, downloadTaskHashMap);
                            }
                        }
                    } else {
                        for (int i = 0; i < mDownloadTaskList.size(); i++) {
                            BackgroundCacheFileTask downloadTaskItem = (BackgroundCacheFileTask) mDownloadTaskList.get(i).get(TASKLIST_TASK);
                            downloadTaskItem.stop();
                            mThreadPool.remove(downloadTaskItem);
                        }
                        mDownloadTaskList.clear();
                        for (int i = 0; i < downloadList.size(); i++) {
                            BackgroundCacheFileTask newDownloadTask = new BackgroundCacheFileTask(mContext, downloadList.get(i));
                            HashMap<String, Object> downloadTaskHashMap = new HashMap<String, Object>();
                            downloadTaskHashMap.put(TASKLIST_TASK, newDownloadTask);
                            downloadTaskHashMap.put(TASKLIST_FILEITEM, downloadList.get(i));
                            mDownloadTaskList.add(downloadTaskHashMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Submits the head unless it is already downloading, so a head in any other status is run
     * again.
     */
    public void start() {
        if(mDownloadTaskList.size() > 0 ){
            BackgroundCacheFileTask downloadTask = (BackgroundCacheFileTask) mDownloadTaskList.get(0).get(TASKLIST_TASK);
            if (downloadTask.getStatus() != BackgroundCacheFileTask.DOWNLOADTASK_STATUS_DOWNLOADING) {
                mThreadPool.execute(downloadTask);
            }
        }
    }

    /**
     * Called by the handler after the finished head is removed; it submits the new head without
     * checking its status.
     */
    private void startNext() {
        if(mDownloadTaskList.size() > 0 ) {
            BackgroundCacheFileTask downloadTask = (BackgroundCacheFileTask) mDownloadTaskList.get(0).get(TASKLIST_TASK);
            mThreadPool.execute(downloadTask);
        }
    }

    /**
     * After shutdown the executor rejects new tasks and nothing here creates another, so later
     * start calls cannot run work.
     */
    public void clearAllCacheList() {
        for (int i = 0; i < mDownloadTaskList.size(); i++) {
            BackgroundCacheFileTask currentTask = (BackgroundCacheFileTask) mDownloadTaskList.get(i).get(TASKLIST_TASK);
            currentTask.stop();
        }

        mThreadPool.shutdown();
        mDownloadTaskList.clear();

        if (mCompletedList != null) {
            synchronized (mCompletedList) {
                mCompletedList.clear();
            }
        }
    }

    /**
     * Returns at once if a task has completed since the last enqueue or clear, or if the queue is
     * empty; otherwise it blocks on the head task.
     */
    public void waitForCompletion() {

        if (mCompletedList.size() == 0) {

            if (mDownloadTaskList.size() > 0) {
                BackgroundCacheFileTask downloadTask = (BackgroundCacheFileTask) mDownloadTaskList.get(0).get(TASKLIST_TASK);
                downloadTask.waitForCompletion();
            }
        }
    }

    /**
     * Returns the destination of the first completed task, or null when none has completed.
     */
    public File getDestFile() {
        File destFile = null;

        synchronized (mCompletedList) {
            if (mCompletedList.size() > 0) {
                BackgroundCacheFileTask completedTask = (BackgroundCacheFileTask) mCompletedList.get(0);
                destFile = completedTask.getDestFile();
            }
        }

        return destFile;

    }

    /**
     * Runnable for one entry. Its status moves from WAITING to DOWNLOADING and ends as COMPLETED,
     * FAILED, CANCEL or DISKSPACENOTENOUGH.
     */
    public class BackgroundCacheFileTask implements Runnable {

        public static final int DOWNLOADTASK_STATUS_WAITING = 1;
        public static final int DOWNLOADTASK_STATUS_DOWNLOADING = 2;
        public static final int DOWNLOADTASK_STATUS_COMPLETED = 3;
        public static final int DOWNLOADTASK_STATUS_CANCEL = 4;
        public static final int DOWNLOADTASK_STATUS_FAILED = -1;
        public static final int DOWNLOADTASK_STATUS_DISKSPACENOTENOUGH = -2;
        private MusicStationAPI musicStationAPI = null;
        private QCL_AudioEntry downloadFile = null;
        private boolean cancel = false;
        private int percentageProgress = 0;
        /**
         * Monitor that waitForCompletion waits on; both the finally block of run and stop notify
         * it.
         */
        private Object completionNotifier = new Object();
        private int status = DOWNLOADTASK_STATUS_WAITING;
        private File destFileInfo = null;

        public BackgroundCacheFileTask(Context context, QCL_AudioEntry file) {
            musicStationAPI = CommonResource.getMusicStationAPI();
            downloadFile = file;
        }

        public void run() {
            // Starts at -1 so that any early exit (cancel, no space, no network or an exception)
            // ends as a failure in finally.
            int result = -1;
            boolean retry = false;

            try {
                do {

                    if (cancel) {
                        retry = false;
                        break;
                    }
                    status = DOWNLOADTASK_STATUS_DOWNLOADING;
                    percentageProgress = 0;
                    String ext = downloadFile.getExtension();
                    String linkID = downloadFile.getLinkID();
                    String strCurDate = "";

                    if (downloadFile.getFileName().equals("")) {
                        //get current date time with SimpleDateFormat()
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss");
                        //get current date time with Date()
                        Date curDate = new Date(System.currentTimeMillis());
                        strCurDate = formatter.format(curDate) + "." + ext;
                    }
                    String destPath = QCL_StorageHelper.getCacheDirectory(mContext).getPath();
                    String cacheFileName = CommonResource.getCahceFileNameSha256(downloadFile);
                    QCL_File destFile = new QCL_File(mContext, destPath, cacheFileName);
                    // Set before any transfer, so getDestFile returns this path once the task is
                    // in the completed list.
                    destFileInfo = destFile;
                    // An existing file at this path counts as already cached and ends the run with
                    // result 0 without touching the network.
                    if (destFile.exists()) {
                        retry = false;
                        result = 0;
                        DebugLog.log("File exist in cache folder");
                    } else if (CommonResource.checkNetworkAvailable(mContext, musicStationAPI!=null?musicStationAPI.getServer():null)) {
                        // The break leaves result at -1, and finally keeps the DISKSPACENOTENOUGH
                        // status instead of overwriting it with FAILED.
                        if (CommonResource.checkCacheSpaceAvailable(downloadFile) == false) {
                            status = DOWNLOADTASK_STATUS_DISKSPACENOTENOUGH;
                            break;
                        }
                        // Progress reported during the transfer is stored in percentageProgress
                        // through the listener.
                        result = musicStationAPI.getFileFromServer(destFile, ext, linkID, new CacheFilePercentageListener(), true);
                        retry = false;
                        // retry when the download failed because the network went away
                        if (result < 0 && !CommonResource.checkNetworkAvailable(mContext, musicStationAPI!=null?musicStationAPI.getServer():null)) {
                            // A retry re-checks cancel and the existing file. If the network is
                            // still down, the next pass takes the else branch and fails, so a
                            // retry only succeeds when the network returns between checks.
                            retry = true;
                        }
                    } else {
                        retry = false;
                    }
                }while (retry);

            } catch (Exception e) {
                DebugLog.log(e);
            }
            finally {
                DebugLog.log("Dowload service result = " + result);
                if (result >= 0) {
                    status = DOWNLOADTASK_STATUS_COMPLETED;
                    synchronized (mCompletedList) {
                        mCompletedList.add(this);
                    }
                } else {
                    if (cancel) {
                        status = DOWNLOADTASK_STATUS_CANCEL;
                    } else if (status != DOWNLOADTASK_STATUS_DISKSPACENOTENOUGH) {
                        status = DOWNLOADTASK_STATUS_FAILED;
                    }

                }

                // Runs after status is final, so woken waiters see the end state.
                synchronized (completionNotifier) {
                    completionNotifier.notifyAll();
                }
                // A cancelled task, or a failed one with no network, posts no TASK_FINISH. The
                // head then stays in the queue and nothing runs until start or enqueue is called.
                if ((status == DOWNLOADTASK_STATUS_FAILED && !CommonResource.checkNetworkAvailable(mContext, musicStationAPI != null ? musicStationAPI.getServer() : null)) || cancel) {
                    return;
                }

                // The handler removes index 0 on the assumption that this task is the head.
                mHandler.sendEmptyMessage(TASK_FINISH);
            }
        }

        /**
         * Identity equality, so ThreadPoolExecutor.remove matches this exact instance.
         */
        public boolean equals(Object o) {
            return this == o;
        }

        /**
         * Setting the flag stops the loop at its next check and ends waitForCompletion. The API is
         * also asked to cancel its transfer, and waiters are woken.
         */
        public void stop() {
            cancel = true;
            musicStationAPI.cancelGetFileFromServer();
            synchronized (completionNotifier) {
                completionNotifier.notifyAll();
            }
        }

        /**
         * Blocks while the task is not cancelled and is waiting or downloading. An interrupt is
         * logged and the method returns early.
         */
        public void waitForCompletion() {
            synchronized (completionNotifier) {

                try {
                    while (!cancel && (status == DOWNLOADTASK_STATUS_WAITING || status == DOWNLOADTASK_STATUS_DOWNLOADING)) {
                        completionNotifier.wait();
                    }
                } catch (InterruptedException e) {
                    DebugLog.log(e);
                }
            }
        }

        public int getPercentageProgress() {
            return percentageProgress;
        }

        public QCL_AudioEntry getCurrentCacheFile() {
            return downloadFile;
        }

        public int getStatus() {
            return status;
        }

        public File getDestFile() {
            return destFileInfo;
        }

        /**
         * Keeps only the latest progress value for getPercentageProgress; the other callbacks do
         * nothing.
         */
        class CacheFilePercentageListener implements QCL_PercentageListener {
            @Override
            public void notifyProgress(int number) {
                percentageProgress = number;
            }

            @Override
            public void notifyAverageSpeed(float avgSp){}

            @Override
            public void notifyInfo(long param) {

            }
        }

    }
}
