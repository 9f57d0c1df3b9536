package com.zendavel.qdk.qtshttp;

/**
 * What the second step of a 2-step sign-in sends: the answer to the security question, or the
 * security code (from the authenticator, or the emergency code the NAS mailed).
 */
public enum QtsHttpVerifyType {
    QTS_HTTP_VERIFY_TYPE_ANSWER,
    QTS_HTTP_VERIFY_TYPE_CODE
}
