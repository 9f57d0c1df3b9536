/*
 * Keeps the list of saved NAS servers in an SQLite table and turns each row to and from a
 * QCL_Server. Every public read and write goes through getDatabase(), which keeps one shared open
 * helper for all instances. That helper and the status flag are static and guarded by one static
 * lock, so calls from any instance run one at a time. Reads go through queryServers() and
 * fromCursor(); inserts and updates go through toContentValues(), which stamps the current time so
 * the newest save sorts first. init() should run first so that getStatus() can report whether the
 * table was carried over from an older version.
 */
package com.qnapcomm.base.wrapper.loginmanager.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The saved NAS servers, kept in an SQLite table (database "qbw_server_db", table
 * "serverlisttable"), one row per server, named by the server's unique ID. Every field of
 * QCL_Server is stored except the address lists a login builds while it runs. The password and
 * the sign-in token are stored only while the server's remember-password flag is "1"; otherwise
 * they are stored empty and the caller asks for the password again.
 *
 * Lists come most recently saved first (the server signed in to last leads), then in the order
 * the servers were added.
 */
public class QBW_ServerController {

    /** init() has not opened the table in this process yet. */
    private static final int STATUS_NONE = 0;
    /** The table is open. */
    private static final int STATUS_READY = 1;
    /** The table is open and was carried over from an older version of it. */
    private static final int STATUS_UPGRADED = 2;

    /**
     * File name and schema version given to SQLiteOpenHelper; a file saved with a lower version
     * number makes the helper call onUpgrade() when the database is opened.
     */
    private static final String DATABASE_NAME = "qbw_server_db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLENAME_SERVER = "serverlisttable";

    /**
     * Autoincrement row key; fromCursor() copies it into the server's ID as a decimal string, and
     * ORDER_BY uses it to break ties in insertion order.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_UNIQUE_ID = "unique_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_HOST = "host";
    private static final String COLUMN_EXTERNAL_IP = "external_ip";
    private static final String COLUMN_LOCAL_IP = "local_ip";
    private static final String COLUMN_MYCLOUDNAS = "mycloudnas";
    private static final String COLUMN_DDNS = "ddns";
    private static final String COLUMN_PORT = "port";
    private static final String COLUMN_SSL = "ssl";
    private static final String COLUMN_USERNAME = "username";
    private static final String COLUMN_PASSWORD = "password";
    private static final String COLUMN_REMEMBER_PASSWORD = "remember_password";
    private static final String COLUMN_DEVICE_NAME = "device_name";
    private static final String COLUMN_MAC0 = "mac0";
    private static final String COLUMN_PHOTO_AUTO_UPLOAD_PATH = "photo_auto_upload_path";
    private static final String COLUMN_QTOKEN = "qtoken";
    private static final String COLUMN_CUID = "cuid";
    private static final String COLUMN_VLINK_ID = "vlink_id";
    private static final String COLUMN_FW_VERSION = "fw_version";
    private static final String COLUMN_MODEL_NAME = "model_name";
    private static final String COLUMN_DISPLAY_MODEL_NAME = "display_model_name";
    private static final String COLUMN_APP_VERSION = "music_station_app_version";
    private static final String COLUMN_PLATFORM = "platform";
    private static final String COLUMN_SYSTEM_PORT = "system_port";
    private static final String COLUMN_SYSTEM_SSL_PORT = "system_ssl_port";
    private static final String COLUMN_LAST_CONNECT_ADDR = "last_connect_addr";
    private static final String COLUMN_LAST_CONNECT_PORT = "last_connect_port";
    private static final String COLUMN_LAST_CONNECT_TYPE = "last_connect_type";
    private static final String COLUMN_QID = "qid";
    private static final String COLUMN_CLOUD_DEVICE_BELONG_TYPE = "cloud_device_belong_type";
    private static final String COLUMN_INTERNAL_HTTP_PORT = "internal_http_port";
    private static final String COLUMN_INTERNAL_HTTPS_PORT = "internal_https_port";
    private static final String COLUMN_EXTERNAL_HTTP_PORT = "external_http_port";
    private static final String COLUMN_EXTERNAL_HTTPS_PORT = "external_https_port";
    private static final String COLUMN_SYSTEM_CMD_PROCESS_FAILED = "system_cmd_process_failed";
    private static final String COLUMN_QGENIE = "qgenie";
    private static final String COLUMN_SAME_NAS_CONFIRM_SUCCESS = "same_nas_confirm_success";
    private static final String COLUMN_TV_REMOTE_SERVER = "tv_remote_server";
    private static final String COLUMN_TV_REMOTE_BY_AUTO = "tv_remote_by_auto";
    private static final String COLUMN_USER_HOME = "user_home";
    private static final String COLUMN_QSYNC_FOLDER_ENABLE = "qsync_folder_enable";
    private static final String COLUMN_RECYCLE = "recycle";
    private static final String COLUMN_SSL_CERTIFICATE_PASS = "ssl_certificate_pass";
    private static final String COLUMN_MODIFIED_TIME = "modified_time";

    /**
     * "if not exists" lets onUpgrade() run the same statement over an existing file without
     * touching its rows. unique_id is not null but carries no unique constraint, so newServer() is
     * what keeps IDs distinct. Flags and numbers are integer columns; everything else, ports
     * included, is text.
     */
    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE if not exists " + TABLENAME_SERVER + " (" + COLUMN_ID + " INTEGER primary key autoincrement, " +
                    COLUMN_UNIQUE_ID + " text not null, " + COLUMN_NAME + " text, " + COLUMN_HOST + " text, " +
                    COLUMN_EXTERNAL_IP + " text, " + COLUMN_LOCAL_IP + " text, " + COLUMN_MYCLOUDNAS + " text, " +
                    COLUMN_DDNS + " text, " + COLUMN_PORT + " text, " + COLUMN_SSL + " text, " + COLUMN_USERNAME + " text, " +
                    COLUMN_PASSWORD + " text, " + COLUMN_REMEMBER_PASSWORD + " text, " + COLUMN_DEVICE_NAME + " text, " +
                    COLUMN_MAC0 + " text, " + COLUMN_PHOTO_AUTO_UPLOAD_PATH + " text, " + COLUMN_QTOKEN + " text, " +
                    COLUMN_CUID + " text, " + COLUMN_VLINK_ID + " text, " + COLUMN_FW_VERSION + " text, " +
                    COLUMN_MODEL_NAME + " text, " + COLUMN_DISPLAY_MODEL_NAME + " text, " + COLUMN_APP_VERSION + " text, " +
                    COLUMN_PLATFORM + " text, " + COLUMN_SYSTEM_PORT + " text, " + COLUMN_SYSTEM_SSL_PORT + " text, " +
                    COLUMN_LAST_CONNECT_ADDR + " text, " + COLUMN_LAST_CONNECT_PORT + " text, " +
                    COLUMN_LAST_CONNECT_TYPE + " integer, " + COLUMN_QID + " text, " +
                    COLUMN_CLOUD_DEVICE_BELONG_TYPE + " integer, " + COLUMN_INTERNAL_HTTP_PORT + " integer, " +
                    COLUMN_INTERNAL_HTTPS_PORT + " integer, " + COLUMN_EXTERNAL_HTTP_PORT + " integer, " +
                    COLUMN_EXTERNAL_HTTPS_PORT + " integer, " + COLUMN_SYSTEM_CMD_PROCESS_FAILED + " integer, " +
                    COLUMN_QGENIE + " integer, " + COLUMN_SAME_NAS_CONFIRM_SUCCESS + " integer, " +
                    COLUMN_TV_REMOTE_SERVER + " integer, " + COLUMN_TV_REMOTE_BY_AUTO + " integer, " +
                    COLUMN_USER_HOME + " integer, " + COLUMN_QSYNC_FOLDER_ENABLE + " integer, " +
                    COLUMN_RECYCLE + " integer, " + COLUMN_SSL_CERTIFICATE_PASS + " integer, " +
                    COLUMN_MODIFIED_TIME + " integer);";

    /**
     * Newest modified_time first; rows saved in the same millisecond fall back to row order, first
     * added first.
     */
    private static final String ORDER_BY = COLUMN_MODIFIED_TIME + " DESC, " + COLUMN_ID + " ASC";
    /**
     * SQLite's NOCASE only folds ASCII letters, so names with other letters sort by their code
     * points.
     */
    private static final String ORDER_BY_NAME = COLUMN_NAME + " COLLATE NOCASE ASC, " + COLUMN_ID + " ASC";

    /**
     * Static, so every controller instance, not just one, takes this lock before touching the
     * helper, the status or the database.
     */
    private static final Object mDatabaseLock = new Object();
    /**
     * Opened lazily by getDatabase() and shared by all instances; updateServerList() closes it but
     * keeps the reference, so the next call reopens the same helper.
     */
    private static ServerDatabaseHelper mDatabaseHelper = null;
    /**
     * The context the current helper was built with. getDatabase() compares it by reference to
     * decide whether to build a new helper.
     */
    private static Context mDatabaseContext = null;
    /**
     * Volatile so getStatus() can read it without taking the lock; written by init(),
     * getDatabase() and onUpgrade().
     */
    private static volatile int mStatus = STATUS_NONE;

    private Context mContext = null;

    public QBW_ServerController(Context context) {
        // Keeping the application context means controllers built from different screens of one
        // app hold the same object, so getDatabase()'s reference check reuses the shared helper.
        mContext = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * Opens the table, creating it on first use, and records the status getStatus() tells.
     */
    public void init() {
        synchronized (mDatabaseLock) {
            // The open happens first because opening an older file runs onUpgrade(), which sets
            // STATUS_UPGRADED. The check below only raises NONE to READY, so an upgrade result is
            // not overwritten.
            getDatabase();
            if (mStatus == STATUS_NONE) {
                mStatus = STATUS_READY;
            }
        }
    }

    /**
     * 0 until init() opened the table in this process, 1 once it is open, 2 when opening it
     * carried the saved servers over from an older version of the table.
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Every saved server, most recently saved first.
     */
    public ArrayList<QCL_Server> getServerList() {
        return queryServers(null, null, ORDER_BY);
    }

    /**
     * Every saved server; sorted by name (ignoring case) when sortByName is true, otherwise most
     * recently saved first.
     */
    public ArrayList<QCL_Server> getServerList(boolean sortByName) {
        return queryServers(null, null, sortByName ? ORDER_BY_NAME : ORDER_BY);
    }

    /**
     * The saved servers that came from the given cloud ID (QID).
     */
    public ArrayList<QCL_Server> getServerList(String qid) {
        // A null qid becomes "", which matches rows saved with an empty QID. Rows whose QID column
        // is NULL are never matched, since NULL = '' is not true in SQL.
        return queryServers(COLUMN_QID + "=?", new String[]{qid != null ? qid : ""}, ORDER_BY);
    }

    /**
     * The saved server with this unique ID, or null when there is none.
     */
    public QCL_Server getServer(String uniqueId) {
        // Empty or null IDs are refused before querying, so getServer("") is always null.
        if (TextUtils.isEmpty(uniqueId)) {
            return null;
        }
        // The column is not unique, so several rows could match; the one saved most recently wins.
        ArrayList<QCL_Server> list = queryServers(COLUMN_UNIQUE_ID + "=?", new String[]{uniqueId}, ORDER_BY);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The server photos and videos are uploaded to: the first saved server that has an upload
     * folder. Null when none has.
     */
    public QCL_Server getQsyncServer() {
        // Rows with a NULL upload path are excluded as well as empty ones, because NULL <> '' is
        // not true in SQL. Of the rest, the most recently saved comes first.
        ArrayList<QCL_Server> list = queryServers(COLUMN_PHOTO_AUTO_UPLOAD_PATH + "<>?", new String[]{""}, ORDER_BY);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Row count, or 0 when the query fails, so a failure looks the same as an empty table.
     */
    public int getServerListDataCount() {
        synchronized (mDatabaseLock) {
            Cursor cursor = null;
            try {
                // Only the key column is fetched because just the number of rows is needed.
                cursor = getDatabase().query(TABLENAME_SERVER, new String[]{COLUMN_ID}, null, null, null, null, null);
                return cursor.getCount();
            } catch (Exception e) {
                DebugLog.log(e);
                return 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Saves a new server. A server without a unique ID gets a new one. The unique ID and the row
     * ID are written back to the server. Returns the unique ID, or "" when it could not be saved.
     */
    public String newServer(QCL_Server server) {
        if (server == null) {
            return "";
        }
        synchronized (mDatabaseLock) {
            try {
                // A missing ID, or one already in the table, is replaced by a random UUID. The
                // passed server is changed in place, so callers must use the returned ID rather
                // than the one they set.
                if (TextUtils.isEmpty(server.getUniqueID()) || getServer(server.getUniqueID()) != null) {
                    server.setUniqueID(UUID.randomUUID().toString());
                }
                // toContentValues() stamps the current time, so the new server leads
                // getServerList() at once.
                long rowId = getDatabase().insert(TABLENAME_SERVER, null, toContentValues(server));
                // SQLiteDatabase.insert returns -1 on failure; the server then keeps its new
                // unique ID but gets no row ID.
                if (rowId < 0) {
                    return "";
                }
                // Written back so the caller's object matches what fromCursor() would produce for
                // this row.
                server.setID(Long.toString(rowId));
                return server.getUniqueID();
            } catch (Exception e) {
                DebugLog.log(e);
                return "";
            }
        }
    }

    /**
     * Writes the server over the saved server with this unique ID. The saved row keeps that
     * unique ID. Returns false when no saved server has it (a deleted server is not brought back).
     */
    public boolean updateServer(String uniqueId, QCL_Server server) {
        if (TextUtils.isEmpty(uniqueId) || server == null) {
            return false;
        }
        synchronized (mDatabaseLock) {
            try {
                // The password and token are rebuilt from the current remember flag, so an update
                // with the flag off erases a stored password. modified_time is refreshed, moving
                // the server to the front of the default order.
                ContentValues values = toContentValues(server);
                // Overrides whatever unique ID the passed server carries, so updating with another
                // server object cannot rename the row.
                values.put(COLUMN_UNIQUE_ID, uniqueId);
                // True when at least one row matched; update never inserts, so an unknown ID
                // yields false.
                return getDatabase().update(TABLENAME_SERVER, values, COLUMN_UNIQUE_ID + "=?", new String[]{uniqueId}) > 0;
            } catch (Exception e) {
                DebugLog.log(e);
                return false;
            }
        }
    }

    /**
     * Removes every row with this unique ID; true when at least one was removed, false for an
     * empty ID or any failure.
     */
    public boolean deleteServer(String uniqueId) {
        if (TextUtils.isEmpty(uniqueId)) {
            return false;
        }
        synchronized (mDatabaseLock) {
            try {
                return getDatabase().delete(TABLENAME_SERVER, COLUMN_UNIQUE_ID + "=?", new String[]{uniqueId}) > 0;
            } catch (Exception e) {
                DebugLog.log(e);
                return false;
            }
        }
    }

    /**
     * Unique IDs of the saved servers that came from the given cloud ID (QID).
     */
    public ArrayList<String> queryServerUniqueIdByQid(String qid) {
        ArrayList<String> uniqueIds = new ArrayList<String>();
        // Goes through getServerList(qid), so a null qid collects the IDs of servers saved with an
        // empty QID.
        for (QCL_Server server : getServerList(qid)) {
            uniqueIds.add(server.getUniqueID());
        }
        return uniqueIds;
    }

    /**
     * Deletes every saved server that came from the given cloud ID (QID).
     */
    public void deleteServerByQid(String qid) {
        // Unlike getServerList(qid), an empty or null qid deletes nothing, so servers not linked
        // to a cloud ID cannot be wiped in bulk here.
        if (TextUtils.isEmpty(qid)) {
            return;
        }
        synchronized (mDatabaseLock) {
            try {
                // The number of deleted rows and any failure are not reported to the caller.
                getDatabase().delete(TABLENAME_SERVER, COLUMN_QID + "=?", new String[]{qid});
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Writes the saved servers out to their file before the app ends: closes the shared
     * connection, which the next call opens again.
     */
    public void updateServerList() {
        synchronized (mDatabaseLock) {
            // Closing a helper that was never built is skipped. getWritableDatabase() opens a
            // closed helper again, so later calls on any instance keep working.
            if (mDatabaseHelper != null) {
                mDatabaseHelper.close();
            }
        }
    }

    /**
     * Returns the writable database, building the shared helper on first use or when this
     * instance's context is a different object from the one it was built with.
     */
    private SQLiteDatabase getDatabase() {
        synchronized (mDatabaseLock) {
            // One helper per application, so every controller shares one connection.
            if (mDatabaseHelper == null || mDatabaseContext != mContext) {
                // A new helper means the next open may create or upgrade the file again, so the
                // status goes back to NONE until init() or onUpgrade() sets it.
                mDatabaseHelper = new ServerDatabaseHelper(mContext);
                mDatabaseContext = mContext;
                mStatus = STATUS_NONE;
            }
            // Creates the file and table on first call via onCreate(), or runs onUpgrade() for an
            // older file.
            return mDatabaseHelper.getWritableDatabase();
        }
    }

    /**
     * Runs one query and turns every row into a QCL_Server. The list is never null: it is empty
     * when nothing matches, and on failure it holds the rows read before the error.
     */
    private ArrayList<QCL_Server> queryServers(String selection, String[] selectionArgs, String orderBy) {
        ArrayList<QCL_Server> list = new ArrayList<QCL_Server>();
        synchronized (mDatabaseLock) {
            Cursor cursor = null;
            try {
                // A null column list fetches every column, which fromCursor() needs because it
                // looks each one up by name.
                cursor = getDatabase().query(TABLENAME_SERVER, null, selection, selectionArgs, null, null, orderBy);
                while (cursor.moveToNext()) {
                    list.add(fromCursor(cursor));
                }
            } catch (Exception e) {
                // Errors, including a missing column from getColumnIndexOrThrow, are logged and
                // not rethrown.
                DebugLog.log(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Builds one full row from a server; newServer() inserts it and updateServer() overwrites the
     * unique ID before updating.
     */
    private static ContentValues toContentValues(QCL_Server server) {
        // Only the exact string "1" counts; null, "true" or "0" all mean the password is not kept.
        boolean remember = "1".equals(server.getDoRememberPassword());
        ContentValues values = new ContentValues();
        values.put(COLUMN_UNIQUE_ID, server.getUniqueID());
        values.put(COLUMN_NAME, server.getName());
        values.put(COLUMN_HOST, server.getHost());
        values.put(COLUMN_EXTERNAL_IP, server.getExternalIP());
        values.put(COLUMN_LOCAL_IP, server.getLocalIPstring());
        values.put(COLUMN_MYCLOUDNAS, server.getMycloudnas());
        values.put(COLUMN_DDNS, server.getDdnsListString());
        values.put(COLUMN_PORT, server.getPort());
        values.put(COLUMN_SSL, server.getSSL());
        values.put(COLUMN_USERNAME, server.getUsername());
        // Stored as "" rather than NULL, so fromCursor() reads back an empty password and the
        // caller must ask for it again.
        values.put(COLUMN_PASSWORD, remember ? server.getPassword() : "");
        values.put(COLUMN_REMEMBER_PASSWORD, server.getDoRememberPassword());
        values.put(COLUMN_DEVICE_NAME, server.getDeviceName());
        values.put(COLUMN_MAC0, server.getMAC0());
        values.put(COLUMN_PHOTO_AUTO_UPLOAD_PATH, server.getPhotoAutoUploadPath());
        // The sign-in token follows the same rule as the password: kept only when remember is "1".
        values.put(COLUMN_QTOKEN, remember ? server.getQtoken() : "");
        values.put(COLUMN_CUID, server.getCuid());
        values.put(COLUMN_VLINK_ID, server.getVlinkId());
        values.put(COLUMN_FW_VERSION, server.getFWversion());
        values.put(COLUMN_MODEL_NAME, server.getModelName());
        values.put(COLUMN_DISPLAY_MODEL_NAME, server.getDisplayModelName());
        values.put(COLUMN_APP_VERSION, server.getMusicStationAppVersion());
        values.put(COLUMN_PLATFORM, server.getPlatform());
        values.put(COLUMN_SYSTEM_PORT, server.getSystemPort());
        values.put(COLUMN_SYSTEM_SSL_PORT, server.getSystemSSLPort());
        values.put(COLUMN_LAST_CONNECT_ADDR, server.getLastConnectAddr());
        values.put(COLUMN_LAST_CONNECT_PORT, server.getLastConnectPort());
        values.put(COLUMN_LAST_CONNECT_TYPE, server.getLastConnectType());
        values.put(COLUMN_QID, server.getQid());
        values.put(COLUMN_CLOUD_DEVICE_BELONG_TYPE, server.getCloudDeviceBelongType());
        values.put(COLUMN_INTERNAL_HTTP_PORT, server.getInternalHttpPort());
        values.put(COLUMN_INTERNAL_HTTPS_PORT, server.getInternalHttpsPort());
        values.put(COLUMN_EXTERNAL_HTTP_PORT, server.getExternalHttpPort());
        values.put(COLUMN_EXTERNAL_HTTPS_PORT, server.getExternalHttpsPort());
        // Booleans are stored as 1 or 0 to match fromCursor(), which treats only 1 as true.
        values.put(COLUMN_SYSTEM_CMD_PROCESS_FAILED, server.isSystemCmdProcessFailed() ? 1 : 0);
        values.put(COLUMN_QGENIE, server.isQGenie() ? 1 : 0);
        values.put(COLUMN_SAME_NAS_CONFIRM_SUCCESS, server.isSameNasConfirmSuccess() ? 1 : 0);
        values.put(COLUMN_TV_REMOTE_SERVER, server.isTVRemoteServer() ? 1 : 0);
        values.put(COLUMN_TV_REMOTE_BY_AUTO, server.isTVRemoteByAuto() ? 1 : 0);
        values.put(COLUMN_USER_HOME, server.isUserHome() ? 1 : 0);
        values.put(COLUMN_QSYNC_FOLDER_ENABLE, server.isQsyncFolderEnable() ? 1 : 0);
        values.put(COLUMN_RECYCLE, server.isRecycle() ? 1 : 0);
        values.put(COLUMN_SSL_CERTIFICATE_PASS, server.isSslCertificatePass() ? 1 : 0);
        // Each save stamps wall-clock milliseconds. For example, a server updated at 2000 sorts
        // before one inserted at 1000 under ORDER_BY, whatever their row IDs.
        values.put(COLUMN_MODIFIED_TIME, System.currentTimeMillis());
        return values;
    }

    /**
     * Reads the cursor's current row into a new server, the inverse of toContentValues() plus the
     * row ID and modified time.
     */
    private static QCL_Server fromCursor(Cursor cursor) {
        QCL_Server server = new QCL_Server();
        // The row key is read as a long and stored as its decimal string, the same form
        // newServer() writes back.
        server.setID(Long.toString(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID))));
        server.setUniqueID(getString(cursor, COLUMN_UNIQUE_ID));
        server.setName(getString(cursor, COLUMN_NAME));
        server.setHost(getString(cursor, COLUMN_HOST));
        server.setExternalIP(getString(cursor, COLUMN_EXTERNAL_IP));
        server.setLocalIPstring(getString(cursor, COLUMN_LOCAL_IP));
        server.setMycloudnas(getString(cursor, COLUMN_MYCLOUDNAS));
        server.setDdnsListString(getString(cursor, COLUMN_DDNS));
        server.setPort(getString(cursor, COLUMN_PORT));
        server.setSSL(getString(cursor, COLUMN_SSL));
        server.setUsername(getString(cursor, COLUMN_USERNAME));
        // Holds "" for servers saved with remember off, as toContentValues() wrote it.
        server.setPassword(getString(cursor, COLUMN_PASSWORD));
        server.setDoRememberPassword(getString(cursor, COLUMN_REMEMBER_PASSWORD));
        server.setDeviceName(getString(cursor, COLUMN_DEVICE_NAME));
        server.setMAC0(getString(cursor, COLUMN_MAC0));
        server.setPhotoAutoUploadPath(getString(cursor, COLUMN_PHOTO_AUTO_UPLOAD_PATH));
        server.setQtoken(getString(cursor, COLUMN_QTOKEN));
        server.setCuid(getString(cursor, COLUMN_CUID));
        server.setVlinkId(getString(cursor, COLUMN_VLINK_ID));
        server.setFWversoin(getString(cursor, COLUMN_FW_VERSION));
        server.setModelName(getString(cursor, COLUMN_MODEL_NAME));
        server.setDisplayModelName(getString(cursor, COLUMN_DISPLAY_MODEL_NAME));
        server.setMusicStationAppVersion(getString(cursor, COLUMN_APP_VERSION));
        server.setPlatform(getString(cursor, COLUMN_PLATFORM));
        server.setSystemPort(getString(cursor, COLUMN_SYSTEM_PORT));
        server.setSystemSSLPort(getString(cursor, COLUMN_SYSTEM_SSL_PORT));
        server.setLastConnectAddr(getString(cursor, COLUMN_LAST_CONNECT_ADDR));
        server.setLastConnectPort(getString(cursor, COLUMN_LAST_CONNECT_PORT));
        server.setLastConnectType(getInt(cursor, COLUMN_LAST_CONNECT_TYPE));
        server.setQid(getString(cursor, COLUMN_QID));
        server.setCloudDeviceBelongType(getInt(cursor, COLUMN_CLOUD_DEVICE_BELONG_TYPE));
        server.setInternalHttpPort(getInt(cursor, COLUMN_INTERNAL_HTTP_PORT));
        server.setInternalHttpsPort(getInt(cursor, COLUMN_INTERNAL_HTTPS_PORT));
        server.setExternalHttpPort(getInt(cursor, COLUMN_EXTERNAL_HTTP_PORT));
        server.setExternalHttpsPort(getInt(cursor, COLUMN_EXTERNAL_HTTPS_PORT));
        // Only a stored 1 gives true; 0 or any other value gives false.
        server.setSystemCmdProcessFailed(getInt(cursor, COLUMN_SYSTEM_CMD_PROCESS_FAILED) == 1);
        server.setIsQGenie(getInt(cursor, COLUMN_QGENIE) == 1);
        server.setSameNasConfirmSuccess(getInt(cursor, COLUMN_SAME_NAS_CONFIRM_SUCCESS) == 1);
        server.setTVRemoteServer(getInt(cursor, COLUMN_TV_REMOTE_SERVER) == 1);
        server.setTVRemoteByAuto(getInt(cursor, COLUMN_TV_REMOTE_BY_AUTO) == 1);
        server.setUserHome(getInt(cursor, COLUMN_USER_HOME) == 1);
        server.setQsyncFolderEnable(getInt(cursor, COLUMN_QSYNC_FOLDER_ENABLE) == 1);
        server.setRecycle(getInt(cursor, COLUMN_RECYCLE) == 1);
        server.setSslCertificatePass(getInt(cursor, COLUMN_SSL_CERTIFICATE_PASS) == 1);
        // Read straight from the cursor so lists carry the time used for ordering.
        server.setModifiedTime(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_MODIFIED_TIME)));
        return server;
    }

    /**
     * Reads a text column by name and turns NULL into "", so every string field of the returned
     * server is non-null.
     */
    private static String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return (value != null) ? value : "";
    }

    /**
     * Reads an integer column by name; unlike getString() there is no explicit handling of NULL
     * here.
     */
    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Opens the database file under the name and version above; the outer class holds a single
     * shared instance of it.
     */
    private static class ServerDatabaseHelper extends SQLiteOpenHelper {

        ServerDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs once when the file does not exist yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        /**
         * Rows keep their columns; the table is made if an older file lacks it.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Keeps the existing rows as they are and only makes sure the table exists.
            db.execSQL(CREATE_TABLE_SQL);
            // Writes the shared status while getDatabase() is running inside the lock, so init()
            // sees STATUS_UPGRADED and leaves it in place.
            mStatus = STATUS_UPGRADED;
        }
    }
}
