package com.zendavel.qdk.qtshttp;

/**
 * The NAS and account a QtsHttpServer signs in to, as the app's saved server gives them.
 */
public class QtsHttpServerInfo {

    private final String mHostName;
    private final String mUserName;
    private final String mPassword;
    private final boolean mSecureMode;
    private final String mServerID;
    private final boolean mKeepCertificate;
    private boolean mRemember = false;
    private String mQtoken = "";

    /**
     * @param host                the address to reach the NAS at
     * @param sslCertificatePass  the user accepted this server's certificate (it is kept)
     * @param remoteConnectionAPI the relay the address goes through, "" for a direct one, and
     * @param isLocalTunneling    whether the address is a local end of a relay tunnel: the system
     *                            sign-in goes to the given address either way (a relay's client
     *                            address is passed with QtsHttpServer.setXForwardIp), so neither
     *                            is kept
     */
    public QtsHttpServerInfo(String host, String user, String password, boolean ssl, String remoteConnectionAPI,
                             String uniqueId, boolean sslCertificatePass, boolean isLocalTunneling) {
        mHostName = host;
        mUserName = user;
        mPassword = password;
        mSecureMode = ssl;
        mServerID = uniqueId;
        mKeepCertificate = sslCertificatePass;
    }

    public String getHostName() {
        return mHostName;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isSecureMode() {
        return mSecureMode;
    }

    public String getServerID() {
        return mServerID;
    }

    public boolean shouldKeepCertificate() {
        return mKeepCertificate;
    }

    public boolean isRemember() {
        return mRemember;
    }

    /**
     * Ask the NAS for a token that signs in again without the password.
     */
    public void setRemember(boolean remember) {
        mRemember = remember;
    }

    public String getQtoken() {
        return mQtoken;
    }

    /**
     * A token the NAS gave at an earlier remembered sign-in; used instead of the password.
     */
    public void setQtoken(String qtoken) {
        mQtoken = qtoken;
    }
}
