package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qnapcomm.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The fileinfolist table of the local files (songs downloaded or kept in the local folder): one
 * row per file name with the song's details and its cover image path. The table is created if
 * missing on every open. insert and update stamp time_used.
 */
public class FileInfoListDatabaseManager extends SQLiteOpenHelper {
    public static final String TABLE_FILEINFOLIST = "fileinfolist";
    /** Shared by every instance: creation and closing serialize against each other. */
    protected static volatile Object mDatabaseLock = new Object();

    private static final String CREATE_TABLE_FILEINFOLIST = "CREATE TABLE if not exists fileinfolist (_id INTEGER primary key autoincrement, server_id text not null, FileName text not null, FileType text not null," +
            " Extension text not null, LinkID text, SongID text, ImagePath text, audio_playtime text, Title text, Artist text, Album text, Tracknumber text," +
            " Genre text,Year text,favorite text,time_used DATETIME not null);";

    public FileInfoListDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            db.execSQL(CREATE_TABLE_FILEINFOLIST);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            super.onOpen(db);
            db.execSQL(CREATE_TABLE_FILEINFOLIST);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table keeps its columns; onOpen creates it when it is missing.
        DebugLog.log("FileInfoListDatabaseManager onUpgrade " + oldVersion + " -> " + newVersion);
    }

    /**
     * The same file holds the current app's tables, opened at a later version by their own
     * helpers (which create their tables on open); opening it here at an older version leaves it as
     * it is instead of failing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.log("FileInfoListDatabaseManager onDowngrade " + oldVersion + " -> " + newVersion);
    }

    /**
     * The rows with this file name; the caller closes the cursor, then this manager.
     */
    public Cursor queryByFileName(String fileName) {
        try {
            return getReadableDatabase().query(TABLE_FILEINFOLIST, null, "FileName=?", new String[] {fileName}, null, null, null);
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
    }

    public long insert(ContentValues values) {
        try {
            ContentValues row = new ContentValues(values);
            row.put("time_used", now());
            return getWritableDatabase().insert(TABLE_FILEINFOLIST, null, row);
        } catch (Exception e) {
            DebugLog.log(e);
            return -1;
        }
    }

    /**
     * Updates the rows with this file name (values may rename them through "FileName").
     */
    public int update(ContentValues values, String fileName) {
        try {
            ContentValues row = new ContentValues(values);
            row.put("time_used", now());
            return getWritableDatabase().update(TABLE_FILEINFOLIST, row, "FileName=?", new String[] {fileName});
        } catch (Exception e) {
            DebugLog.log(e);
            return 0;
        }
    }

    public int deleteByFileName(String fileName) {
        try {
            return getWritableDatabase().delete(TABLE_FILEINFOLIST, "FileName=?", new String[] {fileName});
        } catch (Exception e) {
            DebugLog.log(e);
            return 0;
        }
    }

    @Override
    public synchronized void close() {
        synchronized (mDatabaseLock) {
            super.close();
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
