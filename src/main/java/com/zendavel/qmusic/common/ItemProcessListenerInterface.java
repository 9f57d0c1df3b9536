package com.zendavel.qmusic.common;

/**
 * Progress of a process that works through many items on a worker thread (e.g. moving the
 * incomplete downloads to a new folder). The calls come from that thread.
 */
public interface ItemProcessListenerInterface {

    void onProcessingStarted();

    void onProcessingComplete();

    void onProcessingFailed(FailedReason reason);

    void onProcessingCancelled();
}
