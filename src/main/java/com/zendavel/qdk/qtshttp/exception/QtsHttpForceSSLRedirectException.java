package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS accepts only secure connections and sent the client to its HTTPS address.
 */
public class QtsHttpForceSSLRedirectException extends QtsHttpException {

    private String mRedirectIPAddress = "";
    private String mRedirectPort = "";

    public QtsHttpForceSSLRedirectException() {
        super();
    }

    public String getRedirectIPAddress() {
        return mRedirectIPAddress;
    }

    public void setRedirectIPAddress(String redirectIPAddress) {
        mRedirectIPAddress = redirectIPAddress;
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(String redirectPort) {
        mRedirectPort = redirectPort;
    }
}
