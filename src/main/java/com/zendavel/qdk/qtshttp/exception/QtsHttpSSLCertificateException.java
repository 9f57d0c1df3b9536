package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS's certificate was not accepted.
 */
public class QtsHttpSSLCertificateException extends QtsHttpException {

    public QtsHttpSSLCertificateException() {
        super();
    }
}
