package com.zendavel.qmusic.transferstatus;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

/**
 * Outcome of one run of a transfer task. The task hands it to its observers when the run ends.
 * The error stays null until the run sets a return code.
 */
public class TaskResult {

    public enum ReturnCode {
        SUCCESS,
        SKIPPED,
        FAILED,
        FAILED_WIFI_ONLY,
        AUTHENTICATION_FAILED,
        FAILED_SSLCERTIFICATE,
        INSUFFICIENT_SPACE,
        PATH_NOT_EXIST,
        INVALID_PARAMETER,
        CANCELED,
        EXCEPTION_THROWN,
        CONNECT_FAILED,
        SOURCE_FILE_DELETED,
        UPLOAD_PAUSED
    }

    /**
     * The item the task transferred; observers use it to find the item in their lists.
     */
    public QCL_AudioEntry mFileItem = null;

    private ReturnCode mError = null;
    private Exception mException = null;

    public ReturnCode getError() {
        return mError;
    }

    public void setError(ReturnCode error) {
        mError = error;
    }

    public void setException(Exception exception) {
        mException = exception;
    }
}
