/*
 * Opens the app's SQLite database through Android's SQLiteOpenHelper and makes sure its tables
 * exist. onCreate and onOpen run the same CREATE TABLE IF NOT EXISTS statement for serverlist.
 * Each then adds fileinfolist or bgmList, chosen by the package name that HelperUtil returns. A
 * static lock object is shared by every instance. Creating, opening, fetching and closing a
 * database all take that lock, so these steps run one at a time across all helpers in the process.
 * onUpgrade hands row migration to GlobalValueDatabase.
 */
package com.zendavel.common.sqldatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendavel.common.util.HelperUtil;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class SQLiteDatabaseManager extends SQLiteOpenHelper {

    public static final String DATABASENAME_QNAP = "qnap_db";

    public static final String DATABASENAME_QMUSIC = "qmusic_db";
    public static final String DATABASENAME_QMUSICHD = "qmusichd_db";

    public static final String DATABASENAME_QPHOTO = "qhoto_db";
    public static final String DATABASENAME_QPHOTOHD = "qhotohd_db";

    public static final String DATABASENAME_QVIDEO = "qvideo_db";

    public static final String DATABASENAME_QMANAGER = "qmanager_universal_db";
    public static final String DATABASENAME_QMANAGERHD = "qmanagerhd_db";

    public static final String DATABASENAME_QFILE = "qfile_db";
    public static final String DATABASENAME_QFILEHD = "qfilehd_db";

    public static final int DATABASEVERSION_QNAP = 3;
    /**
     * Static, so one lock covers every instance whatever database name it opens.
     */
    protected static volatile Object mDatabaseLock = new Object();
    protected Context mContext = null;
    private String mAppPackageName = "";

    public SQLiteDatabaseManager(Context context, String name,
                                 SQLiteDatabase.CursorFactory factory, int version) {

        super(context, name, factory, version);
        mContext = context;
        // The package name is read once here, so the choice of extra table is fixed for the life
        // of this helper.
        mAppPackageName = HelperUtil.getVlinkAppPackageName(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        DebugLog.log("onCreate() called");
        DebugLog.log("mDatabaseLock: " + mDatabaseLock);
        // SQLiteOpenHelper calls onCreate from inside getReadableDatabase or getWritableDatabase,
        // which already hold mDatabaseLock. Java monitors are reentrant, so taking the lock again
        // on the same thread does not block.
        synchronized (mDatabaseLock) {

            // IF NOT EXISTS makes this a no-op when the table already exists. The column list must
            // match the copy in onOpen, because whichever statement runs first defines the table
            // and the other will not alter it.
            String createTableList = "CREATE TABLE if not exists serverlist (_id INTEGER primary key autoincrement, unique_id text not null, pair_id text, name text not null, " +
                    "hostip text not null, internetip text, localip text, mycloudnas text, ddns text, login_id text, login_password text, remember_password BOOLEAN not null," +
                    "ssl_login BOOLEAN not null,port INTEGER not null,system_port INTEGER not null,system_ssl_port INTEGER not null,web_port INTEGER not null," +
                    "web_ssl_port INTEGER not null,time_used DATETIME not null,webdav_port text, login_refresh text, song_cache_number text, photo_auto_upload_path text," +
                    " nas_uid text, fw_version text, mac0 text, internal_http_port text, internal_https_port text, external_http_port text, external_https_port text," +
                    " last_connect_address text, last_connect_port text, already_try_address_list text, connect_list text, last_connect_type text," +
                    " remember_login_first_priority text, use_auto_port BOOLEAN not null,user_input_internal_port text, user_input_external_port text," +
                    " user_input_port_mode INTEGER not null,model_name text, internal_model_name text, display_model_name text, is_qgenie BOOLEAN not null," +
                    "is_guest_login BOOLEAN not null,login_first_priority text, unknown_domainip BOOLEAN not null, system_cmd_process_failed BOOLEAN not null, " +
                    "user_home BOOLEAN not null, qsync BOOLEAN not null, ssl_certificate_stored BOOLEAN not null);";



            db.execSQL(createTableList);

            // Only com.zendavel.qmusic gets fileinfolist, and com.zendavel.qphoto or
            // com.zendavel.qphotohd get bgmList. Any other package, compared case-insensitively,
            // gets serverlist alone.
            if (mAppPackageName.equalsIgnoreCase("com.zendavel.qmusic")) {

                db.execSQL("CREATE TABLE if not exists fileinfolist (_id INTEGER primary key autoincrement, server_id text not null, FileName text not null, FileType text not null," +
                        " Extension text not null, LinkID text, SongID text, ImagePath text, audio_playtime text, Title text, Artist text, Album text, Tracknumber text," +
                        " Genre text,Year text,favorite text,time_used DATETIME not null);");
            } else if (mAppPackageName.equalsIgnoreCase("com.zendavel.qphoto") || mAppPackageName.equalsIgnoreCase("com.zendavel.qphotohd")) {

                db.execSQL("CREATE TABLE if not exists bgmList (_id INTEGER primary key autoincrement, Name text not null, Path text not null );");
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        DebugLog.log("onOpen() called");
        DebugLog.log("mDatabaseLock: " + mDatabaseLock);
        synchronized (mDatabaseLock) {

            // onCreate only runs when the database file is new. Repeating the creation on every
            // open means an existing file that lacks one of these tables gets it here.
            super.onOpen(db);

            String createTableList = "CREATE TABLE if not exists serverlist (_id INTEGER primary key autoincrement, unique_id text not null, pair_id text, name text not null, " +
                    "hostip text not null, internetip text, localip text, mycloudnas text, ddns text, login_id text, login_password text, remember_password BOOLEAN not null," +
                    "ssl_login BOOLEAN not null,port INTEGER not null,system_port INTEGER not null,system_ssl_port INTEGER not null,web_port INTEGER not null," +
                    "web_ssl_port INTEGER not null,time_used DATETIME not null,webdav_port text, login_refresh text, song_cache_number text, photo_auto_upload_path text," +
                    " nas_uid text, fw_version text, mac0 text, internal_http_port text, internal_https_port text, external_http_port text, external_https_port text," +
                    " last_connect_address text, last_connect_port text, already_try_address_list text, connect_list text, last_connect_type text, " +
                    "remember_login_first_priority text, use_auto_port BOOLEAN not null,user_input_internal_port text, user_input_external_port text," +
                    " user_input_port_mode INTEGER not null,model_name text, internal_model_name text, display_model_name text, is_qgenie BOOLEAN not null," +
                    "is_guest_login BOOLEAN not null,login_first_priority text, unknown_domainip BOOLEAN not null, system_cmd_process_failed BOOLEAN not null, " +
                    "user_home BOOLEAN not null, qsync BOOLEAN not null, ssl_certificate_stored BOOLEAN not null);";

            // This is the same statement as in onCreate. A schema change has to be made in both
            // places.
            db.execSQL(createTableList);

            if (mAppPackageName.equalsIgnoreCase("com.zendavel.qmusic")) {


                db.execSQL("CREATE TABLE if not exists fileinfolist (_id INTEGER primary key autoincrement, server_id text not null, FileName text not null, FileType text not null," +
                        " Extension text not null, LinkID text, SongID text, ImagePath text, audio_playtime text, Title text, Artist text, Album text, Tracknumber text," +
                        " Genre text,Year text,favorite text,time_used DATETIME not null);");
            } else if (mAppPackageName.equalsIgnoreCase("com.zendavel.qphoto") || mAppPackageName.equalsIgnoreCase("com.zendavel.qphotohd")) {

                db.execSQL("CREATE TABLE if not exists bgmList (_id INTEGER primary key autoincrement, Name text not null, Path text not null );");
            }

        }
    }

    @Override
    public synchronized void close() {

        DebugLog.log("close() called");
        DebugLog.log("mDatabaseLock: " + mDatabaseLock);
        synchronized (mDatabaseLock) {
            super.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        DebugLog.log("onUpgrade() called");

        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower than the
        // requested one. In that case the check passes, for example when a database at version 2
        // is opened with DATABASEVERSION_QNAP 3.
        if (oldVersion < newVersion) {
            GlobalValueDatabase globalValueDatabase = new GlobalValueDatabase();
            ArrayList<HashMap<String, Object>> globalValueData = new ArrayList<HashMap<String, Object>>();

            // The same list is passed to both calls, carrying into the second whatever the first
            // put in it. afterUpgradeVersion runs only when beforeUpgradeVersion returns true;
            // otherwise nothing is written back.
            boolean result = globalValueDatabase.beforeUpgradeVersion(db, globalValueData);

            if (result == true) {
                globalValueDatabase.afterUpgradeVersion(db, globalValueData);
            }
        }



    }


    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {

        // onCreate, onUpgrade or onOpen may run inside this call on the same thread. The nested
        // synchronized blocks in onCreate and onOpen re-enter this lock rather than waiting on it.
        synchronized (mDatabaseLock) {
            return super.getReadableDatabase();
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {

        synchronized (mDatabaseLock) {
            return super.getWritableDatabase();
        }
    }
}
