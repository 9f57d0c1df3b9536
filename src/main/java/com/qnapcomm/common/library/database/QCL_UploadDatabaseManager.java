package com.qnapcomm.common.library.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Upload task rows, table "uploadinfotable", in the same shared file as the download tasks. The
 * table is created both in onCreate and in onOpen.
 */
public class QCL_UploadDatabaseManager extends SQLiteOpenHelper {

    private static final String TABLENAME_UPLOAD = "uploadinfotable";

    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE if not exists uploadinfotable (_id INTEGER primary key autoincrement, " +
                    "server_id text, server_name text, server_host text, server_local_ip text, server_ddns text, " +
                    "server_external_ip text, server_port text, ssl_login text, user_name text, password text, " +
                    "source_file_name text, from_path text, to_path text, insert_time text, modify_time text, " +
                    "complete_time text, file_size text, network_policy text, overwrite_policy text, link_id text, " +
                    "file_id text, task_status text);";

    protected static volatile Object mDatabaseLock = new Object();

    public QCL_UploadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            db.execSQL(CREATE_TABLE_SQL);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            super.onOpen(db);
            db.execSQL(CREATE_TABLE_SQL);
        }
    }

    /**
     * onOpen adds the table if it is missing; rows keep their columns across versions.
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
        return db.query(TABLENAME_UPLOAD, null, null, null, null, null, "_id ASC");
    }
}
