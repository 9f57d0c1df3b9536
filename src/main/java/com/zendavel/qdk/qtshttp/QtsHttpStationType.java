package com.zendavel.qdk.qtshttp;

/**
 * The part of the NAS a sign-in is for. The program signs in to the NAS system itself.
 */
public enum QtsHttpStationType {
    QTS_HTTP_STATION_TYPE_SYSTEM
}
