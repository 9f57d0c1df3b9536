package com.zendavel.qmusic.transferstatus;

/**
 * Told by a media table observer when a photo or video newer than any seen before appears: the
 * observer, the record's _id and its file path.
 */
public interface ImageVideoContentUpdateListener {
    void notifyImageVideoContentChanged(QsyncMediaTableObserver observer, int mediaId, String mediaPath);
}
