package com.qnapcomm.base.wrapper.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The phone's network as last seen: whether one is connected and of which kind. The connective
 * type is 1 for no network, 2 for Wi-Fi or Ethernet and 3 for any other connection (mobile
 * data). {@link #updateNetworkInfo(Context)} and {@link #networkIsAvailable(Context)} look again;
 * until then no network is known.
 */
public class QBW_NetworkUtil {

    private static final int CONNECTIVE_TYPE_NONE = 1;
    private static final int CONNECTIVE_TYPE_WIFI = 2;
    private static final int CONNECTIVE_TYPE_MOBILE = 3;

    private static volatile boolean mAvailable = false;
    private static volatile int mConnectiveType = CONNECTIVE_TYPE_NONE;

    /**
     * Looks at the active network and keeps what it is.
     */
    public static void updateNetworkInfo(Context context) {
        NetworkInfo networkInfo = null;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
        }
        if (networkInfo == null || !networkInfo.isConnected()) {
            mAvailable = false;
            mConnectiveType = CONNECTIVE_TYPE_NONE;
        } else {
            mAvailable = true;
            int type = networkInfo.getType();
            mConnectiveType = (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET)
                    ? CONNECTIVE_TYPE_WIFI : CONNECTIVE_TYPE_MOBILE;
        }
    }

    /**
     * Looks at the active network again; true when one is connected.
     */
    public static boolean networkIsAvailable(Context context) {
        updateNetworkInfo(context);
        return mAvailable;
    }

    /**
     * Whether a network was connected when last looked at.
     */
    public static boolean isAvailable() {
        return mAvailable;
    }

    /**
     * The kind of network last seen: 1 none, 2 Wi-Fi or Ethernet, 3 other (mobile data).
     */
    public static int getConnectiveType() {
        return mConnectiveType;
    }

    /**
     * Whether reaching the server needs a network: not for the NAS of the box the app runs on
     * (reached inside the box). A null server needs one.
     */
    public static boolean needCheckNetwork(QCL_Server server) {
        return server == null || !server.isTVRemoteByAuto();
    }

    /**
     * This phone's first address on a network interface other than loopback: IPv4 when useIPv4,
     * else IPv6 (without its zone). "" when it has none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (useIPv4 && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                    if (!useIPv4 && address instanceof Inet6Address) {
                        String hostAddress = address.getHostAddress();
                        int zoneIndex = hostAddress.indexOf('%');
                        return (zoneIndex < 0) ? hostAddress : hostAddress.substring(0, zoneIndex);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }
}
