package com.qnapcomm.base.wrapper.loginmanager.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_QNAPCommonResource;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;

import java.util.HashMap;

/**
 * Knows which saved servers can be reached through the cloud link (the relay tunnel), and keeps,
 * per server, the cloud-link controller of its last successful lookup. A server can use the cloud
 * link only when it has a cloud device name or a cloud-link ID.
 */
public class QBW_CloudLinkInfoManager {

    private static QBW_CloudLinkInfoManager mInstance = null;

    private Context mContext = null;
    /** Server unique ID -> controller of its last lookup that found the device. */
    private final HashMap<String, VlinkController1_1> mVlinkControllerMap = new HashMap<String, VlinkController1_1>();

    private QBW_CloudLinkInfoManager() {
    }

    public static synchronized QBW_CloudLinkInfoManager getInstance() {
        if (mInstance == null) {
            mInstance = new QBW_CloudLinkInfoManager();
        }
        return mInstance;
    }

    /**
     * Gives the context used by lookups whose configuration has none.
     */
    public synchronized void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * True when the server has a cloud device name or a cloud-link ID to look up.
     */
    public static boolean hasCloudLink(QCL_Server server) {
        return server != null && (!TextUtils.isEmpty(server.getDeviceName())
                || !TextUtils.isEmpty(QCL_QNAPCommonResource.getDeviceNameFromServer(server))
                || !TextUtils.isEmpty(server.getVlinkId()));
    }

    /**
     * The cloud-link controller of the configured server, whose connection info tells the device's
     * cloud-link ID and ports. With askService true the cloud-link service is asked again; with
     * false only a controller from an earlier lookup is given. The controller is also handed to
     * commandResult, so that its cancel() stops the lookup. Null when the server has no cloud link,
     * the service does not find the device, or commandResult is cancelled.
     */
    public VlinkController1_1 getVlinkInfo(QBW_VlinkInfoConfiguration configuration, QBW_CommandResultController commandResult, boolean askService) {
        if (configuration == null || !hasCloudLink(configuration.getServer())) {
            return null;
        }
        QCL_Server server = configuration.getServer();
        String key = server.getUniqueID();
        synchronized (this) {
            if (!askService) {
                return mVlinkControllerMap.get(key);
            }
        }
        if (commandResult != null && commandResult.isCancelled()) {
            return null;
        }
        Context context = (configuration.getContext() != null) ? configuration.getContext() : mContext;
        if (configuration.getLoginStatusListener() != null) {
            configuration.getLoginStatusListener().notifyConnectionTypeChange(QCL_QNAPCommonResource.getDeviceNameFromServer(server));
        }
        VlinkController1_1 vlinkController = new VlinkController1_1(context);
        if (commandResult != null) {
            commandResult.setVlinkController(vlinkController);
        }
        CloudDeviceConnectionInfo info = vlinkController.getCloudDeviceConnectionInfo();
        boolean found = info != null && !TextUtils.isEmpty(info.getVlinkId())
                && (commandResult == null || !commandResult.isCancelled());
        synchronized (this) {
            if (!found) {
                mVlinkControllerMap.remove(key);
                return null;
            }
            mVlinkControllerMap.put(key, vlinkController);
        }
        return vlinkController;
    }
}
