package com.qnapcomm.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Download task rows, table "downloadinfotable". The file is shared with the other task tables
 * (the callers open "qmusic_db"), so the table is created both in onCreate and in onOpen.
 * task_status is plain text: every status number the transfer code sets is stored as given.
 */
public class QCL_DownloadDatabaseManager extends SQLiteOpenHelper {

    private static final String TABLENAME_DOWNLOAD = "downloadinfotable";

    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE if not exists downloadinfotable (_id INTEGER primary key autoincrement, " +
                    "server_id text, server_name text, server_host text, server_local_ip text, " +
                    "server_mycloudnas_name text, server_ddns text, server_external_ip text, server_port text, " +
                    "ssl_login text, user_name text, password text, file_size text, source_file_name text, " +
                    "destination_file_name text, from_path text, to_path text, task_status text, task_action text, " +
                    "content_type text, insert_time text, modify_time text, complete_time text, network_policy text, " +
                    "overwrite_policy text, link_id text, file_id text, type text);";

    /**
     * Static, so every instance shares it; table creation and close serialize against each other.
     */
    protected static volatile Object mDatabaseLock = new Object();

    public QCL_DownloadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            db.execSQL(CREATE_TABLE_SQL);
        }
    }

    /**
     * Another helper may have created the shared file first, so the table is ensured on every
     * open.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            super.onOpen(db);
            db.execSQL(CREATE_TABLE_SQL);
        }
    }

    /**
     * Task rows keep their columns across versions; onOpen adds the table if it is missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized void close() {
        synchronized (mDatabaseLock) {
            super.close();
        }
    }

    /**
     * Every row, oldest first. The caller closes the cursor and then this manager.
     */
    public Cursor queryAll() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(TABLENAME_DOWNLOAD, null, null, null, null, null, "_id ASC");
    }

    /**
     * Returns the new row id, or -1 on failure. A missing insert_time is filled with now.
     */
    public long insert(ContentValues values) {
        if (values.getAsString("insert_time") == null) {
            values.put("insert_time", getDateTimeNow());
        }
        SQLiteDatabase db = getWritableDatabase();
        long rowId = db.insert(TABLENAME_DOWNLOAD, null, values);
        db.close();
        return rowId;
    }

    /**
     * Changes the given columns of the row with this _id. Returns the number of rows changed.
     */
    public int update(ContentValues values, int id) {
        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(TABLENAME_DOWNLOAD, values, "_id=?", new String[]{Integer.toString(id)});
        db.close();
        return count;
    }

    /**
     * Removes every row of the server with this unique id.
     */
    public int delete(String serverId) {
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete(TABLENAME_DOWNLOAD, "server_id=?", new String[]{serverId});
        db.close();
        return count;
    }

    public int deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete(TABLENAME_DOWNLOAD, null, null);
        db.close();
        return count;
    }

    private String getDateTimeNow() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date());
    }
}
