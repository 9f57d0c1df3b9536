package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS firmware is older than the client supports.
 */
public class QtsHttpWrongFirewareVersionException extends QtsHttpException {

    public QtsHttpWrongFirewareVersionException() {
        super();
    }
}
