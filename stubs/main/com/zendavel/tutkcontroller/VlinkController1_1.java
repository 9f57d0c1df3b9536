// Stand-in for the cloud-link controller (release 1.1) of the relay module and the cloud-ID sign-in service behind it: no relay is reachable, and the sign-in service knows only the accounts a test sets.
package com.zendavel.tutkcontroller;

import android.content.Context;

import com.qnapcomm.base.wrapper.qid.QBW_QidHelper;
import com.qnapcomm.common.library.login.QCL_CloudInfo;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;

import java.util.HashMap;
import java.util.UUID;

/**
 * One controller per cloud-link use. Its connection record stays empty, because no relay is
 * reachable to connect through.
 *
 * It also speaks to the cloud-ID service: a cloud ID (an e-mail address) signs in with its
 * password and gets an access token; the token later refreshes the account's details; signing
 * out ends the token. The service knows no account until a test sets one with
 * {@link #setAccountForTest}, so by default every sign-in is refused. Accounts and tokens live
 * for the process. What the service tells about an account (its display name) is written where
 * {@link com.qnapcomm.common.library.login.QCL_CloudUtil} reads it: preferences
 * "qcl_cloud_info", key "nickname_" + the ID.
 */
public class VlinkController1_1 {

    private static final String CLOUD_INFO_PREFERENCES = "qcl_cloud_info";
    private static final String KEY_NICKNAME = "nickname_";

    /** Cloud ID -> { password, display name }. */
    private static final HashMap<String, String[]> sAccounts = new HashMap<>();
    /** Cloud ID -> its current access token. */
    private static final HashMap<String, String> sTokens = new HashMap<>();

    private final Context mContext;
    private final CloudDeviceConnectionInfo mConnectionInfo = new CloudDeviceConnectionInfo();

    public VlinkController1_1(Context context) {
        mContext = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * Only tests call this: makes the service know an account, so that it can sign in.
     */
    public static void setAccountForTest(String qid, String password, String nickName) {
        synchronized (sAccounts) {
            sAccounts.put(qid, new String[]{password, nickName});
        }
    }

    /**
     * What the last cloud-link connection learned about the device; never connected here, so
     * every value is unknown.
     */
    public CloudDeviceConnectionInfo getCloudDeviceConnectionInfo() {
        return mConnectionInfo;
    }

    /**
     * Stops the relay request in flight. No relay is reachable, so none ever is.
     */
    public void cancelRequest() {
        // Nothing is in flight.
    }

    /**
     * Signs the cloud ID in. Returns the new access token, or null when the service refuses the ID
     * or password.
     */
    public String signInQid(String qid, String password) {
        String[] account;
        synchronized (sAccounts) {
            account = sAccounts.get(qid);
            if (account == null || password == null || !account[0].equals(password)) {
                return null;
            }
            String token = UUID.randomUUID().toString();
            sTokens.put(qid, token);
            writeNickName(qid, account[1]);
            return token;
        }
    }

    /**
     * Fetches the account's details with its access token and writes them down. False when the
     * service does not take the token (signed out, or never signed in on this service).
     */
    public boolean refreshQidInfo(String qid, String accessToken) {
        synchronized (sAccounts) {
            String token = sTokens.get(qid);
            String[] account = sAccounts.get(qid);
            if (token == null || account == null || !token.equals(accessToken)) {
                return false;
            }
            writeNickName(qid, account[1]);
            return true;
        }
    }

    /**
     * Ends the cloud ID's token at the service. With removeAccountInfo the account is also
     * forgotten on this phone (its row of signed-in accounts).
     */
    public void signOutQid(QCL_CloudInfo info, boolean removeAccountInfo) {
        if (info == null) {
            return;
        }
        synchronized (sAccounts) {
            sTokens.remove(info.getQid());
        }
        if (removeAccountInfo && mContext != null) {
            QBW_QidHelper.removeQidInfo(mContext, info.getQid());
        }
    }

    private void writeNickName(String qid, String nickName) {
        if (mContext == null) {
            return;
        }
        mContext.getSharedPreferences(CLOUD_INFO_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_NICKNAME + qid, nickName != null ? nickName : "")
                .apply();
    }
}
