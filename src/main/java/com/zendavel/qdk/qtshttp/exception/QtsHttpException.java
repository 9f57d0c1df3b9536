package com.zendavel.qdk.qtshttp.exception;

/**
 * Base of every failure the NAS client reports: a request that could not be made or a reply that
 * refused it. The subclasses tell the callers which case it was.
 */
public class QtsHttpException extends Exception {

    public QtsHttpException() {
        super();
    }
}
