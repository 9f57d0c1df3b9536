/*
 * Saves one login server's connection and credential details in a private SharedPreferences file
 * and reads them back. writeLoginServerInfo copies fields from a QCL_Server into that file under
 * the KEY_ constants. readLoginServerInfo returns them as ContentValues, using defaults for absent
 * keys. resetLoginServerInfo empties the file. All three methods open the same preference name, so
 * each sees what the others wrote.
 */
package com.zendavel.qmusic.serverlogin;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.qnapcomm.common.library.datastruct.QCL_Server;

public class LoginServerInfo {

    /**
     * This preference file name is shared by all three methods; changing it leaves values saved
     * under the old name unread.
     */
    private static final String SHAREDPREFERENCENAME = "loginserver_info";

    /**
     * These keys serve both as preference keys and as the ContentValues keys returned by
     * readLoginServerInfo.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_SERVERNAME = "name";
    public static final String KEY_SERVERHOSTIP = "hostip";
    public static final String KEY_SERVERINTERNETIP = "internetip";
    public static final String KEY_SERVERPORT = "port";
    public static final String KEY_LOGINID = "login_id";
    public static final String KEY_LOGINPASSWORD = "login_password";
    public static final String KEY_REMEMBERPASSWORD = "remember_password";
    public static final String KEY_SSLLOGIN = "ssl_login";

    public static void writeLoginServerInfo(Context context, QCL_Server server) {
        SharedPreferences sharedPreferencesSetting = context.getSharedPreferences(SHAREDPREFERENCENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferencesSetting.edit();
        Log.i("setting null", "result:" + (editor == null));
        // The port string is parsed before commit, so a non-numeric port throws
        // NumberFormatException and nothing is saved. Each flag becomes true only when its string
        // equals "1", so "0" or "true" both store false. A null flag string throws. commit writes
        // synchronously.
        editor.putString(KEY_ID, server.getUniqueID())
                .putString(KEY_SERVERNAME, server.getName())
                .putString(KEY_SERVERHOSTIP, server.getHost())
                .putString(KEY_SERVERINTERNETIP, server.getExternalIP())
                .putInt(KEY_SERVERPORT, Integer.parseInt(server.getPort()))
                .putString(KEY_LOGINID, server.getUsername())
                .putString(KEY_LOGINPASSWORD, server.getPassword())
                .putBoolean(KEY_REMEMBERPASSWORD, server.getDoRememberPassword().equals("1") ? true : false)
                .putBoolean(KEY_SSLLOGIN, server.getSSL().equals("1") ? true : false)
                .commit();
    }

    public static ContentValues readLoginServerInfo(Context context) {
        SharedPreferences sharedPreferencesSetting = context.getSharedPreferences(SHAREDPREFERENCENAME, Context.MODE_PRIVATE);
        ContentValues result = new ContentValues();
        result.put(KEY_ID, sharedPreferencesSetting.getString(KEY_ID, ""));
        result.put(KEY_SERVERNAME, sharedPreferencesSetting.getString(KEY_SERVERNAME, ""));
        result.put(KEY_SERVERHOSTIP, sharedPreferencesSetting.getString(KEY_SERVERHOSTIP, ""));
        result.put(KEY_SERVERINTERNETIP, sharedPreferencesSetting.getString(KEY_SERVERINTERNETIP, ""));
        // Missing keys yield defaults: empty strings, port 5000, remember-password true and SSL
        // false. After a reset this returns those values rather than nulls.
        result.put(KEY_SERVERPORT, sharedPreferencesSetting.getInt(KEY_SERVERPORT, 5000));
        result.put(KEY_LOGINID, sharedPreferencesSetting.getString(KEY_LOGINID, ""));
        result.put(KEY_LOGINPASSWORD, sharedPreferencesSetting.getString(KEY_LOGINPASSWORD, ""));
        result.put(KEY_REMEMBERPASSWORD, sharedPreferencesSetting.getBoolean(KEY_REMEMBERPASSWORD, true));
        result.put(KEY_SSLLOGIN, sharedPreferencesSetting.getBoolean(KEY_SSLLOGIN, false));

        return result;
    }

    public static void resetLoginServerInfo(Context context) {
        SharedPreferences sharedPreferencesSetting = context.getSharedPreferences(SHAREDPREFERENCENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferencesSetting.edit();
        // clear removes every key in this preference file, not only the keys written above.
        editor.clear()
                .commit();
    }
}
