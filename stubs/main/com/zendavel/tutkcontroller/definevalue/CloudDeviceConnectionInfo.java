// Stand-in for the relay module's record of a cloud-link connection to a device: nothing is learned while no relay is reachable.
package com.zendavel.tutkcontroller.definevalue;

/**
 * What a cloud-link connection learned about a device: its cloud-link ID, its LAN and external
 * ports (plain and SSL) and the phone's public address as the relay saw it. A port of 0 and an
 * empty string stand for values not known; no relay is reachable here, so nothing is ever known.
 */
public class CloudDeviceConnectionInfo {

    public String getVlinkId() {
        return "";
    }

    public String getClientPublicIp() {
        return "";
    }

    public int getInternalPort() {
        return 0;
    }

    public int getInternalSslPort() {
        return 0;
    }

    public int getExternalPort() {
        return 0;
    }

    public int getExternalSslPort() {
        return 0;
    }
}
