package com.qnapcomm.common.library.startupwizard;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the user accepted the privacy terms, and tells a listener once they are
 * accepted.
 */
public class QCL_NewPrivacyUtil {

    private static final String PREFERENCES_NAME = "qcl_privacy";
    private static final String KEY_USER_ACCEPT = "user_accept";

    private static OnUserAcceptListener mUserAcceptListener = null;

    public interface OnUserAcceptListener {
        void onUserAccept(boolean accept);
    }

    public static boolean isUserAccept(Context context) {
        return getPreferences(context).getBoolean(KEY_USER_ACCEPT, false);
    }

    /**
     * Records the user's answer; accepting calls the listener with true.
     */
    public static void setUserAccept(Context context, boolean accept) {
        getPreferences(context).edit().putBoolean(KEY_USER_ACCEPT, accept).apply();
        OnUserAcceptListener listener = mUserAcceptListener;
        if (accept && listener != null) {
            listener.onUserAccept(true);
        }
    }

    /**
     * Sets the one listener told of acceptance. When the terms were accepted before (an earlier
     * start), it is called at once.
     */
    public static void setUserAcceptListener(Context context, OnUserAcceptListener listener) {
        mUserAcceptListener = listener;
        if (listener != null && isUserAccept(context)) {
            listener.onUserAccept(true);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
