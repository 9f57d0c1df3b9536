package com.qnapcomm.base.wrapper.loginmanager.datastruct;

import com.qnapcomm.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.qnapcomm.common.library.datastruct.QCL_IPInfoItem;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;

/**
 * What one sign-in attempt needs: the server, the addresses to try in order, the cloud-link
 * controller for the tunnel addresses (null when there is none), who hears about the progress
 * (may be null), and whether a wrong-NAS answer at one address moves on to the next one.
 */
public class QBW_AuthInfo {

    private QCL_Server mServer = null;
    private ArrayList<QCL_IPInfoItem> mIPInfoList = new ArrayList<QCL_IPInfoItem>();
    private VlinkController1_1 mVlinkController = null;
    private QBW_LoginStatusListener mLoginStatusListener = null;
    private boolean mAutoTryNextMethod = true;

    public QBW_AuthInfo(QCL_Server server, ArrayList<QCL_IPInfoItem> ipInfoList, VlinkController1_1 vlinkController,
                        QBW_LoginStatusListener loginStatusListener, boolean autoTryNextMethod) {
        mServer = server;
        if (ipInfoList != null) {
            mIPInfoList = ipInfoList;
        }
        mVlinkController = vlinkController;
        mLoginStatusListener = loginStatusListener;
        mAutoTryNextMethod = autoTryNextMethod;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    /**
     * The addresses to try, in order; never null.
     */
    public ArrayList<QCL_IPInfoItem> getIPInfoList() {
        return mIPInfoList;
    }

    public VlinkController1_1 getVlinkController() {
        return mVlinkController;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public boolean isAutoTryNextMethod() {
        return mAutoTryNextMethod;
    }
}
