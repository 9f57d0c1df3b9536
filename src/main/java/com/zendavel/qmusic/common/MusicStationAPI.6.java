package com.zendavel.qmusic.common;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.qmediacs.MCStatusResult;
import com.zendavel.qdk.qtshttpapi.musicstation.AuthLoginResultInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.QTSHttpMusicAPIResult;
import com.zendavel.qdk.qtshttpapi.musicstation.ResultController;
import com.zendavel.qdk.qtshttpapi.musicstation.ShareFolderInfo;
import com.zendavel.qdk.qtshttpapi.musicstation.VolumeInfo;
import com.qnapcomm.base.ui.activity.mmc.QBU_UserHomeFolderVolumePoolItem;
import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.common.library.datastruct.QCL_NASControlInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.util.QCL_FirmwareParserUtil;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Station setup and MMC helpers for the authentication flow. mRet holds the last call's outcome:
 * -1 is the default failure, 0 is success, and -9 means no ResultController was set.
 */
public class MusicStationAPI implements QBW_AuthenticationAPI{
    /**
     * This field is static, so every instance shares it. Each entry point reassigns it from
     * resultController before use, so the most recent caller's system is the one in effect.
     */
    private static QtsHttpSystem mHttpSystem = null;
    private static Context mContext = null;
    private ResultController mController;
    private int mRet;
    private AuthLoginResultInfo mAuthLoginResultInfo;
    private QCL_Session mSession;
    private QtsHttpCancelController mCancelController;

    @Override
    public boolean installStation(Object object, String nasPackage, QBW_CommandResultController resultController, Handler handler){
        mHttpSystem = (QtsHttpSystem)resultController.getQdkSystem();
        boolean result = false;
        boolean isMMCStatusChange = false;
        // MMC is checked only when the NAS firmware is at least 4.4.1. On older firmware, or when
        // the MMC entry cannot be read, the package is installed directly.
        if (mHttpSystem != null && QCL_FirmwareParserUtil.validNASFWversion("4.4.1", mHttpSystem.getFWversion())) {
            SYSAppCenterQPKGEntry qpkgEntry = getQpkgStatus(mCancelController, 10);
            if (qpkgEntry != null) {
                DebugLog.log("[QNAP]--- installStation MMC install status> " + qpkgEntry.isInstalled());
                if (!qpkgEntry.isInstalled()) {
                    if (!installMMC(object, nasPackage, resultController, handler)) {
                        return false;
                    }
                    isMMCStatusChange = true;
                }
                int MMCStatus = getMMCEnableStatus(resultController);
                // Any MMC status other than 6 triggers enableMMC. A failure there aborts the whole
                // install.
                if (6 != MMCStatus) {
                    isMMCStatusChange = true;
                    if (!enableMMC(object, resultController, handler)) {
                        return false;
                    }
                }
            }
        }

        try {
            result = installQPKG(resultController, handler, 2, nasPackage, 10);
            // The 10 second wait runs only when this call installed or enabled MMC. It runs after
            // installQPKG whether or not that succeeded.
            if (isMMCStatusChange) {
                Thread.sleep(10000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean enableMMC(Object object, QBW_CommandResultController resultController, Handler handler) {
        mHttpSystem = (QtsHttpSystem)resultController.getQdkSystem();
        boolean getResult = false;
        DebugLog.log("[QNAP]--- enableMMC()");

        try {
            if (mHttpSystem != null) {
                // Message 12 is sent before the request, so the handler is notified even if the
                // request fails.
                handler.sendEmptyMessage(12);
                MCStatusResult mcStatusResult = mHttpSystem.enableOrDisableMultimediaConsole(true, mCancelController);
                // Success requires the returned global info to report hf_enable == 1. A null
                // result or missing info counts as failure.
                if (mcStatusResult != null && mcStatusResult.getGlobalInfo() != null
                        && mcStatusResult.getGlobalInfo().getHf_enable() == 1) {
                    getResult = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.log("[QNAP]--- enableMMC() result: " + getResult);
        return getResult;
    }

    private boolean installQPKG(QBW_CommandResultController resultController, Handler handler, int qpkgType, String nasPackage, int installStatus){
        DebugLog.log("[QNAP]--- QPKG installStation() qpkgType: " + qpkgType);
        long beginTime = System.currentTimeMillis();
        boolean result = false;
        SYSAppCenterQPKGEntry qpkgEntry = null;
        mHttpSystem = (QtsHttpSystem)resultController.getQdkSystem();
        if(mHttpSystem != null) {
            try {
                // Install status 1 is reported before any request, so the UI shows a preparing
                // state even if the request then fails.
                resultController.setStationInstallStatus(1);
                DebugLog.log("installQPKG: preparing");
                qpkgEntry = new SYSAppCenterQPKGEntry();
                qpkgEntry.setQpkgType(qpkgType);
                qpkgEntry = mHttpSystem.getQPKGStatus(qpkgEntry, mCancelController);
                result = mHttpSystem.installQPKG(qpkgEntry, nasPackage, mCancelController);
            } catch (Exception e) {
                e.printStackTrace();
                if (resultController != null)
                    resultController.setErrorCode(146);
            }
            if(result){
                // A true result from installQPKG only means the request was accepted. Success is
                // reported only after polling sees status 5.
                result = false;
                try {
                    // The loop polls every 3 seconds until status 5, until the status leaves the
                    // set {0, 1, 2, 3}, until the network drops, or until an exception occurs.
                    while(true){
                        if(QCL_NetworkCheck.isNetworkAvailable(mContext)){
                            SYSAppCenterQPKGEntry currentEntry = mHttpSystem.getQPKGStatus(qpkgEntry, mCancelController);
                            int pkgStatus = currentEntry.getQpkgStatus();
                            DebugLog.log("[QNAP]---installQPKG() status: " + pkgStatus);
                            if(pkgStatus == 5){
                                // The home page is touched only for package type 2. A failure
                                // there is logged and does not change the successful result.
                                if(qpkgEntry.getQpkgType()==2) {
                                    try {
                                        String touchResult = mHttpSystem.touchStationHomePage(qpkgEntry, mCancelController);
                                        DebugLog.log("[QNAP]---installQPKG() touchResult() - " + touchResult);
                                    } catch (Exception e) {
                                        DebugLog.log("[QNAP]---installQPKG() touchStationHomePage() - " + e);
                                    }
                                }
                                result = true;
                                break;
                            }else{
                                switch (pkgStatus) {
                                    case 0:
                                        DebugLog.log("installQPKG: queue");
                                        resultController.setStationInstallStatus(2);
                                        break;

                                    case 1:
                                        DebugLog.log("installQPKG: download: " + currentEntry.getQpkgDownloadPercent() + "%");
                                        resultController.setStationInstallStatus(3);
                                        // A percent of -1 means the value is unknown, so the last
                                        // reported progress is kept.
                                        if (currentEntry.getQpkgDownloadPercent() != -1)
                                            resultController.setStationDownloadingProgress(currentEntry.getQpkgDownloadPercent());
                                        break;

                                    case 2:
                                        DebugLog.log("installQPKG: download complete");
                                        resultController.setStationInstallStatus(4);
                                        break;

                                    case 3:
                                        DebugLog.log("installQPKG: install: " + currentEntry.getQpkgInstallPercent() + "%");
                                        resultController.setStationInstallStatus(5);
                                        if (currentEntry.getQpkgInstallPercent() != -1)
                                            resultController.setStationInstallingProgress(currentEntry.getQpkgInstallPercent());
                                        break;

                                    default:
                                        DebugLog.log("installQPKG: unknown");
                                        resultController.setStationInstallStatus(0);
                                        // Status 4 with a known install percent is rewritten to 3
                                        // on currentEntry. This makes the exit check below keep
                                        // polling instead of stopping, and the caller sees it as
                                        // installing progress.
                                        if (pkgStatus == 4) {
                                            if (currentEntry.getQpkgInstallPercent() != -1) {
                                                currentEntry.setQpkgStatus(3);
                                                resultController.setStationInstallStatus(5);
                                                resultController.setStationInstallingProgress(currentEntry.getQpkgInstallPercent());
                                            }
                                        }
                                        break;
                                }
                            }

                            handler.sendEmptyMessage(installStatus);
                            Thread.sleep(3 * 1000);
                            DebugLog.log("installQPKG qpkg status:" + currentEntry.getQpkgStatus());
                            // After the 3 second sleep, the loop stops as soon as the status is
                            // outside 0 to 3. Status 5 is handled earlier, and an unknown status
                            // ends polling with result false.
                            if(currentEntry==null||(currentEntry.getQpkgStatus()!=1 && currentEntry.getQpkgStatus()!=3 && currentEntry.getQpkgStatus()!=0 && currentEntry.getQpkgStatus()!=2)){
                               break;
                            }
                        }else{
                            // If the network is unavailable during polling, error 145 is set and
                            // the loop stops with result still false.
                            resultController.setErrorCode(145);
                            break;
                        }
                    }
                } catch (Exception e) {
                    // a failure while polling ends the install check without setting an error code
                }
            }
        }else {
            if (resultController!=null)
                resultController.setErrorCode(146);
        }
        DebugLog.log("[QNAP]---installQPKG() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + result);
        return result;
    }

    @Override
    public boolean enableStation(Object object, QBW_CommandResultController resultController, Handler handler){
        boolean result = false;
        mHttpSystem = (QtsHttpSystem)resultController.getQdkSystem();
        SYSAppCenterQPKGEntry qpkgEntry = null;
        boolean needCheckMMC = false;
        if (mHttpSystem != null && QCL_FirmwareParserUtil.validNASFWversion("4.4.1", mHttpSystem.getFWversion())) {
            qpkgEntry = getQpkgStatus(mCancelController, 10);
            if (qpkgEntry != null) {
                DebugLog.log("[QNAP]--- enableStation MMC install status> " + qpkgEntry.isInstalled());
                if (!qpkgEntry.isInstalled()) {
                    if (!installMMC(object, "", resultController, handler)) {
                        return false;
                    }
                    needCheckMMC = true;
                }
                int MMCStatus = getMMCEnableStatus(resultController);
                if (6 != MMCStatus) {
                    needCheckMMC = true;
                    if (!enableMMC(object, resultController, handler)) {
                        return false;
                    }
                }
                // Message 13 is sent after the MMC steps whenever the MMC entry was read,
                // including when nothing needed to change.
                handler.sendEmptyMessage(13);
            }
        }


        DebugLog.log("[QNAP]---music station enableStation()");
        long beginTime = System.currentTimeMillis();

        mHttpSystem = (QtsHttpSystem)resultController.getQdkSystem();
        if(mHttpSystem != null) {
            try {
                qpkgEntry = new SYSAppCenterQPKGEntry();
                qpkgEntry.setQpkgType(2);
                // The station itself is package type 2. A thrown exception sets error 146 and
                // leaves result false.
                result = mHttpSystem.enableQPKG(qpkgEntry, mCancelController);
                if(result){
                    try {
                        String touchResult = mHttpSystem.touchStationHomePage(qpkgEntry, mCancelController);
                        DebugLog.log("[QNAP]---MusicStationEnable touchResult: "+touchResult);
                    } catch (Exception e) {
                        DebugLog.log("[QNAP]---MusicStationEnable touchStationHomePage() - " + e);
                    }
                }

                // The 10 second wait applies only when MMC was installed or enabled above.
                if (needCheckMMC) {
                    Thread.sleep(10000);
                }
            } catch (Exception e) {
                DebugLog.log("[QNAP]---Fail when enableStation() - " + e);
                e.printStackTrace();
                if (resultController != null)
                    resultController.setErrorCode(146);
            }
        }else {
            if (resultController!=null)
                resultController.setErrorCode(146);
        }
        // The follow-up login runs only after a successful enable with a QCL_NASControlInfo
        // target. If it fails, error 146 is set, but the method still returns true.
        if(result && object instanceof  QCL_NASControlInfo){
            if(!quickLoginUntilSuccess((QCL_NASControlInfo)object, 12, 5)){
                if (resultController!=null)
                    resultController.setErrorCode(146);
            }
        }
        DebugLog.log("[QNAP]---MusicStationEnable() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + result);
        return result;
    }

    /**
     * The firmware is taken from the argument, then from the login info's built-in version, then
     * from the server, in that order. The first non-empty value wins.
     */
    private boolean checkSupportMMC(QTSHttpMusicAPIResult result, QCL_Server server, String firmware, QBW_CommandResultController resultController) {
        boolean hasSupportMMC = false;
        mAuthLoginResultInfo = (AuthLoginResultInfo)result.getResultData();
        // Only the exact string "1" counts as admin.
        boolean isAdmin = mAuthLoginResultInfo.getIsAdmin().equals("1");
        DebugLog.log("[QNAP]---checkSupportMMC 1 firmwareVersion:" + firmware);
        if(TextUtils.isEmpty(firmware)){
            firmware = mAuthLoginResultInfo.getBuiltinFirmwareVersion();
        }
        DebugLog.log("[QNAP]---checkSupportMMC 2 firmwareVersion:" + firmware);
        if (TextUtils.isEmpty(firmware)&&server!=null&&!TextUtils.isEmpty(server.getFWversion())) {
            firmware = server.getFWversion();
        }
        DebugLog.log("[QNAP]---checkSupportMMC 3 firmwareVersion:" + firmware);
        int createShareNumbers = 0;
        if(!TextUtils.isEmpty(mAuthLoginResultInfo.getCreateShareFolder())) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value. An empty value
            // counts as 0.
            createShareNumbers = Integer.parseInt(mAuthLoginResultInfo.getCreateShareFolder());
        }
        // MMC support needs all of these: firmware 4.4.1 or later, a share folder count above 0,
        // and an admin user.
        if (!TextUtils.isEmpty(firmware) && QCL_FirmwareParserUtil.validNASFWversion("4.4.1", firmware) && createShareNumbers>0 && isAdmin) {
            hasSupportMMC = true;
        }
        DebugLog.log("[QNAP]---mAuthLoginResultInfo supportSetMMCSource:" +hasSupportMMC);
        // The error code is always overwritten, with 120 for no support and 81 for support, and
        // the admin flag is always set.
        if(!hasSupportMMC) resultController.setErrorCode(120);
        else resultController.setErrorCode(81);
        resultController.setAdminUser(isAdmin);
        return hasSupportMMC;
    }

    /**
     * Returns null when the network is unavailable, when no controller is set, or when the call
     * gives no data.
     */
    public ArrayList<ShareFolderInfo> getMMCShareFolder(QBW_CommandResultController resultController) {
        ArrayList<ShareFolderInfo> data = null;
        mRet = -1;
        if (!checkNetworkAvailable(true)) return null;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult mApiResult = mController.getShareFolderList(mSession, resultController);
            if (mApiResult != null) {
                if (mApiResult.getResultData() != null) {
                    data = (ArrayList<ShareFolderInfo>) mApiResult.getResultData();
                    mRet = 0;
                }
            }
        } else {
            mRet=-9;
        }
        DebugLog.log("getMMCShareFolder() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + mRet);
        return data;
    }

    public boolean setMMCStationSource(ArrayList<String> userSelectHomesList, QBW_CommandResultController resultController) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) return false;
        long beginTime = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            // One call is made per entry. mRet becomes 0 if any single call leaves error code 81,
            // and a later failure does not reset it.
            for(String userList : userSelectHomesList) {
                mController.setMMCSource(mSession, userList, resultController);
                if (resultController !=null && resultController.getErrorCode() == 81) {
                    mRet = 0;
                }
            }
            // With an empty list, the outcome depends only on the error code already held by
            // resultController.
            if(resultController !=null && resultController.getErrorCode() == 81) {
                mRet = 0;
            }
        } else {
            mRet=-9;
        }
        DebugLog.log("setMMCStationSource() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + mRet);
        return mRet == 0;
    }

    public boolean createShareFolder(String shareName, boolean createRandomString, int volumeIndex, QBW_CommandResultController resultController){
        mRet = -1;
        if (!checkNetworkAvailable(true)) return false;
        long beginTime = System.currentTimeMillis();

        if (mController != null) {
            checkSession();
            mController.createShareFolder(mSession,shareName,createRandomString,volumeIndex, resultController);
            // Success is judged only by error code 81 left by the controller call.
            if (resultController != null && resultController.getErrorCode() == 81) {
                mRet = 0;
            }
        } else {
            mRet=-9;
        }
        DebugLog.log("createShareFolder() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + mRet);
        return mRet == 0;
    }

    /**
     * Returns null only when the network is unavailable. Otherwise it returns a list, which is
     * empty on failure. Volumes are listed first, then pools.
     */
    public List<QBU_UserHomeFolderVolumePoolItem> getDiskVolumeList(QBW_CommandResultController resultController) {
        List<QBU_UserHomeFolderVolumePoolItem> data = new ArrayList<>();
        mRet = -1;
        if (!checkNetworkAvailable(true)) return null;
        long beginTime = System.currentTimeMillis();
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult mApiResult = mController.getVolumeList(mSession, resultController);
            if (mApiResult != null) {
                if (mApiResult.getResultData() != null && mApiResult.getResultData() instanceof VolumeInfo) {
                    VolumeInfo tempResult = (VolumeInfo)mApiResult.getResultData();
                    if(tempResult != null){
                        if(tempResult.getVolumeDetailArrayList() != null && tempResult.getVolumeDetailArrayList().size() > 0){
                            for(VolumeInfo.VolumeDetail volumeInfo : tempResult.getVolumeDetailArrayList()){
                                data.add(CommonResource.convertVolumeItem(volumeInfo));
                            }
                        }
                        if(tempResult.getPoolDetailArrayList() != null && tempResult.getPoolDetailArrayList().size() > 0) {
                            for(VolumeInfo.PoolDetail poolDetail : tempResult.getPoolDetailArrayList()){
                                data.add(CommonResource.convertPoolItem(poolDetail));
                            }
                        }
                    }
                    // mRet becomes 0 for any VolumeInfo result, even one with no volumes or pools.
                    mRet = 0;
                }
            }
        } else {
            mRet=-9;
        }
        DebugLog.log("getDiskVolumeList() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + mRet);
        return data;
    }

    public void updateMMCRelatedInfo(QBW_CommandResultController resultController) {
        mRet = -1;
        if (!checkNetworkAvailable(true)) return;
        long beginTime = System.currentTimeMillis();
        AuthLoginResultInfo authLoginResultInfos = null;
        if (mController != null) {
            checkSession();
            QTSHttpMusicAPIResult mApiResult = mController.getLoginInfo(mSession, resultController);
            if (mApiResult != null) {
                if (mApiResult.getResultData() != null && mApiResult.getResultData() instanceof AuthLoginResultInfo) {
                    authLoginResultInfos = (AuthLoginResultInfo)mApiResult.getResultData();
                    // The flags are cleared before being reapplied, so a feature missing from this
                    // login info ends up disabled.
                    CommonResource.resetUpdateMMCInfo();
                    // Only the exact string "1" enables a feature. Each enabled feature also marks
                    // the MMC info for update.
                    if(!TextUtils.isEmpty(authLoginResultInfos.getHomes())&&authLoginResultInfos.getHomes().equals("1")) {
                        CommonResource.setUserHomeEnabled(true);
                        CommonResource.setNeedUpdateMMCinfo(true);
                    }
                    if(!TextUtils.isEmpty(authLoginResultInfos.getQsync())&&authLoginResultInfos.getQsync().equals("1")) {
                        CommonResource.setQsyncEnabled(true);
                        CommonResource.setNeedUpdateMMCinfo(true);
                    }
                    mRet = 0;
                }
            }
        } else {
            mRet=-9;
        }
        DebugLog.log("updateMMCRelatedInfo() time: "
                + (System.currentTimeMillis() - beginTime) + "ms ,result: "
                + mRet);
    }

    @Override
    public boolean enableWebServer(Object object, QBW_CommandResultController resultController){
        DebugLog.log("[QNAP]---enableWebService()");
        // This method always returns false and sends no request.
        return false;
    }

    /**
     * Retries only while Authentication reports 91, 97 or 88, sleeping interval seconds between
     * tries. Any other code returns true at once. With retry 12 and interval 5, it gives up after
     * at most 60 seconds of sleeping and returns false. An interrupt also returns false.
     */
    private boolean quickLoginUntilSuccess(QCL_NASControlInfo nas, int retry, int interval){
        try {
            int loginErrorCode = 0;
            QBW_CommandResultController resultController = new QBW_CommandResultController();
            while(retry>0){
                // The controller is reset each round, so the error code read below comes only from
                // this attempt.
                resultController.reset();
                mController.Authentication(nas.getConnectionIp(), nas.getConnectionPort(), nas.getServer(), resultController);
                loginErrorCode = resultController.getErrorCode();
                if(loginErrorCode == 91 || loginErrorCode == 97 || loginErrorCode == 88){
                    Thread.sleep(interval*1000);
                }else{
                    DebugLog.log("[QNAP]---Fail when enableStation() - other error code:" + loginErrorCode);
                    return true;
                }
                retry--;
            }
        } catch (InterruptedException e1) {
            DebugLog.log("[QNAP]---Fail when enableStation() & quickLogin - " + e1);
            e1.printStackTrace();
        }

        return false;
    }

    /**
     * Returns an empty string until login info is set.
     */
    public String getApiVersion() {
        String apiVer = "";

        if(mAuthLoginResultInfo != null)
            apiVer = mAuthLoginResultInfo.getApiVersion();

        return apiVer;
    }

    public String getAppVersion() {

        String appVer = "";

        if(mAuthLoginResultInfo != null)
            appVer = mAuthLoginResultInfo.getAppVersion();

        return appVer;
    }

    /**
     * Returns -2 when no app version is known: no login info, a null version or an empty version.
     * Otherwise it returns the result of compareAPPversion.
     */
    public int checkAppVersion(String checkVerString) {

        int result = -2;
        String currentVer = "";

        if(mAuthLoginResultInfo != null)
            currentVer = mAuthLoginResultInfo.getAppVersion();

        if(currentVer != null) {
            if(currentVer.equals(""))
                return result;

            result = QCL_FirmwareParserUtil.compareAPPversion(checkVerString, currentVer);
        }

        return result;
    }

    /**
     * Returns -2 when no built-in firmware version is known. Otherwise it returns the result of
     * CommonResource.compareNASFWversion.
     */
    public int checkNasFwVersion(String checkVerString) {

        int result = -2;
        String currentVer = "";

        if(mAuthLoginResultInfo != null)
            currentVer = mAuthLoginResultInfo.getBuiltinFirmwareVersion();

        if(currentVer != null) {
            if(currentVer.equals(""))
                return result;

            result = CommonResource.compareNASFWversion(checkVerString, currentVer);
        }

        return result;
    }

    public void updateAuthLoginResultInfo(AuthLoginResultInfo mAuthLoginResultInfo){
        this.mAuthLoginResultInfo = mAuthLoginResultInfo;
    }
}
