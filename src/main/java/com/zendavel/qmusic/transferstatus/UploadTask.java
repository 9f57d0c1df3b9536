package com.zendavel.qmusic.transferstatus;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * One upload request as stored in the upload task table: the file (its status in the item's
 * transfer status), the server it goes to, and its network and overwrite policies. It runs as the
 * sync-folder upload runs its task: the item's file (its path and name) goes to the item's target
 * path on the server, under its own name.
 */
public class UploadTask extends QsyncUploadTask {

    /**
     * The task row's _id: the ID of the server the row was restored with (a run takes the saved
     * server in its place).
     */
    private String mRowId = null;

    @Override
    public void setServer(QCL_Server server) {
        super.setServer(server);
        mRowId = server != null ? server.getID() : null;
    }

    String getRowId() {
        return mRowId;
    }

    public QCL_AudioEntry getFileItem() {
        return mFileItem;
    }

    public void setFileItem(QCL_AudioEntry fileItem) {
        mFileItem = fileItem;
        setLocalFileName(fileItem.getPath() + fileItem.getName());
        setRemoteFolderPath(fileItem.getTargetPath() != null ? fileItem.getTargetPath() : "");
    }
}
