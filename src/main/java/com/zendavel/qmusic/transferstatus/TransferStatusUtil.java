/*
 * Static hub for transfer status: it binds to the upload service, keeps upload and auto-upload
 * counts and passes them to registered listeners, and builds the download summary notification
 * from DownloadManager counts. updateNotification and the start/stop timer methods share
 * notificationContext, timerWirking and a main-thread handler, so a summary can be forced once the
 * ten-minute delay passes. Binding goes through bindToUploadService and then UploadServiceBinder,
 * which stores the service in sUploadService for getUploadService and hasTransferTasks. Smaller
 * helpers handle pictures (overlay, extension check, media store lookup), file names, and the
 * download icon beside a song row.
 */
package com.zendavel.qmusic.transferstatus;

import static com.zendavel.qmusic.transferstatus.TransferStatusDefineValue.NOTIFICATION_QUATA_LIMIT_ID;
import static com.zendavel.qmusic.transferstatus.TransferStatusDefineValue.NOTIFICATION_TRANSFER_SUMMARY_ID;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.qnapcomm.base.ui.widget.notification.QBU_RemoteView_TransferStatus;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_FileListDefineValue;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_NotificationHelper;
import com.qnapcomm.debugtools.DebugLog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransferStatusUtil {

    /**
     * Set when the bind connects and cleared on disconnect, so it is null until
     * startUploadService's binding has connected. getUploadService and hasTransferTasks read it.
     */
    private static UploadService sUploadService;
    /**
     * One binder per wrapped context, added only when bindService returns true.
     */
    private static HashMap<Context, UploadServiceBinder> sUploadServiceConnectionMap = new HashMap<>();
    private static Intent mCurrentUploadServiceIntent;
    /**
     * Copy-on-write lists let a listener unregister itself inside its callback without breaking
     * the loop, because iteration walks a snapshot.
     */
    private static List<OnUploadListener> mOnUploadListenerList = new CopyOnWriteArrayList<OnUploadListener>();
    private static UploadServiceToken mUploadServiceToken;

    /**
     * Counts are kept as the strings they arrive in, and stay "0" until the first setUploadInfo.
     */
    private static String mUploadTotalCount = "0";
    private static String mUploadCompletedCount = "0";

    private static String mAutoPhotoUploadTotalCount = "0";
    private static String mAutoPhotoUploadCompletedCount = "0";
    private static String mAutoPhotoUploadIncompleteCount = "0";
    private static List<OnAutoPhotoUploadListener> mOnAutoPhotoUploadListenerList = new CopyOnWriteArrayList<OnAutoPhotoUploadListener>();
    private static List<OnAutoPhotoUploadTransferListener> mOnAutoPhotoUploadTransferListenerList = new CopyOnWriteArrayList<OnAutoPhotoUploadTransferListener>();

    private static DownloadManager mDownloadManager = null;
    private static DownloadedAudioDatabaseManager mDLedAudioDbManager = null;

    /**
     * Milliseconds passed to postDelayed: 600000 ms is ten minutes.
     */
    private static int mNotificationTime = 600000;
    /**
     * Tied to the main looper, so the runnable and the notification update it triggers run on the
     * UI thread.
     */
    private static Handler handlerCheckNotification = new Handler(Looper.getMainLooper());
    /**
     * The runnable reads this when it fires, not when it is posted. stopNotificationTimer sets it
     * to null, and updateNotification does nothing with a null context.
     */
    private static Context notificationContext = null;
    /**
     * True while a delayed update is posted. updateNotification restarts the timer only when this
     * is false.
     */
    private static boolean timerWirking = false;
    private static Runnable updateTransferStatusRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.log("run() >>>>>>>> 10 min coming");
            // The true flag makes updateNotification show the summary even while downloads are
            // still running.
            updateNotification(notificationContext, true);
        }
    };

    public static UploadService getUploadService() {
        return sUploadService;
    }

    public static void startUploadService(Context context) {
        // Binds through the application context, which outlives any activity. The stored token is
        // null when binding fails.
        mUploadServiceToken = bindToUploadService(context.getApplicationContext());
    }

    public static void setUploadInfo(String u1, String u2, String u3, String u4) {
        // Only the first two counts are stored. The auto-upload completed and failed counts go to
        // listeners but are not kept.
        mUploadTotalCount = u1;
        mUploadCompletedCount = u2;
        // Parsing happens only when there are listeners. A non-numeric string makes
        // Integer.valueOf throw NumberFormatException, which reaches the caller after the strings
        // have already been stored.
        if (mOnUploadListenerList.size() > 0) {
            int nUploadTotal = u1 == null ? 0 : Integer.valueOf(u1);
            int nUploadComplete = u2 == null ? 0 : Integer.valueOf(u2);
            int nUploadComplete_auto = u3 == null ? 0 : Integer.valueOf(u3);
            int nUploadFail_auto = u4 == null ? 0 : Integer.valueOf(u4);
            for (OnUploadListener listener : mOnUploadListenerList) {
                if (listener != null)
                    listener.onUpload(nUploadTotal, nUploadComplete, nUploadComplete_auto, nUploadFail_auto);
            }
        }
    }

    public static String getUploadTotalCount() {
        return mUploadTotalCount;
    }

    public static String getUploadCompletedCount() {
        return mUploadCompletedCount;
    }

    public static void setOnUploadListener(OnUploadListener l, boolean isAdd) {
        // Removing an absent listener does nothing, and adding keeps at most one entry per
        // listener.
        if (!isAdd) {
            mOnUploadListenerList.remove(l);
            return;
        }
        if (!mOnUploadListenerList.contains(l)) {
            mOnUploadListenerList.add(l);
        }
    }

    /**
     * Auto-upload counts (total, completed, incomplete) as published by QsyncService; each
     * registered listener gets them as numbers. Null counts as 0.
     */
    public static void setAutoPhotoUploadInfo(String total, String completed, String incomplete) {
        // Stored as given, including null, and the getters return the strings unchanged.
        mAutoPhotoUploadTotalCount = total;
        mAutoPhotoUploadCompletedCount = completed;
        mAutoPhotoUploadIncompleteCount = incomplete;
        for (OnAutoPhotoUploadListener listener : mOnAutoPhotoUploadListenerList) {
            listener.onAutoPhotoUpload(total == null ? 0 : Integer.valueOf(total),
                    completed == null ? 0 : Integer.valueOf(completed),
                    incomplete == null ? 0 : Integer.valueOf(incomplete));
        }
    }

    public static String getAutoPhotoUploadTotalCount() {
        return mAutoPhotoUploadTotalCount;
    }

    public static String getAutoPhotoUploadCompletedCount() {
        return mAutoPhotoUploadCompletedCount;
    }

    public static String getAutoPhotoUploadIncompleteCount() {
        return mAutoPhotoUploadIncompleteCount;
    }

    /**
     * The running auto upload's average speed in bytes per second (0 when none runs), passed on to
     * the transfer listeners with the incomplete count.
     */
    public static void setAutoPhotoUploadAverageSpeed(float averageSpeed) {
        // Uses the last stored incomplete count, so listeners see the value from the latest
        // setAutoPhotoUploadInfo.
        int incomplete = mAutoPhotoUploadIncompleteCount == null ? 0 : Integer.valueOf(mAutoPhotoUploadIncompleteCount);
        for (OnAutoPhotoUploadTransferListener listener : mOnAutoPhotoUploadTransferListenerList) {
            listener.onAutoPhotoUploadTransfer(incomplete, averageSpeed);
        }
    }

    /**
     * Adding a listener twice keeps one entry.
     */
    public static void setOnAutoPhotoUploadListener(OnAutoPhotoUploadListener l, boolean isAdd) {
        if (!isAdd) {
            mOnAutoPhotoUploadListenerList.remove(l);
        } else if (!mOnAutoPhotoUploadListenerList.contains(l)) {
            mOnAutoPhotoUploadListenerList.add(l);
        }
    }

    public static void setOnAutoPhotoUploadTransferListener(OnAutoPhotoUploadTransferListener l, boolean isAdd) {
        if (!isAdd) {
            mOnAutoPhotoUploadTransferListenerList.remove(l);
        } else if (!mOnAutoPhotoUploadTransferListenerList.contains(l)) {
            mOnAutoPhotoUploadTransferListenerList.add(l);
        }
    }

    /**
     * The shared image loader, configured with defaults on first use.
     */
    public static ImageLoader getImageLoaderInstance(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // init runs only once, so later callers reuse the first caller's configuration.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return imageLoader;
    }

    /**
     * A copy of the picture with the overlay drawn over its centre.
     */
    public static Bitmap bitmapOverlay(Bitmap bitmap, Bitmap overlay) {
        // Same size as the base picture. When getConfig returns null, ARGB_8888 is used instead.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        if (overlay != null) {
            // Centring example: a 100x100 base with a 40x40 overlay draws it at (30, 30). An
            // overlay larger than the base gets negative offsets and is clipped.
            canvas.drawBitmap(overlay, (bitmap.getWidth() - overlay.getWidth()) / 2f, (bitmap.getHeight() - overlay.getHeight()) / 2f, null);
        }
        return result;
    }

    /**
     * True when the file name's extension is a picture type.
     */
    public static boolean isImage(String fileName) {
        // No dot means no extension, so a name like "README" returns false.
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return false;
        }
        // The root locale keeps lowercasing independent of the device language. "Cover.JPG" gives
        // "jpg", and "photo." gives an empty extension.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return QCL_FileListDefineValue.PHOTO_TYPE_LIST.containsKey(extension);
    }

    /**
     * The content URI of the device's picture record for this file path, or "" when the media
     * store has none.
     */
    public static String getMediaStoreThumbnailContentUriPath(Context context, String filePath) {
        String contentUriPath = "";
        Cursor cursor = null;
        try {
            // Matches the path against the DATA column and asks only for the row id.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=?", new String[]{filePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row counts, and its id is appended to the external
                // images URI.
                contentUriPath = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString();
            }
        } catch (Exception e) {
            // A failed query is logged and returns the empty string, the same as when nothing
            // matches.
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contentUriPath;
    }

    // notification timer start
    public static void startNotificationTimer(Context context) {
        // Stored before the channel check, so the context is kept even when the channel is off and
        // no timer is posted.
        notificationContext = context;

        if (context != null) {
            // Package name plus the summary suffix, turned into an int by
            // CommonResource.cvtStringToId. The same number serves as the notification id and, as
            // text, as the channel id.
            String notificationChannelId = context.getPackageName() + NOTIFICATION_TRANSFER_SUMMARY_ID;
            final int tPhotoTranserSummaryNotificationChannelId = CommonResource.cvtStringToId(notificationChannelId);
            // If the summary channel is disabled, no timer is posted and the flag stays false.
            if (!QCL_NotificationHelper.isNotificationChannelEnabled(context, Integer.toString(tPhotoTranserSummaryNotificationChannelId))) {
                timerWirking = false;
                return;
            }

            // stop timer
            stopNotificationTimer();
            // The stop call above clears any pending run, so at most one delayed update exists. It
            // also nulls notificationContext, which must be set again here or the runnable would
            // get a null context and do nothing.
            notificationContext = context;

            if (handlerCheckNotification != null) {
                DebugLog.log("run() postDelayed >>>>>>>>");
                timerWirking = true;
                // Runs once after the delay; nothing in the runnable posts it again.
                handlerCheckNotification.postDelayed(updateTransferStatusRunnable, mNotificationTime);
            }
        }
    }

    public static void stopNotificationTimer() {
        if (handlerCheckNotification != null) {
            // Only drops a pending run; a notification already shown stays.
            handlerCheckNotification.removeCallbacks(updateTransferStatusRunnable);
            timerWirking = false;
        }
        notificationContext = null;
    }

    public static void updateDownloadInfo(Context context) {
        if (context != null) {
            // DownloadManager is created on first use and then reused by updateNotification and
            // the text-view helper.
            if (mDownloadManager == null)
                mDownloadManager = DownloadManager.initialize(context, null);
            mDownloadManager.notifyDownloadInfo();
        }
    }

    public static void updateNotification(Context context, boolean isTimerCallAction) {
        if (context != null) {
            try {
                if (mDownloadManager == null)
                    mDownloadManager = DownloadManager.initialize(context, null);
                // Refreshes the counts first, so the getters below read current values.
                mDownloadManager.notifyDownloadInfo();

                NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String notificationChannelId = context.getPackageName() + NOTIFICATION_TRANSFER_SUMMARY_ID;
                int tPhotoTranserSummaryNotificationChannelId = CommonResource.cvtStringToId(notificationChannelId);

                // Makes sure the channel exists before anything is posted to it.
                CommonResource.initChannel(context, tPhotoTranserSummaryNotificationChannelId, R.string.channel_name_completed_downloads);

                Notification notification;
                // download
                String downloadTotalString = "";
                String downloadIncompleteString = "";
                String downloadFailedString = "";
                String downloadCompeletdString = "";
                int iAllDownload = 0;
                int iIncompleteDownload = 0;
                int iFailDownload = 0;
                int iAllDownload2 = 0;

                int iDownloadDisplayCompleteCount = 0;
                downloadTotalString = mDownloadManager.getDownloadTotalCount();
                downloadIncompleteString = mDownloadManager.getDownloadIncompleteCount();
                downloadFailedString = mDownloadManager.getDownloadFailedCount();
                downloadCompeletdString = mDownloadManager.getDownloadCompletedCount();
                // Integer.valueOf throws on a null or non-numeric count. The catch below then logs
                // it and skips the rest of the update.
                iAllDownload = Integer.valueOf(downloadTotalString);
                iIncompleteDownload = Integer.valueOf(downloadIncompleteString);
                iFailDownload = Integer.valueOf(downloadFailedString);
                iAllDownload2 = Integer.valueOf(downloadCompeletdString);

                // A separate count of completed downloads still to report, reset after each
                // summary is shown.
                iDownloadDisplayCompleteCount = DownloadManager.getDownloadDisplayCompleteCount();

                DebugLog.log("downloadTotalString:" + downloadTotalString + "\niIncompleteDownload:" + iIncompleteDownload + "\niFailDownload:" + iFailDownload + "\niAllDownload:" + iAllDownload2 + "\niDownloadDisplayCompleteCount:" + iDownloadDisplayCompleteCount);

                // With no downloads at all, the summary is removed and the timer stopped.
                if (iAllDownload <= 0) {
                    notifyManager.cancel(tPhotoTranserSummaryNotificationChannelId);
                    stopNotificationTimer();
                    return;
                }

                // Only the download count feeds the message; both upload counts are passed as 0.
                String summaryString = QBU_RemoteView_TransferStatus.getTransferStatusMessageString(context, iDownloadDisplayCompleteCount, 0, 0);

                // An empty message means there is nothing to report. The timer stops and any
                // earlier notification stays as it was.
                if (summaryString.isEmpty()) {
                    DebugLog.log("updateNotification summaryString.isEmpty() > stop timer");
                    stopNotificationTimer();
                    return;
                }

                // Keeps a timer pending while downloads are in progress, so the timer path can
                // force a summary later.
                if (timerWirking == false) {
                    DebugLog.log("updateNotification timerWirking == false > start timer ***");
                    startNotificationTimer(context);
                }

                // Shown when the timer forced it, or when completed plus failed equals total and
                // some completions are waiting. Example: total 5, completed 3, failed 2, display
                // count 3 posts the summary. Completed 3 with failed 1 waits for the timer.
                if (isTimerCallAction
                        || ((iAllDownload2 + iFailDownload) == iAllDownload && iDownloadDisplayCompleteCount > 0)) {
                    DebugLog.log("show in action bar -------!!!!!!!!!");
                    notification = initNotification(context, context.getString(R.string.str_download_status), summaryString, Integer.toString(tPhotoTranserSummaryNotificationChannelId));
                    // If the user has turned the channel off, any earlier summary is cancelled
                    // instead of posted.
                    if (QCL_NotificationHelper.isNotificationChannelEnabled(context, Integer.toString(tPhotoTranserSummaryNotificationChannelId))) {
                        notifyManager.notify(tPhotoTranserSummaryNotificationChannelId, notification);
                    } else {
                        notifyManager.cancel(tPhotoTranserSummaryNotificationChannelId);
                    }

                    // Resetting after each shown summary makes the next one count only newer
                    // completions.
                    DownloadManager.resetDownloadDisplayCompleteCount();
                    // Every download has finished or failed, so no further timed update is needed.
                    if ((iAllDownload2 + iFailDownload) == iAllDownload) {
                        DebugLog.log("updateNotification iAllDownload == d && iAllUpload == u && iAllAutoUpload == au > stop timer");
                        stopNotificationTimer();
                    }
                }
            } catch (Exception e) {
                // Any failure, including a count that does not parse, is logged and the
                // notification is left unchanged.
                DebugLog.log(e);
            }
        }

    }

    /**
     * Posts a single failure message: the failed label with colons turned to spaces, followed by
     * the reason resource in parentheses.
     */
    public static void showDownloadFailNotification(Context context, int failReasonResId) {
        try {
            NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String notificationChannelId;
            notificationChannelId = context.getPackageName() + NOTIFICATION_TRANSFER_SUMMARY_ID;
            int tPhotoTranserSummaryNotificationChannelId = CommonResource.cvtStringToId(notificationChannelId);

            // A second id made from the quota suffix. The message is posted and cancelled under
            // this id, so it sits beside the summary rather than replacing it.
            notificationChannelId = context.getPackageName() + NOTIFICATION_QUATA_LIMIT_ID;
            int tQuataLimitNotificationChannelId = CommonResource.cvtStringToId(notificationChannelId);

            CommonResource.initChannel(context, tPhotoTranserSummaryNotificationChannelId, R.string.channel_name_completed_downloads);

            Notification notification;
            String summaryString = context.getString(R.string.str_failed).replace(":", " ") + "(" + context.getString(failReasonResId) + ")";
            notification = initNotification(context, context.getString(R.string.str_download_status), summaryString, Integer.toString(tPhotoTranserSummaryNotificationChannelId));

            // The summary channel, the one the notification was built for, decides whether it is
            // posted.
            if (QCL_NotificationHelper.isNotificationChannelEnabled(context, Integer.toString(tPhotoTranserSummaryNotificationChannelId))) {
                notifyManager.notify(tQuataLimitNotificationChannelId, notification);
            } else {
                notifyManager.cancel(tQuataLimitNotificationChannelId);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private static Notification initNotification(Context context, String title, String text, String channelId) {
        // Tapping any of these notifications opens DownloadCenterActivity.
        Intent notificationIntent = new Intent(context, DownloadCenterActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share and refresh one
        // PendingIntent. FLAG_IMMUTABLE stops anyone who holds the intent from changing it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;

        // This Builder constructor needs API 26, and the channel must already exist. Both callers
        // create it first through initChannel.
        builder = new Notification.Builder(context, channelId);

        builder.setSmallIcon(R.drawable.ic_launcher_qmusic);
        builder.setContentIntent(contentIntent);
        builder.setOnlyAlertOnce(true); //only play sound or vibrate first time

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setChannelId(channelId);

        return builder.build();
    }

    /**
     * The download service is checked first. A service that is absent or has no tasks for this
     * server counts as false.
     */
    public static boolean hasTransferTasks(QCL_Server server) {
        if (DownloadManager.getInstance().getDownloadService() != null
                && DownloadManager.getInstance().getDownloadService().hasTasks(server)) {
            return true;
        } else if (sUploadService != null && sUploadService.hasTasks(server)) {
            return true;
        }
        return false;
    }

    //upload part
    private static UploadServiceToken bindToUploadService(Context context) {
        return bindToUploadService(context, null);
    }

    private static UploadServiceToken bindToUploadService(Context context, ServiceConnection callback) {
        // Falls back to the given context when it has no application context.
        Context realActivity = context.getApplicationContext();
        if (realActivity == null) {
            realActivity = context;
        }
        try {
            ContextWrapper contextWrapper = new ContextWrapper(realActivity);
            mCurrentUploadServiceIntent = new Intent(contextWrapper, UploadService.class);
            // The service is started first because bindService is called with flags 0, which does
            // not create it. Being started also keeps it running after an unbind.
            contextWrapper.startService(mCurrentUploadServiceIntent);

            UploadServiceBinder binder = new UploadServiceBinder(callback);
            // On success the binder is stored per wrapper and a token is returned. sUploadService
            // is set later, asynchronously, in onServiceConnected.
            if (contextWrapper.bindService(new Intent().setClass(contextWrapper, UploadService.class), binder, 0)) {
                sUploadServiceConnectionMap.put(contextWrapper, binder);
                return new UploadServiceToken(contextWrapper);
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        // Reached both when bindService returns false and after an exception.
        DebugLog.logE("Failed to bind to service");
        return null;
    }

    /**
     * Holds the wrapper used for binding, which is also its key in sUploadServiceConnectionMap.
     */
    public static class UploadServiceToken {
        ContextWrapper mWrappedContext;

        UploadServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Wraps an optional callback. The static service reference is set before the callback runs, so
     * the callback already sees it.
     */
    private static class UploadServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        UploadServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be UploadService's own type; any other type throws
            // ClassCastException here.
            sUploadService = ((UploadService.UploadServiceBinder) service).getService();
            // The counts go out again, so a screen that waited for the service shows its list.
            sUploadService.publishUploadInfo();
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // Cleared after the callback, so the callback can still reach the old service.
            sUploadService = null;
        }

    }


    /**
     * Returns the last path segment: "/music/a.mp3" gives "a.mp3". A path with no slash or with a
     * trailing slash gives "", and null stays null.
     */
    public static String getFileName(String filePath) {
        if (filePath == null)
            return null;

        String path = filePath;
        int pos = path.lastIndexOf("/");
        if (pos >= 0)
            path = path.substring(pos + 1);
        else
            path = "";
        return path;
    }

    /**
     * Sets the status icon at the start of a row's text view. In single-row display nothing
     * changes, so any earlier icon stays.
     */
    public static void updateTextViewDownloadStatus(boolean mIsTwoRowAudioDisplay, String userName, TextView infoTextView, QCL_AudioEntry item) {
        if (infoTextView != null && item != null) {
            if (!mIsTwoRowAudioDisplay) {
                return;
            }
            if (mDLedAudioDbManager == null) {
                // Created from the view's context on the first call and kept for later rows.
                mDLedAudioDbManager = new DownloadedAudioDatabaseManager(infoTextView.getContext());
            }

            if (mDownloadManager == null) {
                // This uses getInstance rather than initialize, so the manager can still be null.
                // In that case the first status group gets no icon.
                mDownloadManager = DownloadManager.getInstance();
            }

            MusicStationAPI musicStationAPI = CommonResource.getMusicStationAPI();

            Drawable downloadIcon;
            Resources res = infoTextView.getContext().getResources();

            DebugLog.log("SongID:" + item.getSongID() + ", TransferStatus:" + item.getTransferStatus());
            // Later steps can override this choice: the downloaded icon replaces any status icon,
            // and missing storage permission turns any icon into the failed one.
            switch (item.getTransferStatus()) {
                case 0:
                case 5:
                case 11:
                    // status not final yet: consult the download manager for the actual state
                    if (mDownloadManager != null) {
                        if (musicStationAPI != null && musicStationAPI.getServer() != null) {
                            int status = mDownloadManager.getItemTransferStatus(musicStationAPI.getServer(), item);
                            // failure states
                            if (status == 3 || status == 7
                                    || status == 9
                                    || status == 17
                                    || status == 12
                                    || status == 13) {
                                // The item keeps the returned code, so later calls switch on it
                                // directly.
                                item.setTransferStatus(status);
                                downloadIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_icon_mark_failed, null);
                            } else {
                                downloadIcon = null;
                            }
                        } else {
                            downloadIcon = null;
                        }
                        // A song that is downloading right now gets the downloading icon, even if
                        // the manager reported a failure. Items are matched by link ID.
                        QCL_AudioEntry crtDLAutoItem = mDownloadManager.getCrtDownloadingAutoDlItem();
                        QCL_AudioEntry crtDLManualItem = mDownloadManager.getCrtDownloadingManualDlItem();
                        //check auto download task
                        if (crtDLAutoItem != null && crtDLAutoItem.getLinkID().equals(item.getLinkID())) {
                            downloadIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_icon_mark_downloading, null);
                        } else if (crtDLManualItem != null && crtDLManualItem.getLinkID().equals(item.getLinkID())) {
                            downloadIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_icon_mark_downloading, null);
                        }
                    } else {
                        downloadIcon = null;
                    }
                    break;
                case 3:
                case 7:
                case 9:
                case 12:
                case 13:
                    downloadIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_icon_mark_failed, null);
                    break;
                case 4:
                    downloadIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_icon_mark_downloading, null);
                    break;
                default:
                    downloadIcon = null;
            }
            // Local files, and songs the downloaded database counts for this user, server MAC and
            // song ID, get the downloaded icon whatever their status.
            if (item.isLocalFile()) {
                downloadIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_icon_mark_download, null);
            } else {
                if (item.getSongID() != null
                        && !item.getSongID().isEmpty()
                        && musicStationAPI != null
                        && musicStationAPI.getServer() != null
                        && mDLedAudioDbManager != null
                        && mDLedAudioDbManager.getFileCountBySongId(userName, musicStationAPI.getServer().getMAC0(), item.getSongID()) > 0) {
                    downloadIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_icon_mark_download, null);
                }
            }

            // Without storage permission, any icon becomes the failed icon; rows with no icon stay
            // blank.
            if (downloadIcon != null && !CommonResource.hasStoragePermission(infoTextView.getContext()))
                downloadIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_icon_mark_failed, null);

            infoTextView.setCompoundDrawablesWithIntrinsicBounds(downloadIcon, null, null, null);
            // Leaves 10 pixels between the icon and the text.
            infoTextView.setCompoundDrawablePadding(10);
        }
    }

}
