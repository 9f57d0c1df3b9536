package com.zendavel.qmusic.transferstatus;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * One upload request as stored in the upload task table: the file (its status in the item's
 * transfer status), the server it goes to, and its network and overwrite policies.
 */
public class UploadTask {

    private QCL_Server mServer = null;
    private QCL_AudioEntry mFileItem = null;
    /**
     * 0 any network, 1 Wi-Fi only.
     */
    private int mNetworkPolicy = 0;
    /**
     * One of the QCL_FileTransferPolicy.OVERWRITE_RULE_* values.
     */
    private int mOverwritePolicy = 0;

    public QCL_Server getServer() {
        return mServer;
    }

    public void setServer(QCL_Server server) {
        mServer = server != null ? new QCL_Server(server) : null;
    }

    public QCL_AudioEntry getFileItem() {
        return mFileItem;
    }

    public void setFileItem(QCL_AudioEntry fileItem) {
        mFileItem = fileItem;
    }

    public void setNetworkPolicy(int networkPolicy) {
        mNetworkPolicy = networkPolicy;
    }

    public void setOverwritePolicy(int overwritePolicy) {
        mOverwritePolicy = overwritePolicy;
    }
}
