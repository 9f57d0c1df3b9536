package com.zendavel.qdk.qtshttp.exception;

/**
 * No NAS answers at this address (the host name is unknown or the address is not valid).
 */
public class QtsHttpServerNotExistException extends QtsHttpException {

    public QtsHttpServerNotExistException() {
        super();
    }
}
