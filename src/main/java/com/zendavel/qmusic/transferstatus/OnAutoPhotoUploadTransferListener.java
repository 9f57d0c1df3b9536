package com.zendavel.qmusic.transferstatus;

/**
 * Told while an auto upload sends data: the incomplete task count and the running task's average
 * speed in bytes per second.
 */
public interface OnAutoPhotoUploadTransferListener {
    void onAutoPhotoUploadTransfer(int incompleteCount, float averageSpeed);
}
