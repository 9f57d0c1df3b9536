package com.qnapcomm.base.wrapper.loginmanager;

import android.content.Context;
import android.text.TextUtils;

import com.qnapcomm.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.qnapcomm.common.library.datastruct.QCL_IPInfoItem;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Hands out signed-in sessions, one cached per server (by its unique ID). A cached session is
 * checked with the NAS before it is handed out again. Without one, the server is signed in to
 * through the QBW_AuthenticationAPI given to init(), trying its addresses in this order: the host
 * the user entered, its LAN addresses, its cloud DDNS name, its other DDNS names, its external IP
 * and last the cloud link (relay tunnel). The walk goes on after an address that cannot be
 * reached or leads to another NAS, and stops at the first answer that ends a sign-in (success, bad
 * account, certificate, two-step verification, firmware, service state, cancel). Addresses a
 * sign-in has tried are kept on the server until the caller or a successful sign-in clears them.
 *
 * A session counts as signed in when it has a sid and the controller's error code is 0. Every call
 * that signs in runs one at a time, because the sign-in engine holds one connection.
 */
public class QBW_SessionManager {

    /** Route (connect type) of each address tried; 5 is the cloud link. */
    private static final int CONNECT_TYPE_HOST = 0;
    private static final int CONNECT_TYPE_LAN = 1;
    private static final int CONNECT_TYPE_CLOUD_DDNS = 2;
    private static final int CONNECT_TYPE_DDNS = 3;
    private static final int CONNECT_TYPE_EXTERNAL = 4;
    private static final int CONNECT_TYPE_CLOUD_LINK = 5;

    /** Address the sign-in engine turns into the local end of the cloud-link tunnel. */
    private static final String CLOUD_LINK_ADDRESS = "my_qnap_cloud_link";

    /** Values of QBW_CommandResultController.getCloudWithVlinkStatus(). */
    private static final int CLOUD_LINK_NOT_LOOKED_AT = 0;
    private static final int CLOUD_LINK_NONE = 1;
    private static final int CLOUD_LINK_TRIED = 2;
    private static final int CLOUD_LINK_NOT_TRIED = 3;

    /** Error codes after which no other address is tried. */
    private static final int[] FINAL_ERROR_CODES = {3, 6, 11, 20, 21, 37, 41, 49, 94, 98, 120, 135, 144};

    private static QBW_SessionManager mSingletonObject = null;
    private static boolean mSupportQuickChangeIp = false;

    private QBW_SessionManagerConfiguration mConfiguration = null;
    private boolean mForceLogin = false;
    private final HashMap<String, QCL_Session> mSessionMap = new HashMap<String, QCL_Session>();
    /** Keys of the cached sessions that run through the cloud-link tunnel. */
    private final HashSet<String> mCloudLinkKeys = new HashSet<String>();
    private final Object mLoginLock = new Object();

    private QBW_SessionManager() {
    }

    public static synchronized QBW_SessionManager getSingletonObject() {
        if (mSingletonObject == null) {
            mSingletonObject = new QBW_SessionManager();
        }
        return mSingletonObject;
    }

    /**
     * With quick change of IP on, a cached session the NAS no longer accepts (e.g. after the phone
     * changed networks) is replaced at once by a new sign-in through all the server's addresses,
     * including those tried before. With it off, acquireSession then gives null and the caller
     * signs in again itself.
     */
    public static synchronized void setSupportQuickChangeIp(boolean support) {
        mSupportQuickChangeIp = support;
    }

    private static synchronized boolean isSupportQuickChangeIp() {
        return mSupportQuickChangeIp;
    }

    public synchronized void init(QBW_SessionManagerConfiguration configuration) {
        mConfiguration = configuration;
        if (configuration != null) {
            QBW_CloudLinkInfoManager.getInstance().init(configuration.getContext());
        }
    }

    /**
     * True once init() was given a configuration with a sign-in engine.
     */
    public synchronized boolean isInited() {
        return mConfiguration != null && mConfiguration.getAuthenticationAPI() != null;
    }

    /**
     * With true, the next acquireSession ignores the cached session and signs in anew. The flag
     * holds for that one call.
     */
    public synchronized void setForceLogin(boolean forceLogin) {
        mForceLogin = forceLogin;
    }

    /**
     * Same as acquireSession(server, false, commandResult).
     */
    public QCL_Session acquireSession(QCL_Server server, QBW_CommandResultController commandResult) {
        return acquireSession(server, false, commandResult);
    }

    /**
     * A signed-in session for the server: the cached one while the NAS accepts it, otherwise a new
     * sign-in. With getCloudLinkInfo true, a sign-in that reaches none of the server's addresses
     * asks the cloud-link service for the device and tries the tunnel; with false, the tunnel is
     * tried only when an earlier lookup found the device. Returns null when no session could be
     * had; the error code of commandResult then tells why (0 only on success).
     */
    public QCL_Session acquireSession(QCL_Server server, boolean getCloudLinkInfo, QBW_CommandResultController commandResult) {
        QBW_CommandResultController result = (commandResult != null) ? commandResult : new QBW_CommandResultController();
        QBW_AuthenticationAPI authenticationAPI;
        boolean forceLogin;
        synchronized (this) {
            authenticationAPI = (mConfiguration != null) ? mConfiguration.getAuthenticationAPI() : null;
            forceLogin = mForceLogin;
            mForceLogin = false;
        }
        if (server == null || authenticationAPI == null) {
            result.setErrorCode(2);
            return null;
        }
        if (result.isCancelled()) {
            return null;
        }

        synchronized (mLoginLock) {
            String key = getSessionKey(server);
            QCL_Session cachedSession;
            synchronized (this) {
                cachedSession = mSessionMap.get(key);
            }
            if (cachedSession != null && !forceLogin && TextUtils.equals(cachedSession.getUsername(), server.getUsername())) {
                if (authenticationAPI.verify(cachedSession, result)) {
                    result.setErrorCode(0);
                    return cachedSession;
                }
                removeSessionByKey(key);
                if (result.isCancelled()) {
                    return null;
                }
                if (!isSupportQuickChangeIp()) {
                    setFailedErrorCode(result);
                    return null;
                }
                DebugLog.log("QBW_SessionManager: the NAS no longer accepts the session, signing in again");
                server.cleanAlreadyConnectList();
            } else if (cachedSession != null) {
                removeSessionByKey(key);
            }

            QCL_Session session = login(authenticationAPI, server, getCloudLinkInfo, result);
            if (!isSignedIn(session, result)) {
                setFailedErrorCode(result);
                return null;
            }
            synchronized (this) {
                mSessionMap.put(key, session);
                if (result.getCloudWithVlinkStatus() == CLOUD_LINK_TRIED) {
                    mCloudLinkKeys.add(key);
                }
            }
            return session;
        }
    }

    /**
     * Forgets the cached session of the server the session belongs to.
     */
    public void removeSession(QCL_Session session) {
        if (session == null) {
            return;
        }
        synchronized (this) {
            Iterator<Map.Entry<String, QCL_Session>> iterator = mSessionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, QCL_Session> entry = iterator.next();
                if (entry.getValue() == session) {
                    mCloudLinkKeys.remove(entry.getKey());
                    iterator.remove();
                }
            }
        }
        if (session.getServer() != null) {
            removeAllSession(session.getServer());
        }
    }

    /**
     * Forgets the cached session of the server.
     */
    public void removeAllSession(QCL_Server server) {
        if (server != null) {
            removeSessionByKey(getSessionKey(server));
        }
    }

    /**
     * Forgets every cached session that runs through the cloud-link tunnel; the tunnel does not
     * outlive a change of network.
     */
    public synchronized void removeAllQUTK() {
        for (String key : mCloudLinkKeys) {
            mSessionMap.remove(key);
        }
        mCloudLinkKeys.clear();
    }

    private synchronized void removeSessionByKey(String key) {
        mSessionMap.remove(key);
        mCloudLinkKeys.remove(key);
    }

    /**
     * Walks the server's addresses, then the cloud link, as the class comment tells.
     */
    private QCL_Session login(QBW_AuthenticationAPI authenticationAPI, QCL_Server server, boolean getCloudLinkInfo,
                              QBW_CommandResultController result) {
        result.setCloudWithVlinkStatus(CLOUD_LINK_NOT_LOOKED_AT);
        server.cleanConnectList();
        ArrayList<QCL_IPInfoItem> connectList = server.getConnectList();
        addDirectAddresses(server, connectList);

        QBW_AuthInfo authInfo = new QBW_AuthInfo(server, connectList, null, null, true);
        QCL_Session session = null;
        // Each call of login() signs in through the first address not tried yet and marks it as
        // tried, so the number of calls is bounded by the number of addresses.
        for (int i = 0; i < connectList.size() && hasUntriedAddress(server, connectList); i++) {
            if (result.isCancelled()) {
                return null;
            }
            session = authenticationAPI.login(authInfo, result);
            if (isSignedIn(session, result)) {
                return session;
            }
            if (result.getErrorCode() == 129) {
                return loginRedirect(authenticationAPI, server, result);
            }
            if (isFinalError(result.getErrorCode())) {
                return session;
            }
        }
        if (result.isCancelled()) {
            return null;
        }

        Context context = (mConfiguration != null) ? mConfiguration.getContext() : null;
        QBW_VlinkInfoConfiguration vlinkConfiguration = new QBW_VlinkInfoConfiguration.Builder()
                .setServer(server)
                .setContext(context)
                .build();
        VlinkController1_1 vlinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(vlinkConfiguration, result, getCloudLinkInfo);
        if (vlinkController == null) {
            result.setCloudWithVlinkStatus(QBW_CloudLinkInfoManager.hasCloudLink(server) && !getCloudLinkInfo
                    ? CLOUD_LINK_NOT_TRIED : CLOUD_LINK_NONE);
            return session;
        }
        result.setCloudWithVlinkStatus(CLOUD_LINK_TRIED);
        ArrayList<QCL_IPInfoItem> cloudLinkList = new ArrayList<QCL_IPInfoItem>();
        // Port 0: the tunnel carries the server's own port.
        cloudLinkList.add(newIPInfoItem(CLOUD_LINK_ADDRESS, "0", CONNECT_TYPE_CLOUD_LINK, true));
        session = authenticationAPI.login(new QBW_AuthInfo(server, cloudLinkList, vlinkController, null, false), result);
        return session;
    }

    /**
     * After a forced SSL redirect (error 129) at one of the server's own addresses, signs in once
     * more at the address and SSL port the NAS named (the address just tried when it named none).
     * On success the session's server is a copy of the server that uses SSL and that port. Without
     * redirect support, or when the NAS named no port, the error stays. A redirect met through
     * the cloud link is not followed: the tunnel reaches only the port it was opened for.
     */
    private QCL_Session loginRedirect(QBW_AuthenticationAPI authenticationAPI, QCL_Server server,
                                      QBW_CommandResultController result) {
        boolean supportRedirect = mConfiguration != null && mConfiguration.isSupportRedirect();
        String redirectPort = result.getRedirectPort();
        String redirectAddress = result.getRedirectIpAddress();
        if (TextUtils.isEmpty(redirectAddress)) {
            redirectAddress = result.getLastConnectionIP();
        }
        if (!supportRedirect || TextUtils.isEmpty(redirectPort) || TextUtils.isEmpty(redirectAddress)
                || result.isCancelled()) {
            return null;
        }
        DebugLog.log("QBW_SessionManager: forced SSL redirect to " + redirectAddress + ":" + redirectPort);
        QCL_Server redirectServer = new QCL_Server(server);
        redirectServer.setSSL("1");
        redirectServer.setPort(redirectPort);
        ArrayList<QCL_IPInfoItem> redirectList = new ArrayList<QCL_IPInfoItem>();
        redirectList.add(newIPInfoItem(redirectAddress, redirectPort, CONNECT_TYPE_HOST, true));
        return authenticationAPI.login(new QBW_AuthInfo(redirectServer, redirectList, null, null, false), result);
    }

    private static void addDirectAddresses(QCL_Server server, ArrayList<QCL_IPInfoItem> connectList) {
        boolean ssl = server.isSSL();
        String port = server.getPort();
        int internalPort = ssl ? server.getInternalHttpsPort() : server.getInternalHttpPort();
        int externalPort = ssl ? server.getExternalHttpsPort() : server.getExternalHttpPort();
        String lanPort = (internalPort > 0) ? Integer.toString(internalPort) : port;
        String wanPort = (externalPort > 0) ? Integer.toString(externalPort) : port;

        addAddress(connectList, server.getHost(), port, CONNECT_TYPE_HOST);
        for (String localIP : server.getLocalIP().values()) {
            addAddress(connectList, localIP, lanPort, CONNECT_TYPE_LAN);
        }
        addAddress(connectList, server.getMycloudnas(), wanPort, CONNECT_TYPE_CLOUD_DDNS);
        for (String ddns : server.getDdnsListString().split(",")) {
            addAddress(connectList, ddns, wanPort, CONNECT_TYPE_DDNS);
        }
        addAddress(connectList, server.getExternalIP(), wanPort, CONNECT_TYPE_EXTERNAL);
    }

    /**
     * Adds an address unless it is empty or already listed with the same port.
     */
    private static void addAddress(ArrayList<QCL_IPInfoItem> connectList, String address, String port, int connectType) {
        if (address == null || address.trim().isEmpty()) {
            return;
        }
        String trimmed = address.trim();
        for (QCL_IPInfoItem item : connectList) {
            if (item.getAddress().equalsIgnoreCase(trimmed) && item.getPort().equals(port)) {
                return;
            }
        }
        connectList.add(newIPInfoItem(trimmed, port, connectType, false));
    }

    private static QCL_IPInfoItem newIPInfoItem(String address, String port, int connectType, boolean oneTry) {
        QCL_IPInfoItem item = new QCL_IPInfoItem();
        item.setAddress(address);
        item.setPort(TextUtils.isEmpty(port) ? "0" : port);
        item.setConnectIPType(connectType);
        item.setOneTry(oneTry);
        return item;
    }

    private static boolean hasUntriedAddress(QCL_Server server, ArrayList<QCL_IPInfoItem> connectList) {
        for (QCL_IPInfoItem item : connectList) {
            String port = item.getPort();
            try {
                if (Integer.parseInt(port) < 1) {
                    port = server.getPort();
                }
            } catch (NumberFormatException e) {
                port = server.getPort();
            }
            if (!server.isAlreadyTry(item.getAddress().toLowerCase(), port)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFinalError(int errorCode) {
        for (int code : FINAL_ERROR_CODES) {
            if (code == errorCode) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSignedIn(QCL_Session session, QBW_CommandResultController result) {
        return session != null && !TextUtils.isEmpty(session.getSid()) && result.getErrorCode() == 0;
    }

    /**
     * A failed acquire never leaves the success codes 0 or 81 behind.
     */
    private static void setFailedErrorCode(QBW_CommandResultController result) {
        if (result.getErrorCode() == 0 || result.getErrorCode() == 81) {
            result.setErrorCode(2);
        }
    }

    /**
     * The server's unique ID; a server not saved yet is named by its host, port and user.
     */
    private static String getSessionKey(QCL_Server server) {
        if (!TextUtils.isEmpty(server.getUniqueID())) {
            return server.getUniqueID();
        }
        return server.getHost() + ":" + server.getPort() + "/" + server.getUsername();
    }
}
