package com.zendavel.qmusic.transferstatus;

import android.content.Context;

import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;

import java.util.Observable;
import java.util.concurrent.Callable;

/**
 * Common state of one file transfer run on a thread pool. A subclass does the work in call() and
 * reports its TaskResult to the observers (setChanged, then notifyObservers) when the run ends.
 */
public abstract class TransferTask extends Observable implements Callable<TaskResult> {

    protected QCL_AudioEntry mFileItem = null;
    protected QCL_Server mServer = null;
    protected Context mContext = null;
    protected QCL_Session mSession = null;
    protected QBW_CommandResultController mErrorHandlingContext = null;

    /**
     * Set by cancel(); the running transfer checks it to stop early.
     */
    protected volatile boolean mCancel = false;

    protected long mTotalFileLengthInBytes = 0;
    protected long mTransferedFileLengthInBytes = 0;
    protected float mAverageTransferSpeedInBytesPerSecond = 0;
    protected int mProcessPercentage = 0;

    /**
     * True lets the task use mobile data even when the wifi-only rule is on.
     */
    protected boolean mForce3GTransfer = false;
    /**
     * 0 any network, 1 Wi-Fi only.
     */
    protected int mNetworkPolicy = 0;
    /**
     * One of the QCL_FileTransferPolicy.OVERWRITE_RULE_* values.
     */
    protected int mOverwritePolicy = 0;
    /**
     * True asks the session manager to fetch the cloud link info on the next session acquire.
     */
    protected boolean mGetCloudLinkInfo = true;
    /**
     * True when the user accepted the server's SSL certificate for this task.
     */
    protected boolean mIsSSLCertificatePass = false;

    public void setSSLCertificatePass(boolean isSSLCertificatePass) {
        mIsSSLCertificatePass = isSSLCertificatePass;
    }
}
