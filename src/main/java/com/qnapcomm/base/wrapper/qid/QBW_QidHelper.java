package com.qnapcomm.base.wrapper.qid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qnapcomm.common.library.database.QCL_QidInfoDatabaseManager;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;

/**
 * The cloud IDs signed in on this phone. Each is a row of the table "qidinfotable" in the app's
 * database "qmusic_db" (read with {@link QCL_QidInfoDatabaseManager}) holding the ID and the
 * access token the cloud-ID service gave it. Signing in and refreshing go through the cloud-ID
 * service of {@link VlinkController1_1}.
 */
public class QBW_QidHelper {

    private static final String DATABASE_NAME = "qmusic_db";
    private static final int DATABASE_VERSION = 4;
    private static final String TABLENAME_QID_INFO = "qidinfotable";

    /**
     * Signs the cloud ID in. On success the ID is kept on this phone with its new token (an ID
     * already kept gets the new token) and true is returned; false when the service refuses.
     */
    public static boolean signIn(Context context, String qid, String password) {
        String accessToken = new VlinkController1_1(context).signInQid(qid, password);
        if (accessToken == null) {
            return false;
        }
        QCL_QidInfoDatabaseManager qidDatabase = new QCL_QidInfoDatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            SQLiteDatabase db = qidDatabase.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("access_token", accessToken);
            if (db.update(TABLENAME_QID_INFO, values, "qid=?", new String[]{qid}) == 0) {
                values.put("qid", qid);
                db.insert(TABLENAME_QID_INFO, null, values);
            }
        } finally {
            qidDatabase.close();
        }
        return true;
    }

    /**
     * Forgets the cloud ID on this phone.
     */
    public static void removeQidInfo(Context context, String qid) {
        QCL_QidInfoDatabaseManager qidDatabase = new QCL_QidInfoDatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            qidDatabase.getWritableDatabase().delete(TABLENAME_QID_INFO, "qid=?", new String[]{qid});
        } finally {
            qidDatabase.close();
        }
    }

    /**
     * On a new thread, has the cloud-ID service refresh the details (display name) of every kept
     * ID with its token. An ID whose token the service does not take keeps what it had.
     */
    public static void updateAllQIDInfoByThread(final Context context) {
        new Thread(() -> {
            ArrayList<String[]> accounts = new ArrayList<>();
            QCL_QidInfoDatabaseManager qidDatabase = new QCL_QidInfoDatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);
            try {
                Cursor cursor = qidDatabase.query();
                while (cursor.moveToNext()) {
                    accounts.add(new String[]{
                            cursor.getString(cursor.getColumnIndexOrThrow("qid")),
                            cursor.getString(cursor.getColumnIndexOrThrow("access_token"))});
                }
                cursor.close();
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                qidDatabase.close();
            }
            VlinkController1_1 controller = new VlinkController1_1(context);
            for (String[] account : accounts) {
                if (!controller.refreshQidInfo(account[0], account[1])) {
                    DebugLog.log("QID info not refreshed: " + account[0]);
                }
            }
        }).start();
    }
}
