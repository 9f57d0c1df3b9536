package com.zendavel.qdk.qtshttp;

/**
 * Requests to a NAS without a session (setting up a new NAS, password changes before sign-in).
 * HTTPS follows the system's certificate rules; codes as in QtsHttpResponse.
 */
public class QtsHttpConnectionUnAuth {

    private static final int TIMEOUT_MS = 30000;

    public static QtsHttpResponse setRequest(ConnectData connectData, String uri, QtsHttpCancelController cancelController) {
        return QtsHttpConnection.send(uri, null, TIMEOUT_MS, "", null);
    }

    public static QtsHttpResponse setPostRequest(ConnectData connectData, String uri, String body, QtsHttpCancelController cancelController) {
        return QtsHttpConnection.send(uri, body == null ? "" : body, TIMEOUT_MS, "", null);
    }

    /**
     * Where the NAS is: host, port and whether to use HTTPS.
     */
    public static class ConnectData {
        private final String mHostName;
        private final int mPort;
        private final boolean mSSL;

        public ConnectData(String hostName, int port, boolean isSSL) {
            mHostName = hostName;
            mPort = port;
            mSSL = isSSL;
        }

        public boolean isSSL() {
            return mSSL;
        }

        public String getHostName() {
            return mHostName;
        }

        public int getPort() {
            return mPort;
        }
    }
}
