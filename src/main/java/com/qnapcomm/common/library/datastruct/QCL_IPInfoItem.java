package com.qnapcomm.common.library.datastruct;

/**
 * One address a login may try: host or IP, port, the kind of route (connect type; 4 and 5 are the
 * cloud-link routes, 5 the myQNAPcloud URL), the cloud-link version and connect type, the NAS CUID
 * the address is expected to lead to, and whether the address is tried even when it was tried
 * before (one-try).
 */
public class QCL_IPInfoItem {

    private String mAddress = "";
    private String mPort = "";
    private int mConnectIPType = 0;
    private int mMyQNAPcloudLinkVersion = 0;
    private int mMyQNAPcloudLinkConnectType = 0;
    private String mCuid = "";
    private boolean mOneTry = false;

    public QCL_IPInfoItem() {
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    /**
     * The port as a decimal string; a value below 1 means "use the server's port".
     */
    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        mPort = port;
    }

    public int getConnectIPType() {
        return mConnectIPType;
    }

    public void setConnectIPType(int connectIPType) {
        mConnectIPType = connectIPType;
    }

    public int getMyQNAPcloudLinkVersion() {
        return mMyQNAPcloudLinkVersion;
    }

    public void setMyQNAPcloudLinkVersion(int version) {
        mMyQNAPcloudLinkVersion = version;
    }

    public int getMyQNAPcloudLinkConnectType() {
        return mMyQNAPcloudLinkConnectType;
    }

    public void setMyQNAPcloudLinkConnectType(int connectType) {
        mMyQNAPcloudLinkConnectType = connectType;
    }

    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = cuid;
    }

    public boolean getOneTry() {
        return mOneTry;
    }

    public void setOneTry(boolean oneTry) {
        mOneTry = oneTry;
    }
}
