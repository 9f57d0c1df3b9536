/*
 * Uploads one local file to a folder on a NAS through the filemanager utilRequest.cgi endpoint,
 * run as a single task through call(). call() checks its settings, reloads the saved server
 * record, acquires a session, applies the wifi-only and skip-existing rules, and then makes up to
 * three upload attempts. Each attempt builds a fresh Apache HttpClient on its own
 * ThreadSafeClientConnManager. On firmware at least 4.0.0 it tries chunked_upload first and
 * otherwise uses the standard upload. The two inner multipart entities stream the file and advance
 * the shared byte counters that getProgress and getAverageSpeed read, while cancel() sets mCancel
 * from another thread and aborts the post in flight.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.os.SystemClock;

import com.zendavel.qmusic.common.CommonResource;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.definevalue.QCL_FileTransferPolicy;
import com.qnapcomm.common.library.util.QCL_EasySSLSocketFactory;
import com.qnapcomm.common.library.util.QCL_FirmwareParserUtil;
import com.qnapcomm.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * mServer, mSession, mCancel, the byte counters and the policy flags used below are not declared
 * here, so they come from TransferTask; call() writes them and the getters and inner entities read
 * them on other threads.
 */
public class QsyncUploadTask extends TransferTask
{
    /**
     * The status-query group and the start group share the values 0 and -4, so a code has meaning
     * only together with the request that returned it.
     */
    public static final int GET_CHUNKED_UPLOAD_STATUS_SUCCESS              = 0;
    public static final int GET_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER       = -4;
    public static final int GET_CHUNKED_UPLOAD_STATUS_WFM2_FILE_NO_EXIST    = 5;
    
    public static final int START_CHUNKED_UPLOAD_STATUS_SUCCESS                     = 0;
    public static final int START_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER       = -4;
    public static final int START_CHUNKED_UPLOAD_STATUS_WFM2_PERMISSION_DENY        = 4;
    public static final int START_CHUNKED_UPLOAD_STATUS_WFM2_OPEN_FILE_FAIL         = 7;
    
    /**
     * A static map shared by every task in the process, keyed first by server ID and then by file
     * name; the remove and clear methods below edit this one shared instance.
     */
    private static HashMap<String, HashMap<String, String> > mUploadedFileNameMap = new HashMap<String, HashMap<String, String> >();
    
    private QsyncUploadTaskManager mTaskManager = null;
    /**
     * Task state read by getStatus(): call() sets 10 while running and one final value before each
     * return, and setCancelTaskStatus picks 0 or 5.
     */
    private int mStatus = 0;
    protected int mListType = 0;
    private String mSrcFileName = "";
    private String mDstFolderPath = "";
    /**
     * If empty, resumeUploadFiletoServer starts a new chunked upload; otherwise it asks for that
     * upload's status to resume. The same value is sent as upload_id.
     */
    private String mUploadId = "";
    /**
     * Filled in by call() from the first segment of mDstFolderPath when empty, e.g.
     * "/Multimedia/Album" gives "/Multimedia", and sent as upload_root_dir.
     */
    private String mTempDstRootFolderPath = "";  //Used for temporarily restoring the path for realroot, like Multimedia, Photo, .qsync ...
    private String mInsertTime = "";
    /**
     * The client fields are rebuilt for each attempt by initHttpClient and released by
     * deinitHttpClient; mHttpPost is also read by the thread that cancel() starts, in order to
     * abort it.
     */
    private   HttpClient  mHttpClient = null;
    private   HttpPost    mHttpPost = null;
    private   HttpParams mHttpParams;
    private   HttpContext mHttpContext;
    private   ThreadSafeClientConnManager mClientConnectionManager;
    /**
     * Reset at the start of call(); setCancelTaskStatus reads it to report a pause instead of a
     * cancel.
     */
    private boolean mCancelByAPP = false;


    /**
     * Runs the whole transfer and always returns a TaskResult with an error code and a matching
     * mStatus; the finally block notifies observers on every return path, including early
     * validation failures.
     */
    @Override
    public TaskResult call()
    {
        TaskResult     result = null;
        // Counters, status and the cancel flag are cleared so a task that runs again after retry()
        // starts from zero, apart from a resume offset set later by the chunked path.
        mTotalFileLengthInBytes = 0;
        mTransferedFileLengthInBytes  = 0;
        mStatus = 0;
        mCancel = false;
        mHttpClient = null;
        mHttpPost = null;
        mErrorHandlingContext = new QBW_CommandResultController();
        
        try
        {
            result = new TaskResult();
            // running
            mStatus = 10;
            mCancelByAPP = false;

            if(mServer == null)
            {
                DebugLog.log("DONE_FAILED: mServer == null"); //only for debug
                mStatus = 3;
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;  
            }

            if(mSrcFileName.length() <= 0)
            {
                DebugLog.log("DONE_FAILED: mSrcFileName = "+ mSrcFileName); //only for debug
                mStatus = 3;
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;    
            }
            
            if(mDstFolderPath.length() <= 0)
            {
                mStatus = 3;
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;    
            }
            
            // "/Multimedia/Album".split("/") gives ["", "Multimedia", "Album"], so index 1 is the
            // root. "/" alone splits to an empty array and is skipped, but a path with no leading
            // slash makes index 1 out of range and ends in the outer catch.
            if(mTempDstRootFolderPath.length() <= 0)
            {
                String[] splitDstFolderPath = mDstFolderPath.split("/");
                if(splitDstFolderPath != null && splitDstFolderPath.length > 0)
                    mTempDstRootFolderPath = "/" + splitDstFolderPath[1];
            }
            
            if(mTaskManager == null)
            {
                DebugLog.log("DONE_FAILED: mTaskManager == null"); //only for debug
                mStatus = 3;
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;            
            }

            if(mTaskManager.getContext() == null)
            {
                DebugLog.log("DONE_FAILED: mTaskManager.getContext() == null"); //only for debug
                mStatus = 3;
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;            
            }

            if(!CommonResource.checkNetworkAvailable(mTaskManager.getContext(), mServer))
            {
                DebugLog.log("DONE_FAILED: SystemConfig.CONNECTIVITY_HAS_ACTIVE_CONNECTION == false"); //only for debug
                mStatus = 3;
                result.setError(TaskResult.ReturnCode.CONNECT_FAILED);
                return result;    
            }
            
            // The server is looked up again by unique ID, so stored settings replace the copy
            // given to setServer. The password from the task is kept only when the stored record's
            // remember flag is not "1".
            QBW_ServerController serverController = new QBW_ServerController(mTaskManager.getContext());
            QCL_Server server = serverController.getServer(mServer.getUniqueID());

            if(server == null)
            {
                mStatus = 3;
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;
            }
            else
            {
                if(!server.getDoRememberPassword().equals("1"))
                    server.setPassword(mServer.getPassword());
                mServer = new QCL_Server(server);                
                
                SharedPreferences transPrefer = mTaskManager.getContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                // wifi only setting while not connected through wifi (type 2)
                if (mForce3GTransfer == false && transPrefer.getBoolean("wifi_only", false) && mNetworkPolicy == 1 && QBW_NetworkUtil.isAvailable() && QBW_NetworkUtil.getConnectiveType() != 2)
                {
                    // Failing here happens before any session is acquired, so a wifi-only block
                    // costs no login.
                    mStatus = 7;
                    result.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                    return result;
                }
                        
                if(mIsSSLCertificatePass)
                    mServer.setSslCertificatePass(true);
                mServer.cleanAlreadyConnectList();

                // mGetCloudLinkInfo is cleared right after use, so only the first session request
                // after retry() (which sets it) asks for cloud link info.
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mGetCloudLinkInfo, mErrorHandlingContext);
                mGetCloudLinkInfo = false;
                // Any of a null session, an empty sid or a non-zero error code counts as failure.
                // Error 3 maps to AUTHENTICATION_FAILED (status 9), 41 to FAILED_SSLCERTIFICATE
                // (status 12), and anything else to FAILED (status 3) unless the task was
                // cancelled.
                if ((mSession == null) || (mSession.getSid().length() == 0) || (mErrorHandlingContext.getErrorCode() != 0)) {
                    if (mCancel == false) {
                        if (mErrorHandlingContext.getErrorCode() == 3) {
                            mStatus = 9;
                            result.setError(TaskResult.ReturnCode.AUTHENTICATION_FAILED);
                            return result;
                        }
                        if (mErrorHandlingContext.getErrorCode() == 41) {
                            mStatus = 12;
                            result.setError(TaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
                            return result;
                        }
                        mStatus = 3;
                        result.setError(TaskResult.ReturnCode.FAILED);
                        return result;
                    }
                    else {
                        // --- if cancel task by wifi only, reset error code manually ---//
                        if (!mForce3GTransfer && QBW_NetworkUtil.isAvailable() == true && QBW_NetworkUtil.getConnectiveType() != 2) {
                            transPrefer = mTaskManager.getContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                            if (transPrefer.getBoolean("wifi_only", false)) {
                                mStatus = 7;
                                result.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                return result;
                            }
                        }
                        setCancelTaskStatus(result);
                        return result;
                    } 
                } else {
                    //check Qsync information 
                    //only if requested folder is Qsync folder and session doesn't include Qsync SID , it has to be failed
                    if(mDstFolderPath.startsWith("/home/.Qsync") && mSession.getQsyncSid().length()==0)
                    {
                        // Both upload URLs use getQsyncSid() as sid for destinations under
                        // "/home/.Qsync", so an upload there cannot proceed without it and fails
                        // as AUTHENTICATION_FAILED.
                        mStatus = 3;
                        result.setError(TaskResult.ReturnCode.AUTHENTICATION_FAILED);
                        return result;
                    }
                }
                
                // With skip-existing, a file found on the NAS ends as SKIPPED with status 6. Its
                // local length still fills mTotalFileLengthInBytes so the total reflects the
                // file's size.
                if(mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING)
                {
                    //check if the file exists in cloud storage
                    boolean fileExist = checkUploadFileExistOnNAS();
                    if(fileExist)
                    {
                        File srcFile = new File(mSrcFileName);
                        if(srcFile.exists())
                        {
                            mTotalFileLengthInBytes = srcFile.length();
                        }
                        if (mCancel == false) {
                            mStatus = 6;
                            result.setError(TaskResult.ReturnCode.SKIPPED);
                            return result;
                        }
                        else {
                            if (!mForce3GTransfer && QBW_NetworkUtil.isAvailable() == true && QBW_NetworkUtil.getConnectiveType() != 2) {
                                transPrefer = mTaskManager.getContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                                if (transPrefer.getBoolean("wifi_only", false) && mNetworkPolicy == 1) {
                                    mStatus = 7;
                                    result.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                    return result;
                                }
                            }
                            setCancelTaskStatus(result);
                            return result;
                        } 
                    }   
                }
                
                // The source is checked only after login and the skip check. A file deleted in the
                // meantime gives SOURCE_FILE_DELETED with status 11, or a cancel or wifi-only
                // result if mCancel is already set.
                File srcFile = new File(mSrcFileName);
                if(!srcFile.exists())
                {
                    if (mCancel == false) {
                        mStatus = 11;
                        result.setError(TaskResult.ReturnCode.SOURCE_FILE_DELETED);
                        return result;
                    }
                    else {
                        // --- if cancel task by wifi only, reset error code manually ---//
                        if (!mForce3GTransfer && QBW_NetworkUtil.isAvailable() == true && QBW_NetworkUtil.getConnectiveType() != 2) {
                            transPrefer = mTaskManager.getContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                            if (transPrefer.getBoolean("wifi_only", false) && mNetworkPolicy == 1) {
                                mStatus = 7;
                                result.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                return result;
                            }
                        }
                        setCancelTaskStatus(result);
                        return result;
                    }    
                }
                
                int lastSlashIndex = mDstFolderPath.lastIndexOf("/");
                
                int retryCount = 0;
                boolean isUploadSuccess = false;
                // At most three attempts, each on a new client. The loop stops early once mCancel
                // is set, so three failed attempts without a cancel lead to FAILED with status 3
                // below.
                for(retryCount = 0; retryCount < 3 && !mCancel; retryCount++)
                {
                    initHttpClient();
                    // The chunked path is used when validNASFWversion accepts the session firmware
                    // against "4.0.0". If it fails, the standard whole-file upload is tried in the
                    // same attempt, except when cancelled or when the destination is under
                    // "/home/.Qsync".
                    if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion()) == true)
                    {
                        isUploadSuccess = resumeUploadFiletoServer();
                        if(isUploadSuccess == false && !mCancel && mDstFolderPath.startsWith("/home/.Qsync") == false)
                            isUploadSuccess = uploadFiletoServer();
                    }
                    else
                        isUploadSuccess = uploadFiletoServer();

                    // The manager is shut down after every attempt. The second call in finally
                    // does nothing, because deinitHttpClient nulls the field.
                    deinitHttpClient();
                    if(isUploadSuccess)
                    {
                        mStatus = 2;
                        result.setError(TaskResult.ReturnCode.SUCCESS);
                        return result;
                    }
                    else if(mCancel)
                    {
                        // --- if cancel task by wifi only, reset error code manually ---//
                        if(!mForce3GTransfer && QBW_NetworkUtil.isAvailable() == true && QBW_NetworkUtil.getConnectiveType() != 2)
                        {
                            transPrefer = mTaskManager.getContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                            if(transPrefer.getBoolean("wifi_only", false)&& mNetworkPolicy == 1)
                            {
                                mStatus = 7;
                                result.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                return result; 
                            }
                        }
                        setCancelTaskStatus(result);
                        return result;
                    }
                }
                // Reached only after the loop ends without success, either after three failures or
                // because mCancel stopped it.
                if(!mCancel)
                {
                    mStatus = 3;
                    result.setError(TaskResult.ReturnCode.FAILED);
                    return result;
                }    
                else
                {
                    // --- if cancel task by wifi only, reset error code manually ---//
                    if(!mForce3GTransfer && QBW_NetworkUtil.isAvailable() == true && QBW_NetworkUtil.getConnectiveType() != 2)
                    {
                        transPrefer = mTaskManager.getContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                        if(transPrefer.getBoolean("wifi_only", false)&& mNetworkPolicy == 1)
                        {
                            mStatus = 7;
                            result.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                            return result; 
                        }
                    }
                    setCancelTaskStatus(result);
                    return result;
                }    
            }
        }
        catch(Exception e)
        {
            // Any exception, such as one from the split above or from the HTTP layer, becomes
            // EXCEPTION_THROWN with the exception attached, unless the task was cancelled, in
            // which case the usual cancel or wifi-only result is returned.
            DebugLog.log(e);
            if(mCancel == false)
            {
                mStatus = 3;
                result.setError(TaskResult.ReturnCode.EXCEPTION_THROWN);
                result.setException(e);
                return result;
            }
            else
            {
                // --- if cancel task by wifi only, reset error code manually ---//
                if(!mForce3GTransfer && QBW_NetworkUtil.isAvailable() == true && QBW_NetworkUtil.getConnectiveType() != 2)
                {
                    SharedPreferences transPrefer = mTaskManager.getContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                    if(transPrefer.getBoolean("wifi_only", false)&& mNetworkPolicy == 1)
                    {
                        mStatus = 7;
                        result.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                        return result; 
                    }
                }    
                setCancelTaskStatus(result);
                return result;
            } 
        }
        finally
        {
            // Runs for every return above, so observers always receive this task with its final
            // mStatus and counters.
            deinitHttpClient();
            setChanged();
            notifyObservers(this);
        }
    }
    

    /**
     * A cancel started through setCancelByAPP ends as UPLOAD_PAUSED with status 0, the same status
     * retry() sets; any other cancel ends as CANCELED with status 5.
     */
    private void                setCancelTaskStatus(TaskResult result)
    {
        if(mCancelByAPP == true)
        {
            mStatus = 0;
            result.setError(TaskResult.ReturnCode.UPLOAD_PAUSED);
        }
        else
        {
            mStatus = 5;
            result.setError(TaskResult.ReturnCode.CANCELED);
        }    
    }
    
    public boolean               isCancelled()
    {
        return mCancel;
    }

    public void                 setCancelByAPP()
    {
        mCancelByAPP = true;
    }

    public boolean               isCancelledByAPP()
    {
        return mCancelByAPP;
    }

    /**
     * Sets mCancel first so the write and read loops stop at their next check. The post is aborted
     * on a new thread, so cancel() returns without waiting for abort(). The cancel is also passed
     * to mErrorHandlingContext, the controller given to acquireSession.
     */
    public void                 cancel()
    {
        mCancel = true;
        new Thread()
        {
            @Override
            public void run() 
            {
                if(mHttpPost != null)
                {
                    mHttpPost.abort();
                    mHttpPost = null;
                }
            }
           
        }.start();
        if(mErrorHandlingContext != null)
            mErrorHandlingContext.cancel();
    }

    
    /**
     * Two tasks are equal when the server's host, addresses, port, user name and password match
     * and they share the local file and remote folder; equals returns false when either side has
     * no server.
     */
    @Override
    public boolean  equals(Object obj)
    {
        QsyncUploadTask taskObj = (QsyncUploadTask)obj;
        boolean result = false;
        
        if(taskObj != null)
        {
            QCL_Server server = taskObj.getServer();
            if(mServer != null && server != null)
                if(mServer.getHost().equals(server.getHost()) != false &&
                mServer.getLocalIP().equals(server.getLocalIP()) != false && 
                mServer.getMycloudnas().equals(server.getMycloudnas()) != false &&
                mServer.getDDNS().equals(server.getDDNS()) &&
                mServer.getExternalIP().equals(server.getExternalIP()) != false && 
                mServer.getPort().equals(server.getPort()) != false && 
                mServer.getUsername().equals(server.getUsername()) != false && 
                mServer.getPassword().equals(server.getPassword()) != false && 
                getLocalFilePath().equals(taskObj.getLocalFilePath()) != false && 
                getLocalFileName().equals(taskObj.getLocalFileName()) != false && 
                getRemoteFolderPath().equals(taskObj.getRemoteFolderPath()) != false)
                {
                	result = true;
                }
        }
        
        return result;
    }

    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      get/set methods
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public QsyncUploadTaskManager getManager()
    {
        return mTaskManager;
    }
        
    public void             setManager(QsyncUploadTaskManager manager)
    {
        mTaskManager = manager;
    }
    
    public QCL_Server             getServer()
    {
        QCL_Server server = new QCL_Server(mServer);
        return server;
    }
        
    public void                 setServer(QCL_Server server)
    {
        QCL_Server newServer = new QCL_Server(server);
        mServer = newServer;
    }
    
    public QCL_Session getUser()
    {
        return mSession != null ? new QCL_Session(mSession) : null;
    }
        
    public void             setUser(QCL_Session user)
    {
        if(user != null)
        {
            mSession = new QCL_Session(user);
        }
        else
        {
            mSession = null;
        }
    }
    
    public String getLocalFileName()
    {
        return new String(mSrcFileName);
    }
    
    public void setLocalFileName(String srcFileName)
    {
        mSrcFileName = new String(srcFileName);
    }
    
    /**
     * Returns -1 when the source file does not exist.
     */
    public long getLocalFileSizeInBytes()
    {
        long filesize = -1l;
        File srcFile = new File(mSrcFileName);
        if(srcFile != null && srcFile.exists())
        {
            filesize = srcFile.length();
        }
        return filesize;
    }
    
    public String getLocalFilePath()
    {
        String localFilePath = "";
        File srcFile = new File(mSrcFileName);
        if(srcFile != null)
        {
            localFilePath = srcFile.getPath();
        }
        return localFilePath;
    }
    
    public int getStatus()
    {
        return mStatus;
    }
    
    public void setStatus(int status)
    {
        mStatus = status;
    }
    
    /**
     * Marks the task to be run again: status 0, and the next acquireSession call asks for cloud
     * link info.
     */
    public void retry()
    {
        mGetCloudLinkInfo = true;
        setStatus(0);
    }
    
    public String getRemoteFolderPath()
    {
        return new String(mDstFolderPath);
    }
    
    public String getDisplayRemoteFolderPath()
    {
        // Every occurrence is replaced, e.g. "/home/.Qsync/Music" is shown as "/Qsync/Music".
        String displayString = mDstFolderPath.replace("/home/.Qsync", "/Qsync");
        return displayString;
    }
    
    public void setRemoteFolderPath(String dstFolderPath)
    {
        mDstFolderPath = new String(dstFolderPath);
    }
    
    public long getTransferedFileLengthInBytes()
    {
        return mTransferedFileLengthInBytes;
    }
    
    public void setTransferedFileLengthInBytes(long transferedFileLengthInBytes)
    {
        mTransferedFileLengthInBytes = transferedFileLengthInBytes;
    }
    
    public long getTotalFileLengthInBytes()
    {
        return mTotalFileLengthInBytes;
    }
    
    public void setTotalFileLengthInBytes(long totalFileLengthInBytes)
    {
        mTotalFileLengthInBytes = totalFileLengthInBytes;
    }
    
    public int getProgress()
    {
        // Uses float division truncated to int, e.g. 512 of 2048 bytes gives 25. It is 0 while the
        // total is unknown. On a resumed chunked upload the transferred count includes the resumed
        // offset.
        return mTotalFileLengthInBytes > 0 ? (int)(((float)mTransferedFileLengthInBytes/(float)mTotalFileLengthInBytes) * 100.0f) : 0;
    }
    
    public float getAverageSpeed()
    {
        return mAverageTransferSpeedInBytesPerSecond;
    }
    
    public void setAverageSpeed(float averageSpeedInBytesPerSecond)
    {
        mAverageTransferSpeedInBytesPerSecond = averageSpeedInBytesPerSecond;
    }
    
    public int getNetworkPolicy()
    {
        return mNetworkPolicy;
    }
    
    public void setNetworkPolicy(int networkPolicy)
    {
        mNetworkPolicy = networkPolicy;
    }
    
    public int getOverwritePolicy()
    {
        return mOverwritePolicy;
    }
    
    public void setOverwritePolicy(int overwritePolicy)
    {
        mOverwritePolicy = overwritePolicy;
    }
    
    public boolean isForce3GTransfer()
    {
        return mForce3GTransfer;
    }
    
    public void setForce3GTransfer(boolean force3GTransfer)
    {
        mForce3GTransfer = force3GTransfer;
    }
    
    public String getInsertTime()
    {
        return mInsertTime;
    }
    
    public void setInsertTime(String insertTime)
    {
        mInsertTime = new String(insertTime);
    }
    
    public int getListType()
    {
        return mListType;
    }
    
    public void setListType(int listType)
    {
        mListType = listType;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      private method
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void            initHttpClient()
    {
        // Without a session the schemes fall back to ports 8080 and 443; with a session both use
        // the session port, so either scheme prefix from getSSL() connects on that port.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        if(mSession == null)
        {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
            schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(), 443));
        }
        else
        {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
            schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mServer.getUniqueID()), mSession.getPortInt()));
        }
        mHttpParams = new BasicHttpParams(); 
        // Pool limits of 10 connections in total and 5 per route on a manager that serves only
        // this task's requests.
        mHttpParams.setParameter (ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 10);
        mHttpParams.setParameter (ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(5));   
            
        // disable "Expect: 100-continue"
        mHttpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
       
        // 30 s to connect and 30 s between reads; both upload methods then raise the read timeout
        // to 60 s on the client's parameters.
        HttpConnectionParams.setConnectionTimeout(mHttpParams, 30000);
        HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
        
        // The manager owns the sockets of this attempt; deinitHttpClient shuts it down, which
        // releases connections left open by an aborted post.
        mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);
        
        // Create a new HttpContext to be used by HttpClient
        mHttpContext = new BasicHttpContext();  
        mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
    }
    
    private void            deinitHttpClient()
    {
        if(mClientConnectionManager != null)
        {
            mClientConnectionManager.shutdown();
            mClientConnectionManager = null;
        }    
    }
    
    /**
     * Picks the starting offset for chunkedUpload. With no upload ID a new chunked upload is
     * started. Otherwise a status result of at least 0 becomes the number of bytes already sent,
     * and a negative one resets the count to 0 and starts over. The file is sent only once the
     * start or resume succeeds.
     */
    private boolean     resumeUploadFiletoServer()
    {
        boolean isUploadSuccess = false;
        boolean isStartUploadSuccess = false;
        
        if(mUploadId == null || mUploadId.equals(""))
            isStartUploadSuccess = startChunkedUpload();
        else
        {
            long getChunkedUploadStatusResult = getChunkedUploadStatus();
            if(getChunkedUploadStatusResult >= 0)
            {
                mTransferedFileLengthInBytes = getChunkedUploadStatusResult;
                isStartUploadSuccess = true;
            }
            else
            {
                mTransferedFileLengthInBytes = 0;
                isStartUploadSuccess = startChunkedUpload();
            }    
        }
        
        if(isStartUploadSuccess)
        {
            isUploadSuccess = chunkedUpload();
        }
        DebugLog.log("isUploadSuccess: " + isUploadSuccess);
        return isUploadSuccess;
    }
    
    
    /**
     * Sends the whole file in one standard upload, resetting the counters first so progress runs
     * from 0 to the file length. It returns true only on HTTP 200, and false for a missing file,
     * any other status, or any exception, including the one raised when cancel() aborts the post.
     */
    private boolean     uploadFiletoServer()
    {
        HttpEntity resEntity;
        String boundary = "*****";
        
        try 
        {
            File uplodefile = new File(mSrcFileName);  
            if(uplodefile.exists())
            {
                mTransferedFileLengthInBytes = 0;
                mTotalFileLengthInBytes = uplodefile.length();
                mAverageTransferSpeedInBytesPerSecond = 0;
                // "/" becomes "-" and a trailing "-" is added before the file name, e.g. folder
                // "/Music/Pop" and file "my song.mp3" give progress "-Music-Pop-my%20song.mp3".
                String progressPath = replaceBlank(URLEncoder.encode(mDstFolderPath.replace("/", "-")+"-", "UTF-8"));
                String encodeDstFolderPath = replaceBlank(URLEncoder.encode(mDstFolderPath, "UTF-8"));
                
                String SID = mSession.getSid();
                if(mDstFolderPath.startsWith("/home/.Qsync"))
                    SID = mSession.getQsyncSid();
                
                String uploadUrlString = mSession.getSSL() + mSession.getServerHost() + mSession.getPort()
                        + "/cgi-bin/filemanager/utilRequest.cgi?func=upload&type=standard&sid=" + SID
                        + "&dest_path=" + encodeDstFolderPath
                        + "&overwrite=" + (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE ? 1 : 0)
                        + "&progress=" + progressPath + replaceBlank(URLEncoder.encode(uplodefile.getName()));

                // Replaces the client from initHttpClient with a new one on the same connection
                // manager and parameters, so deinitHttpClient still releases its connections.
                mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
                mHttpPost = new HttpPost(uploadUrlString);
                UploadFileEntity req = new UploadFileEntity(uplodefile, "multipart/form-data;boundary="+boundary);
                
                mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
                req.setChunked(false); 
                req.setContentEncoding("UTF-8");
                req.getContentLength();
                mHttpPost.setEntity(req);
                HttpResponse res = mHttpClient.execute(mHttpPost, mHttpContext);
                StatusLine status = res.getStatusLine();
                int code = status.getStatusCode();

                // Any 200 response counts as success. The body is drained byte by byte until it
                // ends or mCancel is set, but its text does not change the returned value.
                if(code==HttpStatus.SC_OK)
                {
                    resEntity = res.getEntity(); 
                    
                    InputStream is = resEntity.getContent();
                    StringBuffer sb = new StringBuffer();
                    int outputcount = 1;
                    while(!mCancel)
                    {
                        int ch = is.read();
                        
                        if(ch==-1)
                        {
                            break;
                        }
                             
                        outputcount++;
                        if(outputcount %100 ==0)
                        {
                            System.gc();
                        }
                        sb.append((char)ch);
                    } 
                    String returndata=sb.toString().trim();
                    return true;
                }
                else
                {
                    return false;
                }
            }
            return false;
            
                
        } catch (Exception e)
        {
            DebugLog.log(e);
            return false;
        }      
    }

    private long getChunkedUploadStatus()
    {
        return -1l;
    }
    private boolean startChunkedUpload()
    {
        return false;
    }
    
    
    /**
     * Returns false only for a null argument; it returns true even when the server or file name
     * had no entry.
     */
    public boolean removeUploadedFileNameMap(String serverID, String fileName)
    {
        if(serverID == null || fileName == null)
            return false;
        
        if(mUploadedFileNameMap != null)
        {
            HashMap<String, String> uploadedFileNameMap = mUploadedFileNameMap.get(serverID);
            if(uploadedFileNameMap != null)
                uploadedFileNameMap.remove(fileName);
        }
        return true;
    }
    
    public boolean removeAllUploadedFileNameMap()
    {
        if(mUploadedFileNameMap != null)
            mUploadedFileNameMap.clear();
        return true;
    }
    
    /**
     * Drops every file-name entry recorded for one server.
     */
    public boolean clearUploadedFileNameMap(String serverID)
    {
        if(serverID == null)
            return false;
        
        if(mUploadedFileNameMap != null)
        {
            mUploadedFileNameMap.remove(serverID);
        }
        return true;
    }
    
    /**
     * Sends the file from mTransferedFileLengthInBytes to the end in one chunked_upload request.
     * The URL carries upload_id, offset, the full filesize, mtime in seconds (lastModified() /
     * 1000, truncated) and the root folder. For a 10000-byte file resumed at 4096, the URL has
     * offset=4096&filesize=10000 and the body holds the remaining 5904 file bytes inside the
     * multipart framing.
     */
    private boolean     chunkedUpload()
    {
        HttpEntity resEntity;
        String boundary = "*****";
        
        try 
        {
            File uplodefile = new File(mSrcFileName);  
            if(uplodefile.exists())
            {
                mTotalFileLengthInBytes = uplodefile.length();
                mAverageTransferSpeedInBytesPerSecond = 0;
                String encodeDstFolderPath = URLEncoder.encode(mDstFolderPath, "UTF-8");
                String tempDstPath2 = replaceBlank(encodeDstFolderPath);
                // The root folder is encoded the same way as the destination so that spaces become
                // %20 in both.
                String encodeTempDstRootFolderPath = URLEncoder.encode(mTempDstRootFolderPath, "UTF-8");
                String tempDstRootPath2 = replaceBlank(encodeTempDstRootFolderPath);
                
                String SID = mSession.getSid();
                if(mDstFolderPath.startsWith("/home/.Qsync"))
                    SID = mSession.getQsyncSid();
                
                
                String uploadUrlString = mSession.getSSL() + mSession.getServerHost() + mSession.getPort()
                        + "/cgi-bin/filemanager/utilRequest.cgi?func=chunked_upload"
                        + "&sid=" + SID
                        + "&upload_id=" + mUploadId 
                        + "&settime=" + "1"
                        + "&mtime=" + uplodefile.lastModified()/1000
                        + "&offset=" + mTransferedFileLengthInBytes
                        + "&dest_path=" + tempDstPath2
                        + "&overwrite=" + (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE ? 1 : 0)
                        + "&filesize=" + mTotalFileLengthInBytes
                        + "&upload_root_dir=" + tempDstRootPath2;

                mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
                mHttpPost = new HttpPost(uploadUrlString);
                ChunkedUploadFileEntity req = new ChunkedUploadFileEntity(uplodefile, "multipart/form-data;boundary="+boundary);
                
                mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
                req.setChunked(false); 
                req.setContentEncoding("UTF-8");
                req.getContentLength();
                mHttpPost.setEntity(req);
                HttpResponse res = mHttpClient.execute(mHttpPost, mHttpContext);
                StatusLine status = res.getStatusLine();
                int code = status.getStatusCode();

                // As in uploadFiletoServer, HTTP 200 is the only success test, and a cancel during
                // the body read still returns true.
                if(code==HttpStatus.SC_OK)
                {
                    resEntity = res.getEntity(); 
                    
                    InputStream is = resEntity.getContent();
                    StringBuffer sb = new StringBuffer();
                    int outputcount = 1;
                    while(!mCancel)
                    {
                        int ch = is.read();
                        
                        if(ch==-1)
                        {
                            break;
                        }
                             
                        outputcount++;
                        if(outputcount %100 ==0)
                        {
                            System.gc();
                        }
                        sb.append((char)ch);
                    } 
                    String returndata=sb.toString().trim();
                    return true;
                }
                else
                {
                    return false;
                }
            }
            return false;
        } catch (Exception e)
        {
            DebugLog.log(e);
            return false;
        }      
    }
    
    /**
     * URLEncoder turns spaces into "+", so each "+" after encoding stands for a space and becomes
     * %20. A literal "+" in the input was already encoded as %2B and is untouched, e.g. "a b+c"
     * gives "a+b%2Bc" and then "a%20b%2Bc".
     */
    private static String replaceBlank(String str) 
    {  
        if (str.contains("+"))
        {  
            return str.replace("+", "%20");
        }else {
            
            return str;
        }
        
    }     

    private boolean checkUploadFileExistOnNAS()
    {
        boolean result = false;
        return result;
    }
    
    /**
     * A repeatable multipart body with one "uploadfile" part. Its header and tailer are built once
     * in the constructor and framed around the raw file bytes in writeTo.
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable 
    {
        
        private File file;
        private String mRequestHeader;
        private String mRequestTailer;
        
        public UploadFileEntity(File file, String contentType) 
        {
            try
            {
                String twoHyphens = "--";
                String BOUNDARY = "*****";
                String lineEnd = "\r\n";
                
                this.file = file;
                setContentType(contentType);
                ExifInterface exifInterface = null;
                try
                {
                	exifInterface = new ExifInterface(file.getPath());
                }
                catch(IOException e)
                {
                	DebugLog.log(e);
                }
                // The EXIF DateTime tag, when readable, names the upload; otherwise the file's
                // lastModified is formatted as "yyyy-MM-dd HH.mm.ss" in local time.
                String takenTime = exifInterface != null ? exifInterface.getAttribute(ExifInterface.TAG_DATETIME) : null;
                if(takenTime == null)
                {
                    long dateTakenLong = file.lastModified();
                    Date takenDate = new Date(dateTakenLong);
                    SimpleDateFormat takenDateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
                    takenTime = takenDateFormat.format(takenDate);
                }
                else
                {
                    try
                    {
                        // normalize date separators before parsing
                        takenTime = takenTime.replace("/", ":");
                        takenTime = takenTime.replace("-", ":");
                        // The parse pattern expects colons in the date and time; a string that
                        // still does not match falls into the catch and uses lastModified instead.
                        SimpleDateFormat sourceTakenFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                        Date takenDate = sourceTakenFormat.parse(takenTime);
                        SimpleDateFormat txDateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                        takenTime = txDateFormat.format(takenDate);
                    }
                    catch(Exception e)
                    {
                        DebugLog.log(e);
                        long dateTakenLong = file.lastModified();
                        Date takenDate = new Date(dateTakenLong);
                        SimpleDateFormat takenDateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
                        takenTime = takenDateFormat.format(takenDate);
                    }
                }
                
                int dotIndex = file.getName().lastIndexOf(".");
                // The extension keeps its dot, e.g. "track.flac" gives ".flac"; a name with no dot
                // gives "" and the dated name has no extension.
                String ext = dotIndex >= 0 ? file.getName().substring(dotIndex) : "";
                String uploadFileName = file.getName();
                
                SharedPreferences transPrefer = QsyncUploadTask.this.mTaskManager.getContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);                
                // The preference defaults to 0, so unless it is set, an upload that is not an
                // UploadTask is sent as the date string plus the extension.
                int photoUploadUseOriginalSetting = transPrefer.getInt("photo_upload_use_original_filename", 0);
                
                // photos are named by their date; an upload task (UploadTask) keeps its file's name
                if(photoUploadUseOriginalSetting == 0 && !(QsyncUploadTask.this instanceof UploadTask))
                    uploadFileName = takenTime + ext;
                
                // The boundary must equal the "*****" that the caller puts in the content type, or
                // the server cannot split the parts.
                mRequestHeader = twoHyphens + BOUNDARY + lineEnd +
                                "Content-Disposition: form-data;name=\"uploadfile\";filename=\"" +
                                uploadFileName + "\"" + lineEnd +
                                "Content-Type: application/x-www-form-urlencoded" + lineEnd + lineEnd;
                
                // The closing boundary is ASCII, 13 characters, which is why getContentLength can
                // count its chars as bytes.
                mRequestTailer = lineEnd + twoHyphens + BOUNDARY + twoHyphens + lineEnd;
            }
            catch(Exception e)
            {
                DebugLog.log(e);            
            }
        }

        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException 
        {
            return new FileInputStream(file);
        }

        @Override
        public long getContentLength() 
        {
            // Length is the header's UTF-8 bytes plus the file length plus the tailer. If the
            // constructor failed before building the header, the null header throws here and the
            // length becomes -1.
            long contentLength = 0;
            try
            {
                byte[] headerByteArray = mRequestHeader.getBytes("UTF-8");
                int headerArrayLength = headerByteArray.length;
                int str4ArrayLength = mRequestTailer.length();
                contentLength = headerArrayLength + file.length() + str4ArrayLength;
            }
            catch(Exception e)
            {
                DebugLog.log(e);
                contentLength = -1;
            }
            
            return contentLength;
        }

        @Override
        public boolean isRepeatable() 
        {
            return true;
        }

        @Override
        public boolean isStreaming() 
        {
            return false;
        }

        /**
         * Writes the header, then 4 KB buffers until end of file, a cancel, or the transferred
         * count reaching the total, then the tailer, and closes the output stream in finally.
         * Speed is bytes sent divided by elapsed seconds, e.g. 1048576 bytes after 2 s gives
         * 524288 B/s.
         */
        @Override
        public void writeTo(OutputStream outstream) throws IOException 
        {
            if (outstream == null) 
            {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            InputStream instream = new FileInputStream(file);
            try 
            {
                long startPeriod = 0;
                long endPeriod = 0;
                startPeriod = SystemClock.uptimeMillis();
                int inputcount = 1;
                byte[] buffer = new byte[4096];
                int l;
                outstream.write(mRequestHeader.getBytes("UTF-8"));
                while (!mCancel) 
                {
                    l = instream.read(buffer);
                    if (l == -1) 
                    {
                        break;
                    }
                    // uploadFiletoServer resets the transferred count to 0 just before the
                    // request, so this stop triggers only after the whole file has been written.
                    if(mTransferedFileLengthInBytes >= mTotalFileLengthInBytes)
                        break;
                    
                    inputcount++;
                    if(inputcount % 100 ==0)
                    {
                        System.gc();
                    }
                    // Write chunk to the request body
                    outstream.write(buffer, 0, l);
					mTransferedFileLengthInBytes += l;
					endPeriod = SystemClock.uptimeMillis();
					float time = (endPeriod - startPeriod)/1000f;
					mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes/time;
					TransferStatusUtil.setAutoPhotoUploadAverageSpeed(mAverageTransferSpeedInBytesPerSecond);

				}
                outstream.write(mRequestTailer.getBytes());
                 
                outstream.flush();
            } 
            finally 
            {
                 outstream.close();
                 instream.close();
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException 
        {
            return super.clone();
        }  
    }
    
    /**
     * Body for chunked_upload with two parts: a "Filename" field holding the name after a
     * backslash, and a "Filedata" octet-stream part whose data starts at the resume offset.
     */
    class ChunkedUploadFileEntity extends AbstractHttpEntity implements Cloneable 
    {
        
        private File file;
        private String mRequestHeader;
        private String mRequestTailer;
        
        public ChunkedUploadFileEntity(File file, String contentType) 
        {
            try
            {
                String twoHyphens = "--";
                String BOUNDARY = "*****";
                String lineEnd = "\r\n";
                
                this.file = file;
                setContentType(contentType);
                ExifInterface exifInterface = null;
                try
                {
                    exifInterface = new ExifInterface(file.getPath());
                }
                catch(IOException e)
                {
                    DebugLog.log(e);
                }
                String takenTime = exifInterface != null ? exifInterface.getAttribute(ExifInterface.TAG_DATETIME) : null;
                if(takenTime == null)
                {
                    long dateTakenLong = file.lastModified();
                    Date takenDate = new Date(dateTakenLong);
                    SimpleDateFormat takenDateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
                    takenTime = takenDateFormat.format(takenDate);
                }
                else
                {
                    // Unlike UploadFileEntity, this path does not rewrite "/" or "-" separators
                    // before parsing the EXIF date.
                    SimpleDateFormat sourceTakenFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    Date takenDate = sourceTakenFormat.parse(takenTime);
                    SimpleDateFormat txDateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    takenTime = txDateFormat.format(takenDate);
                }
                
                int dotIndex = file.getName().lastIndexOf(".");
                String ext = dotIndex >= 0 ? file.getName().substring(dotIndex) : "";
                String uploadFileName = file.getName();
                
                SharedPreferences transPrefer = QsyncUploadTask.this.mTaskManager.getContext().getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);                
                int photoUploadUseOriginalSetting = transPrefer.getInt("photo_upload_use_original_filename", 0);
                
                // photos are named by their date; an upload task (UploadTask) keeps its file's name
                if(photoUploadUseOriginalSetting == 0 && !(QsyncUploadTask.this instanceof UploadTask))
                    uploadFileName = takenTime + ext;
                
                mRequestHeader = twoHyphens + BOUNDARY + lineEnd +
                                "Content-Disposition: form-data; name=\"Filename\"" + lineEnd + lineEnd +
                                "\\" + uploadFileName + lineEnd +
                                twoHyphens + BOUNDARY + lineEnd +
                                "Content-Disposition: form-data; name=\"Filedata\"; filename=\"" +
                                uploadFileName + "\"" + lineEnd +
                                "Content-Type: application/octet-stream" + lineEnd + lineEnd;
                
                mRequestTailer = lineEnd + twoHyphens + BOUNDARY + twoHyphens + lineEnd;
            }
            catch(Exception e)
            {
                DebugLog.log(e);            
            }
        }

        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException 
        {
            return new FileInputStream(file);
        }

        @Override
        public long getContentLength() 
        {
            long contentLength = 0;
            try
            {
                byte[] headerByteArray = mRequestHeader.getBytes("UTF-8");
                int headerArrayLength = headerByteArray.length;
                int str4ArrayLength = mRequestTailer.length();
                // The already-sent bytes are subtracted, e.g. a 200-byte header, a 10000-byte file
                // at offset 4096 and the 13-byte tailer give 6117. This must be read before
                // writeTo starts, because writeTo advances the same counter.
                contentLength = headerArrayLength + file.length() - mTransferedFileLengthInBytes + str4ArrayLength;
            }
            catch(Exception e)
            {
                DebugLog.log(e);
                contentLength = -1;
            }
            
            return contentLength;
        }

        @Override
        public boolean isRepeatable() 
        {
            return true;
        }

        @Override
        public boolean isStreaming() 
        {
            return false;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException 
        {
            if (outstream == null) 
            {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            InputStream instream = new FileInputStream(file);
            try 
            {
                long startPeriod = 0;
                long endPeriod = 0;
                startPeriod = SystemClock.uptimeMillis();
                int inputcount = 1;
                byte[] buffer = new byte[4096];
                int l;
                outstream.write(mRequestHeader.getBytes("UTF-8"));
                
                // resume reading from the already transferred offset
                RandomAccessFile instream2 = new RandomAccessFile(file, "r");
                try
                {
                // The seek uses the offset chosen by resumeUploadFiletoServer, the same value sent
                // as offset in the URL, so the body and the URL agree on where the data resumes.
                instream2.seek(mTransferedFileLengthInBytes); 
                
                while (!mCancel) 
                {
                    l = instream2.read(buffer);
                    if (l == -1) 
                    {
                        break;
                    }
                    // The counter starts at the resume offset, so the loop stops once offset plus
                    // bytes written reaches the full file length.
                    if(mTransferedFileLengthInBytes >= mTotalFileLengthInBytes)
                        break;
                    
                    inputcount++;
                    if(inputcount % 100 ==0)
                    {
                        System.gc();
                    }
                    // Write chunk to the request body
                    outstream.write(buffer, 0, l);
                    mTransferedFileLengthInBytes += l;
                    endPeriod = SystemClock.uptimeMillis();
                    float time = (endPeriod - startPeriod)/1000f;
                    // The speed divides the whole transferred count, resumed offset included, by
                    // this request's elapsed time, so a resumed upload reports more than the bytes
                    // this request sent.
                    mAverageTransferSpeedInBytesPerSecond = mTransferedFileLengthInBytes/time;
                    TransferStatusUtil.setAutoPhotoUploadAverageSpeed(mAverageTransferSpeedInBytesPerSecond);


                }
                }
                finally
                {
                    instream2.close();
                }
                // The tailer is written even after a cancel, so the body stays well-formed
                // multipart even when it carries fewer bytes than getContentLength stated.
                outstream.write(mRequestTailer.getBytes());
                 
                outstream.flush();
            } 
            finally 
            {
                 outstream.close();
                 instream.close();
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException 
        {
            return super.clone();
        }  
    }
}
