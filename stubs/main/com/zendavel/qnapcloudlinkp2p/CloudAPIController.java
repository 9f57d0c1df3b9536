// Stand-in for the cloud-link peer-to-peer service client: no relay is reachable, so it holds no connection and writes no log.
package com.zendavel.qnapcloudlinkp2p;

import android.content.Context;

/**
 * The one client of the cloud-link peer-to-peer service. It would keep prepared relay
 * connections and open sessions to devices, and record its own log for the log reporter. No
 * relay is reachable here: no connection is ever prepared, no session opened and no log written,
 * so there is nothing to record, close or remove.
 */
public class CloudAPIController {

    private static final CloudAPIController sInstance = new CloudAPIController();

    private CloudAPIController() {
    }

    public static CloudAPIController getInstance() {
        return sInstance;
    }

    public void startRecordLog(Context context) {
        // No relay traffic happens, so there is nothing to record.
    }

    public void stopRecordLog() {
        // Nothing is recorded.
    }

    public void closePreparedConnection() {
        // No relay connection is ever prepared.
    }

    public void removeAllSession() {
        // No relay session is ever opened.
    }
}
