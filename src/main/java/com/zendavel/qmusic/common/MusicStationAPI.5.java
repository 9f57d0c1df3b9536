package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAvailableAppEntry;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.StorageSnapshotsPoolInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qmusic.R;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.datastruct.QCL_VolumeInfo;
import com.qnapcomm.common.library.login.QCL_NASRelatedInfo;
import com.qnapcomm.common.library.util.QCL_FirmwareParserUtil;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Music Station login and session handling. The system handle and context are static, so all
 * instances share them, and each login or install-status query replaces the handle.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI {
    private static QtsHttpSystem mHttpSystem;
    private QCL_Session mSession = null;
    private ResultController mController = null;
    private AuthLoginResultInfo mAuthLoginResultInfo = null;
    private QtsHttpServer mHttpServer = null;
    private QtsHttpCancelController mCancelController = null;
    private static Context mContext;


    @Override
    public boolean logout(QCL_Session session, QBW_CommandResultController result) {
        long start = System.currentTimeMillis();
        boolean bDone = false;
        if (mController != null && mSession != null) {
            // Locks on the current session while all sessions for its server are removed.
            synchronized (mSession) {
                QBW_SessionManager.getSingletonObject().removeAllSession(mSession.getServer());
            }
        } else {
            // 82 is set when there is no controller or session.
            if (result != null)
                result.setErrorCode(82);
        }
        DebugLog.log("logout() time: " + (System.currentTimeMillis() - start) + "ms ,result: " + bDone);
        return bDone;
    }


    @Override
    public QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController result, int option) {
        QCL_Session session = new QCL_Session();
        QCL_Server server = authInfo.getServer();
        VlinkController1_1 remoteController = authInfo.getVlinkController();

        // Connects to the address and port recorded by the previous connection attempt.
        String domain = result.getLastConnectionIP();
        String port = result.getLastConnectionPort();
        boolean isSameNasConfirmSuccess = false;

        try {
            // Both cloud-link markers are replaced by the loopback address. That address later
            // selects the longer timeout and forces a local login.
            if (domain.equalsIgnoreCase("my_qnap_cloud_link") || domain.equalsIgnoreCase("my_qnap_cloud_link_retry")) {
                domain = "127.0.0.1";
            }

            // An empty domain skips the login and returns an empty session. A null domain throws
            // at the check above, is caught below and gives the same result.
            if (!domain.equals("")) {
                QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(domain, server);
                mHttpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, server, domain, port, remoteController);
                String xForwardIp = CommonResource.getXForwardIp();

                // Option 0 sends the security answer and 1 sends the code; any other value sends
                // no verification string.
                if (option == 0) {
                    mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER, result.getSecurityAnswer());
                } else if (option == 1) {
                    mHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, result.getSecurityCode());
                }

                try {
                    mHttpServer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
                    mHttpSystem = (QtsHttpSystem) mHttpServer.openSystem();
                    // Checked only after login and opening the system, so a cancel during those
                    // calls still leaves them done.
                    if (!isCommandResultCanceled(result)) {
                        String strCUID = server.getCuid();
                        String strNasCuid = "";
                        String fwVersion = "";
                        String modelName = "";
                        String displayModelName = "";
                        // Missing fields from the NAS stay as empty strings below, so an empty
                        // CUID skips the same-NAS check.
                        QCL_NASRelatedInfo nasRelatedInfo = updateRelatedNasInfo(mCancelController);

                        if (!TextUtils.isEmpty(nasRelatedInfo.getCuid())) {
                            strNasCuid = nasRelatedInfo.getCuid();
                        }
                        if (!TextUtils.isEmpty(nasRelatedInfo.getFwVersion())) {
                            fwVersion = nasRelatedInfo.getFwVersion();
                        }
                        if (!TextUtils.isEmpty(nasRelatedInfo.getModelname())) {
                            modelName = nasRelatedInfo.getModelname();
                        }
                        if (!TextUtils.isEmpty(nasRelatedInfo.getDisplayModelname())) {
                            displayModelName = nasRelatedInfo.getDisplayModelname();
                        }
                        DebugLog.log("login strNasCuid:" + strNasCuid);
                        DebugLog.log("login firmwareVersion:" + fwVersion);
                        DebugLog.log("login modelName:" + modelName);
                        DebugLog.log("login displayModelName:" + displayModelName);

                        boolean isCuidMismatch = false;
                        if (TextUtils.isEmpty(strCUID) || TextUtils.isEmpty(strNasCuid)) {
                            // Nothing to compare, so the login goes on without confirming the NAS
                            isSameNasConfirmSuccess = false;
                        } else {
                            if (strCUID.equalsIgnoreCase(strNasCuid)) {
                                server.setSameNasConfirmSuccess(true);
                                isSameNasConfirmSuccess = true;
                            } else {
                                isSameNasConfirmSuccess = false;
                                isCuidMismatch = true;
                            }
                        }

                        boolean isLocalLogin = isSameNasConfirmSuccess;

                        // On a CUID mismatch the opened system session is logged out and both sids
                        // are cleared before returning, so no half-open session is left.
                        if (isCuidMismatch) {
                            if (mHttpSystem != null) {
                                mHttpSystem.logout();
                            }
                            session.setSystemSid("");
                            session.setSid("");
                            result.setErrorCode(12);//MAC0 error
                            DebugLog.log("====Login fail:MAC0 error===");
                            return session;
                        }

                        // A loopback connection counts as local even when the CUID could not be
                        // confirmed.
                        if (domain.equals("127.0.0.1")) {
                            isLocalLogin = true;
                        }

                        // Firmware that fails the check against 4.0.0 is logged out and rejected
                        // with 11 before any station authentication.
                        if (!QCL_FirmwareParserUtil.validNASFWversion("4.0.0", fwVersion)) {
                            logout(session, result);
                            if (result != null) {
                                result.setErrorCode(11);
                            }
                            DebugLog.log("====Login fail LOGIN_Qphoto FW_LIMIT===");
                            return session;
                        }
                        if (result == null || !result.isCancelled()) {

                            String strSid = mHttpSystem.getQtoken();

                            result.setQdkSystem(mHttpSystem);

                            // With remember-password on, an empty token leaves any stored token in
                            // place; with it off, the stored token is always cleared.
                            if (server.getDoRememberPassword().equals("1")) {
                                if (!TextUtils.isEmpty(strSid)) {
                                    server.setQtoken(strSid);
                                }
                            } else {
                                server.setQtoken("");
                            }

                            boolean isAuthPassed = false;
                            DebugLog.log("==== setRequest start ==");

                            // 30,000 ms for direct connections and 120,000 ms through the loopback
                            // address.
                            int nTimeOut = 30000;//timeout for login sid ,30s
                            String strStatus = "-1";

                            if (domain.equals("127.0.0.1")) {
                                nTimeOut = 120000;
                            } else {
                                nTimeOut = 30000;
                            }
                            mController.setXForwardIp(xForwardIp);
                            mController.setSystemSid(mHttpSystem.getSid());
                            // Only this first attempt resolves the host name to an IP; the retries
                            // in the loop below pass the domain as given.
                            QTSHttpMusicAPIResult data = mController.Authentication(QCL_BoxServerUtil.transferHostNameToIP(domain), port, server, nTimeOut, result);

                            if (result != null) {
                                DebugLog.log("Authentication ErrorCode: " + result.getErrorCode());
                            }

                            // Code 102 maps to 41 only when the server uses SSL; without SSL it
                            // falls through with 102 unchanged. Code 103 also falls through
                            // unchanged.
                            if (result.getErrorCode() == 102) {
                                if (server.getSSL().equals("1")) {
                                    result.setErrorCode(41);
                                    result.setLastConnectionIP(domain);
                                    return session;
                                }
                            } else if (result.getErrorCode() == 103) {
                            } else if (result.getErrorCode() == 112) {
                                DebugLog.log("==== setRequest start to get QtsHttpForceSSLRedirectException");
                                result.setErrorCode(129);
                                result.setLastConnectionIP(domain);
                                return session;
                            }

                            if (data != null) {
                                // 81 means authentication passed on the first try.
                                if (result.getErrorCode() == 81) {
                                    mAuthLoginResultInfo = (AuthLoginResultInfo) data.getResultData();
                                    strStatus = mAuthLoginResultInfo.getStatus();
                                } else {
                                    // isLoginErrorCase decides whether the error branches below
                                    // handle this response.
                                    boolean flag = isLoginErrorCase(session, domain, port, server, data, result);
                                    if (flag) {
                                        if (result.getErrorCode() == 63) {
                                            // Retries authentication up to 45 times with a 2000 ms
                                            // pause, so this can sleep for up to 90,000 ms, plus
                                            // each request's own timeout. Cancellation is checked
                                            // before and after every attempt.
                                            for (int i = 0; i < 45; i++) {
                                                if (isCommandResultCanceled(result))
                                                    return session;

                                                data = mController.Authentication(domain, port, server, nTimeOut, result);

                                                if (result.getErrorCode() == 81) {
                                                    isAuthPassed = true;
                                                    break;
                                                }

                                                if (isCommandResultCanceled(result))
                                                    return session;

                                                try {
                                                    Thread.sleep(2000);
                                                } catch (InterruptedException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }

                                            // 45 attempts without 81 end with 20.
                                            if (!isAuthPassed) {
                                                if (result != null)
                                                    result.setErrorCode(20);
                                            }

                                        } else if (result.getErrorCode() == 91 || result.getErrorCode() == 97 || (server.getSSL().equals("1") && result.getErrorCode() == 88)) {
                                            // Only an admin account queries the station package
                                            // (type 2); other accounts get 21.
                                            if (mHttpSystem != null) {
                                                String strIsAdmin = mHttpSystem.getIsAdmin();
                                                DebugLog.log("[QNAP]---====Login Failed isAdmin:" + strIsAdmin);
                                                if (strIsAdmin.equals("1")) {
                                                    SYSAppCenterQPKGEntry qpkgStatus = getQpkgStatus(mCancelController, 2);
                                                    if (qpkgStatus != null) {
                                                        if (!qpkgStatus.isEnabled() && !qpkgStatus.isInstalled()) {
                                                            result.setStationStatus(2);
                                                        } else if (!qpkgStatus.isEnabled()) {
                                                            result.setStationStatus(1);
                                                        }

                                                        // Later assignments overwrite earlier ones, so the
                                                        // order of these checks decides the final code. For
                                                        // example, status 2 with a station that is not
                                                        // installed first sets 98, then 37; statuses 1 and 3
                                                        // keep 98.
                                                        int statusQpkg = qpkgStatus.getQpkgStatus();
                                                        if (statusQpkg == 1 || statusQpkg == 3 || statusQpkg == 2) {
                                                            result.setErrorCode(98);//update
                                                        }

                                                        if (statusQpkg != 1 && statusQpkg != 3) {
                                                            if (result.getStationStatus() == 1) {
                                                                result.setErrorCode(20);//ERROR_STATION_NOT_ENABLE
                                                            } else if (result.getStationStatus() == 2) {
                                                                result.setErrorCode(37);//ERROR_STATION_NOT_INSTALL
                                                            }
                                                        }

                                                        // Enabled, installed and status 5 overrides any
                                                        // earlier code with 2.
                                                        if (qpkgStatus.isEnabled() && qpkgStatus.isInstalled() && statusQpkg == 5) {
                                                            result.setErrorCode(2);//ERROR
                                                        }
                                                    }
                                                } else {
                                                    result.setErrorCode(21);//admin authority
                                                }
                                            }
                                        } else if ((result.getErrorCode() == 113)) {
                                            // For 113 the outcome depends entirely on
                                            // checkSupportMMC.
                                            isAuthPassed = checkSupportMMC(data, server, fwVersion, result);
                                        }

                                        // Every error branch that did not set isAuthPassed ends
                                        // here with an empty session, leaving its error code in
                                        // result.
                                        if (!isAuthPassed) {
                                            return session;
                                        }
                                    }
                                }

                                if (result.getErrorCode() != 81) {
                                    if (isCommandResultCanceled(result))
                                        return session;
                                } else {
                                    // After a successful retry, the status is read from the latest
                                    // response.
                                    if (isAuthPassed) {
                                        mAuthLoginResultInfo = (AuthLoginResultInfo) data.getResultData();
                                        strStatus = mAuthLoginResultInfo.getStatus();
                                    }
                                }
                            }


                            // Also reached when data is null or when isLoginErrorCase returned
                            // false; strStatus then stays "-1".
                            return updateLoginSuccessInfo(data, strStatus, fwVersion, modelName, displayModelName, strNasCuid, server, session, domain, port, 0, remoteController, isLocalLogin, null, result);
                        }
                    }
                } catch (QtsHttpNeedTwoStepException e) {
                    result.setErrorCode(49);
                    result.setLostPhone(e.getLostPhone());
                    result.setEmergencyTryCount(Integer.toString(e.getEmergencyTryCount()));
                    result.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
                    return session;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return session;
    }

    @Override
    public boolean verify(QCL_Session session, QBW_CommandResultController result) {
        long start = System.currentTimeMillis();
        boolean bResult;

        try {
            String tempurl;
            if (session.getSSL().equals("https://")) {
                tempurl = "https";
            } else {
                tempurl = "http";
            }

            // The scheme follows the session's SSL prefix. The response only matters through its
            // side effects on result, and any exception here still lets the sid check below run.
            String destUrl = String.format(tempurl + "://%s:%s/cgi-bin/authLogin.cgi?sid=%s", session.getServerHost(), session.getPortInt(), session.getSystemSid());

            // The session id is masked in the log
            DebugLog.log("[QNAP]---  destUrl: " + String.format(tempurl + "://%s:%s/cgi-bin/authLogin.cgi?sid=%s", session.getServerHost(), session.getPortInt(), "***"));
            CommonResource.getRequest(destUrl, session, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mController != null) {
            bResult = mController.verifySIDValid(session, result);
            // Retry once after a short wait
            if (result.getErrorCode() == 103)
            {
                try {
                    Thread.sleep(1000);
                    bResult = mController.verifySIDValid(session, result);
                } catch (InterruptedException e) {
                }
            }
        } else {
            bResult = false;
            if (result != null)
                result.setErrorCode(82);
        }
        start = System.currentTimeMillis();
        return bResult;
    }

    @Override
    public int getStationInstallStatus(QBW_CommandResultController result) {
        int ret_status = -1;
        DebugLog.log("[QNAP]---music station getStationInstallStatus()");
        // Replaces the shared static system with the one stored by the last login.
        mHttpSystem = (QtsHttpSystem) result.getQdkSystem();

        if (mHttpSystem != null) {
            SYSAppCenterQPKGEntry entry = null;
            try {
                entry = new SYSAppCenterQPKGEntry();
                entry.setQpkgType(2);
                entry = mHttpSystem.getQPKGStatus(entry, mCancelController);
                if (entry != null) {
                    try {
                        if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                            // Queried a second time only when the network is available; otherwise
                            // 145 is set and -1 returned.
                            entry = mHttpSystem.getQPKGStatus(entry, mCancelController);
                            int status = entry.getQpkgStatus();
                            // Maps package status to install status: 0→2, 1→3, 2→4, 3→5, anything
                            // else→0. A percentage of -1 leaves the previous progress value
                            // unchanged.
                            switch (status) {
                                case 0:
                                    DebugLog.log("getStationInstallStatus: queue");
                                    result.setStationInstallStatus(2);
                                    break;
                                case 1:
                                    DebugLog.log("getStationInstallStatus: download: " + entry.getQpkgDownloadPercent() + "%");
                                    result.setStationInstallStatus(3);
                                    if (entry.getQpkgDownloadPercent() != -1) {
                                        result.setStationDownloadingProgress(entry.getQpkgDownloadPercent());
                                    }
                                    break;
                                case 2://download complete
                                    DebugLog.log("getStationInstallStatus: download complete");
                                    result.setStationInstallStatus(4);
                                    break;
                                case 3://install progress.
                                    DebugLog.log("getStationInstallStatus: install: " + entry.getQpkgInstallPercent() + "%");
                                    result.setStationInstallStatus(5);
                                    if (entry.getQpkgInstallPercent() != -1) {
                                        result.setStationInstallingProgress(entry.getQpkgInstallPercent());
                                    }
                                    break;
                                default:
                                    DebugLog.log("getStationInstallStatus: unknown");
                                    result.setStationInstallStatus(0);
                                    break;
                            }
                            DebugLog.log("[QNAP]---music station getStationInstallStatus() status: " + entry.getQpkgStatus());
                            // Returns the raw package status, or -1 when it could not be read.
                            ret_status = entry.getQpkgStatus();
                        } else {
                            result.setErrorCode(145);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 146 covers both a missing system and a failed query.
                if (result != null)
                    result.setErrorCode(146);
            }
        } else {
            if (result != null)
                result.setErrorCode(146);
        }
        return ret_status;
    }

    @Override
    public boolean isInstallStationVolumeSelectable(QBW_CommandResultController result) {
        DebugLog.log("[QNAP]---music station getVolumeForInstallStation()");
        int count = 0;

        // Volume selection is offered only on HAL systems.
        if (mHttpSystem != null && mHttpSystem.getSystemInfo().isHAL()) {
            try {
                ArrayList<SYSAvailableAppEntry> available_app_list = mHttpSystem.getAvailableAppsList(mCancelController);

                for (int i = 0; i < available_app_list.size(); i++) {
                    // A MusicStation entry must allow selection (1 or 3), otherwise this returns
                    // false; if the app is not listed at all, the check is skipped.
                    if (available_app_list.get(i).getQpkgName().equalsIgnoreCase("MusicStation")) {
                        if (available_app_list.get(i).getInstallToVolumeSelectable() == 1 || available_app_list.get(i).getInstallToVolumeSelectable() == 3) {
                            break;
                        } else {
                            return false;
                        }
                    }
                }

                if (mHttpSystem.isZfsSupport()) {
                    ArrayList<StorageSnapshotsPoolInfo> poolInfoList = mHttpSystem.getStorageSnapshotsPoolInfoList(mCancelController);
                    if (poolInfoList != null) {
                        for (StorageSnapshotsPoolInfo poolInfo : poolInfoList) {
                            QCL_VolumeInfo volumeInfo = new QCL_VolumeInfo(true);
                            String string = "";
                            // If the string lookup throws, the pool is still listed with an empty
                            // label.
                            try {
                                string = mContext.getString(R.string.storage_pool) + " :" + poolInfo.getPoolID();
                            } catch (Exception e) {
                            }
                            volumeInfo.setVolumeLabel(string);
                            volumeInfo.setVolumeNumber(poolInfo.getPoolID());
                            result.setVolumeInfoArrayList(volumeInfo);
                            count++;
                        }
                    }
                } else {
                    ArrayList<SYSVolumeInfo> volumeInfoList = mHttpSystem.getVolumeInfo(mCancelController);
                    // A single volume never counts; only volumes with a non-negative status are
                    // added.
                    if (volumeInfoList != null && volumeInfoList.size() > 1) {
                        for (int i = 0; i < volumeInfoList.size(); i++) {
                            if (volumeInfoList.get(i).getVolumeStatus() >= 0) {
                                QCL_VolumeInfo volumeInfo = new QCL_VolumeInfo();
                                volumeInfo.setVolumeLabel(volumeInfoList.get(i).getVolumeLabel());
                                volumeInfo.setVolumeNumber(volumeInfoList.get(i).getVolumeNumber());

                                result.setVolumeInfoArrayList(volumeInfo);
                                count++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        // True only when more than one pool or volume was passed to result.
        return (count > 1);
    }

    private boolean installMMC(Object serverObj, String fwFullVersion, QBW_CommandResultController result, Handler installHandler) {
        return installQPKG(result, installHandler, 10, "", 11);
    }

}
