package com.qnapcomm.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.qnapcomm.base.wrapper.loginmanager.QBW_AuthenticationAPI;

/**
 * Settings QBW_SessionManager.init takes: the context, the sign-in engine, and whether a forced
 * SSL redirect answered by the NAS (error 129) is followed to the address and port it names.
 * Made with its Builder.
 */
public class QBW_SessionManagerConfiguration {

    private Context mContext = null;
    private QBW_AuthenticationAPI mAuthenticationAPI = null;
    private boolean mSupportRedirect = false;

    private QBW_SessionManagerConfiguration(Builder builder) {
        mContext = builder.mContext;
        mAuthenticationAPI = builder.mAuthenticationAPI;
        mSupportRedirect = builder.mSupportRedirect;
    }

    /**
     * The application context, or null when the builder got none.
     */
    public Context getContext() {
        return mContext;
    }

    public QBW_AuthenticationAPI getAuthenticationAPI() {
        return mAuthenticationAPI;
    }

    public boolean isSupportRedirect() {
        return mSupportRedirect;
    }

    public static class Builder {

        private Context mContext = null;
        private QBW_AuthenticationAPI mAuthenticationAPI = null;
        private boolean mSupportRedirect = false;

        public Builder(Context context) {
            mContext = (context != null) ? context.getApplicationContext() : null;
        }

        public Builder setAuthenticationAPI(QBW_AuthenticationAPI authenticationAPI) {
            mAuthenticationAPI = authenticationAPI;
            return this;
        }

        public Builder setSupportRedirect(boolean supportRedirect) {
            mSupportRedirect = supportRedirect;
            return this;
        }

        public QBW_SessionManagerConfiguration build() {
            return new QBW_SessionManagerConfiguration(this);
        }
    }
}
