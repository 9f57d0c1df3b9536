package com.zendavel.qdk.qtshttp.system;

import android.text.TextUtils;

import com.qnapcomm.common.library.util.QCL_CommonFunctions;
import com.qnapcomm.common.library.util.QCL_JacksonUtil;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.qmediacs.MCStatusResult;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.StorageSnapshotsPoolInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zendavel.qdk.qtshttp.system.HTTPRequestConfig.*;

/**
 * The NAS system a QtsHttpServer signed in to: what the sign-in told (session id, remembered
 * token, admin flag, firmware, model, CUID) and the system requests made with that session (app
 * center, volumes, pools, multimedia console, sign-out). Every reply is XML with
 * &lt;authPassed&gt;1&lt;/authPassed&gt; while the session is valid; a request whose session the
 * NAS no longer knows throws QtsHttpAuthorizationFailedException, a transport failure the
 * exception QtsHttpResponse names.
 */
public class QtsHttpSystem {

    // the system requests HTTPRequestConfig has no template for
    private static final String COMMAND_SYSTEM_LOGOUT = "://%s:%s/cgi-bin/authLogin.cgi?logout=1&sid=%s";
    private static final String COMMAND_SYSTEM_GET_POOL_INFO = "://%s:%s/cgi-bin/disk/disk_manage.cgi?store=poolInfo&func=extra_get&Pool_Info=1&sid=%s";
    private static final String COMMAND_MC_GET_STATUS = "://%s:%s/cgi-bin/qmediacs/mcRequest.cgi?func=get_status&sid=%s";
    private static final String COMMAND_MC_SET_STATUS = "://%s:%s/cgi-bin/qmediacs/mcRequest.cgi?func=set_status&hf_enable=%d&sid=%s";

    // app-center package types the program asks about
    private static final int QPKG_TYPE_MUSIC_STATION = 2;
    private static final int QPKG_TYPE_MULTIMEDIA_CONSOLE = 10;

    private final QtsHttpSession mSession;
    private final SYSSystemInfo mSystemInfo = new SYSSystemInfo();
    private String mIsAdmin = "0";
    private String mFWversion = "";
    private String mModelName = "";
    private String mDisPlayModelName = "";
    private String mCuid = "";
    private boolean mZfsSupport = false;
    private String mEmergencyTryCount = "0";
    private String mEmergencyTryLimit = "0";

    public QtsHttpSystem(QtsHttpSession session) {
        mSession = session;
    }

    /**
     * Takes what a sign-in, system-info or 2-step reply of authLogin.cgi tells; a tag the reply
     * lacks leaves the value as it was.
     */
    public void updateInfo(QCL_CommonFunctions reply) {
        String value = reply.getTagValue("sid");
        if (!value.isEmpty()) {
            mSession.setSystemSid(value);
        }
        value = reply.getTagValue("qtoken");
        if (!value.isEmpty()) {
            mSession.setQtoken(value);
        }
        value = reply.getTagValue("isAdmin");
        if (!value.isEmpty()) {
            mIsAdmin = value;
        }
        value = reply.getTagValue(SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_VERSION);
        if (!value.isEmpty()) {
            mFWversion = value;
        }
        value = reply.getTagValue(SYSTEM_SYSTEMINFO_RETURNKEY_MODEL_NAME);
        if (!value.isEmpty()) {
            mModelName = value;
        }
        value = reply.getTagValue(SYSTEM_SYSTEMINFO_RETURNKEY_DISPLAY_MODEL_NAME);
        if (!value.isEmpty()) {
            mDisPlayModelName = value;
        }
        value = reply.getTagValue("cuid");
        if (!value.isEmpty()) {
            mCuid = value;
        }
        value = reply.getTagValue("hal");
        if (!value.isEmpty()) {
            mSystemInfo.setHAL(value.equals("1"));
        }
        value = reply.getTagValue("zfs");
        if (!value.isEmpty()) {
            mZfsSupport = value.equals("1");
        }
        value = reply.getTagValue("emergency_try_count");
        if (!value.isEmpty()) {
            mEmergencyTryCount = value;
        }
        value = reply.getTagValue("emergency_try_limit");
        if (!value.isEmpty()) {
            mEmergencyTryLimit = value;
        }
    }

    public String getSid() {
        return mSession.getSystemSid();
    }

    public String getQtoken() {
        return mSession.getQtoken();
    }

    /**
     * "1" when the signed-in account is an administrator, else "0".
     */
    public String getIsAdmin() {
        return mIsAdmin;
    }

    public String getFWversion() {
        return mFWversion;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getDisPlayModelName() {
        return mDisPlayModelName;
    }

    public String getCuid() {
        return mCuid;
    }

    public String getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public String getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }

    public SYSSystemInfo getSystemInfo() {
        return mSystemInfo;
    }

    /**
     * The NAS keeps its volumes in pools of its own kind: apps are installed to a pool.
     */
    public boolean isZfsSupport() {
        return mZfsSupport;
    }

    /**
     * Ends the system session on the NAS. A failure is only logged: the session is given up
     * either way.
     */
    public void logout() {
        if (TextUtils.isEmpty(mSession.getSystemSid())) {
            return;
        }
        try {
            QtsHttpConnection.setRequest(mSession, mSession.buildUrl(COMMAND_SYSTEM_LOGOUT, mSession.getSystemSid()),
                    new QtsHttpCancelController());
        } catch (Exception e) {
            DebugLog.log(e);
        }
        mSession.setSystemSid("");
    }

    /**
     * The apps the app center offers (action=getRemoteRSS): &lt;item&gt; elements with
     * internalName, location and volumeSelect.
     */
    public ArrayList<SYSAvailableAppEntry> getAvailableAppsList(QtsHttpCancelController cancelController) throws QtsHttpException {
        String reply = request(mSession.buildUrl(COMMAND_SYSTEM_GET_QPKG_RSS, mSession.getSystemSid()), cancelController);
        ArrayList<SYSAvailableAppEntry> list = new ArrayList<>();
        for (String item : elements(reply, "item")) {
            QCL_CommonFunctions values = new QCL_CommonFunctions(item);
            list.add(new SYSAvailableAppEntry(values.getTagValue(SYSTEM_INSTALL_QPKG_RETURNKEY_INTERNAL_NAME),
                    values.getTagValue(SYSTEM_INSTALL_QPKG_RETURNKEY_LOCATION),
                    toInt(values.getTagValue(SYSTEM_INSTALL_QPKG_RETURNKEY_VOLUME_SELECT), 0)));
        }
        return list;
    }

    /**
     * The storage pools (&lt;row&gt;&lt;poolID&gt;).
     */
    public ArrayList<StorageSnapshotsPoolInfo> getStorageSnapshotsPoolInfoList(QtsHttpCancelController cancelController) throws QtsHttpException {
        String reply = request(mSession.buildUrl(COMMAND_SYSTEM_GET_POOL_INFO, mSession.getSystemSid()), cancelController);
        ArrayList<StorageSnapshotsPoolInfo> list = new ArrayList<>();
        for (String row : elements(reply, SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_ROW)) {
            list.add(new StorageSnapshotsPoolInfo(toInt(new QCL_CommonFunctions(row).getTagValue(SYSTEM_VOLUME_INFO_RETURNKEY_POOL_ID), 0)));
        }
        return list;
    }

    /**
     * The volumes (disk_manage.cgi: &lt;row&gt; with vol_no, vol_label, vol_status).
     */
    public ArrayList<SYSVolumeInfo> getVolumeInfo(QtsHttpCancelController cancelController) throws QtsHttpException {
        String reply = request(mSession.buildUrl(COMMAND_SYSTEM_GET_VOLUME_INFO, mSession.getSystemSid()), cancelController);
        ArrayList<SYSVolumeInfo> list = new ArrayList<>();
        for (String row : elements(reply, SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_ROW)) {
            QCL_CommonFunctions values = new QCL_CommonFunctions(row);
            list.add(new SYSVolumeInfo(toInt(values.getTagValue(SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_NO), 0),
                    values.getTagValue(SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_LABEL),
                    toInt(values.getTagValue(SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_STATUS), -1)));
        }
        return list;
    }

    /**
     * Fills entry (by its type) from the app center's package list (apply=10) and returns it. A
     * package the NAS does not list is not installed, status -1.
     */
    public SYSAppCenterQPKGEntry getQPKGStatus(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController) throws QtsHttpException {
        String reply = request(mSession.buildUrl(COMMAND_SYSTEM_GET_QPKG_STATUS, mSession.getSystemSid()), cancelController);
        String name = qpkgName(entry.getQpkgType());
        entry.setInstalled(false);
        entry.setEnabled(false);
        entry.setQpkgStatus(-1);
        entry.setQpkgDownloadPercent(-1);
        entry.setQpkgInstallPercent(-1);
        for (String item : elements(reply, "item")) {
            QCL_CommonFunctions values = new QCL_CommonFunctions(item);
            if (values.getTagValue(SYSTEM_GET_QPKG_STATUS_RETURNKEY_NAME).equalsIgnoreCase(name)) {
                entry.setInstalled(values.getTagValue(SYSTEM_GET_QPKG_STATUS_RETURNKEY_INSTALLED).equals("1"));
                entry.setEnabled(values.getTagValue(SYSTEM_GET_QPKG_STATUS_RETURNKEY_ENABLE).equals("1"));
                entry.setQpkgStatus(toInt(values.getTagValue(SYSTEM_GET_QPKG_STATUS_RETURNKEY_STATUS), -1));
                entry.setQpkgDownloadPercent(toInt(values.getTagValue(SYSTEM_GET_QPKG_STATUS_RETURNKEY_DOWNLOAD_PERCENT), -1));
                entry.setQpkgInstallPercent(toInt(values.getTagValue(SYSTEM_GET_QPKG_STATUS_RETURNKEY_PROCESS_QPKG), -1));
                break;
            }
        }
        return entry;
    }

    /**
     * Asks the app center to install the package of entry's type (apply=8), from the location its
     * offer gives. nasPackage, when not empty, is the number of the volume to install to. True
     * when the NAS took the request; the install then runs on the NAS (follow it with
     * getQPKGStatus).
     */
    public boolean installQPKG(SYSAppCenterQPKGEntry entry, String nasPackage, QtsHttpCancelController cancelController) throws Exception {
        String name = qpkgName(entry.getQpkgType());
        String location = null;
        for (SYSAvailableAppEntry app : getAvailableAppsList(cancelController)) {
            if (app.getQpkgName().equalsIgnoreCase(name)) {
                location = app.getLocation();
                break;
            }
        }
        if (location == null) {
            DebugLog.log("installQPKG: the app center offers no " + name);
            return false;
        }
        String url;
        if (TextUtils.isEmpty(nasPackage)) {
            url = mSession.buildUrl(COMMAND_SYSTEM_INSTALL_QPKG, URLEncoder.encode(location, "UTF-8"),
                    URLEncoder.encode(name, "UTF-8"), mSession.getSystemSid());
        } else {
            url = mSession.buildUrl(COMMAND_SYSTEM_INSTALL_QPKG_WITH_VOLUME, URLEncoder.encode(location, "UTF-8"),
                    URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(nasPackage, "UTF-8"), mSession.getSystemSid());
        }
        return isResultOk(request(url, cancelController));
    }

    /**
     * Switches the package of entry's type on (apply=3). True when the NAS did.
     */
    public boolean enableQPKG(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController) throws Exception {
        String url = mSession.buildUrl(COMMAND_SYSTEM_ENABLE_QPKG, URLEncoder.encode(qpkgName(entry.getQpkgType()), "UTF-8"),
                mSession.getSystemSid());
        return isResultOk(request(url, cancelController));
    }

    /**
     * Opens the home page of the station of entry's type once, so a newly installed or enabled
     * station sets itself up. Returns the page, "" when it did not answer.
     */
    public String touchStationHomePage(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController) throws Exception {
        if (entry.getQpkgType() != QPKG_TYPE_MUSIC_STATION) {
            return "";
        }
        String url = mSession.buildUrl(SYSTEM) + "musicstation/";
        return QtsHttpConnection.setRequest(mSession, url, cancelController).getContent();
    }

    /**
     * Switches the multimedia console on or off; returns its state afterwards.
     */
    public MCStatusResult enableOrDisableMultimediaConsole(boolean enable, QtsHttpCancelController cancelController) throws Exception {
        String reply = request(mSession.buildUrl(COMMAND_MC_SET_STATUS, enable ? 1 : 0, mSession.getSystemSid()), cancelController);
        return QCL_JacksonUtil.getXmlMapper().readValue(reply, MCStatusResult.class);
    }

    public MCStatusResult getMultimediaConsoleStatus(QtsHttpCancelController cancelController) throws Exception {
        String reply = request(mSession.buildUrl(COMMAND_MC_GET_STATUS, mSession.getSystemSid()), cancelController);
        return QCL_JacksonUtil.getXmlMapper().readValue(reply, MCStatusResult.class);
    }

    /**
     * One request with the session; the reply when the NAS still knows the session.
     */
    private String request(String url, QtsHttpCancelController cancelController) throws QtsHttpException {
        String reply = QtsHttpConnection.setRequest(mSession, url, cancelController).getContentOrThrow();
        if (!new QCL_CommonFunctions(reply).getTagValue(APP_REQUEST_RETURNKEY_AUTH_PASSED).equals("1")) {
            throw new QtsHttpAuthorizationFailedException();
        }
        return reply;
    }

    /**
     * An app-center command reply: &lt;result&gt;0&lt;/result&gt; when done, another number (with
     * &lt;msg&gt;) when refused.
     */
    private static boolean isResultOk(String reply) {
        QCL_CommonFunctions values = new QCL_CommonFunctions(reply);
        if (values.getTagValue("result").equals("0")) {
            return true;
        }
        DebugLog.log("QtsHttpSystem: refused: " + values.getTagValue("msg"));
        return false;
    }

    private static String qpkgName(int qpkgType) {
        switch (qpkgType) {
            case QPKG_TYPE_MUSIC_STATION:
                return "MusicStation";
            case QPKG_TYPE_MULTIMEDIA_CONSOLE:
                return "MultimediaConsole";
            default:
                return "";
        }
    }

    /**
     * The inner text of every element with this name, in order.
     */
    private static ArrayList<String> elements(String xml, String name) {
        ArrayList<String> list = new ArrayList<>();
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        return list;
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
