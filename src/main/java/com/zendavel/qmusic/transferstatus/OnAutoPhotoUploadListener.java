package com.zendavel.qmusic.transferstatus;

/**
 * Told when the auto-upload counts change: total, completed and incomplete tasks.
 */
public interface OnAutoPhotoUploadListener {
    void onAutoPhotoUpload(int totalCount, int completedCount, int incompleteCount);
}
