package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS could not mail the emergency code: its mail service is not set up.
 */
public class QtsHttp2StepMailFailedServiceDisabledException extends QtsHttpException {

    public QtsHttp2StepMailFailedServiceDisabledException() {
        super();
    }
}
