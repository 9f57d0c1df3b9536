package com.qnapcomm.common.library.login;

/**
 * A cloud ID account as handed to the cloud-ID service: the account's display name, its ID (the
 * e-mail address it signs in with) and its password. Empty strings stand for values not known.
 */
public class QCL_CloudInfo {

    private final String mNickName;
    private final String mQid;
    private final String mPassword;

    public QCL_CloudInfo(String nickName, String qid, String password) {
        mNickName = (nickName != null) ? nickName : "";
        mQid = (qid != null) ? qid : "";
        mPassword = (password != null) ? password : "";
    }

    public String getQid() {
        return mQid;
    }
}
