package com.qnapcomm.common.library.boxremoteserver;

import android.os.Build;

import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * Support for running on a TAS box: a NAS whose own Android side runs the app. There the NAS's
 * shared folders are mounted locally, and the NAS on the same box is reached on the loopback
 * address.
 */
public class QCL_BoxServerUtil {

    /** Model names of TAS boxes start with this. */
    public static final String TAS_DEVICE = "TAS-";
    /** The name the box's own NAS entry has until the user names it. */
    public static final String TAS_DEFAULT_MODULENAME = "TAS";

    /** Where the box's Android side sees the NAS's shared folders, one sub-folder per share. */
    private static final String TAS_LOCAL_PATH = "/share";
    private static final String LOCAL_HOST_NAME = "localhost";
    private static final String LOOPBACK_ADDRESS = "127.0.0.1";

    /**
     * Whether this device is a TAS box, told by its model name.
     */
    public static boolean isTASDevice() {
        return Build.MODEL != null && Build.MODEL.toUpperCase().startsWith(TAS_DEVICE);
    }

    /**
     * The folder under which the NAS's shares are mounted on the box.
     */
    public static String getTASLocalPath() {
        return TAS_LOCAL_PATH;
    }

    /**
     * Turns the path of a file on the NAS disks into the path the box reads it from. The NAS's
     * real paths carry the volume folder ("/share/CACHEDEV1_DATA/Music/a.mp3"), the local
     * mount does not ("/share/Music/a.mp3"). withFileScheme puts "file://" in front. A path of
     * a NAS other than the box's own is returned as it is.
     */
    public static String getTasLocalRealTransferPath(QCL_Server server, String realPath, boolean withFileScheme) {
        if (realPath == null || server == null || !server.isTVRemoteByAuto()) {
            return realPath;
        }
        String sharePath = realPath.startsWith("/") ? realPath : "/" + realPath;
        if (sharePath.startsWith(TAS_LOCAL_PATH + "/")) {
            sharePath = sharePath.substring(TAS_LOCAL_PATH.length());
            int volumeEnd = sharePath.indexOf('/', 1);
            if (volumeEnd > 0 && sharePath.substring(1, volumeEnd).toUpperCase().endsWith("_DATA")) {
                sharePath = sharePath.substring(volumeEnd);
            }
        }
        String localPath = TAS_LOCAL_PATH + sharePath;
        return withFileScheme ? "file://" + localPath : localPath;
    }

    /**
     * The address to connect to for host: a local host name becomes the loopback address, as
     * does the box's own model name when running on a box. Any other host is returned as it is;
     * nothing is looked up on the network.
     */
    public static String transferHostNameToIP(String host) {
        if (host == null) {
            return null;
        }
        if (host.equalsIgnoreCase(LOCAL_HOST_NAME)) {
            return LOOPBACK_ADDRESS;
        }
        if (isTASDevice() && host.equalsIgnoreCase(Build.MODEL)) {
            return LOOPBACK_ADDRESS;
        }
        return host;
    }
}
