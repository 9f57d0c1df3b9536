package com.qnapcomm.base.wrapper.loginmanager.controller;

import com.qnapcomm.common.library.datastruct.QCL_VolumeInfo;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared between a running request and whoever may cancel it. Every accessor synchronizes on this
 * instance.
 *
 * The error code tells how the last call ended: 0 after a successful sign-in, 81 after the NAS
 * service accepted an authentication or check, any other value names a failure (e.g. 2 generic,
 * 3/144 bad account, 6 cancelled, 41 SSL certificate, 49/135 two-step verification, 94 cancelled
 * by cancel(), 129 forced SSL redirect). A sign-in also leaves here the NAS system object it
 * opened (getQdkSystem), the address and port it used last, and what the NAS said about its
 * music service and volumes.
 */
public class QBW_CommandResultController {
    private boolean cancel;
    private int errorCode;

    private HttpURLConnection httpURLConnection;
    private VlinkController1_1 vlinkController;

    private String newIP;
    private long progressTime;
    private int networkStatusCode;
    private String lastConnectionIP;
    private String lastConnectionPort;
    private String certificateCommonName;
    private HashMap<String, Object> mMapExtraInfo;
    private boolean mBreakLogin;

    private QtsHttpSystem mQdkSystem = null;
    private boolean mContinueLogin = false;
    private int mLastConnectIPType = 0;
    private int mLastMyQNAPcloudLinkVersion = 0;
    private int mLastMyQNAPcloudLinkConnectType = 0;
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";
    private int mCloudWithVlinkStatus = 0;
    private int mLostPhone = 0;
    private String mEmergencyTryCount = "";
    private String mEmergencyTryLimit = "";
    private String mSecurityAnswer = "";
    private String mSecurityCode = "";
    private int mStationStatus = 0;
    private int mStationInstallStatus = 0;
    private int mStationDownloadingProgress = 0;
    private int mStationInstallingProgress = 0;
    private boolean mAdminUser = false;
    private ArrayList<QCL_VolumeInfo> mVolumeInfoList = new ArrayList<QCL_VolumeInfo>();

    public QBW_CommandResultController() {
        cancel = false;
        // reset() assigns a different error code than this constructor does.
        errorCode = 80;
        httpURLConnection = null;
        vlinkController = null;

        newIP = "";
        progressTime = 0;
        networkStatusCode = -1;
        lastConnectionIP = "";
        lastConnectionPort = "";
        certificateCommonName = "";
        mMapExtraInfo = new HashMap<String, Object>();
        mBreakLogin = false;
    }

    /**
     * Clears only the cancel flag, the error code and both connection handles. The new IP, times,
     * status code, addresses, certificate name, extra info and break flag keep their values.
     */
    public synchronized void reset() {

        DebugLog.log("reset()");

        cancel = false;
        errorCode = 2;
        httpURLConnection = null;
        vlinkController = null;
    }

    public synchronized boolean isCancelled() {

        return cancel;
    }

    public synchronized void cancel() {

        cancel = true;
        errorCode = 94;

        // Teardown runs on its own thread so cancel() returns without waiting for disconnect. The
        // thread uses both handles as they were when cancel() was called.
        final HttpURLConnection connection = httpURLConnection;
        final VlinkController1_1 controller = vlinkController;
        new Thread() {

            public void run() {

                try {
                    if (connection != null) {
                        connection.disconnect();
                        synchronized (QBW_CommandResultController.this) {
                            if (httpURLConnection == connection) {
                                httpURLConnection = null;
                            }
                        }
                    }

                    if (controller != null) {
                        controller.cancelRequest();
                    }
                } catch (Exception ex) {
                    DebugLog.log(ex);
                }
            }
        }.start();
    }

    /**
     * Clears the flag only. The error code set by cancel() remains.
     */
    public synchronized void resetCancel() {

        cancel = false;

    }

    public synchronized int getErrorCode() {

        return (errorCode);
    }

    public synchronized void setErrorCode(int errorCode) {

        this.errorCode = errorCode;
    }

    public synchronized void setHttpUrlConnection(HttpURLConnection httpURLConnection) {

        DebugLog.log("setHttpUrlConnection: " + httpURLConnection);
        this.httpURLConnection = httpURLConnection;
    }

    public synchronized VlinkController1_1 getVlinkController() {
        return (vlinkController);
    }

    public synchronized void setVlinkController(VlinkController1_1 vlinkController) {
        this.vlinkController = vlinkController;
    }

    public synchronized String getNewIP() {
        return newIP;
    }

    public synchronized void setNewIP(String newIP) {
        this.newIP = newIP;
    }

    public synchronized void setLoginProcessTime(long time) {
        progressTime = time;
    }

    public synchronized long getLoginProcessTime() {

        return progressTime;
    }

    public synchronized void setNetworkStatusCode(int networkStatusCode) {
        this.networkStatusCode = networkStatusCode;
    }

    public synchronized int getNetworkStatusCode() {

        return networkStatusCode;
    }

    public synchronized void setLastConnectionIP(String connectIP) {
        this.lastConnectionIP = connectIP;
    }

    public synchronized String getLastConnectionIP() {
        return lastConnectionIP;
    }

    public synchronized void setLastConnectionPort(String connectPort) {
        this.lastConnectionPort = connectPort;
    }

    public synchronized String getLastConnectionPort() {
        return lastConnectionPort;
    }

    public synchronized String getCertificateCommonName() {
        return certificateCommonName;
    }

    public synchronized void setCertificateCommonName(String certificateCommonName) {
        this.certificateCommonName = certificateCommonName;
    }

    public synchronized boolean getBreakFlag() {
        return mBreakLogin;
    }

    public synchronized void setBreakFlag(boolean breakLogin) {
        mBreakLogin = breakLogin;
    }

    /**
     * Returns null when the key was never set.
     */
    public synchronized Object getExtraInfo(String key) {

        return mMapExtraInfo.get(key);
    }

    public synchronized void setExtraInfo(String key, Object extraInfo) {

        // A second put with the same key replaces the earlier value.
        mMapExtraInfo.put(key, extraInfo);
    }

    /**
     * The NAS system object the last sign-in opened; null before one succeeded.
     */
    public synchronized QtsHttpSystem getQdkSystem() {
        return mQdkSystem;
    }

    public synchronized void setQdkSystem(QtsHttpSystem qdkSystem) {
        mQdkSystem = qdkSystem;
    }

    /**
     * True while a sign-in skipped an address it had tried before and goes on with the next one.
     */
    public synchronized void setContinueLogin(boolean continueLogin) {
        mContinueLogin = continueLogin;
    }

    /**
     * Route (connect type) of the address a forced two-step verification stopped at.
     */
    public synchronized int getLastConnectIPType() {
        return mLastConnectIPType;
    }

    public synchronized void setLastConnectIPType(int connectIPType) {
        mLastConnectIPType = connectIPType;
    }

    public synchronized void setLastMyQNAPcloudLinkVersion(int version) {
        mLastMyQNAPcloudLinkVersion = version;
    }

    public synchronized void setLastMyQNAPcloudLinkConnectType(int connectType) {
        mLastMyQNAPcloudLinkConnectType = connectType;
    }

    /**
     * Address the NAS sent a forced SSL redirect (error 129) to; "" when it named none.
     */
    public synchronized String getRedirectIpAddress() {
        return mRedirectIpAddress;
    }

    public synchronized void setRedirectIpAddress(String redirectIpAddress) {
        mRedirectIpAddress = (redirectIpAddress != null) ? redirectIpAddress : "";
    }

    /**
     * SSL port of a forced SSL redirect (error 129), as text; "" when the NAS named none.
     */
    public synchronized String getRedirectPort() {
        return mRedirectPort;
    }

    public synchronized void setRedirectPort(String redirectPort) {
        mRedirectPort = (redirectPort != null) ? redirectPort : "";
    }

    /**
     * What a failed sign-in may try through the cloud link: 0 not looked at, 1 the server has no
     * cloud link, 2 the cloud link was tried already, 3 the server has a cloud link that was not
     * tried.
     */
    public synchronized int getCloudWithVlinkStatus() {
        return mCloudWithVlinkStatus;
    }

    public synchronized void setCloudWithVlinkStatus(int cloudWithVlinkStatus) {
        mCloudWithVlinkStatus = cloudWithVlinkStatus;
    }

    public synchronized void setLostPhone(int lostPhone) {
        mLostPhone = lostPhone;
    }

    public synchronized void setEmergencyTryCount(String emergencyTryCount) {
        mEmergencyTryCount = emergencyTryCount;
    }

    public synchronized void setEmergencyTryLimit(String emergencyTryLimit) {
        mEmergencyTryLimit = emergencyTryLimit;
    }

    /**
     * Answer to the security question, sent by a two-step verification with option 0.
     */
    public synchronized String getSecurityAnswer() {
        return mSecurityAnswer;
    }

    public synchronized void setSecurityAnswer(String securityAnswer) {
        mSecurityAnswer = (securityAnswer != null) ? securityAnswer : "";
    }

    /**
     * Security code, sent by a two-step verification with option 1.
     */
    public synchronized String getSecurityCode() {
        return mSecurityCode;
    }

    public synchronized void setSecurityCode(String securityCode) {
        mSecurityCode = (securityCode != null) ? securityCode : "";
    }

    /**
     * State of the NAS music service package: 0 fine or unknown, 1 installed but not enabled,
     * 2 not installed.
     */
    public synchronized int getStationStatus() {
        return mStationStatus;
    }

    public synchronized void setStationStatus(int stationStatus) {
        mStationStatus = stationStatus;
    }

    public synchronized void setStationInstallStatus(int stationInstallStatus) {
        mStationInstallStatus = stationInstallStatus;
    }

    public synchronized void setStationDownloadingProgress(int progress) {
        mStationDownloadingProgress = progress;
    }

    public synchronized void setStationInstallingProgress(int progress) {
        mStationInstallingProgress = progress;
    }

    /**
     * True when the music service's source check found an administrator (see setAdminUser).
     */
    public synchronized boolean isAdminUser() {
        return mAdminUser;
    }

    public synchronized void setAdminUser(boolean adminUser) {
        mAdminUser = adminUser;
    }

    /**
     * Adds one volume (or storage pool) the NAS music service may be installed to.
     */
    public synchronized void setVolumeInfoArrayList(QCL_VolumeInfo volumeInfo) {
        if (volumeInfo != null) {
            mVolumeInfoList.add(volumeInfo);
        }
    }
}
