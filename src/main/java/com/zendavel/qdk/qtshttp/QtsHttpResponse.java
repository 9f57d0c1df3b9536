package com.zendavel.qdk.qtshttp;

import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNetworkTimeoutException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;

/**
 * The outcome of one request to the NAS. The response code is the client's transport status,
 * not the HTTP status:
 * 81 the NAS answered (content = the reply body),
 * 84 timed out, 96 host unreachable (content = the reason, "Unable to resolve host ..." when the
 * name is unknown), 101 no server at this address (bad address), 102 the SSL certificate was not
 * accepted, 105 any other failure (also an HTTP error status), 112 the NAS sent a plain request
 * to its HTTPS address (content = "host:port" of that address).
 */
public class QtsHttpResponse {

    static final int CODE_OK = 81;
    static final int CODE_TIMEOUT = 84;
    static final int CODE_HOST_UNREACHABLE = 96;
    static final int CODE_SERVER_NOT_EXIST = 101;
    static final int CODE_SSL_CERTIFICATE = 102;
    static final int CODE_ERROR = 105;
    static final int CODE_FORCE_SSL_REDIRECT = 112;

    private final int mResponseCode;
    private final String mContent;
    private final String mRedirectUrl;

    QtsHttpResponse(int responseCode, String content, String redirectUrl) {
        mResponseCode = responseCode;
        mContent = content == null ? "" : content;
        mRedirectUrl = redirectUrl;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * The URL the reply came from after the redirects the NAS gave (the URL asked for when there
     * was none).
     */
    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    /**
     * Turns a transport failure into the exception that names it; returns the reply body when
     * the NAS answered.
     */
    public String getContentOrThrow() throws QtsHttpException {
        switch (mResponseCode) {
            case CODE_OK:
                return mContent;
            case CODE_TIMEOUT:
                throw new QtsHttpNetworkTimeoutException();
            case CODE_HOST_UNREACHABLE:
                if (mContent.startsWith("Unable to resolve host")) {
                    throw new QtsHttpServerNotExistException();
                }
                throw new QtsHttpStationNotEnabledException();
            case CODE_SERVER_NOT_EXIST:
                throw new QtsHttpServerNotExistException();
            case CODE_SSL_CERTIFICATE:
                throw new QtsHttpSSLCertificateException();
            case CODE_FORCE_SSL_REDIRECT:
                QtsHttpForceSSLRedirectException redirect = new QtsHttpForceSSLRedirectException();
                int colon = mContent.lastIndexOf(':');
                if (colon > 0) {
                    redirect.setRedirectIPAddress(mContent.substring(0, colon));
                    redirect.setRedirectPort(mContent.substring(colon + 1));
                }
                throw redirect;
            default:
                throw new QtsHttpException();
        }
    }
}
