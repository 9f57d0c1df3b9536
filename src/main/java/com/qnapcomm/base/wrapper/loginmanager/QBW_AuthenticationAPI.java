package com.qnapcomm.base.wrapper.loginmanager;

import android.os.Handler;

import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;

/**
 * The sign-in engine of one NAS service, handed to QBW_SessionManager through
 * QBW_SessionManagerConfiguration. Every call reports its outcome through the error code of the
 * QBW_CommandResultController it is given (0 when a sign-in succeeded) and stops early once that
 * controller is cancelled.
 */
public interface QBW_AuthenticationAPI {

    /**
     * Signs in through the addresses of authInfo.getIPInfoList(), in their order. Returns the new
     * session on success (error code 0, non-empty sid); otherwise a session with an empty sid and
     * the reason in the error code (e.g. 3/144 bad account, 41 SSL certificate, 49/135 two-step
     * verification, 129 forced SSL redirect with the redirect address and port set).
     */
    QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController commandResult);

    boolean logout(QCL_Session session, QBW_CommandResultController result);

    /**
     * Signs in again at the last address tried, sending the security answer (option 0) or the
     * security code (option 1) kept in the controller.
     */
    QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController result, int option);

    /**
     * True when the session is still accepted by the NAS.
     */
    boolean verify(QCL_Session session, QBW_CommandResultController result);

    int getStationInstallStatus(QBW_CommandResultController result);

    boolean isInstallStationVolumeSelectable(QBW_CommandResultController result);

    boolean installStation(Object object, String nasPackage, QBW_CommandResultController resultController, Handler handler);

    boolean enableStation(Object object, QBW_CommandResultController resultController, Handler handler);

    boolean enableWebServer(Object object, QBW_CommandResultController resultController);

    int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController loginCommandResultController);

    String getSecurityQuestion(QCL_Server server, QBW_CommandResultController loginProgressDialog);

    QCL_Session loginWithSecurityLogin(QBW_AuthInfo authInfo, QBW_SecurityLoginInfo securityLoginInfo, QBW_CommandResultController loginCommandResultController);

    boolean qsyncLogout(QCL_Session session, QBW_CommandResultController commandResultController);

    int getQsyncSid(QCL_Session session, QBW_CommandResultController commandResultController);

    QBW_SecurityLoginInfo cancelSecurityLogin(int verifyCode, String transID, QCL_Server server, QBW_CommandResultController commandResultController);

    void updateQDKServerInfo(QCL_Session currentSession);

    QBW_SecurityLoginInfo startSecurityLogin(int ipType, QCL_Server server, QBW_CommandResultController commandResultController);

    /**
     * True when the NAS service behind the session is installed and enabled.
     */
    boolean validateStationStatus(QCL_Session session, QBW_CommandResultController loginCommandResultController);
}
