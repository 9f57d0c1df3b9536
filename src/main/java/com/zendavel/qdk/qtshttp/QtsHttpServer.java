package com.zendavel.qdk.qtshttp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.qnapcomm.common.library.util.QCL_CommonFunctions;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPasswordExpiryException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpResetAdminException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.zendavel.qdk.qtshttp.system.HTTPRequestConfig.*;

/**
 * Signs in to a NAS system over authLogin.cgi and hands out the signed-in system (openSystem).
 * The password travels Base64-encoded (then URL-encoded); a remembered token (qtoken) is used
 * instead when the server info has one. Replies are XML: &lt;authPassed&gt;1&lt;/authPassed&gt;
 * with sid, qtoken (when remembered), isAdmin and the system facts on success, or
 * &lt;authPassed&gt;0&lt;/authPassed&gt; with &lt;msg&gt; saying why not ("need 2-step
 * verification" with emergency_try_count, emergency_try_limit and secondary_method email or
 * question; "need 2-step setup"; "password expired"; "reset admin"; anything else: wrong
 * account). Each failure throws the matching exception of com.zendavel.qdk.qtshttp.exception.
 */
public class QtsHttpServer {

    private static final String MSG_NEED_TWO_STEP = "need 2-step verification";
    private static final String MSG_NEED_TWO_STEP_SETUP = "need 2-step setup";
    private static final String MSG_PASSWORD_EXPIRED = "password expired";
    private static final String MSG_RESET_ADMIN = "reset admin";

    private final QtsHttpSession mSession = new QtsHttpSession();
    private final QtsHttpSystem mSystem;
    private QtsHttpVerifyType mVerifyType = null;
    private String mVerifyString = "";

    public QtsHttpServer(QtsHttpServerInfo serverInfo, Context context) {
        mSession.setHostName(serverInfo.getHostName());
        mSession.setUserName(serverInfo.getUserName());
        mSession.setPassword(serverInfo.getPassword());
        mSession.setSecureConnection(serverInfo.isSecureMode());
        mSession.setServerID(serverInfo.getServerID());
        mSession.setIsKeepCertificate(serverInfo.shouldKeepCertificate());
        mSession.setIsRemember(serverInfo.isRemember());
        mSession.setQtoken(serverInfo.getQtoken());
        mSession.setContext(context);
        mSystem = new QtsHttpSystem(mSession);
    }

    public void setSystemPortNum(int port) {
        mSession.setPortNum(port);
    }

    public void setSystemSSLPortNum(int port) {
        mSession.setSSLPortNum(port);
    }

    /**
     * The client's own address, sent as X-Forwarded-For when the NAS is reached through a relay.
     */
    public void setXForwardIp(String xForwardIp) {
        mSession.setXForwardIp(xForwardIp);
    }

    /**
     * Connect and read timeout of each request, in milliseconds.
     */
    public void setTimeout(int timeoutMilliseconds) {
        mSession.setTimeOutMilliseconds(timeoutMilliseconds);
    }

    /**
     * Signs in with the remembered token, or with the password when there is none or the NAS no
     * longer takes the token.
     */
    public void login(QtsHttpStationType stationType, QtsHttpCancelController cancelController) throws Exception {
        if (!TextUtils.isEmpty(mSession.getQtoken())) {
            try {
                signIn(mSession.buildUrl(COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_USE_QTOKEN + COMMAND_PARAM_REMME,
                        encode(mSession.getUserName()), encode(mSession.getQtoken()), remme()), cancelController);
                return;
            } catch (QtsHttpAuthorizationFailedException e) {
                DebugLog.log("QtsHttpServer: the remembered token was refused");
                mSession.setQtoken("");
                if (TextUtils.isEmpty(mSession.getPassword())) {
                    throw e;
                }
            }
        }
        signIn(mSession.buildUrl(COMMAND_2_STEP_VERIFICATION_AUTHENTICATION + COMMAND_PARAM_REMME,
                encode(mSession.getUserName()), encodedPassword(), remme()), cancelController);
    }

    /**
     * What the second step of the next loginBy2Step sends.
     */
    public void set2StepVerifyString(QtsHttpVerifyType verifyType, String verifyString) {
        mVerifyType = verifyType;
        mVerifyString = verifyString == null ? "" : verifyString;
    }

    /**
     * Signs in with the password and the security code or answer given by set2StepVerifyString.
     */
    public void loginBy2Step(QtsHttpStationType stationType, QtsHttpCancelController cancelController) throws Exception {
        String url;
        if (mVerifyType == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE) {
            url = mSession.buildUrl(COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_SECURITY_CODE, encode(mVerifyString),
                    encode(mSession.getUserName()), encodedPassword(), remme());
        } else if (mVerifyType == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER) {
            url = mSession.buildUrl(COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_SECURITY_ANSWER, encode(mVerifyString),
                    encode(mSession.getUserName()), encodedPassword(), remme());
        } else {
            url = mSession.buildUrl(COMMAND_2_STEP_VERIFICATION_AUTHENTICATION + COMMAND_PARAM_REMME,
                    encode(mSession.getUserName()), encodedPassword(), remme());
        }
        signIn(url, cancelController);
    }

    /**
     * The NAS system this server signed in to (a QtsHttpSystem). Before a sign-in it holds only
     * what 2-step replies told (emergency try counts).
     */
    public Object openSystem() {
        return mSystem;
    }

    /**
     * Reads the system facts (firmware, model, CUID...) again with the session id given, or the
     * current one when it is empty. A failure is only logged: the facts stay as they were.
     */
    public void refreshSystemInfo(String sid, QtsHttpCancelController cancelController) {
        try {
            String useSid = TextUtils.isEmpty(sid) ? mSession.getSystemSid() : sid;
            String reply = QtsHttpConnection.setRequest(mSession,
                    mSession.buildUrl(COMMAND_SYSTEM_GET_SYSTEM_INFO_SID, encode(useSid)), cancelController).getContentOrThrow();
            QCL_CommonFunctions values = new QCL_CommonFunctions(reply);
            if (values.getTagValue(APP_REQUEST_RETURNKEY_AUTH_PASSED).equals("1")) {
                mSystem.updateInfo(values);
            } else {
                DebugLog.log("refreshSystemInfo: the session is not valid");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Asks the NAS to mail the account's emergency code (for a 2-step account whose phone is
     * lost). The reply's &lt;mailResult&gt; is "sent", "disabled" (no mail service) or "failed".
     */
    public void send2StepEmergencyMail(QtsHttpStationType stationType, QtsHttpCancelController cancelController) throws Exception {
        String reply = QtsHttpConnection.setRequest(mSession, mSession.buildUrl(COMMAND_SEND_EMERGENCY_CODE_BY_MAIL,
                encode(mSession.getUserName()), encodedPassword()), cancelController).getContentOrThrow();
        QCL_CommonFunctions values = new QCL_CommonFunctions(reply);
        mSystem.updateInfo(values);
        String result = values.getTagValue("mailResult");
        if (result.equals("disabled")) {
            throw new QtsHttp2StepMailFailedServiceDisabledException();
        } else if (!result.equals("sent")) {
            throw new QtsHttp2StepMailFailedToSendException();
        }
    }

    /**
     * The account's security question in the language given (q_lang, e.g. "ENG"); "" when the
     * account has none.
     */
    public String get2StepSecurityQuestion(QtsHttpStationType stationType, QtsHttpCancelController cancelController, String lang) throws Exception {
        String reply = QtsHttpConnection.setRequest(mSession, mSession.buildUrl(COMMAND_GET_SECURITY_QUESTION,
                encode(mSession.getUserName()), encodedPassword(), encode(lang)), cancelController).getContentOrThrow();
        return new QCL_CommonFunctions(reply).getTagValue("security_question");
    }

    private void signIn(String url, QtsHttpCancelController cancelController) throws QtsHttpException {
        String reply = QtsHttpConnection.setRequest(mSession, url, cancelController).getContentOrThrow();
        QCL_CommonFunctions values = new QCL_CommonFunctions(reply);
        mSystem.updateInfo(values);
        if (values.getTagValue(APP_REQUEST_RETURNKEY_AUTH_PASSED).equals("1")) {
            return;
        }
        String msg = values.getTagValue("msg");
        DebugLog.log("QtsHttpServer: sign-in refused: " + msg);
        if (msg.equals(MSG_NEED_TWO_STEP)) {
            QtsHttpNeedTwoStepException exception = new QtsHttpNeedTwoStepException();
            exception.setEmergencyTryCount(toInt(values.getTagValue("emergency_try_count")));
            exception.setEmergencyTryLimit(toInt(values.getTagValue("emergency_try_limit")));
            String method = values.getTagValue("secondary_method");
            if (method.equals("email")) {
                exception.setLostPhone(1);
            } else if (method.equals("question")) {
                exception.setLostPhone(2);
            }
            throw exception;
        } else if (msg.equals(MSG_NEED_TWO_STEP_SETUP)) {
            throw new QtsHttpForceTwoStepException();
        } else if (msg.equals(MSG_PASSWORD_EXPIRED)) {
            throw new QtsHttpPasswordExpiryException();
        } else if (msg.equals(MSG_RESET_ADMIN)) {
            throw new QtsHttpResetAdminException();
        }
        throw new QtsHttpAuthorizationFailedException();
    }

    private int remme() {
        return mSession.isRemember() ? 1 : 0;
    }

    private String encodedPassword() throws UnsupportedEncodingException {
        return encode(Base64.encodeToString(mSession.getPassword().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
