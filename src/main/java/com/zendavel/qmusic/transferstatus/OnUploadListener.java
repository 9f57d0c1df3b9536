package com.zendavel.qmusic.transferstatus;

/**
 * Told when the upload counts change: total, completed, completed auto uploads and failed auto
 * uploads.
 */
public interface OnUploadListener {
    void onUpload(int totalCount, int completedCount, int autoCompletedCount, int autoFailedCount);
}
