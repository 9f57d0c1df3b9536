package com.qnapcomm.common.library.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Signed-in cloud ID accounts, table "qidinfotable": one row per ID with its access and refresh
 * tokens. The file is shared with the task tables, so the table is created both in onCreate and
 * in onOpen.
 */
public class QCL_QidInfoDatabaseManager extends SQLiteOpenHelper {

    private static final String TABLENAME_QID_INFO = "qidinfotable";

    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE if not exists qidinfotable (_id INTEGER primary key autoincrement, " +
                    "qid text not null, access_token text, refresh_token text);";

    protected static volatile Object mDatabaseLock = new Object();

    public QCL_QidInfoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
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
     * Every account, in the order they were added.
     */
    public Cursor query() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(TABLENAME_QID_INFO, null, null, null, null, null, "_id ASC");
    }

    /**
     * The row of one account; the cursor is empty when the ID is not stored.
     */
    public Cursor query(String qid) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(TABLENAME_QID_INFO, null, "qid=?", new String[]{qid}, null, null, null);
    }
}
