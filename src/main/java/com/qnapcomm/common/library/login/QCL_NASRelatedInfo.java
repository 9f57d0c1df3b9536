package com.qnapcomm.common.library.login;

/**
 * What a NAS reports about itself at sign-in: its cloud unique id, firmware version, model name
 * and the model name it shows to people. Each value is "" until it is set.
 */
public class QCL_NASRelatedInfo {

    private String mCuid = "";
    private String mFwVersion = "";
    private String mModelname = "";
    private String mDisplayModelname = "";

    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = (cuid != null) ? cuid : "";
    }

    public String getFwVersion() {
        return mFwVersion;
    }

    public void setFwVersion(String fwVersion) {
        mFwVersion = (fwVersion != null) ? fwVersion : "";
    }

    public String getModelname() {
        return mModelname;
    }

    public void setModelname(String modelname) {
        mModelname = (modelname != null) ? modelname : "";
    }

    public String getDisplayModelname() {
        return mDisplayModelname;
    }

    public void setDisplayModelname(String displayModelname) {
        mDisplayModelname = (displayModelname != null) ? displayModelname : "";
    }
}
