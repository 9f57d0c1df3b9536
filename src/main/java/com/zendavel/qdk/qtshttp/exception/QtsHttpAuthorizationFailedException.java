package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS refused the user name and password (or the remembered token).
 */
public class QtsHttpAuthorizationFailedException extends QtsHttpException {

    public QtsHttpAuthorizationFailedException() {
        super();
    }
}
