package com.qnapcomm.common.library.datastruct;

import java.util.HashMap;

/**
 * A signed-in connection to a NAS: the server record it belongs to, the host and port actually
 * used, the scheme ("https://" or "http://"), the music-service session ID and the system session
 * ID, who signed in and what the NAS reported at sign-in (firmware, station version, extra result
 * objects by name).
 */
public class QCL_Session {

    private QCL_Server mServer = null;
    private String mServerName = "";
    private String mServerHost = "";
    private String mUsername = "";
    private String mPassword = "";
    private boolean mAdmin = false;
    private String mSid = "";
    private String mSystemSid = "";
    private String mQsyncSid = "";
    private int mPort = 0;
    private String mSSL = "";
    private String mFirmwareVersion = "";
    private String mNASAppVersion = "";
    private String mXForwardIp = "";
    private String mServerUserID = "";
    private String mVlinkId = "";
    private int mConnectiveType = 0;
    private boolean mIsToGoBox = false;
    private long mVerifiedPeriod = 0;
    private int mLoginMethod = 0;
    private int mMyQNAPcloudLinkVersion = 0;
    private int mMyQNAPcloudLinkConnectType = 0;
    private HashMap<String, Object> mExtraInfo = new HashMap<String, Object>();

    public QCL_Session() {
    }

    /**
     * @param serverName      the server's display name
     * @param serverHost      the host or IP the sign-in went to
     * @param username        user name
     * @param password        password
     * @param isAdmin         whether the user is an administrator
     * @param sid             music-service session ID
     * @param port            port used, as a decimal string
     * @param ssl             the server's SSL flag: "1" gives "https://", anything else "http://"
     * @param firmwareVersion NAS firmware version
     * @param xForwardIp      this device's address, sent in the x-Forwarded-For header
     */
    public QCL_Session(String serverName, String serverHost, String username, String password, boolean isAdmin,
                       String sid, String port, String ssl, String firmwareVersion, String xForwardIp) {
        mServerName = serverName;
        mServerHost = serverHost;
        mUsername = username;
        mPassword = password;
        mAdmin = isAdmin;
        mSid = sid;
        try {
            mPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            mPort = 0;
        }
        mSSL = "1".equals(ssl) ? "https://" : "http://";
        mFirmwareVersion = firmwareVersion;
        mXForwardIp = xForwardIp;
    }

    /**
     * A copy of another session. The server record is shared, the extra info map is copied.
     */
    public QCL_Session(QCL_Session session) {
        if (session == null) {
            return;
        }
        mServer = session.mServer;
        mServerName = session.mServerName;
        mServerHost = session.mServerHost;
        mUsername = session.mUsername;
        mPassword = session.mPassword;
        mAdmin = session.mAdmin;
        mSid = session.mSid;
        mSystemSid = session.mSystemSid;
        mQsyncSid = session.mQsyncSid;
        mPort = session.mPort;
        mSSL = session.mSSL;
        mFirmwareVersion = session.mFirmwareVersion;
        mNASAppVersion = session.mNASAppVersion;
        mXForwardIp = session.mXForwardIp;
        mServerUserID = session.mServerUserID;
        mVlinkId = session.mVlinkId;
        mConnectiveType = session.mConnectiveType;
        mIsToGoBox = session.mIsToGoBox;
        mVerifiedPeriod = session.mVerifiedPeriod;
        mLoginMethod = session.mLoginMethod;
        mMyQNAPcloudLinkVersion = session.mMyQNAPcloudLinkVersion;
        mMyQNAPcloudLinkConnectType = session.mMyQNAPcloudLinkConnectType;
        mExtraInfo = new HashMap<String, Object>(session.mExtraInfo);
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public void setServer(QCL_Server server) {
        mServer = server;
    }

    public String getServerHost() {
        return mServerHost;
    }

    public void setServerHost(String serverHost) {
        mServerHost = serverHost;
    }

    public String getUsername() {
        return mUsername;
    }

    public boolean isAdmin() {
        return mAdmin;
    }

    public String getSid() {
        return mSid;
    }

    public void setSid(String sid) {
        mSid = sid;
    }

    public String getSystemSid() {
        return mSystemSid;
    }

    public void setSystemSid(String systemSid) {
        mSystemSid = systemSid;
    }

    /**
     * Session ID for the Qsync folder; "" when there is none.
     */
    public String getQsyncSid() {
        return mQsyncSid;
    }

    public void setQsyncSid(String qsyncSid) {
        mQsyncSid = qsyncSid;
    }

    public int getPortInt() {
        return mPort;
    }

    public void setPortInt(int port) {
        mPort = port;
    }

    /**
     * The port with a leading colon, e.g. ":8080", so that getSSL() + getServerHost() + getPort()
     * gives the start of a URL.
     */
    public String getPort() {
        return ":" + mPort;
    }

    /**
     * "https://" or "http://".
     */
    public String getSSL() {
        return mSSL;
    }

    public void setSSL(String ssl) {
        mSSL = ssl;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    /**
     * Version of the music station on the NAS.
     */
    public String getNASAppVersion() {
        return mNASAppVersion;
    }

    public void setNASAppVersion(String nasAppVersion) {
        mNASAppVersion = nasAppVersion;
    }

    public String getXForwardIp() {
        return mXForwardIp;
    }

    /**
     * The user's ID on the NAS.
     */
    public String getServerUserID() {
        return mServerUserID;
    }

    public void setServerUserID(String serverUserID) {
        mServerUserID = serverUserID;
    }

    public void setVlinkId(String vlinkId) {
        mVlinkId = vlinkId;
    }

    public void setConnectiveType(int connectiveType) {
        mConnectiveType = connectiveType;
    }

    public void setIsToGoBox(boolean isToGoBox) {
        mIsToGoBox = isToGoBox;
    }

    /**
     * Uptime in milliseconds when the session was last verified.
     */
    public void setVerifiedPeriod(long verifiedPeriod) {
        mVerifiedPeriod = verifiedPeriod;
    }

    public void setLoginMethod(int loginMethod) {
        mLoginMethod = loginMethod;
    }

    public void setMyQNAPcloudLinkVersion(int version) {
        mMyQNAPcloudLinkVersion = version;
    }

    public void setMyQNAPcloudLinkConnectType(int connectType) {
        mMyQNAPcloudLinkConnectType = connectType;
    }

    /**
     * An object stored at sign-in under a name, e.g. "AuthLoginResultInfo"; null when none.
     */
    public Object getExtraInfo(String key) {
        return mExtraInfo.get(key);
    }

    public void setExtraInfo(String key, Object value) {
        mExtraInfo.put(key, value);
    }

    public boolean isToGoBox() {
        return mIsToGoBox;
    }
}
