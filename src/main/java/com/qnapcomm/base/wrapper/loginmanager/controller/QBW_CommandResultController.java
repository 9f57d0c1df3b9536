package com.zendavel.common.qtshttpapi;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.tutkcontroller.VlinkController;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Shared between a running request and whoever may cancel it. Every accessor synchronizes on this
 * instance.
 */
public class CommandResultController {
    private boolean cancel;
    private int errorCode;

    private HttpURLConnection httpURLConnection;
    private VlinkController vlinkController;

    private String newIP;
    private long progressTime;
    private int networkStatusCode;
    private String lastConnectionIP;
    private String lastConnectionPort;
    private String certificateCommonName;
    private HashMap<String, Object> mMapExtraInfo;
    private boolean mBreakLogin;

    public CommandResultController() {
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
        // thread reads both handles when it runs, not when cancel() was called.
        new Thread() {

            public void run() {

                try {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                        httpURLConnection = null;
                    }

                    if (vlinkController != null) {
                        vlinkController.cancelRequest();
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

    public synchronized VlinkController getVlinkController() {
        return (vlinkController);
    }

    public synchronized void setVlinkController(VlinkController vlinkController) {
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
}
