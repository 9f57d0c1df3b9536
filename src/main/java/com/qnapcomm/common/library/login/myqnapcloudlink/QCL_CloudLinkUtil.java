package com.qnapcomm.common.library.login.myqnapcloudlink;

/**
 * Text for a connection made through the cloud-link relay, shown where the app would otherwise
 * show the address it is connected to.
 */
public class QCL_CloudLinkUtil {

    private static final int CONNECT_TYPE_P2P = 1;
    private static final int CONNECT_TYPE_RELAY = 2;

    /**
     * E.g. "CloudLink v2 (P2P)": the link version when known (above 0) and how the link is
     * carried, peer to peer or through the relay server; other kinds add nothing.
     */
    public static String getConnectTypeDisplayString(int linkVersion, int connectType) {
        StringBuilder display = new StringBuilder("CloudLink");
        if (linkVersion > 0) {
            display.append(" v").append(linkVersion);
        }
        if (connectType == CONNECT_TYPE_P2P) {
            display.append(" (P2P)");
        } else if (connectType == CONNECT_TYPE_RELAY) {
            display.append(" (Relay)");
        }
        return display.toString();
    }
}
