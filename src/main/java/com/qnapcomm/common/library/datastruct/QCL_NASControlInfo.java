package com.qnapcomm.common.library.datastruct;

/**
 * The NAS a station command (install, enable) is aimed at: the server record plus the address and
 * port that reach it, so a follow-up login can go to the same place.
 */
public class QCL_NASControlInfo {

    private QCL_Server mServer = null;
    private String mConnectionIp = "";
    private String mConnectionPort = "";

    public QCL_NASControlInfo(QCL_Server server, String connectionIp, String connectionPort) {
        mServer = server;
        mConnectionIp = connectionIp;
        mConnectionPort = connectionPort;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public String getConnectionIp() {
        return mConnectionIp;
    }

    /**
     * The port as a decimal string.
     */
    public String getConnectionPort() {
        return mConnectionPort;
    }
}
