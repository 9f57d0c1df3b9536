package com.qnapcomm.common.library.util;

/**
 * Receives the progress of a file transfer.
 */
public interface QCL_PercentageListener {

    /**
     * @param progress percentage done, 0 to 100
     */
    void notifyProgress(int progress);

    /**
     * @param averageSpeed average transfer speed in bytes per second
     */
    void notifyAverageSpeed(float averageSpeed);

    /**
     * @param data number of bytes transferred so far
     */
    void notifyInfo(long data);
}
