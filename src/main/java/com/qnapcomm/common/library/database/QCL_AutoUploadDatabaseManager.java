package com.qnapcomm.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Auto-upload task rows, table "autouploadtable", in the same shared file as the other task
 * tables. A task is known by its server id, file name, file path and destination folder.
 * insert_time is written here ("yyyy-MM-dd HH:mm:ss", so text order is time order).
 */
public class QCL_AutoUploadDatabaseManager extends SQLiteOpenHelper {

    private static final String TABLENAME_AUTO_UPLOAD = "autouploadtable";

    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE if not exists autouploadtable (_id INTEGER primary key autoincrement, " +
                    "server_id text, server_name text, server_use_ssl text, server_host text, server_local_ip text, " +
                    "server_mycloudnas_name text, server_ddns text, server_external_ip text, server_port text, " +
                    "user_name text, password text, local_file_size text, upload_file_name text, upload_file_path text, " +
                    "upload_dest_folder text, upload_task_status INTEGER, upload_task_network_policy text, " +
                    "upload_task_overwrite_policy text, insert_time text);";

    protected static volatile Object mDatabaseLock = new Object();

    public QCL_AutoUploadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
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
     * Every row, oldest insert_time first. The caller closes the cursor and then this manager.
     */
    public Cursor queryAll() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(TABLENAME_AUTO_UPLOAD, null, null, null, null, null, "insert_time ASC, _id ASC");
    }

    /**
     * Adds a row stamped with the current time. Returns true when the row was written.
     */
    public boolean insert(ContentValues values) {
        values.put("insert_time", getDateTimeNow());
        SQLiteDatabase db = getWritableDatabase();
        long rowId = db.insert(TABLENAME_AUTO_UPLOAD, null, values);
        db.close();
        return rowId >= 0;
    }

    /**
     * Writes the values over the row of the same task (server id, file name, file path and
     * destination folder taken from the values). With updateTime the row's insert_time becomes
     * now. Returns false when no such row exists.
     */
    public boolean update(ContentValues values, boolean updateTime) {
        if (updateTime) {
            values.put("insert_time", getDateTimeNow());
        }
        ArrayList<String> args = new ArrayList<String>();
        String where = getTaskWhereClause(values.getAsString("server_id"), values.getAsString("upload_file_name"),
                values.getAsString("upload_file_path"), values.getAsString("upload_dest_folder"), args);
        SQLiteDatabase db = getWritableDatabase();
        int count = db.update(TABLENAME_AUTO_UPLOAD, values, where, args.toArray(new String[0]));
        db.close();
        return count > 0;
    }

    /**
     * Removes the rows of one task. Returns true when a row was removed.
     */
    public boolean delete(String serverId, String fileName, String filePath, String destFolder) {
        ArrayList<String> args = new ArrayList<String>();
        String where = getTaskWhereClause(serverId, fileName, filePath, destFolder, args);
        SQLiteDatabase db = getWritableDatabase();
        int count = db.delete(TABLENAME_AUTO_UPLOAD, where, args.toArray(new String[0]));
        db.close();
        return count > 0;
    }

    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLENAME_AUTO_UPLOAD, null, null);
        db.close();
    }

    public void deleteByTaskStatus(String taskStatus) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLENAME_AUTO_UPLOAD, "upload_task_status=?", new String[]{taskStatus});
        db.close();
    }

    public void deleteAllByServerID(String serverId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLENAME_AUTO_UPLOAD, "server_id=?", new String[]{serverId});
        db.close();
    }

    /**
     * Builds the where clause naming one task and fills args with its values. A null value
     * matches a NULL column, since a null cannot be bound as an argument.
     */
    private String getTaskWhereClause(String serverId, String fileName, String filePath, String destFolder, ArrayList<String> args) {
        String[] columns = new String[]{"server_id", "upload_file_name", "upload_file_path", "upload_dest_folder"};
        String[] values = new String[]{serverId, fileName, filePath, destFolder};
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                where.append(" AND ");
            }
            if (values[i] == null) {
                where.append(columns[i]).append(" IS NULL");
            } else {
                where.append(columns[i]).append("=?");
                args.add(values[i]);
            }
        }
        return where.toString();
    }

    private String getDateTimeNow() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date());
    }
}
