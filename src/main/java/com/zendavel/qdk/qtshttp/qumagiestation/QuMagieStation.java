/*
 * Logs a client into a station's web API over HTTP or HTTPS and sends follow-up requests for
 * streamed video. The constructor copies connection details from a server-info object into a
 * session, and every request goes through QtsHttpConnection with that session. login builds its
 * URL from the session in one of three ways: a system sid, a remembered qtoken, or a user name and
 * password. It turns transport codes and server messages into specific exceptions. On success it
 * fills a login-info object, stores the sid and builds a QCL_Session. The system-sid and
 * package-version setters change the URL that login builds, so they only take effect when called
 * before it.
 */
package com.zendavel.qdk.qtshttp.qumagiestation;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpMediaLibraryDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNetworkTimeoutException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPermissionDeniedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpWrongFirewareVersionException;
import com.zendavel.qdk.qtshttp.photostation.PhotoStationResultController;
import com.zendavel.qdk.qtshttpapi.photostation.ResultController;
import com.zendavel.qdk.qtshttpapi.qumagiestation.HTTPRequestConfig;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.util.QCL_CommonFunctions;
import com.qnapcomm.common.library.util.QCL_FirmwareParserUtil;
import com.qnapcomm.debugtools.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QuMagieStation implements QuMagieStationInterface {
    /**
     * Package-private and replaced by upadteServerInfo. The login URL takes its host and scheme
     * from this object rather than from the session copy, and the connect session takes its secure
     * mode, server ID and certificate flag from it.
     */
    QtsHttpServerInfo mServer;
    private QtsHttpSession mSession;
    /**
     * Null until login gets a response that passes the response-code checks. Each such call
     * replaces it with a new object before the status is read, so a failed attempt discards the
     * previous result.
     */
    private QuMagieLoginInfo mLoginInfo;
    /**
     * Built only after a successful login, from the session's host, port, firmware version and
     * sid.
     */
    private QCL_Session mConnectSession;
    private int mRet = 0;
    /**
     * Passed to HTTPRequestConfig.getQuMagieUrl for every login URL. It stays empty until
     * setQPKGVersion is called.
     */
    private String mQPKGVersion = "";
    public static final String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";

    public static final int E_FAILED = -1;
    public static final int E_NO_CONSTRUCT = -2;
    public static final int E_PERMISSION_ERROR = -3;
    public static final int E_CONNECTION_FAIL = -4;
    public static final int E_NETWORK_DISCONNECTED = -5;
    public static final int E_PARAMETER_INVALID = -6;
    public static final int E_CANCELLED = -7;

    public static final int S_OK = 0;

    public static final String TYPE_FOLDER = "folder";
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_DATA = "Data";
    public static final String TYPE_VIDEO = "video";

    /**
     * Static, so all instances share one controller. Each constructor call fetches it again for
     * its own context and overwrites the TV-remote flag, and upadteServerInfo changes that same
     * shared flag.
     */
    private static ResultController mController;

    /**
     * Copies host, names, credentials, secure flag, ports, timeout, server ID, certificate and
     * remember flags and qtoken into a new session. Later changes to the server object reach login
     * only through the values read from mServer, not through this copy.
     */
    public QuMagieStation(QtsHttpServerInfo mServer, int httpPortNum, int httpsPortNum, String appName, int timeout, Context context) {
        mSession = new QtsHttpSession();
        mSession.setHostName(mServer.getHostName());
        mSession.setComputerName(mServer.getComputerName());
        mSession.setUserName(mServer.getUserName());
        mSession.setPassword(mServer.getPassword());
        mSession.setSecureConnection(mServer.isSecureMode());
        mSession.setPortNum(httpPortNum);
        mSession.setSSLPortNum(httpsPortNum);
        mSession.setAgentName(appName);
        mSession.setTimeOutMilliseconds(timeout);
        mSession.setContext(context);
        mSession.setServerID(mServer.getServerID());
        mSession.setIsKeepCertificate(mServer.shouldKeepCertificate());
        mSession.setIsRemember(mServer.isRemember());
        mSession.setQtoken(mServer.getQtoken());

        this.mServer = mServer;
        mController = PhotoStationResultController.getResultController(mSession.getContext());
        mController.setTVRemoteServer(this.mServer.isTVRemote());
    }

    /**
     * A non-empty system sid makes getLoginUrl use the ssid form instead of credentials. login
     * clears it again when the server answers with an authentication failure.
     */
    public void setSystemSid(String systemSid) {
        if (mSession != null) {
            mSession.setSystemSid(systemSid);
        }

    }

    /**
     * Stored on the session only; nothing in this class reads it back.
     */
    public void setXForwardIp(String xForwardIp) {
        if (mSession != null) {
            mSession.setXForwardIp(xForwardIp);
        }
    }

    /**
     * Sets the QPKG version used to build the request URLs.
     * @param qpkgVersion QPKG version
     */
    public void setQPKGVersion(String qpkgVersion) {
        mQPKGVersion = qpkgVersion;
    }

    public QuMagieLoginInfo getQuMagieStaionLoginInfo() {
        return mLoginInfo;
    }


    /**
     * Replaces the server info but leaves the session untouched. The URL host and secure mode
     * follow the new object, while user name, password, ports and qtoken stay as the constructor
     * copied them.
     */
    public void upadteServerInfo(QtsHttpServerInfo serverInfo) {
        this.mServer = serverInfo;
        if (mController != null)
            mController.setTVRemoteServer(this.mServer.isTVRemote());
    }

    /**
     * URLEncoder turns a space into "+" and a literal plus into "%2B", so swapping every "+" for
     * "%20" only rewrites spaces. For example, "my user" encodes to "my+user" and becomes
     * "my%20user". The input must not be null, since contains is called on it directly.
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str.contains("+")) {
            dest = str.replace("+", "%20");
        } else {
            dest = str;
        }
        return dest;
    }


    /**
     * Sends the login request and ends with either filled login info or an exception. Some
     * failures retry by calling this method again after clearing one credential source, the system
     * sid or the qtoken. Since each retry needs that source to be non-empty, there are at most two
     * retries.
     */
    public void login(QtsHttpCancelController cancelController) throws Exception {
        try {
            QtsHttpResponse response;
            String url = getLoginUrl();
            String backInfo = "";
            DebugLog.log("==== login start ==");
            // credentials in the query string are masked before logging
            DebugLog.log("==== destUrl: " + url.replaceAll("([?&](p|qtoken|ssid)=)[^&]*", "$1***"));
            DebugLog.log("==== timeout: " + mSession.getTimeOutMilliseconds());
            response = QtsHttpConnection.setRequest(mSession, url, cancelController);

            int responseCode = response.getResponseCode();
            backInfo = response.getContent();
            // These transport codes come from the connection layer and are checked before the body
            // is parsed. Code 96 is split by its body text, so an unresolvable name and an
            // unreachable station raise different exceptions.
            if (responseCode == 84) {     //! connection timeout
                throw new QtsHttpNetworkTimeoutException();
            } else if (responseCode == 96) { //! host unreachable
                if (backInfo.startsWith("Unable to resolve host"))
                    throw new QtsHttpServerNotExistException();
                else
                    throw new QtsHttpStationNotEnabledException();
            } else if (responseCode == 105) {
                throw new QtsHttpException();
            } else if (responseCode == 112) { //! forced SSL redirect
                QtsHttpForceSSLRedirectException forceSSLException = new QtsHttpForceSSLRedirectException();
                // The redirect body is read as a host and a port separated by one colon. Any other
                // number of parts still throws, but with no redirect target set.
                String[] str = backInfo.split(":");
                if (str.length == 2) {
                    forceSSLException.setRedirectIPAddress(str[0]);
                    forceSSLException.setRedirectPort(str[1]);
                }

                throw forceSSLException;
            } else if (responseCode == 101) {
                throw new QtsHttpServerNotExistException();
            } else if (responseCode == 102) { //! certificate error
                throw new QtsHttpSSLCertificateException();
            } else if (response == null)
                throw new QtsHttpException();

            String xmlString = response.getContent();
            DebugLog.log("==== xmlstring: " + xmlString);
            mLoginInfo = new QuMagieLoginInfo();
            QCL_CommonFunctions commonFun = new QCL_CommonFunctions(xmlString.toString());
            String status = commonFun.getTagValue("status");
            String is_admin, sid, builtinFirmwareVersion, user_home;
            // status "1" means login success, "0" means login failed
            mLoginInfo.setStatus(status);
            if (status.isEmpty()) {
                status = "0";
            }

            if (Integer.parseInt(status) == 1) {
                is_admin = commonFun.getTagValue("is_admin");
                // Only the exact string "1" counts as admin; any other value, including empty,
                // stores 0.
                boolean admin = is_admin.equals("1");
                mLoginInfo.setIsAdmin(admin ? 1 : 0);

                sid = commonFun.getTagValue("sid");
                // Storing the sid here is what makes isLogin return true, and setLoginInfo later
                // copies it into the connect session.
                mSession.setSID(sid);
                mLoginInfo.setSid(sid);

                builtinFirmwareVersion = commonFun.getTagValue("builtinFirmwareVersion");
                mLoginInfo.setBuiltinFirmwareVersion(builtinFirmwareVersion);
                mSession.setFiremwareVersion(builtinFirmwareVersion);

                // If the utility rejects the built-in version against "4.4.1", login calls logout
                // and throws the wrong-firmware exception. By then the sid and firmware version
                // are already stored on the session.
                if (!QCL_FirmwareParserUtil.validNASFWversion("4.4.1", builtinFirmwareVersion)) {
                    logout();
                    throw new QtsHttpWrongFirewareVersionException();
                }

                user_home = commonFun.getTagValue("usr_home");
                mLoginInfo.setUserHome(user_home);

                // One variable is reused for every tag below; each value is read and stored before
                // the next tag overwrites it.
                user_home = commonFun.getTagValue("usr_name");
                mLoginInfo.setUserName(user_home);

                user_home = commonFun.getTagValue("qsync");
                mLoginInfo.setQsync(user_home);

                user_home = commonFun.getTagValue("writable");
                mLoginInfo.setWritable(user_home);

                user_home = commonFun.getTagValue("readonly");
                mLoginInfo.setReadonly(user_home);

                user_home = commonFun.getTagValue("usr_id");
                mLoginInfo.setUserId(user_home);

                user_home = commonFun.getTagValue("rt_transcode");
                mLoginInfo.setRtTranscode(user_home);

                user_home = commonFun.getTagValue("x_rtt");
                // An empty x_rtt is skipped, so parseInt is never called on an empty string here.
                if (!TextUtils.isEmpty(user_home)) {
                    mLoginInfo.setXRtt(Integer.parseInt(user_home));
                }

                user_home = commonFun.getTagValue("appVersion");
                mLoginInfo.setAppVersion(user_home);

                user_home = commonFun.getTagValue("qfaceversion");
                mLoginInfo.setAiCoreVersion(user_home);

                user_home = commonFun.getTagValue("qfacerecog");
                mLoginInfo.setAiCoreState(user_home);

                user_home = commonFun.getTagValue("qfacerecog");
                mLoginInfo.setQfaceReg(user_home);

                user_home = commonFun.getTagValue("defaultUpload");
                mLoginInfo.setDefaultUpload(user_home);

                user_home = commonFun.getTagValue("startMode");
                mLoginInfo.setStartMode(user_home);

                user_home = commonFun.getTagValue("defaultNode");
                mLoginInfo.setDefaultNode(user_home);

                String appBuildNum = commonFun.getTagValue("appBuildNum");

                user_home = commonFun.getTagValue("usr_home_path");
                mLoginInfo.setUserHomePath(user_home);

                user_home = commonFun.getTagValue("photoShares");
                mLoginInfo.setPhotoShares(user_home);

                user_home = commonFun.getTagValue("systemModelName");
                mLoginInfo.setSystemModelName(user_home);

                user_home = commonFun.getTagValue("displayModelName");
                mLoginInfo.setDisplayModelName(user_home);

                user_home = commonFun.getTagValue("cuid");
                mLoginInfo.setCuid(user_home);

                // These four values are parsed with no empty check. An empty or non-numeric value
                // makes parseInt throw, and the whole login fails through the outer catch.
                user_home = commonFun.getTagValue("msp");
                mLoginInfo.setMsp(Integer.parseInt(user_home));
                user_home = commonFun.getTagValue("msp_license");
                mLoginInfo.setMspLicense(Integer.parseInt(user_home));
                user_home = commonFun.getTagValue("msp_type");
                mLoginInfo.setMspType(user_home);

                user_home = commonFun.getTagValue("video_station");
                mLoginInfo.setVideoStation(Integer.parseInt(user_home));

                user_home = commonFun.getTagValue("HLS_Enable");
                mLoginInfo.setHLSEnable(Integer.parseInt(user_home));

                // the cmv and qsirch tags are only read when cmv is present
                user_home = commonFun.getTagValue("cmv");
                if (!user_home.isEmpty()) {
                    mLoginInfo.setCmv(Integer.parseInt(user_home));

                    // Inside the cmv block each optional tag is set only when non-empty, so absent
                    // values keep whatever the login-info object already holds.
                    user_home = commonFun.getTagValue("cmv_license");
                    if (!user_home.isEmpty()) {
                        mLoginInfo.setCmvLicense(Integer.parseInt(user_home));
                    }
                    user_home = commonFun.getTagValue("cmv_type");
                    if (!user_home.isEmpty()) {
                        mLoginInfo.setCmvType(user_home);
                    }
                    user_home = commonFun.getTagValue("qsirch");
                    if (!user_home.isEmpty()) {
                        mLoginInfo.setQsirchEnable(user_home);
                    }
                    user_home = commonFun.getTagValue("qsirch_version");
                    if (!user_home.isEmpty()) {
                        mLoginInfo.setQsirchVersion(user_home);
                    }
                }

                // appBuildNum was read earlier but is parsed only here. A parse failure is printed
                // and ignored, leaving the build number as it was.
                try {
                    mLoginInfo.setAppBuildNum(Long.parseLong(appBuildNum));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                String minPhotoWidth = commonFun.getTagValue("minPhotoWidth");
                String minPhotoHeight = commonFun.getTagValue("minPhotoHeight");
                // Each size is set only when non-empty. Both share one try, so a non-numeric width
                // also skips the height.
                try {
                    //  check to avoid null pointer exception
                    if (minPhotoWidth != null && !minPhotoWidth.isEmpty()) {
                        mLoginInfo.setMinPhotoWidth(Integer.parseInt(minPhotoWidth));
                    }

                    if (minPhotoHeight != null && !minPhotoHeight.isEmpty()) {
                        mLoginInfo.setMinPhotoHeight(Integer.parseInt(minPhotoHeight));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // func_bits is optional: a null, empty or unparsable value leaves the bits unset
                // instead of failing the login.
                user_home = commonFun.getTagValue("func_bits");
                if (user_home != null) {
                    if (!user_home.isEmpty()) {
                        try {
                            mLoginInfo.setFuncBits(Integer.parseInt(user_home));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                user_home = commonFun.getTagValue("photoExt");
                mLoginInfo.setPhotoExt(user_home);

                user_home = commonFun.getTagValue("videoExt");
                mLoginInfo.setVideoExt(user_home);

                user_home = commonFun.getTagValue("medialib");
                mLoginInfo.setMediaLib(user_home);

                user_home = commonFun.getTagValue("medialib_avail");
                // Same rule as is_admin: only "1" stores 1, anything else stores 0.
                boolean mediaLibAvail = user_home.equals("1");
                mLoginInfo.setMediaLibAvail(mediaLibAvail ? 1 : 0);

                user_home = commonFun.getTagValue("medialib_version");
                mLoginInfo.setMediaLibVersion(user_home);

                // The connect session takes host and port from the session but secure mode, server
                // ID and certificate flag from mServer. So it reflects any server info passed to
                // upadteServerInfo after construction.
                mConnectSession = setLoginInfo(mSession.getHostName(), mSession.getPortNum(), mServer.isSecureMode(),
                        mSession.getFiremwareVersion(), mSession.getSID(), mServer.getServerID(), mServer.shouldKeepCertificate());

            } else if (Integer.parseInt(status) == 0) {
                // On failure the msg tag decides the exception. Messages are compared exactly,
                // except the authentication failure, which only needs to match as a prefix.
                backInfo = commonFun.getTagValue("msg");
                DebugLog.log("===msg: " + backInfo);

                // With a system sid set, an authentication failure clears it and logs in again
                // with the qtoken or password form of the URL. Without a system sid, the same
                // message falls through to the final else.
                if (!TextUtils.isEmpty(mSession.getSystemSid()) && backInfo.startsWith("authentication failed")) {
                    DebugLog.log("==== loginBySystemSid && authentication failed): reset and login again by pw");
                    mSession.setSystemSid("");
                    login(cancelController);
                } else if (backInfo.equals("QuMagie is disabled")) {
                    throw new QtsHttpStationNotEnabledException();
                } else if (backInfo.equals("media library is disabled")) {
                    throw new QtsHttpMediaLibraryDisabledException();
                } else if (backInfo.equals("application privilege failed.")) {
                    throw new QtsHttpPermissionDeniedException();
                } else if (backInfo.equals("need 2-step verification")) {
                    // Both try values are parsed as integers, so empty or non-numeric tags make
                    // this throw NumberFormatException instead of the two-step exception. The
                    // method "email" maps to 1, "question" to 2, and any other method leaves
                    // lost-phone unset.
                    String emergencyTryCount = commonFun.getTagValue("emergency_try_count");
                    String emergencyTryLimit = commonFun.getTagValue("emergency_try_limit");
                    String secondaryMethod = commonFun.getTagValue("secondary_method");
                    QtsHttpNeedTwoStepException exception = new QtsHttpNeedTwoStepException();
                    exception.setEmergencyTryCount(Integer.parseInt(emergencyTryCount));
                    exception.setEmergencyTryLimit(Integer.parseInt(emergencyTryLimit));
                    if (secondaryMethod.equals("email")) {
                        exception.setLostPhone(1);
                    } else if (secondaryMethod.equals("question")) {
                        exception.setLostPhone(2);
                    }
                    throw exception;
                } else if (backInfo.equals("need 2-step setup")) {
                    throw new QtsHttpForceTwoStepException();
                } else {
                    // For any other message: with no qtoken, it is an authorization failure. With
                    // a qtoken, the token is dropped and the login retried, so a rejected
                    // remembered token falls back to the stored password.
                    if (TextUtils.isEmpty(mSession.getQtoken())) {
                        throw new QtsHttpAuthorizationFailedException();
                    }
                    mSession.setQtoken("");
                    login(cancelController);
                }
            } else {
                // A numeric status other than 0 or 1 throws a generic exception.
                throw new QtsHttpException();
            }
        } catch (Exception e) {
            // Printed and rethrown unchanged, so callers see the specific exception chosen above.
            e.printStackTrace();
            throw e;
        } finally {
            // Ends the timer that getLoginUrl started. The label depends on whether a system sid
            // is still set when the call ends.
            DebugLog.logLoginTimeEnd(String.format(TextUtils.isEmpty(mSession.getSystemSid()) ? "QPKG Login %s" : "QPKG Login Change Sid %s",
                    mSession.getHostName()));
        }
    }

    /**
     * Picks one of three login forms. A system sid wins when set; otherwise a stored qtoken is
     * sent with the user name; otherwise the user name and password are sent. The format string is
     * filled with host and port first, then the query values, and the scheme word is prepended. If
     * UTF-8 encoding is reported unsupported, the URL stays empty.
     */
    private String getLoginUrl() {
        String url = "";
        try {
            String systemSid = mSession.getSystemSid();
            String port = String.valueOf(mSession.getPortNum());
            String urlHeader = mServer.isSecureMode() ? "https" : "http";

            if (!TextUtils.isEmpty(systemSid)) {
                // Starts the login timer here; the finally block in login ends it.
                DebugLog.logLoginTimeStart(String.format("QPKG Login Change Sid %s", mSession.getHostName()));

                String apiUrlFormat = HTTPRequestConfig.getQuMagieUrl(mQPKGVersion, "user.php?a=login&ssid=%s&json=0");
                url = urlHeader + String.format(apiUrlFormat, mServer.getHostName(), port, systemSid);

            } else {
                DebugLog.logLoginTimeStart(String.format("QPKG Login %s", mSession.getHostName()));
                // Spaces in the user name are sent as "%20" rather than "+".
                String username = replaceBlank(URLEncoder.encode(mSession.getUserName(), "UTF-8"));
                String password = mSession.getPassword();
                // The password is Base64-encoded and then URL-encoded, because Base64 output can
                // contain "+", "/" and "=". For example, "ab" becomes "YWI=" and then "YWI%3D".
                password = URLEncoder.encode(new String(Base64.encode(password.getBytes(), Base64.NO_WRAP)), "UTF-8");
                String token = mSession.getQtoken();

                // An empty qtoken selects the password form. A stored token is sent with remme=1
                // in place of the password.
                if (token.isEmpty()) {
                    String apiUrlFormat = HTTPRequestConfig.getQuMagieUrl(mQPKGVersion, "user.php?a=login&u=%s&p=%s&json=0");
                    url = urlHeader + String.format(apiUrlFormat, mServer.getHostName(), port, username, password);

                } else {
                    String apiUrlFormat = HTTPRequestConfig.getQuMagieUrl(mQPKGVersion, "user.php?a=login&u=%s&qtoken=%s&remme=1&json=0");
                    url = urlHeader + String.format(apiUrlFormat, mServer.getHostName(), port, username, token);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Builds the shared-library session from values set during login. The first argument is the
     * host name, and the scheme string includes its "://" separator.
     */
    private QCL_Session setLoginInfo(String uid, int portNum, boolean secureMode, String fw_version, String sid, String serverID, boolean shouldKeepCertificate) {
        QCL_Session session = new QCL_Session();
        session.setServerHost(uid);
        session.setPortInt(portNum);
        session.setSid(sid);
        session.setFirmwareVersion(fw_version);
        QCL_Server server = new QCL_Server();
        server.setUniqueID(serverID);
        server.setSslCertificatePass(shouldKeepCertificate);
        session.setServer(server);
        if (secureMode) {
            session.setSSL("https://");
        } else {
            session.setSSL("http://");
        }
        return session;
    }

    /**
     * Returns true only when the session's sid is non-null and not just whitespace. In this class,
     * the sid is set only by a successful login.
     */
    public boolean isLogin() {
        String sid = mSession.getSID();
        if (sid != null) {
            return sid.trim().length() != 0;
        }
        return false;
    }

    public void logout() {
    }

    /**
     * Sends the keep-alive request for the HLS stream named by the Base64 path, with the token
     * appended to "qumagie-" in tid. Only transport codes are checked: 84 and 96 both raise a
     * generic exception here, 101 and 102 map as in login, and the response body is ignored.
     */
    public void keepHLSAlive(String pathBase64, String hlsToken,
                             QtsHttpCancelController cancelController) throws Exception {
        String urlFormat = "&a=%s&f=%s&tid=qumagie-%s&vt=%s";
        String urlSuffix = String.format(urlFormat, "display", pathBase64, hlsToken, "keep_HLS_alive");
        String url = QSRequestConfig.formatHttpRequestString(mSession, "%s://%s:%s/video/api/%s?",
                "video.php", urlSuffix, true, false);

        DebugLog.log("ContentValues---[QNAP-photo] keepHLSAlive destUrl:" + url);
        QtsHttpResponse response = QtsHttpConnection.setRequest(mSession, url, cancelController);
        int responseCode = response.getResponseCode();
        if (responseCode == 84 || responseCode == 96) { //! disconnected
            throw new QtsHttpException();
        } else if (responseCode == 101) {
            throw new QtsHttpServerNotExistException();
        } else if (responseCode == 102) { //! certificate error
            throw new QtsHttpSSLCertificateException();
        }
    }

    /**
     * Builds the same request as keepHLSAlive but with vt set to INTERRUPT_HLS. It maps response
     * codes the same way and also ignores the body.
     */
    public void stopHLSStream(String pathBase64, String hlsToken,
                              QtsHttpCancelController cancelController) throws Exception {
        String urlFormat = "&a=%s&f=%s&tid=qumagie-%s&vt=%s";
        String urlSuffix = String.format(urlFormat, "display", pathBase64, hlsToken, "INTERRUPT_HLS");
        String url = QSRequestConfig.formatHttpRequestString(mSession, "%s://%s:%s/video/api/%s?",
                "video.php", urlSuffix, true, false);

        DebugLog.log("ContentValues---[QNAP-photo] stopHLSStream destUrl:" + url);
        QtsHttpResponse response = QtsHttpConnection.setRequest(mSession, url, cancelController);
        int responseCode = response.getResponseCode();
        if (responseCode == 84 || responseCode == 96) { //! disconnected
            throw new QtsHttpException();
        } else if (responseCode == 101) {
            throw new QtsHttpServerNotExistException();
        } else if (responseCode == 102) { //! certificate error
            throw new QtsHttpSSLCertificateException();
        }
    }
}
