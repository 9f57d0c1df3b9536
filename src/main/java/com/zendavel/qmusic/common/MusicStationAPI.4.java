package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qmusic.R;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.qnapcomm.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.qnapcomm.base.wrapper.loginmanager.QBW_SessionManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.qnapcomm.base.wrapper.utility.QBW_NetworkUtil;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_IPInfoItem;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.login.QCL_NASRelatedInfo;
import com.qnapcomm.common.library.util.QCL_FirmwareParserUtil;
import com.qnapcomm.debugtools.DebugLog;
import java.util.HashMap;
import java.util.Locale;

/**
 * Authentication and Music Station request wrapper. The permission checks below read
 * mAuthLoginResultInfo, which is set only by a successful login, so they all return false before
 * that.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI{
    private static Context mContext;
    private QtsHttpServer mHttpServer;
    private QCL_Server mServer;
    private QCL_Session mSession = null;
    private QBW_CommandResultController mCommandResultController = null;
    private QtsHttpCancelController mCancelController = null;
    private ResultController mController = null;
    private static QtsHttpSystem mHttpSystem;
    private Handler mHandler = null;
    private int mRet;
    private NetworkStatusListener mNetworkStatusListener = null;
    private boolean mIsMusicRemoteMode = false;  // MusicRemote mode or not

    private Thread mGetSessionThread = null;
    private AuthLoginResultInfo mAuthLoginResultInfo;

    /**
     * Returns 0 on success, -1 when the network is unavailable or the reply status is not "1", and
     * -9 when there is no command controller.
     */
    public int setMusicRemoteVolume(int volumeIndex, String musicRomoteUUID) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) {
            return mRet;
        }
        long nStartTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult apiret = mController.setMusicRemoteVolume(mSession, musicRomoteUUID, mCommandResultController, volumeIndex);
            // Success requires the result data to be a map whose "status" value is exactly "1".
            if ( apiret != null && apiret.getResultData() != null && ((String)((HashMap) apiret.getResultData()).get("status")).equals("1")) {
                mRet = 0;
            }
        } else {
            // no command controller
            mRet = -9;
        }
        DebugLog.log("setMusicRemoteVolume() time: " + (System.currentTimeMillis() - nStartTime) + "ms ,result: " + mRet);
        return mRet;
    }
    /**
     * True for firmware passing the 4.1.0 check or for the user "admin". Otherwise it depends on
     * the playlist-manager flag being "1". Without a session an empty firmware string is checked.
     */
    public boolean canPublicPlaylistManager(){
        boolean isAdmin = false;
        if( mAuthLoginResultInfo != null ) {
            if( QCL_FirmwareParserUtil.validNASFWversion("4.1.0",(mSession != null) ? mSession.getServer().getFWversion() : "") ||
                (mServer != null && mServer.getUsername().equals("admin"))) {
                isAdmin = true;
            } else {
                isAdmin = mAuthLoginResultInfo.getPlaylistManager().equals("1");
            }
        }
        return isAdmin;
    }    
    /**
     * The user "admin" always passes; other users need the local-playback flag "1".
     */
    public boolean canMusicRemotePlayback() {
        boolean isAdmin = false;
        if( mAuthLoginResultInfo != null && mServer != null ) {
            isAdmin = mServer.getUsername().equals("admin") || (mAuthLoginResultInfo.getLocalPlayback().equals("1"));
        }
        return isAdmin;
    }
    public boolean canId3TagEditor() {
        boolean isAdmin = false;
        if( mAuthLoginResultInfo != null && mServer != null ) {
            isAdmin = mServer.getUsername().equals("admin") || (mAuthLoginResultInfo.getId3TagEditor().equals("1"));
        }
        return isAdmin;
    }
    public boolean canNetworkMediaPlayerPlayback() {
        boolean isAdmin = false;
        // 2: play via network media player
        if( mAuthLoginResultInfo != null && mServer != null && ( CommonResource.checkAPPVersionSupport(2, this) == 1 )) {
            isAdmin = mServer.getUsername().equals("admin") || (mAuthLoginResultInfo.getDlna().equals("1"));
        }
        return isAdmin;
    }
    public boolean canBluetoothPlayback() {
        boolean isAdmin = false;
        // 7: bluetooth playback
        if( mAuthLoginResultInfo != null && mServer != null && ( CommonResource.checkAPPVersionSupport(7, this) == 1 )) {
            isAdmin = mServer.getUsername().equals("admin") || (mAuthLoginResultInfo.getBluetooth().equals("1"));
        }
        return isAdmin;
    }
    public boolean canAdvTextSearch(){
        if( mAuthLoginResultInfo != null && ( QCL_FirmwareParserUtil.compareAPPversion("2.0", mAuthLoginResultInfo.getApiVersion()) >= 0) )
            return true;
        else
            return false;
    }
    /**
     * Same gate as canAdvTextSearch but against API version "2.1".
     */
    public boolean canAdvTextSearchAllRange() {        
        if( mAuthLoginResultInfo != null && ( QCL_FirmwareParserUtil.compareAPPversion("2.1", mAuthLoginResultInfo.getApiVersion()) >= 0) )
            return true;
        else
            return false;
    }
    public boolean canInternetRadio() {
        if( mAuthLoginResultInfo != null ) {
            return mAuthLoginResultInfo.getInternetRadio().equals("1");
        } else
            return false;
    }
    public boolean hasMediaStreamingAddOn() {
        if( mAuthLoginResultInfo != null ) {
            return mAuthLoginResultInfo.getQdmsEnable().equals("1");
        } else {
            return false;
        }
    }

    public void setMusicRemoteMode(boolean isMusicRemoteMode) {
        this.mIsMusicRemoteMode = isMusicRemoteMode;
    }

    /**
     * Starts at most one background session refresh at a time, but builds the URL from whatever
     * mSession holds right now. The refreshed session only takes effect on a later call, so while
     * mSession is still null this returns "" even though a refresh is running.
     */
    public String getPlayURL(QCL_AudioEntry audioEntry) {
        // refresh the session in the background
        if ( mGetSessionThread == null || !mGetSessionThread.isAlive()) {
            mGetSessionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // This runs on the worker thread and replaces mSession. The caller's thread
                    // may read the old or the new value.
                    mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
                }
            });
            mGetSessionThread.start();
        }
        String url;
        String linkid = audioEntry != null ? audioEntry.getLinkID() : "";
        String extension = audioEntry != null ? audioEntry.getExtension() : "";
        if ( audioEntry == null || mSession == null ) {
            return "";
        } else {
            // Radio entries are always requested with ext=mp3, whatever extension the entry
            // carries.
            if(audioEntry.getFileType().equals("radio")){
                extension = "mp3";
            }
            if (mSession.getSSL().equals("https://")) {
                url = "https://%s:%d/musicstation/api/as_get_file_api.php?sid=%s&f=%s&ext=%s&from=gphone&addcounts=1";
            } else {
                url = "http://%s:%d/musicstation/api/as_get_file_api.php?sid=%s&f=%s&ext=%s&from=gphone&addcounts=1";
            }
            return String.format(Locale.US, url, mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), linkid, extension);
        }
    }

    /**
     * Builds the same URL as getPlayURL but never refreshes the session. Returns "" when the entry
     * or the session is null.
     */
    public String getStreamingURL(QCL_AudioEntry audioEntry) {
        String url = "";
        String linkid = audioEntry != null ? audioEntry.getLinkID() : "";
        String extension = audioEntry != null ? audioEntry.getExtension() : "";

        if ( audioEntry != null && mSession != null ) {
            if(audioEntry.getFileType().equals("radio")){
                extension = "mp3";
            }
            if( mSession.getSSL().equals("https://")) {
                url = "https://%s:%d/musicstation/api/as_get_file_api.php?sid=%s&f=%s&ext=%s&from=gphone&addcounts=1";
            } else {
                url = "http://%s:%d/musicstation/api/as_get_file_api.php?sid=%s&f=%s&ext=%s&from=gphone&addcounts=1";
            }
            return String.format(Locale.US, url, mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), linkid, extension);
        }
        return url;
    }

    /**
     * Returns true without checking when the server needs no network check. When the network is
     * up, any pending mUpdateNetworkResults callback is removed. showMessage requires
     * mNetworkStatusListener to be set.
     */
    private boolean checkNetworkAvailable( boolean showMessage ){
        if ( !QBW_NetworkUtil.needCheckNetwork( mServer ) )
            return true;
        if ( !QBW_NetworkUtil.networkIsAvailable(mContext) ) {
            if (showMessage)
                mNetworkStatusListener.sendInformation(R.string.no_network, 1);
            return false;
        } else {
            if ( mHandler != null && mUpdateNetworkResults!= null) {
                mHandler.removeCallbacks(mUpdateNetworkResults);
            }
        }
        return true;
    }

    final Runnable mUpdateNetworkResults;
    @Override
    public QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController commandResult) {
        QCL_Session session = new QCL_Session();
        VlinkController1_1 vlinkController = authInfo.getVlinkController();
        QCL_Server currentServer = authInfo.getServer();
        QBW_LoginStatusListener loginStatusListener = authInfo.getLoginStatusListener();
        try {
            int connectType;
            int vlinkConnectType;
            String port;
            int iWaitSeconds;
            DebugLog.log("QNAP----login() IPInfoList size:" + authInfo.getIPInfoList().size());
            for(QCL_IPInfoItem ipInfoItem :authInfo.getIPInfoList()){
                if(isCommandResultCanceled(commandResult))
                    break;
                String connectAddr = ipInfoItem.getAddress().toLowerCase();
                if( TextUtils.isEmpty(connectAddr) )
                    continue;
                connectType = ipInfoItem.getConnectIPType();
                vlinkConnectType = ipInfoItem.getMyQNAPcloudLinkConnectType();

                DebugLog.log("QNAP----login() connectAddr:" + connectAddr);
                DebugLog.log("QNAP----login() connectType:" + connectType);
                port = ipInfoItem.getPort();
                // A port below 1 falls back to the server's stored port. A non-numeric port throws
                // here and ends up in the outer catch as error 2.
                if (Integer.valueOf(port) < 1) {
                    port = currentServer.getPort();
                }
                // connect type 5: myQNAPcloud URL
                if(!ipInfoItem.getOneTry()) {
                    // Skips addresses already tried for this server, unless the item is marked
                    // one-try or uses connect type 5.
                    if (currentServer.isAlreadyTry(connectAddr, port) && (connectType != 5)) {
                        commandResult.setContinueLogin(true);
                        continue;
                    }
                }
                if (commandResult != null && commandResult.isCancelled()) {
                    break;
                }
                int inLocalIP = 0;
                // Cloud-link placeholders are rewritten to loopback. inLocalIP becomes 6 for
                // connect type 5 and 5 otherwise, and is handed to updateLoginSuccessInfo.
                if (connectAddr.equals("my_qnap_cloud_link") || connectAddr.equals("my_qnap_cloud_link_retry")) {
                    connectAddr = "127.0.0.1";
                    if( connectType == 5 ){
                        inLocalIP = 6;
                    } else {
                        inLocalIP = 5;
                    }
                }
                updateLoginStatusToUI(loginStatusListener, connectAddr, port, ipInfoItem.getMyQNAPcloudLinkVersion(), vlinkConnectType);

                if(isCommandResultCanceled(commandResult))
                    break;
                String serverName = currentServer.getCuid();
                if(isCommandResultCanceled(commandResult))
                    break;
                // These are cleared so that a failed loginWithSystem leaves mHttpSystem null,
                // which the check after it relies on.
                mHttpSystem = null;
                mHttpServer = null;
                // Loopback connections get 120000 instead of 30000. The value is passed unchanged
                // to Authentication.
                if( connectAddr.equals("127.0.0.1") )
                    iWaitSeconds = 120000;
                else{
                    iWaitSeconds = 30000;
                }
                QtsHttpServerInfo serverInfo = CommonResource.generateQtsHttpServerInfo(connectAddr, currentServer.getName(), false, currentServer);
                mHttpServer = CommonResource.generateQtsHttpServer(mContext, serverInfo, currentServer ,connectAddr, port, vlinkController);

                String xForwardIP = CommonResource.getXForwardIp();
                if(isCommandResultCanceled(commandResult))
                    break;

                commandResult.setLastMyQNAPcloudLinkVersion(ipInfoItem.getMyQNAPcloudLinkVersion());
                commandResult.setLastMyQNAPcloudLinkConnectType(ipInfoItem.getMyQNAPcloudLinkConnectType());
                session.setMyQNAPcloudLinkVersion(ipInfoItem.getMyQNAPcloudLinkVersion());
                session.setMyQNAPcloudLinkConnectType(ipInfoItem.getMyQNAPcloudLinkConnectType());

                DebugLog.log("==== setRequest start ==");
                loginWithSystem(currentServer, connectAddr, connectType, false, mCancelController, commandResult);
                // The address is recorded as tried whether or not the system login succeeded.
                currentServer.addAlreadyTryAddress(ipInfoItem.getAddress(), port);
                commandResult.setLastConnectionIP(connectAddr);
                commandResult.setLastConnectionPort(port);
                // A null system object ends the whole login here; the remaining addresses are not
                // tried.
                if( mHttpSystem == null || isCommandResultCanceled(commandResult)) {
                    return session;
                }

                //getSystemInfo here
                String returnCUID = ipInfoItem.getCuid();
                QCL_NASRelatedInfo nasRelatedInfo = updateRelatedNasInfo(mCancelController);
                if (!TextUtils.isEmpty(nasRelatedInfo.getCuid())) {
                    returnCUID = nasRelatedInfo.getCuid();
                }
                String nomalizeFwVerStr = "";
                if (!TextUtils.isEmpty(nasRelatedInfo.getFwVersion())) {
                    nomalizeFwVerStr = nasRelatedInfo.getFwVersion();
                }
                String nomalizeModelName = "";
                if (!TextUtils.isEmpty(nasRelatedInfo.getModelname())) {
                    nomalizeModelName = nasRelatedInfo.getModelname();
                }
                String nomalizeDisplayModelName = "";
                if (!TextUtils.isEmpty(nasRelatedInfo.getDisplayModelname())) {
                    nomalizeDisplayModelName = nasRelatedInfo.getDisplayModelname();
                }
                boolean checkSameNAS = true;
                boolean sameNasConfirmed = false;
                // The same-NAS check fails only when both CUIDs are non-empty and differ. If
                // either one is empty, login goes on without confirmation.
                if (!TextUtils.isEmpty(serverName) && !TextUtils.isEmpty(returnCUID)) {
                    if (serverName.equalsIgnoreCase(returnCUID)) {
                        currentServer.setSameNasConfirmSuccess(true);
                        sameNasConfirmed = true;
                    } else {
                        checkSameNAS = false;
                    }
                }
                // SameNasCheckOK
                if (checkSameNAS) {
                    // Counts as local either for loopback or when the CUID matched.
                    boolean inLocalFlag = connectAddr.equals("127.0.0.1") || sameNasConfirmed;
                    String currentVersion = nomalizeFwVerStr;
                    // An empty firmware string skips the 4.0.0 minimum check. A firmware below it
                    // ends the login with error 11.
                    if (!currentVersion.isEmpty() && !QCL_FirmwareParserUtil.validNASFWversion("4.0.0", currentVersion)) {
                        if (commandResult != null) {
                            commandResult.setErrorCode(11);
                        }
                        DebugLog.log("====Login fail LOGIN_QMUSIC_FW_LIMIT===");
                        return session;
                    } else {
                        // remember user password or not
                        if (currentServer.getDoRememberPassword().equals("1")) {
                            if (!TextUtils.isEmpty(mHttpSystem.getQtoken()))
                                currentServer.setQtoken(mHttpSystem.getQtoken());
                        } else {
                            currentServer.setQtoken("");
                        }
                        commandResult.setQdkSystem(mHttpSystem);
                        DebugLog.log("==== setRequest start ==");
                        String status = "-1";
                        DebugLog.log("Authentication connectAddr: " + connectAddr + " port: "+port);
                        QTSHttpMusicAPIResult apiResult = null;
                        if (!connectAddr.equals("")) {

                            mController.setXForwardIp(xForwardIP);
                            mController.setSystemSid(mHttpSystem.getSid());
                            // The first attempt resolves the host name through
                            // transferHostNameToIP. The retries in the wait loop below pass
                            // connectAddr directly.
                            apiResult = mController.Authentication(QCL_BoxServerUtil.transferHostNameToIP(connectAddr), port, currentServer, iWaitSeconds, commandResult);
                            if (commandResult != null) {
                                DebugLog.log("Authentication ErrorCode: " + commandResult.getErrorCode());
                            }
                            // Each of these codes is remapped and ends the login: 102 with SSL "1"
                            // becomes 41, 112 becomes 129, and 89 becomes 2.
                            if( commandResult.getErrorCode() == 102 &&  currentServer.getSSL().equals("1") ){
                                commandResult.setErrorCode(41);
                                commandResult.setLastConnectionIP(connectAddr);
                                return session;
                            } else if( commandResult.getErrorCode() == 112 ){
                                DebugLog.log("==== setRequest start to get QtsHttpForceSSLRedirectException");
                                commandResult.setErrorCode(129);
                                commandResult.setLastConnectionIP(connectAddr);
                                return session;
                            }else if( commandResult.getErrorCode() == 89 ){
                                commandResult.setErrorCode(2);
                                return session;
                            }
                            // Code 103 removes the address from the tried list so a later login
                            // can use it again. Loopback then moves on to the next item, while
                            // other addresses fall through to the checks below.
                            if (commandResult.getErrorCode() == 103) {
                                currentServer.removeAlreadyTryAddress(ipInfoItem.getAddress());
                                if (connectAddr.equals("127.0.0.1"))
                                    continue;
                            }

                            boolean useNewAuth = false;
                            if (apiResult != null) {
                                // 81 is the code this method treats as authenticated; only then is
                                // the result data read as AuthLoginResultInfo.
                                if (commandResult.getErrorCode() == 81) {
                                    mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                                    status = mAuthLoginResultInfo.getStatus();
                                } else if (isLoginErrorCase(session, connectAddr, port, currentServer, apiResult, commandResult)) {
                                    if (commandResult.getErrorCode() == 63) {
                                        // wait for the station to be enabled
                                        DebugLog.log("LOGIN_WAITING_STATION_ENABLE");
                                        boolean isLoginSuccess = false;
                                        int stationRescanCount = 0;
                                        int rescanWaitTime = 2000;
                                        // Up to 45 attempts with 2000 ms between them, so roughly
                                        // 90 s plus request time. If every attempt fails the error
                                        // becomes 20. An interrupt is logged and the loop keeps
                                        // going.
                                        while (stationRescanCount < 45) {
                                            if( isCommandResultCanceled(commandResult) ) {
                                                return session;
                                            }
                                            mController.setSystemSid(mHttpSystem.getSid());
                                            apiResult = mController.Authentication(connectAddr, port, currentServer, iWaitSeconds, commandResult);
                                            if (commandResult.getErrorCode() == 81) {
                                                isLoginSuccess = true;
                                                break;
                                            }
                                            if( isCommandResultCanceled(commandResult) ) {
                                                return session;
                                            }
                                            try {
                                                Thread.sleep(rescanWaitTime);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            stationRescanCount++;
                                        }
                                        if( !isLoginSuccess ){
                                            if( commandResult != null ) {
                                                commandResult.setErrorCode(20);
                                            }
                                        }
                                        useNewAuth = isLoginSuccess;
                                    } else if( commandResult.getErrorCode() == 91 || commandResult.getErrorCode() == 97
                                            || ( currentServer.getSSL().equals("1") && commandResult.getErrorCode() == 88 ) ) {
                                        // Only admins get the package-status diagnosis; everyone
                                        // else gets error 21.
                                        String isAdmin = mHttpSystem.getIsAdmin();
                                        DebugLog.log("[QNAP]---====Login Failed isAdmin:"+isAdmin);
                                        if(isAdmin.equals("1")) {
                                            SYSAppCenterQPKGEntry QmusicQPKG;
                                            QmusicQPKG = getQpkgStatus(mCancelController, 2);
                                            if(QmusicQPKG != null) {
                                                // station status 2: install failed, 1: not enabled
                                                if(QmusicQPKG.isEnabled() == false && QmusicQPKG.isInstalled() == false){
                                                    commandResult.setStationStatus(2);
                                                }
                                                else if( QmusicQPKG.isEnabled() == false){
                                                    commandResult.setStationStatus(1);
                                                }
                                                // Later assignments override earlier ones. For
                                                // example, package status 2 with station status 1
                                                // first sets 98 and then 20; status 1 or 3 keeps 98.
                                                if(QmusicQPKG.getQpkgStatus()==1
                                                    || QmusicQPKG.getQpkgStatus()==3
                                                    || QmusicQPKG.getQpkgStatus()==2
                                                ){
                                                    commandResult.setErrorCode(98);
                                                }
                                                if(QmusicQPKG.getQpkgStatus()!=1 && QmusicQPKG.getQpkgStatus()!=3){
                                                    if(commandResult.getStationStatus() == 1){
                                                        commandResult.setErrorCode(20);
                                                    }else if(commandResult.getStationStatus() == 2){
                                                        commandResult.setErrorCode(37);
                                                    }
                                                }

                                                // Enabled, installed and package status 5 always
                                                // ends as error 2, overriding the codes set above.
                                                if( QmusicQPKG.isEnabled() == true && QmusicQPKG.isInstalled() == true && QmusicQPKG.getQpkgStatus() == 5 ){
                                                    commandResult.setErrorCode(2);
                                                }
                                            }
                                        } else{
                                            commandResult.setErrorCode(21);
                                        }
                                    } else if( commandResult.getErrorCode() == 113 ) {
                                        // Login continues only when checkSupportMMC returns true.
                                        useNewAuth = checkSupportMMC(apiResult, currentServer, currentVersion, commandResult);
                                    }
                                    // Any error case not recovered above returns the session
                                    // unchanged.
                                    if(!useNewAuth)
                                        return session;
                                }
                                if( commandResult.getErrorCode() != 81 ) {
                                    if (isCommandResultCanceled(commandResult)) {
                                        break;
                                    }
                                }else if( useNewAuth ){
                                    // After a successful retry the data comes from the retried
                                    // result, not the first one.
                                    mAuthLoginResultInfo = (AuthLoginResultInfo) apiResult.getResultData();
                                    status = mAuthLoginResultInfo.getStatus();
                                }
                            }
                        }
                        DebugLog.log("==== setRequest end ==");
                        // The first address that gets this far returns here, whatever the outcome
                        // of authentication; later addresses are not tried.
                        return updateLoginSuccessInfo(apiResult, status, nomalizeFwVerStr, nomalizeModelName, nomalizeDisplayModelName, returnCUID, currentServer, session,
                                connectAddr, port, inLocalIP, vlinkController, inLocalFlag, ipInfoItem, commandResult);

                    }
                } else {
                    // A CUID mismatch logs out the system session, clears both sids and sets error
                    // 12. The next address is tried only with auto-try enabled and no new IP set.
                    mHttpSystem.logout();
                    session.setSystemSid("");
                    session.setSid("");
                    commandResult.setErrorCode(12);
                    DebugLog.log("====Login fail:MAC0 error===");
                    if (authInfo.isAutoTryNextMethod() && commandResult.getNewIP().equals("")) {
                        continue;
                    } else {
                        return session;
                    }
                }
            }
        }catch (Exception e) {
            DebugLog.logE(e.toString());
            if (commandResult != null && !commandResult.isCancelled()) {
                commandResult.setErrorCode(2);
                commandResult.setContinueLogin(false);
            }
            if (loginStatusListener != null) {
                loginStatusListener.sendInformation("Login progress encounter unknow exception");
            }
        }
        return session;
    }

}
