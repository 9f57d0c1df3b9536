package com.zendavel.qmusic.transferstatus;

/**
 * Told when the download queue changes: total, completed, failed and incomplete counts.
 */
public interface OnDownloadListener {
    void onDownload(int totalCount, int completedCount, int failedCount, int incompleteCount);
}
