package com.zendavel.qmusic.transferstatus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide front of DownloadService. It keeps the service bound with the application context
 * and forwards the screens' requests to it. Requests that come before the service is connected
 * are kept: queued songs and transfer listeners reach the service once it connects, and queries
 * answer with empty values ("0", empty list, -1, null) meanwhile.
 */
public class DownloadManager {

    private static DownloadManager sInstance = null;
    /**
     * Downloads completed since the summary notification was last posted.
     */
    private static int sDownloadDisplayCompleteCount = 0;

    private final Context mAppContext;
    private DownloadService mDownloadService = null;
    private ComponentName mServiceName = null;
    private IBinder mServiceBinder = null;
    private boolean mIsBinding = false;

    private final CopyOnWriteArrayList<ServiceConnection> mConnectionCallbackList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnDownloadListener> mOnDownloadListenerList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DownloadService.OnDownloadTransferListener> mOnDownloadTransferListenerList = new CopyOnWriteArrayList<>();
    private final ArrayList<PendingDownloadItem> mPendingDownloadItemList = new ArrayList<>();

    /**
     * A song queued before the service was connected.
     */
    private static class PendingDownloadItem {
        QCL_Server server;
        QCL_AudioEntry item;
        boolean isAutoDownload;
        String localPlaylistTitle;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIsBinding = false;
            if (!(service instanceof DownloadService.DownloadServiceBinder)) {
                DebugLog.logE("DownloadService binder is missing");
                return;
            }
            DownloadService downloadService = ((DownloadService.DownloadServiceBinder) service).getService();
            for (DownloadService.OnDownloadTransferListener listener : mOnDownloadTransferListenerList) {
                downloadService.setOnDownloadTransferListener(listener, true);
            }

            ArrayList<PendingDownloadItem> pendingItems;
            mServiceName = name;
            mServiceBinder = service;
            synchronized (mPendingDownloadItemList) {
                mDownloadService = downloadService;
                pendingItems = new ArrayList<>(mPendingDownloadItemList);
                mPendingDownloadItemList.clear();
            }
            for (PendingDownloadItem pending : pendingItems) {
                addToService(downloadService, pending.server, pending.item, pending.isAutoDownload, pending.localPlaylistTitle);
            }

            for (ServiceConnection callback : mConnectionCallbackList) {
                callback.onServiceConnected(name, service);
            }
            mConnectionCallbackList.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIsBinding = false;
            synchronized (mPendingDownloadItemList) {
                mDownloadService = null;
            }
        }
    };

    private DownloadManager(Context context) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Returns the manager, creating it on the first call, and makes sure the service is bound. The
     * manager serves every server; each queued song names its own server.
     */
    public static synchronized DownloadManager initialize(Context context, QCL_Server server) {
        if (sInstance == null) {
            if (context == null) {
                return null;
            }
            sInstance = new DownloadManager(context);
        }
        sInstance.startDownloadService(context);
        return sInstance;
    }

    /**
     * As initialize(Context, QCL_Server); connection.onServiceConnected is called once the service
     * is connected, right away when it already is.
     */
    public static synchronized DownloadManager initialize(Context context, QCL_Server server, ServiceConnection connection) {
        DownloadManager manager = initialize(context, server);
        if (manager != null && connection != null) {
            if (manager.mDownloadService != null) {
                connection.onServiceConnected(manager.mServiceName, manager.mServiceBinder);
            } else {
                manager.mConnectionCallbackList.add(connection);
            }
        }
        return manager;
    }

    /**
     * The manager, or null before the first initialize.
     */
    public static synchronized DownloadManager getInstance() {
        return sInstance;
    }

    /**
     * Unbinds the service; the next initialize binds it again.
     */
    public static synchronized void deInitialize() {
        if (sInstance != null) {
            try {
                if (sInstance.mDownloadService != null || sInstance.mIsBinding) {
                    sInstance.mAppContext.unbindService(sInstance.mServiceConnection);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
            sInstance = null;
        }
    }

    public static synchronized void increaseDownloadDisplayCompleteCount() {
        sDownloadDisplayCompleteCount++;
    }

    public static synchronized int getDownloadDisplayCompleteCount() {
        return sDownloadDisplayCompleteCount;
    }

    public static synchronized void resetDownloadDisplayCompleteCount() {
        sDownloadDisplayCompleteCount = 0;
    }

    /**
     * The bound service, or null while it is not connected.
     */
    public DownloadService getDownloadService() {
        return mDownloadService;
    }

    /**
     * Binds the service (creating it) unless it is bound or a bind is under way.
     */
    public void startDownloadService(Context context) {
        if (mDownloadService != null || mIsBinding) {
            return;
        }
        try {
            Intent intent = new Intent(mAppContext, DownloadService.class);
            mIsBinding = mAppContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (!mIsBinding) {
                DebugLog.logE("Failed to bind DownloadService");
            }
        } catch (Exception e) {
            DebugLog.log(e);
            mIsBinding = false;
        }
    }

    public boolean isServiceAlive() {
        return mDownloadService != null;
    }

    /**
     * True while the service has items that are not done.
     */
    public boolean isServiceWorking() {
        return mDownloadService != null && mDownloadService.isWorking();
    }

    /**
     * True while an item is waiting or running.
     */
    public boolean isDownloading() {
        return mDownloadService != null && mDownloadService.isDownloading();
    }

    /**
     * The display list of the download center (section headers and items).
     */
    public ArrayList<QCL_AudioEntry> getDownloadList() {
        if (mDownloadService != null) {
            return mDownloadService.getDownloadList();
        }
        return new ArrayList<>();
    }

    public String getDownloadTotalCount() {
        return Integer.toString(mDownloadService != null ? mDownloadService.getFileTotalCount() : 0);
    }

    public String getDownloadIncompleteCount() {
        return Integer.toString(mDownloadService != null ? mDownloadService.getFileIncompleteCount() : 0);
    }

    public String getDownloadFailedCount() {
        return Integer.toString(mDownloadService != null ? mDownloadService.getFileFailedCount() : 0);
    }

    public String getDownloadCompletedCount() {
        return Integer.toString(mDownloadService != null ? mDownloadService.getFileCompletedCount() : 0);
    }

    /**
     * The status of the newest queued entry of this song on this server, or -1 when none.
     */
    public int getItemTransferStatus(QCL_Server server, QCL_AudioEntry item) {
        if (mDownloadService != null) {
            return mDownloadService.getItemTransferStatus(server, item);
        }
        return -1;
    }

    public QCL_AudioEntry getCrtDownloadingAutoDlItem() {
        return mDownloadService != null ? mDownloadService.getCrtDownloadingAutoDlItem() : null;
    }

    public QCL_AudioEntry getCrtDownloadingManualDlItem() {
        return mDownloadService != null ? mDownloadService.getCrtDownloadingManualDlItem() : null;
    }

    /**
     * Tells the download listeners the current total, completed, failed and incomplete counts.
     */
    public void notifyDownloadInfo() {
        int total = 0;
        int completed = 0;
        int failed = 0;
        int incomplete = 0;
        if (mDownloadService != null) {
            total = mDownloadService.getFileTotalCount();
            completed = mDownloadService.getFileCompletedCount();
            failed = mDownloadService.getFileFailedCount();
            incomplete = mDownloadService.getFileIncompleteCount();
        }
        for (OnDownloadListener listener : mOnDownloadListenerList) {
            listener.onDownload(total, completed, failed, incomplete);
        }
    }

    /**
     * isAdd true adds the listener (once), false removes it. The service gets it when connected.
     */
    public void setOnDownloadTransferListener(DownloadService.OnDownloadTransferListener listener, boolean isAdd) {
        if (listener == null) {
            return;
        }
        if (isAdd) {
            mOnDownloadTransferListenerList.addIfAbsent(listener);
        } else {
            mOnDownloadTransferListenerList.remove(listener);
        }
        if (mDownloadService != null) {
            mDownloadService.setOnDownloadTransferListener(listener, isAdd);
        }
    }

    /**
     * isAdd true adds the listener (once), false removes it.
     */
    public void setOnDownloadListener(OnDownloadListener listener, boolean isAdd) {
        if (listener == null) {
            return;
        }
        if (isAdd) {
            mOnDownloadListenerList.addIfAbsent(listener);
        } else {
            mOnDownloadListenerList.remove(listener);
        }
    }

    /**
     * Queues a song of the server into the current download folder. preDownload is on, so the
     * task row is stored at once and survives a restart.
     */
    public void addDownloadItem(QCL_Server server, QCL_AudioEntry item, boolean isAutoDownload, String localPlaylistTitle) {
        if (server == null || item == null) {
            return;
        }
        DownloadService downloadService;
        synchronized (mPendingDownloadItemList) {
            downloadService = mDownloadService;
            if (downloadService == null) {
                PendingDownloadItem pending = new PendingDownloadItem();
                pending.server = server;
                pending.item = item;
                pending.isAutoDownload = isAutoDownload;
                pending.localPlaylistTitle = localPlaylistTitle;
                mPendingDownloadItemList.add(pending);
            }
        }
        if (downloadService != null) {
            addToService(downloadService, server, item, isAutoDownload, localPlaylistTitle);
        } else {
            startDownloadService(mAppContext);
        }
    }

    private void addToService(DownloadService downloadService, QCL_Server server, QCL_AudioEntry item, boolean isAutoDownload, String localPlaylistTitle) {
        item.setDownloadDestPath(FileListManagerUtil.getDownloadPath(mAppContext));
        downloadService.addDownloadItem(server, item, item.getPath(), true, isAutoDownload, localPlaylistTitle);
    }

    /**
     * Drops auto downloads queued or running that were added less than the given seconds ago.
     */
    public void removeAutoDownloadingItemsWithinSec(int seconds) {
        if (mDownloadService != null) {
            mDownloadService.removeAutoDownloadingItemsWithinSec(seconds);
        }
    }

    /**
     * Stops the running auto downloads.
     */
    public void stopAutioDownloadItems() {
        if (mDownloadService != null) {
            mDownloadService.stopAutoDownloadItems();
        }
    }

    public void removeSameLinkIdItem(String linkId, boolean isAutoDownload) {
        if (mDownloadService != null) {
            mDownloadService.removeSameLinkIdItem(linkId, isAutoDownload);
        }
    }

    public void startAllIncompleteTasks() {
        if (mDownloadService != null) {
            mDownloadService.startAllIncompleteTasks();
        }
    }

    public void startAllIncompletedTasksForce3G() {
        if (mDownloadService != null) {
            mDownloadService.startAllIncompletedTasksForce3G();
        }
    }

    public void stopAllTasks() {
        if (mDownloadService != null) {
            mDownloadService.stopAllTasks();
        }
    }

    public void removeAllTasks() {
        if (mDownloadService != null) {
            mDownloadService.removeAllTasks();
        }
    }

    public void removeAllCompletedTasks() {
        if (mDownloadService != null) {
            mDownloadService.removeAllCompletedTasks();
        }
    }
}
