package com.zendavel.qmusic.commonbase;

/**
 * Tells the starter of an OperationAsyncTask how it goes. All calls come on the main thread.
 */
public interface OperationTaskCallback {

    /** Before the task's work starts. */
    void onPreparing();

    /** With the task's result when the work is done. */
    void onCompleted(OperationTaskResult result);

    /** When the task was cancelled instead of completing. */
    void onCancelled();
}
