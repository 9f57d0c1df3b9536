package com.qnapcomm.common.library.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;

import java.io.File;

/**
 * What the app keeps about each signed-in cloud ID besides its tokens. The cloud-ID service
 * writes it to the preferences file "qcl_cloud_info", one key per ID and item:
 * "nickname_<qid>", "avatar_link_<qid>" (the address of the account picture) and
 * "device_list_<qid>" (the devices the ID owns). The picture itself is cached as a file.
 */
public class QCL_CloudUtil {

    private static final String PREFERENCES_NAME = "qcl_cloud_info";
    private static final String KEY_NICKNAME = "nickname_";
    private static final String KEY_AVATAR_LINK = "avatar_link_";
    private static final String KEY_DEVICE_LIST = "device_list_";
    private static final String ICON_FOLDER = "qid_icon";

    /**
     * The account's display name, or "" when none is kept.
     */
    public static String getNickInfo(Context context, String qid) {
        return getPreferences(context).getString(KEY_NICKNAME + qid, "");
    }

    /**
     * The address of the account's picture, or "" when none is kept.
     */
    public static String getQIDAvatarLink(Context context, String qid) {
        return getPreferences(context).getString(KEY_AVATAR_LINK + qid, "");
    }

    /**
     * The file the account's picture is cached in, inside the app's cache folder. The folder is
     * made when missing; the file exists only once the picture was fetched.
     */
    public static QCL_File getQIDIconPath(Context context, String qid) {
        File folder = new File(QCL_StorageHelper.getCacheDirectory(context), ICON_FOLDER);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        String fileName = (qid != null ? qid : "").replaceAll("[^A-Za-z0-9._-]", "_") + ".png";
        return new QCL_File(context, folder.getAbsolutePath(), fileName);
    }

    /**
     * Forgets what is kept for the ID: its device list, display name and picture address, and
     * removes the cached picture.
     */
    public static void deleteCloudDeviceListFromDB(Context context, String qid) {
        getPreferences(context).edit()
                .remove(KEY_DEVICE_LIST + qid)
                .remove(KEY_NICKNAME + qid)
                .remove(KEY_AVATAR_LINK + qid)
                .apply();
        QCL_File iconFile = getQIDIconPath(context, qid);
        if (iconFile.exists()) {
            iconFile.delete();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
