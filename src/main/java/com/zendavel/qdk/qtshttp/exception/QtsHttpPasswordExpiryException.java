package com.zendavel.qdk.qtshttp.exception;

/**
 * The account's password has expired and must be changed before signing in.
 */
public class QtsHttpPasswordExpiryException extends QtsHttpException {

    public QtsHttpPasswordExpiryException() {
        super();
    }
}
