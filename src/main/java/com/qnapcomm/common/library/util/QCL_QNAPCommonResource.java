package com.qnapcomm.common.library.util;

import android.content.Context;
import android.text.TextUtils;

import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.startupwizard.QCL_RegionUtil;

import java.util.Locale;

/**
 * Values shared by the NAS clients: the NAS system ports and the cloud DDNS domain, whose
 * device names ("mynas" in "mynas.myqnapcloud.com") identify a NAS registered with the cloud
 * service.
 */
public class QCL_QNAPCommonResource {

    /** The NAS system (web administration) port without SSL. */
    public static final String SYSTEM_PORT_SSL_OFF = "8080";
    /** The NAS system (web administration) port with SSL. */
    public static final String SYSTEM_PORT_SSL_ON = "443";

    private static final String CLOUD_DOMAIN_GLOBAL = "myqnapcloud.com";
    private static final String CLOUD_DOMAIN_CHINA = "myqnapcloud.cn";
    private static final String CLOUD_TEST_PREFIX = "alpha-";

    private static String sCloudDomain = CLOUD_DOMAIN_GLOBAL;

    /**
     * Picks the cloud DDNS domain of the user's region (the China domain in China, the global one
     * elsewhere). Called once when the app starts.
     */
    public static void updateMyqnapcloudDefString(Context context) {
        if (context == null) {
            return;
        }
        sCloudDomain = QCL_RegionUtil.isInChina(context) ? CLOUD_DOMAIN_CHINA : CLOUD_DOMAIN_GLOBAL;
    }

    /**
     * The device name of a cloud DDNS host name: the part before the region's cloud domain (or its
     * "alpha-" test domain), e.g. "mynas" for "mynas.myqnapcloud.com" or "MyNas.myqnapcloud.com:443".
     * Any other host gives "".
     */
    public static String getDeviceNameFromMyqnapcloudDDNS(String ddns) {
        if (TextUtils.isEmpty(ddns)) {
            return "";
        }
        String host = ddns.trim().toLowerCase(Locale.ROOT);
        int portIndex = host.indexOf(':');
        if (portIndex >= 0) {
            host = host.substring(0, portIndex);
        }
        String[] suffixes = {"." + sCloudDomain, "." + CLOUD_TEST_PREFIX + sCloudDomain};
        for (String suffix : suffixes) {
            if (host.endsWith(suffix) && host.length() > suffix.length()) {
                String deviceName = host.substring(0, host.length() - suffix.length());
                // Only the device label itself, never a sub-domain of it.
                return deviceName.contains(".") ? "" : deviceName;
            }
        }
        return "";
    }

    /**
     * The cloud device name of a server, from the cloud DDNS name the NAS reported or, failing that,
     * from the host the user entered. "" when the server has none.
     */
    public static String getDeviceNameFromServer(QCL_Server server) {
        if (server == null) {
            return "";
        }
        String deviceName = getDeviceNameFromMyqnapcloudDDNS(server.getMycloudnas());
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = getDeviceNameFromMyqnapcloudDDNS(server.getHost());
        }
        return deviceName;
    }

    /**
     * The server made ready for its next login: the addresses a login tried and was going to try
     * are forgotten. Gives the same server back.
     */
    public static QCL_Server cleanSever(QCL_Server server) {
        if (server != null) {
            server.cleanLoginRelatedList();
        }
        return server;
    }

    /**
     * Whether the NAS just logged in to is the one saved as this server, told by its LAN
     * addresses: "" when it is (or when the server has no saved LAN address to compare, or the NAS
     * reported none), else a message for the user to confirm before the server's addresses are
     * replaced by the NAS's.
     */
    public static String checkIsSameNAS(Context context, QCL_Server server, String[] lanIPs) {
        if (server == null || lanIPs == null || lanIPs.length == 0) {
            return "";
        }
        java.util.Collection<String> savedIPs = server.getLocalIP().values();
        if (savedIPs.isEmpty()) {
            return "";
        }
        for (String ip : lanIPs) {
            for (String savedIP : savedIPs) {
                if (ip != null && ip.trim().equalsIgnoreCase(savedIP.trim())) {
                    return "";
                }
            }
        }
        return context.getString(com.zendavel.qmusic.R.string.str_nas_identity_changed);
    }

    /**
     * The folder of the app's cache files (song covers among them): QCL_StorageHelper's cache
     * folder.
     */
    public static String getAvailableCacheDirPath(Context context) {
        return com.qnapcomm.common.library.sdcard.QCL_StorageHelper.getCacheDirectory(context).getAbsolutePath();
    }
}
