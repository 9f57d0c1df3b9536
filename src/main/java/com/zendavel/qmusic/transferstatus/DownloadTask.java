/*
 * Runs one audio download as a callable task: call() validates its inputs, the download folder and
 * local space, reloads the stored server record, applies the Wi‑Fi-only preference, acquires a
 * session and then fetches the file through MusicStationAPI, followed by cover art and lyrics when
 * the file arrives. During the transfer an inner percentage listener writes progress, byte count
 * and speed into fields that the getters return, and each speed update is passed on to an optional
 * OnDownloadTaskListener. Every outcome is packed into a TaskResult, mirrored where relevant into
 * the file item's transfer status, and sent to observers from the finally block. cancel() may be
 * called from another thread to stop the transfer, and retry() resets the task so call() can run
 * again.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.definevalue.QCL_FileTransferPolicy;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.util.QCL_FileSizeConvert;
import com.qnapcomm.common.library.util.QCL_PercentageListener;
import com.qnapcomm.debugtools.DebugLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class DownloadTask extends TransferTask
{
    /* =========== Variables Definition =========== */
    // server info
    private HttpURLConnection mHttpUrlConnection = null;
    /**
     * Created lazily by the first file or lyric download and reused afterwards; downloadImage()
     * and cancel() rely on it having been created by then, and cancel() simply skips it while it
     * is null.
     */
    private MusicStationAPI mMusicStationAPI = null;
    /**
     * Optional; receives every value passed to setAverageSpeed, including the zero resets done by
     * call() and retry().
     */
    private OnDownloadTaskListener mOnDownloadTaskListener = null;

    /**
     * Only stored and returned here; nothing in this class's download path reads it.
     */
    private boolean mIsAutoDownload = false;

    public String localPlaylistTitle = null;

    @Override
    public TaskResult call() {
        // Clears the flag set by an earlier cancel() so that a task re-run after retry() can
        // proceed.
        mCancel = false;

        DebugLog.log("++++++++");
        // A fresh controller for each run, so error codes from an earlier attempt cannot affect
        // this one; cancel() signals this same object.
        mErrorHandlingContext = new QBW_CommandResultController();
        setAverageSpeed(0);
        mHttpUrlConnection = null;

        TaskResult result = null;
        try {
            result = new TaskResult();
            // The item is attached before any check, so every early return still tells observers
            // which file it concerned.
            result.mFileItem = mFileItem;

            // A missing server, item or context ends the run with INVALID_PARAMETER and leaves the
            // item's status untouched.
            if (mServer == null) {
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;
            }
            if (mFileItem == null) {
                DebugLog.log("mFileItem == null");
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;
            }
            if (mContext == null) {
                DebugLog.log("mContext == null");
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;
            }

            // set under downloading status at first, unless the item is marked as skipped
            if (mFileItem.getTransferStatus() != 6) {
                mFileItem.setTransferStatus(4);
            }

            //check download path available or not
            if(!FileListManagerUtil.checkDownloadFolderAvailable(mContext))
            {
                DebugLog.log("checkDownloadPathExist() failed");

                // download fail
                mFileItem.setTransferStatus(17);
                result.setError(TaskResult.ReturnCode.PATH_NOT_EXIST);
                return result;
            }

            //check local space
            if(!checkLocalSpace()) {
                DebugLog.log("checkLocalSpace() failed");

                // download fail
                mFileItem.setTransferStatus(13);
                result.setError(TaskResult.ReturnCode.INSUFFICIENT_SPACE);
                return result;
            }

            // Reloads the saved record with the task server's unique id so the latest stored
            // settings are used; if none is saved, the task's own server object is used.
            DebugLog.log("mServer.getUniqueID(): "+mServer.getUniqueID());
            QBW_ServerController serverController = new QBW_ServerController(mContext);
            QCL_Server server = serverController.getServer(mServer.getUniqueID());

            if(server == null){
                DebugLog.log("server is null!!!");
                server = mServer;
            }

            // When the stored record's remember-password flag is not "1", the password carried by
            // the task is copied onto it so the login below still has one.
            if(!server.getDoRememberPassword().equals("1")) {
                server.setPassword(mServer.getPassword());
            }

            // Builds a new QCL_Server from the resolved record; the SSL flag and connection-list
            // calls below act on this object.
            mServer = new QCL_Server(server);

            // Long.parseLong throws on a non-numeric size, and the catch block turns that into
            // EXCEPTION_THROWN.
            mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());

            // Status 6 is treated as skipped; this test comes after the folder, space and server
            // steps, so a skipped item returns SKIPPED without touching the network.
            if (getFileItem().getTransferStatus() == 6) {
                result.setError(TaskResult.ReturnCode.SKIPPED);
                return result;
            }

            if (!CommonResource.checkNetworkAvailable(mContext, mServer)) {
                // set network error
                mFileItem.setTransferStatus(3);
                result.setError(TaskResult.ReturnCode.FAILED);
                return result;
            }

            //if wifi_only is set and the connection is not Wi-Fi, the download fails
            boolean isWifiOnly = mContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
            // The rule applies only when transfer is not forced and the network policy is 1; it
            // then fails the item only if a connection is up and its type is not 2.
            if (!mForce3GTransfer && isWifiOnly && (1==mNetworkPolicy)){
                if(QBW_NetworkUtil.isAvailable() && (QBW_NetworkUtil.getConnectiveType() != 2)) {
                    // download fail
                    mFileItem.setTransferStatus(7);
                    result.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                    return result;
                }
            }

                if(mIsSSLCertificatePass){
                    mServer.setSslCertificatePass(true);
                }

                mServer.cleanAlreadyConnectList();
                // mGetCloudLinkInfo is cleared right after each acquisition, so it is requested
                // again only after retry() sets it back to true.
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mGetCloudLinkInfo, mErrorHandlingContext);
                mGetCloudLinkInfo = false;

                // A session counts only with a non-empty sid and error code 0; anything else goes
                // to the error branch below.
                if (mSession != null && mSession.getSid().length() > 0 && mErrorHandlingContext.getErrorCode() == 0){
                    // download a file from server
                    boolean transferSuccess = downloadFileFromServer(mSession, mFileItem);
                    DebugLog.log("done downloading file: " + mFileItem.getName());

                    // Status 2 and SUCCESS are set before the cover and lyric fetches, and the
                    // lyric fetch's return value is ignored.
                    if(transferSuccess) {
                        mFileItem.setTransferStatus(2);
                        result.setError(TaskResult.ReturnCode.SUCCESS);
                        downloadImage(mFileItem);
                        downloadLyricFromServer(mSession, mFileItem);
                    } else {
                        // A failed transfer is re-examined: if transfer is not forced, a
                        // non-type-2 connection is up and the Wi‑Fi-only rule applies, it becomes
                        // FAILED_WIFI_ONLY with status 7; every other failure, from a cancel or an
                        // error, is reported as CANCELED.
                        if (!mForce3GTransfer && QBW_NetworkUtil.isAvailable() && (QBW_NetworkUtil.getConnectiveType() != 2)) {
                            if (mContext.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false) && (1 == mNetworkPolicy)) {
                                mFileItem.setTransferStatus(7);
                                result.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                            }else{
                                result.setError(TaskResult.ReturnCode.CANCELED);
                            }
                        } else{
                            result.setError(TaskResult.ReturnCode.CANCELED);
                        }
                    }
                } else{
                    // After a cancel no error is set here and the item's status is left as it was.
                    if (!mCancel) {
                        // Error code 3 maps to authentication failure and 41 to an SSL certificate
                        // failure, each with its own status; any other code becomes a generic
                        // failure with status 3.
                        if(mErrorHandlingContext.getErrorCode() == 3){
                            // authentication failed, user name  or password is invalid
                            mFileItem.setTransferStatus(9);
                            result.setError(TaskResult.ReturnCode.AUTHENTICATION_FAILED);
                        }else if(mErrorHandlingContext.getErrorCode() == 41){
                            mFileItem.setTransferStatus(12);
                            result.setError(TaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
                        }else{
                            // download fail
                            mFileItem.setTransferStatus(3);
                            result.setError(TaskResult.ReturnCode.FAILED);
                        }
                    }
            }
        }
        catch (Exception ex) {
            DebugLog.log(ex);
            result.setError(TaskResult.ReturnCode.EXCEPTION_THROWN);
            result.setException(ex);
        }
        finally {
            // Runs on every path, early returns included, so each call() sends observers exactly
            // one notification.
            mHttpUrlConnection = null;
            // notify observers that task is done
            setChanged();
            notifyObservers(result);
        }

        return result;
    }

    /**
     * Stores a cover only when the image path holds "imagepath=" with "&mt=" somewhere after it
     * and the local database has no image for this entry yet. If "imagepath=" is missing, indexOf
     * gives -1 and beginIndex becomes 9, one less than the marker's length, which the first test
     * rejects; in "a?imagepath=x&mt=1" beginIndex is 12 and endIndex 13, so it passes. Errors
     * thrown by the fetch or the write are printed and not passed on to call().
     */
    private void downloadImage(QCL_AudioEntry audioEntry){
        if (audioEntry != null) {
            String imagePath = audioEntry.getImagePath();
            int beginIndex = imagePath.indexOf("imagepath=") + "imagepath=".length();
            int endIndex = imagePath.lastIndexOf("&mt=");
            if (beginIndex != "imagepath=".length() - 1 && endIndex != -1 && endIndex >= beginIndex) {
                DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(mContext);
                if(downloadedAudioDatabaseManager.getImageCount(audioEntry) < 1){
                    try {
                        // Uses the API object created by downloadFileFromServer, which call() runs
                        // before this method.
                        byte[] coverBytes = mMusicStationAPI.getAudioCoverBytes(imagePath, true);
                        if(coverBytes != null){
                            downloadedAudioDatabaseManager.writeImage(audioEntry, coverBytes);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /* --------------------------------------------
     * For controlling the server, user
     *--------------------------------------------*/
    public QCL_Server getServer() {
        // Hands out a new QCL_Server built from mServer rather than the task's own instance.
        return new QCL_Server(mServer);
    }

    public void setServer(QCL_Server mServer) {
        this.mServer = new QCL_Server(mServer);
    }

    public QCL_Session getUser() {
        return mSession;
    }

    public void setUser(QCL_Session user) {
        if(user!=null) {
            // Keeps a new session built from the given one; null clears the stored session.
            this.mSession = new QCL_Session(user);
        } else {
            this.mSession = null;
        }
    }

    public String getServerHost() {
        if (mServer != null) {
            return mServer.getHost();
        }
        return null;
    }

    public String getServerName() {
        if (mServer != null) {
            return mServer.getName();
        }
        return null;
    }

    /* --------------------------------------------
     * For downloading progress for GUI
     *--------------------------------------------*/

    public int getProgress() {
        // Percentage written by the transfer listener; downloadFileFromServer resets it to 0
        // before each transfer.
        return mProcessPercentage;
    }

    public void setProgress(int progress) {
        mProcessPercentage = progress;
    }

    public QCL_AudioEntry getFileItem() {
        return mFileItem;
    }

    public void setFileItem(QCL_AudioEntry fileItem) {
        // fileItem must be non-null with a numeric size string, otherwise the size parse that
        // follows throws.
        this.mFileItem = fileItem;

        //need to update mTotalFileLengthInBytes also
        mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());
    }

    public long getTransferedFileLengthInBytes() {
        // Updated from the listener's notifyInfo while the file is transferred, and reset to 0 by
        // retry().
        return mTransferedFileLengthInBytes;
    }

    public void setTransferedFileLengthInBytes(long transferredFileLength) {
        this.mTransferedFileLengthInBytes = transferredFileLength;
    }

    public long getTotalFileLengthBytes() {
        return mTotalFileLengthInBytes;
    }

    public void setTotalFileLengthBytes(long totalFileLength) {
        this.mTotalFileLengthInBytes = totalFileLength;
    }

    public float getAverageSpeed() {
        return mAverageTransferSpeedInBytesPerSecond;
    }

    /**
     * The listener is called synchronously, so during a transfer it runs on whichever thread
     * delivers the API's speed callbacks.
     */
    public void setAverageSpeed(float transferSpeed) {
        this.mAverageTransferSpeedInBytesPerSecond = transferSpeed;
        if(mOnDownloadTaskListener != null){
            mOnDownloadTaskListener.onDownloadTask(transferSpeed);
        }
    }

    public int getNetworkPolicy() {
        return mNetworkPolicy;
    }

    public void setNetworkPolicy(int mNetworkPolicy) {
        // call() compares this against 1 to decide whether the Wi‑Fi-only preference applies.
        this.mNetworkPolicy = mNetworkPolicy;
    }

    public int getOverwritePolicy() {
        return mOverwritePolicy;
    }

    public void setOverwritePolicy(int mOverwritePolicy) {
        // Only OVERWRITE_RULE_OVERWRITE makes downloadFileFromServer ask the API to overwrite;
        // every other value asks it not to.
        this.mOverwritePolicy = mOverwritePolicy;
    }

    public boolean isForce3GTransfer(){
        return mForce3GTransfer;
    }
    public void setForce3GTransfer(boolean isForce3GTransfer){
        // When true, call() ignores the Wi‑Fi-only preference both before and after the transfer.
        mForce3GTransfer = isForce3GTransfer;
    }

    /*
    * restart download process
    */
    public void retry(){
        // Prepares another call(): the next session acquisition requests cloud link info again,
        // the status goes back to 0, and the byte count and speed are reset, the zero speed also
        // reaching the listener.
        mGetCloudLinkInfo = true;
        mFileItem.setTransferStatus(0);
        setTransferedFileLengthInBytes(0);
        setAverageSpeed((float) 0);
    }

    /* --------------------------------------------
    * For UI
    *--------------------------------------------*/
    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /*
     * cancel file transfer task (download)
     */
    public void cancel() {
        //for stopping transfer thread swiftly
        mCancel = true;

        // This is the controller call() hands to acquireSession; it stays null until call() has
        // started.
        if(mErrorHandlingContext!=null) {
            mErrorHandlingContext.cancel();
        }

        // cancel to transfer file
        if(mMusicStationAPI != null){
            // Stops an API transfer that is in progress.
            mMusicStationAPI.cancelGetFileFromServer();
        }

        // The disconnect runs on its own thread, so cancel() returns without waiting for it.
        Thread thread = new Thread()
        {
            public void run()
            {
                if (mHttpUrlConnection != null)
                {
                    mHttpUrlConnection.disconnect();
                    mHttpUrlConnection = null;
                }
            }
        };
        thread.start();
    }

    public boolean isCancelled() {
        return mCancel;
    }

    /* --------------------------------------------
     * For checking local space
     *--------------------------------------------*/
    // if not enough, not download
    private boolean checkLocalSpace(){
        // Returns true when the bytes still to be downloaded fit. The cap comes from the
        // limit_value array entry picked by the folder_size preference, 0 meaning no cap, and any
        // failure while reading the path or settings returns false.
        long limitSpace = 0;   //Unit : bytes
        boolean isEnoughSpace = false;
        QCL_File fLocal;
        long pathSize = 0;
        long downloadFileSize;

        try {
            fLocal = new QCL_File(mContext, FileListManagerUtil.getDownloadPath(mContext));
            String[] limitSpaceStringArray = mContext.getResources().getStringArray(R.array.limit_value);
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
            int selectedFolderSize = sharedPreferences.getInt("folder_size", 0);
            // An index outside the array or a non-numeric entry throws here, and the catch makes
            // the check fail.
            limitSpace = Long.parseLong(limitSpaceStringArray[selectedFolderSize]);
        } catch (Exception ex) {
            DebugLog.log(ex);
            return false;
        }

        // If the download folder does not exist, isEnoughSpace stays false.
        if (fLocal.exists()) {
            DebugLog.log("path.getPath(): " + fLocal.getPath());

            StatFs statFs = new StatFs(fLocal.getPath());
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            // Free bytes on the volume holding the folder; for example, 1,000,000 available blocks
            // of 4096 bytes give 4,096,000,000.
            long localFolderAvailable = availableBlocks * blockSize;
            // Ends up as the smaller of the cap and the free space, or the free space alone when
            // there is no cap.
            long available = 0;

            //check size is enough or not
            if (0 == limitSpace) {
                available = localFolderAvailable;
            } else {
                if (limitSpace < localFolderAvailable) {
                    available = limitSpace;
                } else {
                    available = localFolderAvailable;
                }
            }

            DebugLog.log(new StringBuilder()
                    .append("blockSize: ").append(blockSize).append('\n')
                    .append("availableBlocks: ").append(availableBlocks).append('\n')
                    .append("localFolderAvailable: ").append(localFolderAvailable).append('\n')
                    .append("available: ").append(available).append('\n')
                    .append("mFileItem.getSize(): ").append(mFileItem.getSize())
                    .toString());

            try {
                pathSize = QCL_FileSizeConvert.getFileListSize(fLocal);
                downloadFileSize = Long.parseLong(mFileItem.getSize());
                long tempDownloadedFileSize = 0l;

                DebugLog.log("pathSize: "+pathSize);
                // A partial ".download" file left by an earlier attempt counts as already
                // downloaded, so only the missing bytes are checked.
                QCL_File tempDestFile = new QCL_File(mContext, mFileItem.getDownloadDestPath() + mFileItem.getName() + ".download");

                if (tempDestFile.exists()) {
                    DebugLog.log("tempDestFile.exists() is true, "
                            + "tempDestFile.length(): "
                            + tempDestFile.length());
                    tempDownloadedFileSize = tempDestFile.length();
                } else {
                    DebugLog.log("tempDestFile.exists() is false");
                }

                // For example, a 50 MB file with 20 MB already in the partial file needs 30 MB.
                downloadFileSize = downloadFileSize - tempDownloadedFileSize;

                // Without a cap, the remaining bytes must be under the free space. With a cap, the
                // folder's current size plus the remaining bytes must stay strictly under it, and
                // when the cap exceeds free space the remaining bytes must also fit in the free
                // space. For example, with a 100 MB cap and a 60 MB folder, 30 MB remaining passes
                // and 45 MB fails.
                if(0 == limitSpace){
                    if(downloadFileSize < available){
                        isEnoughSpace = true;
                    }
                } else {
                    if(limitSpace <= available){
                        if((downloadFileSize + pathSize) < limitSpace){
                            isEnoughSpace = true;
                        }
                    } else {
                        if(((downloadFileSize + pathSize) < limitSpace) && (downloadFileSize < available)){
                            isEnoughSpace = true;
                        }
                    }
                }
            } catch (Exception e) {
                // A non-numeric size or a failure while measuring the folder leaves the result
                // false.
                DebugLog.log(e);
            }
        }

        return isEnoughSpace;
    }

    private synchronized boolean resumeDownloadFileFromServer(QCL_Session user, QCL_AudioEntry fileItem)
    {
        return false;
    }

    /*
     * download file from server via MusicStationAPI
     */
    private boolean downloadFileFromServer(QCL_Session user, QCL_AudioEntry fileItem)
    {
        // The null check and the destination folder use the task's mFileItem, while the extension,
        // link id and destination name come from the fileItem argument; call() passes the same
        // object for both.
        if (mFileItem == null)
            return false;
        if (mMusicStationAPI == null) {
            mMusicStationAPI = CommonResource.getMusicStationAPIByServer(mContext, mServer);
        }

        String fileName = fileItem.getExtention();
        String path = fileItem.getLinkID();
        // Reset before each transfer so getProgress() starts from zero for this file.
        mProcessPercentage = 0;

        QCL_File dest = new QCL_File(mContext, mFileItem.getDownloadDestPath() + fileItem.getDestFileName());
        mMusicStationAPI.setSession(user);

        // Only a return value of 0 counts as success.
        int ret = mMusicStationAPI.getFileFromServer(dest, fileName, path, new DownloadServerPercentageListener(), mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
        return (ret == 0);
    }

    /**
     * Stores the first lyric string the API returns for the song on the entry, or an empty string
     * when none comes back; the boolean reflects the API's return code.
     */
    private boolean downloadLyricFromServer(QCL_Session user, QCL_AudioEntry audioEntry){
        if (mFileItem == null)
            return false;
        if (mMusicStationAPI == null) {
            mMusicStationAPI = CommonResource.getMusicStationAPIByServer(mContext, mServer);
        }
        mMusicStationAPI.setSession(user);
        String songID = audioEntry.getSongID();
        ArrayList<String> lyricsList = new ArrayList<String>();
        int ret = mMusicStationAPI.getLyric(songID, lyricsList);
        String  lyricsStr = "";
        if(lyricsList.size() > 0) {
            lyricsStr = lyricsList.get(0);
        }

        audioEntry.setLyric(lyricsStr);
        return (ret == 0);
    }

    /**
     * Receives the API's callbacks during getFileFromServer and writes them into the fields that
     * the progress getters return.
     */
    class DownloadServerPercentageListener implements QCL_PercentageListener {

        @Override
        public void notifyProgress(int progress) {
            mProcessPercentage = progress;
        }

        @Override
        public void notifyAverageSpeed(float averageSpeed) {
            // Goes through setAverageSpeed so the OnDownloadTaskListener hears each update.
            setAverageSpeed(averageSpeed);
        }

        @Override
        public void notifyInfo(long data) {
            // Stored as the transferred byte count that getTransferedFileLengthInBytes returns.
            mTransferedFileLengthInBytes = data;
        }
    }

    public boolean isAutoDownload() {
        return this.mIsAutoDownload;
    }

    public void setAutoDownload(boolean mIsAutoDownload) {
        this.mIsAutoDownload = mIsAutoDownload;
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops the callbacks.
     */
    public void setOnDownloadTaskListener(OnDownloadTaskListener listener){
        mOnDownloadTaskListener = listener;
    }

    // <code> OnDownloadTaskListener </code>Interface
    //
    // reports the average speed during transfer
    public interface OnDownloadTaskListener
    {
        public void onDownloadTask(float averageSpeed);
    }

}
