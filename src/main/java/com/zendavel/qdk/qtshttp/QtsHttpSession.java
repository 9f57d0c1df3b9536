/*
 * Holds the state of one NAS connection, shared by reference. QtsHttpSystem takes the sid and
 * qtoken from sign-in replies and stores them here, and clears the sid on logout. Every String
 * setter turns null into "", so the String getters never return null and an emptiness check is
 * enough. buildUrl combines the address fields with a request template to produce the URLs
 * QtsHttpSystem sends.
 */
package com.zendavel.qdk.qtshttp;

import android.content.Context;

import java.util.Locale;

/**
 * What the client knows about one NAS connection: where the NAS is, who signs in, how long a
 * request may take, and the system session the NAS gave (sid, remembered token).
 */
public class QtsHttpSession {

    private String mHostName = "";
    private String mUserName = "";
    private String mPassword = "";
    private boolean mSecureConnection = false;
    /**
     * Port for plain HTTP. buildUrl uses it only while mSecureConnection is false; otherwise it
     * uses mSSLPortNum.
     */
    private int mPortNum = 8080;
    private int mSSLPortNum = 443;
    private int mTimeOutMilliseconds = 30000;
    private Context mContext = null;
    private String mServerID = "";
    private boolean mIsKeepCertificate = false;
    private boolean mIsRemember = false;
    private String mQtoken = "";
    /**
     * Stays empty until a reply carries a sid. QtsHttpSystem.logout skips the request while it is
     * empty and sets it back to "" afterwards.
     */
    private String mSystemSid = "";
    private String mXForwardIp = "";

    public QtsHttpSession() {
    }

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String hostName) {
        mHostName = hostName == null ? "" : hostName;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName == null ? "" : userName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password == null ? "" : password;
    }

    public boolean isSecureConnection() {
        return mSecureConnection;
    }

    public void setSecureConnection(boolean secureConnection) {
        mSecureConnection = secureConnection;
    }

    public int getPortNum() {
        return mPortNum;
    }

    public void setPortNum(int portNum) {
        mPortNum = portNum;
    }

    public int getSSLPortNum() {
        return mSSLPortNum;
    }

    public void setSSLPortNum(int sslPortNum) {
        mSSLPortNum = sslPortNum;
    }

    public int getTimeOutMilliseconds() {
        return mTimeOutMilliseconds;
    }

    public void setTimeOutMilliseconds(int timeOutMilliseconds) {
        mTimeOutMilliseconds = timeOutMilliseconds;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public String getServerID() {
        return mServerID;
    }

    public void setServerID(String serverID) {
        mServerID = serverID == null ? "" : serverID;
    }

    public boolean isKeepCertificate() {
        return mIsKeepCertificate;
    }

    public void setIsKeepCertificate(boolean isKeepCertificate) {
        mIsKeepCertificate = isKeepCertificate;
    }

    public boolean isRemember() {
        return mIsRemember;
    }

    public void setIsRemember(boolean isRemember) {
        mIsRemember = isRemember;
    }

    public String getQtoken() {
        return mQtoken;
    }

    public void setQtoken(String qtoken) {
        mQtoken = qtoken == null ? "" : qtoken;
    }

    public String getSystemSid() {
        return mSystemSid;
    }

    public void setSystemSid(String systemSid) {
        mSystemSid = systemSid == null ? "" : systemSid;
    }

    public String getXForwardIp() {
        return mXForwardIp;
    }

    public void setXForwardIp(String xForwardIp) {
        mXForwardIp = xForwardIp == null ? "" : xForwardIp;
    }

    /**
     * A URL to this NAS from a template of HTTPRequestConfig ("://%s:%s/..."): the scheme and
     * port the session's secure flag picks, the host, then the template's own arguments. The
     * arguments must already be URL-encoded.
     */
    public String buildUrl(String template, Object... args) {
        Object[] all = new Object[args.length + 2];
        all[0] = mHostName;
        all[1] = mSecureConnection ? mSSLPortNum : mPortNum;
        System.arraycopy(args, 0, all, 2, args.length);
        // The template begins at "://", so only the scheme is prefixed. Locale.US keeps %d numbers
        // in ASCII digits whatever the device locale is. If there are fewer args than the
        // template's slots, String.format throws.
        return (mSecureConnection ? "https" : "http") + String.format(Locale.US, template, all);
    }
}
