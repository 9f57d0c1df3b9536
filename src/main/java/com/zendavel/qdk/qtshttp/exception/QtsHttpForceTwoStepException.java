package com.zendavel.qdk.qtshttp.exception;

/**
 * The account must set up 2-step verification before it may sign in.
 */
public class QtsHttpForceTwoStepException extends QtsHttpException {

    public QtsHttpForceTwoStepException() {
        super();
    }
}
