package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPasswordExpiryException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpResetAdminException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.qnapcomm.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.cerificate.CertificateHelper;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_IPInfoItem;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.login.QCL_NASRelatedInfo;
import com.qnapcomm.common.library.login.myqnapcloudlink.QCL_CloudLinkUtil;
import com.qnapcomm.common.library.util.QCL_HelperUtil;
import com.qnapcomm.common.library.util.QCL_QNAPCommonResource;
import com.qnapcomm.debugtools.DebugLog;

/**
 * Music Station implementation of the login-manager authentication API. The system session is held
 * in a static field, so it is shared by every instance.
 */
public class MusicStationAPI implements  QBW_AuthenticationAPI {

    private static Context mContext = null;
    /**
     * Set by a successful system login or by the security-mail refresh. It is reset to null when a
     * system login fails.
     */
    private static QtsHttpSystem mHttpSystem = null;
    private Thread mNetworkStatusThread = null;
    private Handler mHandler = null;
    private QtsHttpServer mHttpServer = null;
    private AuthLoginResultInfo mAuthLoginResultInfo = null;
    private QCL_Session mSession = null;

    final Runnable mUpdateNetworkResults;


    public interface StatusListener {
        void sendInformation(int nBtnID, int value);
    }

    /**
     * Logs in to the system station and opens the system handle. Every failure is reported only
     * through loginCommandResultController's error code and extra fields; nothing is thrown to the
     * caller.
     */
    private void loginWithSystem(QCL_Server server, String connectToNasHost, int loginMethod,
                                 boolean checkMACO, QtsHttpCancelController cancelController,
                                 QBW_CommandResultController loginCommandResultController) {

        // This flag becomes true only after openSystem returns, so a failure in openSystem also
        // clears mHttpSystem below.
        boolean loginSuccess = false;
        try {
            mHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancelController);
            mHttpSystem = (QtsHttpSystem) mHttpServer.openSystem();
            loginSuccess = true;
        } catch (QtsHttpSSLCertificateException err) {
            DebugLog.log("[QNAP]---==== setRequest Get SSLCertificateException");
            loginCommandResultController.setErrorCode(41);
            err.printStackTrace();
        } catch (QtsHttpForceSSLRedirectException err) {

            loginCommandResultController.setErrorCode(129);
            // The redirect target and the host just tried are both kept, so the caller can retry
            // against the redirected address.
            loginCommandResultController.setRedirectIpAddress(err.getRedirectIPAddress());
            loginCommandResultController.setRedirectPort(err.getRedirectPort());
            loginCommandResultController.setLastConnectionIP(connectToNasHost);
            err.printStackTrace();
        } catch (QtsHttpPasswordExpiryException err) {
            // Password expiry, authorization failure and admin reset all map to the same pair of
            // codes, chosen only by checkMACO.
            loginCommandResultController.setErrorCode((checkMACO) ? 3 : 144);
            err.printStackTrace();
        } catch (QtsHttpNeedTwoStepException err) {
            loginCommandResultController.setErrorCode(49);
            // The lost-phone flag and the emergency try counters are passed on for the two-step
            // verification prompt.
            loginCommandResultController.setLostPhone(err.getLostPhone());
            loginCommandResultController.setEmergencyTryCount(Integer.toString(err.getEmergencyTryCount()));
            loginCommandResultController.setEmergencyTryLimit(Integer.toString(err.getEmergencyTryLimit()));
            err.printStackTrace();
        } catch (QtsHttpForceTwoStepException err) {
            loginCommandResultController.setErrorCode(135);
            loginCommandResultController.setLastConnectIPType(loginMethod);
            // The stored token is cleared when two-step is forced.
            server.setQtoken("");
            err.printStackTrace();
        } catch (QtsHttpAuthorizationFailedException err) {
            loginCommandResultController.setErrorCode((checkMACO) ? 3 : 144);
            err.printStackTrace();
        } catch (QtsHttpResetAdminException err) {
            loginCommandResultController.setErrorCode((checkMACO) ? 3 : 144);
            err.printStackTrace();
        } catch (QtsHttpException err) {
            if (!loginCommandResultController.isCancelled())
                loginCommandResultController.setErrorCode(2);
            else
                loginCommandResultController.setErrorCode(6);

            DebugLog.log("[QNAP]---" + err);
        } catch (Exception err) {
            loginCommandResultController.setErrorCode(2);
            err.printStackTrace();
        }

        // A failed login leaves no usable system session
        if (!loginSuccess) {
            mHttpSystem = null;
        }
    }

    /**
     * Builds the session from a login result. Only a status that parses to 1 counts as success.
     * Otherwise the passed-in session is returned unchanged and no error code is set here. On
     * success, mHttpSystem must already be set, because the system sid is read from it.
     */
    private QCL_Session updateLoginSuccessInfo(QTSHttpMusicAPIResult qtshttpMusicAPIResult, String qmusicURL,
                                               String firmwareVersion, String modelName,String displayModelName, String nasCuid, QCL_Server server,
                                               QCL_Session session, String connectHost, String connectPort,
                                               int loginMethod, VlinkController1_1 vlinkController,
                                               boolean bCheckMAC0Success, QCL_IPInfoItem currentIPInfoItem,
                                               QBW_CommandResultController loginCommandResultController) {

        if (qtshttpMusicAPIResult != null && qtshttpMusicAPIResult.getResultData() != null) {
            mAuthLoginResultInfo = (AuthLoginResultInfo) qtshttpMusicAPIResult.getResultData();

            String status =  mAuthLoginResultInfo.getStatus();
            if (!TextUtils.isEmpty(status) && Integer.parseInt(status) == 1) {
                DebugLog.log("====Login success  Integer.parseInt(status)==");
                boolean isAdmin = mAuthLoginResultInfo.getIsAdmin().equals("1");
                String sid = mAuthLoginResultInfo.getSid();
                String serverUserID = mAuthLoginResultInfo.getUserId();
                String strFirmwareVersion = "";
                // A non-empty argument always wins. The value from the result only fills an empty
                // argument. If both are empty, the argument is kept as passed.
                if (TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(mAuthLoginResultInfo.getBuiltinFirmwareVersion())) {
                    strFirmwareVersion = mAuthLoginResultInfo.getBuiltinFirmwareVersion();
                }
                else {
                    strFirmwareVersion = firmwareVersion;
                }

                String strModelName = "";
                if (TextUtils.isEmpty(modelName) && !TextUtils.isEmpty(mAuthLoginResultInfo.getSystemModelName())) {
                    strModelName = mAuthLoginResultInfo.getSystemModelName();
                } else {
                    strModelName = modelName;
                }

                String strDisplayModelName = "";
                if (TextUtils.isEmpty(displayModelName) && !TextUtils.isEmpty(mAuthLoginResultInfo.getDisplayModelName())) {
                    strDisplayModelName = mAuthLoginResultInfo.getDisplayModelName();
                } else {
                    strDisplayModelName = displayModelName;
                }

                String strNasCuid = "";
                if (TextUtils.isEmpty(nasCuid) && !TextUtils.isEmpty(mAuthLoginResultInfo.getCuid())) {
                    strNasCuid = mAuthLoginResultInfo.getCuid();
                } else {
                    strNasCuid = nasCuid;
                }

                DebugLog.log("login strNasCuid : " + strNasCuid);
                DebugLog.log("login firmwareVersion : " + strFirmwareVersion);
                DebugLog.log("login modelName : " + strModelName);
                DebugLog.log("login displayModelName : " + strDisplayModelName);

                String ipAddr = QBW_NetworkUtil.getIPAddress(true);
                // Falls back to getIPAddress(false) when the first lookup returns an empty string.
                if (ipAddr.equals(""))
                    ipAddr = QBW_NetworkUtil.getIPAddress(false);

                session = new QCL_Session(server.getName(), connectHost, server.getUsername(), server.getPassword(),
                        isAdmin, sid, connectPort,
                        server.getSSL(), strFirmwareVersion, ipAddr);

                //Set other common attribute
                session.setSystemSid(mHttpSystem.getSid());
                session.setConnectiveType(QBW_NetworkUtil.getConnectiveType());
                session.setIsToGoBox(false);
                session.setVerifiedPeriod(SystemClock.uptimeMillis());
                session.setLoginMethod(loginMethod);
                // Connection info from the live controller takes precedence over the vlink id
                // stored on the server.
                if (vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null) {
                    session.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                } else {
                    session.setVlinkId(server.getVlinkId());
                }

                session.setServerUserID(serverUserID);
                session.setFirmwareVersion(strFirmwareVersion);
                session.setNASAppVersion(mAuthLoginResultInfo.getAppVersion());
                session.setExtraInfo("AuthLoginResultInfo", mAuthLoginResultInfo);
                // The cuid is only filled when the server has none, so a stored cuid is never
                // overwritten.
                if (TextUtils.isEmpty(server.getCuid()) && !TextUtils.isEmpty(strNasCuid))
                    server.setCuid(strNasCuid);

                DebugLog.log("====Login success  (bCheckMAC0Success == true)==");
                server.setLastConnectAddr(connectHost);

                // Without a current IP item, the type comes from the controller, which the forced
                // two-step branch sets to loginMethod.
                int connectType = (currentIPInfoItem != null)? currentIPInfoItem.getConnectIPType(): loginCommandResultController.getLastConnectIPType();

                server.setLastConnectType(connectType);
                server.setLastConnectPort(connectPort);
                server.setFWversoin(strFirmwareVersion);

                server.setModelName(strModelName);
                server.setDisplayModelName(strDisplayModelName);
                server.setIsQGenie(false);
                server.setSameNasConfirmSuccess(bCheckMAC0Success);
                // This only ever sets the TV remote flag. A later login with another model name
                // does not clear it here.
                if (strDisplayModelName.startsWith(QCL_BoxServerUtil.TAS_DEVICE)){
                    server.setTVRemoteServer(true);
                }
                // A TV remote server is renamed only when its name is empty or still the default
                // module name, so a name the user chose is kept.
                if (server.isTVRemoteByAuto() && QCL_BoxServerUtil.isTASDevice() &&
                        (server.getName().isEmpty() || server.getName().equals(QCL_BoxServerUtil.TAS_DEFAULT_MODULENAME))) {
                    server.setName(strDisplayModelName);
                }
                // Each flag is true only for the exact string "1". Null, empty or any other value
                // gives false. configData is reset before each flag, so no value carries over.
                boolean configData = false;
                if (mAuthLoginResultInfo.getHomes() != null && !mAuthLoginResultInfo.getHomes().equals(""))
                    configData = (mAuthLoginResultInfo.getHomes().equals("1")) ? true : false;
                server.setUserHome(configData);
                configData = false;
                if (mAuthLoginResultInfo.getQsync() != null && !mAuthLoginResultInfo.getQsync().equals(""))
                    configData = (mAuthLoginResultInfo.getQsync().equals("1")) ? true : false;
                server.setQsyncFolderEnable(configData);

                configData = false;
                if (mAuthLoginResultInfo.getRecycle() != null && !mAuthLoginResultInfo.getRecycle().equals(""))
                    configData = (mAuthLoginResultInfo.getRecycle().equals("1")) ? true : false;
                server.setRecycle(configData);

                //Vlink
                if (server.getInternalHttpPort() <= 0 || server.getInternalHttpsPort() <= 0) {
                    if (vlinkController != null) {
                        server.setInternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getInternalPort());
                        server.setInternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort());
                    }
                }

                if (server.getExternalHttpPort() <= 0 || server.getExternalHttpsPort() <= 0) {
                    if (vlinkController != null) {
                        server.setExternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getExternalPort());
                        server.setExternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort());
                    }
                }

                // A known internal port is used directly. Otherwise a fallback is chosen only when
                // compareNASFWversion("4.0.0", ...) is non-negative and SSL is off, and in every
                // fallback case the system command is marked as failed.
                if (server.getInternalHttpPort() > 0) {
                    server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                } else {
                    if (CommonResource.compareNASFWversion("4.0.0", strFirmwareVersion) >= 0 && server.getSSL().equals("0")) {
                        if (currentIPInfoItem != null) {
                            // Connect types 4 and 5, and the loopback host, get the fixed SSL-off
                            // system port. Any other route reuses the port of this connection.
                            if (currentIPInfoItem.getConnectIPType() == 4 ||
                                    currentIPInfoItem.getConnectIPType() == 5)
                                server.setSystemPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                            else
                                server.setSystemPort(connectPort);
                        } else {
                            if (connectHost.equals("127.0.0.1"))
                                server.setSystemPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
                            else
                                server.setSystemPort(connectPort);
                        }
                    }
                    server.setSystemCmdProcessFailed(true);
                }

                // Same rule as the HTTP system port above, applied to the SSL port when SSL is on.
                if (server.getInternalHttpsPort() > 0) {
                    server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
                } else {
                    if (CommonResource.compareNASFWversion("4.0.0", strFirmwareVersion) >= 0 && server.getSSL().equals("1")) {
                        if (currentIPInfoItem != null) {
                            if (currentIPInfoItem.getConnectIPType() == 4 ||
                                    currentIPInfoItem.getConnectIPType() == 5)
                                server.setSystemSSLPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
                            else
                                server.setSystemSSLPort(connectPort);
                        } else {
                            if (connectHost.equals("127.0.0.1"))
                                server.setSystemSSLPort(QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
                            else
                                server.setSystemSSLPort(connectPort);
                        }
                    }
                    server.setSystemCmdProcessFailed(true);
                }

                // Only SSL servers have their unique ID added to the certificate whitelist.
                if (server.getSSL().equals("1"))
                    CertificateHelper.addWhiteList(server.getUniqueID());

                // The server's login-related list is cleared before the server is attached to the
                // new session.
                server.cleanLoginRelatedList();
                session.setServer(server);             //Set server-related parameters

                // Error code 0 and mSession are set only on this success path.
                loginCommandResultController.setErrorCode(0);

                DebugLog.log("QNAP----====Login SUCCESS===");
                DebugLog.log("QNAP----Login SUCCES session serverHost:" + session.getServerHost());

                mSession = session;
            }
        }

        return session;
    }

    /**
     * Collects cuid, firmware, model and display model from the system handle. A field is copied
     * only when non-empty, so empty values never overwrite. The system info is refreshed and
     * re-read only when QCL_HelperUtil still reports missing data.
     */
    private QCL_NASRelatedInfo updateRelatedNasInfo(QtsHttpCancelController httpCancelController) {

        QCL_NASRelatedInfo nasRelatedInfo = new QCL_NASRelatedInfo();

        QtsHttpSystem httpSystem = mHttpSystem;
        if (httpSystem != null) {
            if (!TextUtils.isEmpty(httpSystem.getCuid())) {
                nasRelatedInfo.setCuid(mHttpSystem.getCuid());
            }

            if (!TextUtils.isEmpty(httpSystem.getFWversion())) {
                nasRelatedInfo.setFwVersion(mHttpSystem.getFWversion());
            }

            if (!TextUtils.isEmpty(httpSystem.getModelName())) {
                nasRelatedInfo.setModelname(mHttpSystem.getModelName());
            }

            if (!TextUtils.isEmpty(httpSystem.getDisPlayModelName())) {
                nasRelatedInfo.setDisplayModelname(mHttpSystem.getDisPlayModelName());
            }
        }

        boolean needCallSysinfoReq = QCL_HelperUtil.needCallSysinfoReq(nasRelatedInfo);

        if (needCallSysinfoReq && mHttpServer != null) {
            mHttpServer.refreshSystemInfo("", httpCancelController);
            httpSystem = mHttpSystem;
            if (httpSystem != null) {
                if (!TextUtils.isEmpty(httpSystem.getCuid())) {
                    nasRelatedInfo.setCuid(mHttpSystem.getCuid());
                }
                if (!TextUtils.isEmpty(httpSystem.getFWversion())) {
                    nasRelatedInfo.setFwVersion(mHttpSystem.getFWversion());
                }
                if (!TextUtils.isEmpty(httpSystem.getModelName())) {
                    nasRelatedInfo.setModelname(mHttpSystem.getModelName());
                }
                if (!TextUtils.isEmpty(httpSystem.getDisPlayModelName())) {
                    nasRelatedInfo.setDisplayModelname(mHttpSystem.getDisPlayModelName());
                }
            }
        }

        return nasRelatedInfo;
    }

    /**
     * A null controller counts as not cancelled.
     */
    private boolean isCommandResultCanceled(QBW_CommandResultController loginCommandResultController) {
        return (loginCommandResultController != null && loginCommandResultController.isCancelled());
    }

    /**
     * Reports the connection address to the UI. Nothing is sent unless the address and adminPwd
     * are both non-empty. Any exception is swallowed, so a UI update never aborts the login.
     */
    private void updateLoginStatusToUI(QBW_LoginStatusListener loginStatusListener,
                                       String qmusicURL, String adminPwd,
                                       int connectTypeValue, int connectOption) {
        if (loginStatusListener != null && !TextUtils.isEmpty(qmusicURL) && !TextUtils.isEmpty(adminPwd) && loginStatusListener != null) {
            try {
                // Both cloud-link markers are treated as the loopback address.
                if (qmusicURL.equalsIgnoreCase("my_qnap_cloud_link") || qmusicURL.equalsIgnoreCase("my_qnap_cloud_link_retry"))
                    qmusicURL = "127.0.0.1";  //For myQNAPcloud link

                DebugLog.log("0916 ------------------------------");
                DebugLog.log("0916 addr : " + qmusicURL);
                DebugLog.log("0916 connectVersion : " + connectTypeValue);
                DebugLog.log("0916 connectType : " + connectOption);

                // For loopback, the connect-type text is shown instead of the address.
                String displayStr = (qmusicURL.equalsIgnoreCase("127.0.0.1")) ?
                        QCL_CloudLinkUtil.getConnectTypeDisplayString(connectTypeValue, connectOption) : qmusicURL;

                displayStr = QCL_BoxServerUtil.transferHostNameToIP(displayStr);
                DebugLog.log("0916 display : " + displayStr);

                loginStatusListener.notifyConnectionTypeChange(displayStr);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /* 2 step verification*/
    @Override
    public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController loginCommandResultController) {
        // Returns 1 when the mail was sent, -1 when the mail service is disabled, and 0 for any
        // other failure. The address and port come from the last connection recorded on the
        // controller. This call replaces mHttpServer.
        String qmusicURL = loginCommandResultController.getLastConnectionIP();
        String nasPort = loginCommandResultController.getLastConnectionPort();
        VlinkController1_1 vlinkController = loginCommandResultController.getVlinkController();
        int ret = 0;
        try {
            QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(qmusicURL, server);
            mHttpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, server, qmusicURL, nasPort, vlinkController);

            mHttpServer.send2StepEmergencyMail(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
            ret = 1;
        } catch (QtsHttp2StepMailFailedToSendException err) {
            DebugLog.log(err);
            err.printStackTrace();
        } catch (QtsHttp2StepMailFailedServiceDisabledException err) {
            DebugLog.log(err);
            err.printStackTrace();
            ret = -1;
        } catch (Exception err) {
            DebugLog.log(err);
            err.printStackTrace();
        }

        //For updating the emergency try count
        try {
            // This also replaces the shared static mHttpSystem.
            mHttpSystem = (QtsHttpSystem) mHttpServer.openSystem();

            if (mHttpSystem != null) {
                loginCommandResultController.setEmergencyTryCount(mHttpSystem.getEmergencyTryCount());
                loginCommandResultController.setEmergencyTryLimit(mHttpSystem.getEmergencyTryLimit());
            }

        } catch (Exception err) {
            DebugLog.log(err);
            err.printStackTrace();
        }

        return ret;
    }

    @Override
    public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController loginProgressDialog) {
        String questionStr = "";
        if (server != null) {
            QtsHttpServer httpServer;
            String qmusicURL = loginProgressDialog.getLastConnectionIP();
            String nasPort = loginProgressDialog.getLastConnectionPort();
            VlinkController1_1 vlinkController = loginProgressDialog.getVlinkController();
            try {
                QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(qmusicURL, server);
                httpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, server, qmusicURL, nasPort, vlinkController);
                questionStr = httpServer.get2StepSecurityQuestion(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController(), securityQuestionLanguageMapping());
            } catch (Exception err) {
                questionStr = "";
                DebugLog.log(err);
                err.printStackTrace();
            }
        }

        return questionStr;
    }



    @Override
    public QCL_Session loginWithSecurityLogin(QBW_AuthInfo qbw_authInfo, QBW_SecurityLoginInfo qbw_SecurityLoginInfo, QBW_CommandResultController loginCommandResultController) {
        return null;
    }

    @Override
    public boolean qsyncLogout(QCL_Session session, QBW_CommandResultController qbw_commandResultController) {
        return false;
    }

    @Override
    public int getQsyncSid(QCL_Session session, QBW_CommandResultController qbw_commandResultController) {
        return 0;
    }

    @Override
    public QBW_SecurityLoginInfo cancelSecurityLogin(int verifyCode, String transID, QCL_Server server, QBW_CommandResultController qbw_CommandResultController) {
        return null;
    }

    @Override
    public void updateQDKServerInfo(QCL_Session currentSession) {

    }

    @Override
    public QBW_SecurityLoginInfo startSecurityLogin(int ipType, QCL_Server server, QBW_CommandResultController qbw_CommandResultController) {
        return null;
    }

    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController loginCommandResultController) {
        return true;
    }

    /**
     * Each call interrupts the previous status thread and starts a new one. The new thread posts
     * mUpdateNetworkResults to mHandler, and nothing is posted while mHandler is null.
     */
    class NetworkStatusListener implements MusicStationAPI.StatusListener {

        @Override
        public void sendInformation(int nBtnID, int value) {
            if (mNetworkStatusThread != null)
                mNetworkStatusThread.interrupt();

            mNetworkStatusThread = new Thread() {

                @Override
                public void run() {
                    if (mHandler != null)
                        mHandler.post(mUpdateNetworkResults);
                }

            };
            mNetworkStatusThread.start();
        }

    }
}
