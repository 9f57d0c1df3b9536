package com.zendavel.qdk.qtshttp.exception;

/**
 * The password was right, but the account uses 2-step verification: the sign-in must be repeated
 * with a security code (or the answer to the security question).
 */
public class QtsHttpNeedTwoStepException extends QtsHttpException {

    private int mEmergencyTryCount = 0;
    private int mEmergencyTryLimit = 0;
    // the emergency way when the phone is lost: 1 = code by mail, 2 = security question, 0 = none
    private int mLostPhone = 0;

    public QtsHttpNeedTwoStepException() {
        super();
    }

    public int getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public void setEmergencyTryCount(int emergencyTryCount) {
        mEmergencyTryCount = emergencyTryCount;
    }

    public int getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }

    public void setEmergencyTryLimit(int emergencyTryLimit) {
        mEmergencyTryLimit = emergencyTryLimit;
    }

    public int getLostPhone() {
        return mLostPhone;
    }

    public void setLostPhone(int lostPhone) {
        mLostPhone = lostPhone;
    }
}
