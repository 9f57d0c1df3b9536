package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS asks that the default administrator account be reset before signing in.
 */
public class QtsHttpResetAdminException extends QtsHttpException {

    public QtsHttpResetAdminException() {
        super();
    }
}
