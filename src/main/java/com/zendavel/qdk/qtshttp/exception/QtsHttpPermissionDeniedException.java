package com.zendavel.qdk.qtshttp.exception;

/**
 * The account has no right to use this application on the NAS.
 */
public class QtsHttpPermissionDeniedException extends QtsHttpException {

    public QtsHttpPermissionDeniedException() {
        super();
    }
}
