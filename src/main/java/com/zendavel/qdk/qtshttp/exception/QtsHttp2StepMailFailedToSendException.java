package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS could not mail the emergency code.
 */
public class QtsHttp2StepMailFailedToSendException extends QtsHttpException {

    public QtsHttp2StepMailFailedToSendException() {
        super();
    }
}
