/*
 * Holds three references set through the Builder's chained setters, each returning the same
 * builder; build copies them once into a new configuration, which offers only getters.
 */
package com.qnapcomm.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.qnapcomm.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * What QBW_CloudLinkInfoManager.getVlinkInfo needs to look up a server's cloud-link connection:
 * the server, a context, and who hears about the progress (may be null). Made with its Builder.
 */
public class QBW_VlinkInfoConfiguration {

    private QCL_Server mServer = null;
    private Context mContext = null;
    private QBW_LoginStatusListener mLoginStatusListener = null;

    /**
     * Copies references, not objects: later setter calls on the same builder do not reach
     * configurations already built.
     */
    private QBW_VlinkInfoConfiguration(Builder builder) {
        mServer = builder.mServer;
        mContext = builder.mContext;
        mLoginStatusListener = builder.mLoginStatusListener;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public Context getContext() {
        return mContext;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    /**
     * No value is required: any setter not called leaves null, and build checks nothing.
     */
    public static class Builder {

        private QCL_Server mServer = null;
        private Context mContext = null;
        private QBW_LoginStatusListener mLoginStatusListener = null;

        public Builder() {
        }

        public Builder setServer(QCL_Server server) {
            mServer = server;
            return this;
        }

        /**
         * Stored as given, unlike the session-manager configuration that keeps only the
         * application context; an Activity passed here stays referenced while the configuration is
         * held.
         */
        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setLoginStatusListener(QBW_LoginStatusListener loginStatusListener) {
            mLoginStatusListener = loginStatusListener;
            return this;
        }

        public QBW_VlinkInfoConfiguration build() {
            return new QBW_VlinkInfoConfiguration(this);
        }
    }
}
