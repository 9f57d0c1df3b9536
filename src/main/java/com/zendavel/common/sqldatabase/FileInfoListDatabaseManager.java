package com.zendavel.common.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;

/**
 * The older screens' name for the downloaded songs' table: their calls work on the downloaded_audio
 * table that the download service fills (one row per file name with the song's details and its
 * cover image path). The older column server_id is server_mac0 there and favorite has none: a query
 * gives both older names, insert and update map them. insert and update stamp time_used.
 */
public class FileInfoListDatabaseManager extends DownloadedAudioDatabaseManager {
    private static final String TABLE_DOWNLOADED_AUDIO = "downloaded_audio";
    /** Every column, and the older names as the callers read them. */
    private static final String[] COLUMNS = {"*", "server_mac0 AS server_id", "'' AS favorite"};

    /** The older database name and version are not used: the current database opens. */
    public FileInfoListDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context);
    }

    /**
     * The rows with this file name; the caller closes the cursor, then this manager.
     */
    public Cursor queryByFileName(String fileName) {
        try {
            return getReadableDatabase().query(TABLE_DOWNLOADED_AUDIO, COLUMNS, "FileName=?", new String[] {fileName}, null, null, null);
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
    }

    /**
     * A row without a folder, as the download service makes before a download: the not-null
     * columns the older callers lack are empty.
     */
    public long insert(ContentValues values) {
        try {
            ContentValues row = currentColumns(values);
            for (String column : new String[] {"FilePath", "album_artist", "Disc", "Rating", "Lyric"})
                row.put(column, "");
            return getWritableDatabase().insert(TABLE_DOWNLOADED_AUDIO, null, row);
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
            return getWritableDatabase().update(TABLE_DOWNLOADED_AUDIO, currentColumns(values), "FileName=?", new String[] {fileName});
        } catch (Exception e) {
            DebugLog.log(e);
            return 0;
        }
    }

    public void deleteByFileName(String fileName) {
        try {
            deleteSongByFileName(fileName);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /** The older names mapped: server_id to server_mac0, favorite dropped; time_used now. */
    private ContentValues currentColumns(ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (row.containsKey("server_id"))
            row.put("server_mac0", row.getAsString("server_id"));
        row.remove("server_id");
        row.remove("favorite");
        row.put("time_used", getDateTimeNow());
        return row;
    }
}
