package com.qnapcomm.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keywords searched on each server, in their own file "text_search_history_db". Rows carry
 * server_unique_id, keyword and add_time (milliseconds).
 */
public class QCL_TextSearchHistoryDatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASENAME_TEXT_SEARCH_HISTORY = "text_search_history_db";
    private static final int DATABASEVERSION_TEXT_SEARCH_HISTORY = 1;

    private static final String TABLENAME_TEXT_SEARCH_HISTORY = "text_search_history";

    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE if not exists text_search_history (_id INTEGER primary key autoincrement, " +
                    "server_unique_id text not null, keyword text not null, add_time INTEGER not null);";

    protected static volatile Object mDatabaseLock = new Object();

    public QCL_TextSearchHistoryDatabaseManager(Context context) {
        super(context, DATABASENAME_TEXT_SEARCH_HISTORY, null, DATABASEVERSION_TEXT_SEARCH_HISTORY);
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

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Records a keyword for a server. An earlier row with the same keyword on the same server is
     * replaced, so each keyword is listed once, at its latest time. A missing server id is stored
     * as "". Returns the new row id.
     */
    public long insert(ContentValues values) {
        if (values.getAsString("keyword") == null) {
            return -1;
        }
        if (values.getAsString("server_unique_id") == null) {
            values.put("server_unique_id", "");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLENAME_TEXT_SEARCH_HISTORY, "server_unique_id=? AND keyword=?",
                new String[]{values.getAsString("server_unique_id"), values.getAsString("keyword")});
        return db.insert(TABLENAME_TEXT_SEARCH_HISTORY, null, values);
    }

    /**
     * The keywords of one server, newest first.
     */
    public Cursor query(String serverUniqueId) {
        SQLiteDatabase db = getReadableDatabase();
        String serverId = (serverUniqueId == null) ? "" : serverUniqueId;
        return db.query(TABLENAME_TEXT_SEARCH_HISTORY, null, "server_unique_id=?", new String[]{serverId},
                null, null, "add_time DESC, _id DESC");
    }

    public int delete(int id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLENAME_TEXT_SEARCH_HISTORY, "_id=?", new String[]{Integer.toString(id)});
    }
}
