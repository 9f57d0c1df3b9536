/*
 * Defines the SQLite schema for downloaded audio, for their images, and for a local playlist, and
 * migrates the downloaded_audio table across schema versions. The migration is split into two
 * calls that share one list of maps. beforeUpgradeVersion copies every row into the list, column
 * by column, and then drops the table. afterUpgradeVersion recreates the table from
 * CREATE_AUDIO_TABLE_SQL and inserts each map back. The code needs that order, because the CREATE
 * statement uses if not exists and would leave an undropped table unchanged. Columns the old table
 * lacks are filled with empty strings or derived values, so every not-null column gets a value.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;

import com.zendavel.qmusic.UILApplication;
import com.qnapcomm.common.library.database.QCL_IDatabaseInterface;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The COLUMNNAME_ constants serve both as SQL column names and as the keys of the maps passed from
 * beforeUpgradeVersion to afterUpgradeVersion. Renaming one changes both uses.
 */
public class DownloadedAudioDatabase implements QCL_IDatabaseInterface {
    public DownloadedAudioDatabase(){

    }

    //Constant data definition
    public static final String TABLENAME_DOWNLOADED_AUDIO = "downloaded_audio";
    /**
     * The image table keeps its bytes in a BLOB column, next to the ImagePath, Artist and Album
     * text columns.
     */
    public static final String TABLENAME_DOWNLOADED_AUDIO_IMAGE = "downloaded_audio_image";
    public static final String TABLENAME_LOCAL_PLAYLIST = "local_playlist";

    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_SERVER_MAC0 = "server_mac0";
    public static final String COLUMNNAME_FILE_NAME = "FileName";
    public static final String COLUMNNAME_FILE_PATH = "FilePath";
    public static final String COLUMNNAME_FILE_TYPE = "FileType";
    public static final String COLUMNNAME_EXTENSION = "Extension";
    public static final String COLUMNNAME_LINK_ID = "LinkID";
    public static final String COLUMNNAME_SONG_ID = "SongID";
    public static final String COLUMNNAME_IMAGE_PATH = "ImagePath";
    public static final String COLUMNNAME_AUDIO_PLAYTIME = "audio_playtime";
    public static final String COLUMNNAME_TITLE = "Title";
    public static final String COLUMNNAME_ARTIST = "Artist";
    public static final String COLUMNNAME_ALBUM = "Album";
    public static final String COLUMNNAME_TRACK_NUMBER = "Tracknumber";
    public static final String COLUMNNAME_GENRE = "Genre";
    public static final String COLUMNNAME_YEAR = "Year";
    public static final String COLUMNNAME_TIMEUSED = "time_used";
    public static final String COLUMNNAME_ALBUM_ARTIST = "album_artist";
    public static final String COLUMNNAME_DISC = "Disc";
    public static final String COLUMNNAME_FILE_SIZE = "FileSize";
    public static final String COLUMNNAME_RATING = "Rating";
    public static final String COLUMNNAME_LYRIC = "Lyric";

    /**
     * Only the image table has this column.
     */
    public static final String COLUMNNAME_IMAGE_BYTES = "Image_bytes";

    /**
     * Only local_playlist uses these two INTEGER columns.
     */
    public static final String COLUMNNAME_PLAYLIST_AUDIO_ID = "playlist_audio_id";
    public static final String COLUMNNAME_PLAYLIST_AUDIO_ORDER = "playlist_audio_order";


    /**
     * The column names here must match the COLUMNNAME_ constants. server_mac0, FileName, FilePath,
     * FileType, Extension, time_used, album_artist, Disc, Rating and Lyric are NOT NULL, so
     * afterUpgradeVersion puts a non-null value for each of them. An insert that breaks a
     * constraint makes SQLiteDatabase.insert return -1 instead of throwing, and that row is not
     * stored.
     */
    public static final String CREATE_AUDIO_TABLE_SQL =
            "CREATE TABLE if not exists downloaded_audio (_id INTEGER primary key autoincrement, "+
                    "server_mac0 text not null, "+
                    "FileName text not null, "+
                    "FilePath text not null, "+
                    "FileType text not null, "+
                    "Extension text not null, "+
                    "LinkID text, "+
                    "SongID text, "+
                    "ImagePath text, "+
                    "audio_playtime text, "+
                    "Title text, "+
                    "Artist text, "+
                    "Album text, "+
                    "Tracknumber text, "+
                    "Genre text,"+
                    "Year text,"+
                    "time_used DATETIME not null, "+
                    "album_artist text not null, "+
                    "Disc text not null, "+
                    "FileSize text, "+
                    "Rating text not null, " +
                    "Lyric text not null);";

    public static final String CREATE_IMAGE_TABLE_SQL =
            "CREATE TABLE if not exists downloaded_audio_image (_id INTEGER primary key autoincrement, "+
                    "ImagePath text, "+
                    "Artist text, "+
                    "Album text, "+
                    "Image_bytes BLOB );";

    /**
     * Playlist rows store an audio id and an order number as INTEGER, plus FilePath and Title as
     * text.
     */
    public static final String CREATE_PLAYLIST_TABLE_SQL =
            "CREATE TABLE if not exists local_playlist (_id INTEGER primary key autoincrement, "+
                    "FilePath text, "+
                    "Title text, "+
                    "playlist_audio_id INTEGER, "+
                    "playlist_audio_order INTEGER);";

    /**
     * Snapshots the old downloaded_audio rows into managerList, most recent time_used first, and
     * then drops the table. It returns false, leaving the table in place, if db or managerList is
     * null or if reading fails. The drop runs only after every row has been copied. managerList is
     * appended to and never cleared.
     */
    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> managerList, int oldVersion, int newVersion) {
        if(db != null && managerList != null) {
            Cursor cursor = null;
            try{
                // A null projection reads all columns, so each one can be probed with
                // getColumnIndex. Earlier versions of the table may lack some of them.
                cursor = db.query(DownloadedAudioDatabase.TABLENAME_DOWNLOADED_AUDIO, null, null, null, null, null, COLUMNNAME_TIMEUSED + " DESC");
                // moveToFirst is false for an empty table. The list then stays as it was and the
                // table is still dropped.
                if(cursor != null && cursor.moveToFirst()){
                    do {
                        HashMap<String,Object> tempData = new HashMap<>();
                        int columnIndex = cursor.getColumnIndex(COLUMNNAME_SERVER_MAC0);
                        // getColumnIndex returns -1 for a column this table lacks. The key is then
                        // left out of the map, and afterUpgradeVersion fills in its default.
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_SERVER_MAC0,cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MAC0)));
                        }

                        // These stay empty unless the matching column exists, and they feed the
                        // file-size fallback below.
                        String folderPath = "";
                        String fileNameStr = "";
                        columnIndex = cursor.getColumnIndex(COLUMNNAME_FILE_NAME);
                        if(columnIndex != -1){
                            fileNameStr = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_NAME));
                            tempData.put(COLUMNNAME_FILE_NAME,fileNameStr);
                        }
                        columnIndex = cursor.getColumnIndex(COLUMNNAME_FILE_PATH);
                        if(columnIndex != -1){
                            folderPath = cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_PATH));
                            tempData.put(COLUMNNAME_FILE_PATH,folderPath);
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_FILE_TYPE);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_FILE_TYPE,cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_TYPE)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_EXTENSION);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_EXTENSION,cursor.getString(cursor.getColumnIndex(COLUMNNAME_EXTENSION)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_LINK_ID);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_LINK_ID,cursor.getString(cursor.getColumnIndex(COLUMNNAME_LINK_ID)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_SONG_ID);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_SONG_ID,cursor.getString(cursor.getColumnIndex(COLUMNNAME_SONG_ID)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_IMAGE_PATH);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_IMAGE_PATH,cursor.getString(cursor.getColumnIndex(COLUMNNAME_IMAGE_PATH)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_AUDIO_PLAYTIME);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_AUDIO_PLAYTIME,cursor.getString(cursor.getColumnIndex(COLUMNNAME_AUDIO_PLAYTIME)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_TITLE);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_TITLE,cursor.getString(cursor.getColumnIndex(COLUMNNAME_TITLE)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_ARTIST);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_ARTIST,cursor.getString(cursor.getColumnIndex(COLUMNNAME_ARTIST)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_ALBUM);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_ALBUM,cursor.getString(cursor.getColumnIndex(COLUMNNAME_ALBUM)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_TRACK_NUMBER);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_TRACK_NUMBER,cursor.getString(cursor.getColumnIndex(COLUMNNAME_TRACK_NUMBER)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_GENRE);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_GENRE,cursor.getString(cursor.getColumnIndex(COLUMNNAME_GENRE)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_YEAR);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_YEAR,cursor.getString(cursor.getColumnIndex(COLUMNNAME_YEAR)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_TIMEUSED);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_TIMEUSED,cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_ALBUM_ARTIST);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_ALBUM_ARTIST,cursor.getString(cursor.getColumnIndex(COLUMNNAME_ALBUM_ARTIST)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_DISC);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_DISC,cursor.getString(cursor.getColumnIndex(COLUMNNAME_DISC)));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_FILE_SIZE);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_FILE_SIZE,cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_SIZE)));
                        } else {
                            // With no FileSize column, the size is read from the file on disk.
                            // With FilePath /music and FileName a.mp3, the path checked is
                            // /music/a.mp3, and its length in bytes is stored as text, or "0" if
                            // the file is missing. If either part is empty, no key is stored and
                            // afterUpgradeVersion writes "0".
                            if(!folderPath.isEmpty() && !fileNameStr.isEmpty()) {
                                QCL_File qclFile = new QCL_File(UILApplication.getGlobalApplicationContext(), folderPath + "/" + fileNameStr);
                                String fileSize;
                                if (qclFile.exists()) {
                                    fileSize = Long.toString(qclFile.length());
                                } else {
                                    fileSize = "0";
                                }

                                tempData.put(COLUMNNAME_FILE_SIZE, fileSize);
                            }
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_RATING);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_RATING,cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndex(COLUMNNAME_LYRIC);
                        if(columnIndex != -1){
                            tempData.put(COLUMNNAME_LYRIC,cursor.getString(cursor.getColumnIndex(COLUMNNAME_LYRIC)));
                        }

                        managerList.add(tempData);
                        // The loop stops once moveToNext has stepped past the last row.
                        cursor.moveToNext();
                    } while(!cursor.isAfterLast());
                }
                // The drop only runs if the whole loop finished without throwing.
                db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_DOWNLOADED_AUDIO);
                return true;
            } catch(Exception e){
                // On failure the table is kept, but managerList may already hold the rows read so
                // far.
                DebugLog.log(e);
                return false;
            } finally {
                // The cursor is closed on every path, including the early return false.
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Recreates downloaded_audio and inserts one row per map, in list order, so the new _id values
     * rise in descending time_used order. Missing text keys become empty strings. FileSize
     * defaults to "0". Rating defaults to "0" when missing or empty. album_artist falls back to
     * the artist value. Disc is read from the audio file when upgrading from version 1. Returns
     * false if db or managerList is null or if an exception escapes the loop.
     */
    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> managerList, int oldVersion, int newVersion) {
        if(db != null && managerList != null) {
            // With an empty list, this step alone leaves an empty table in the new schema.
            db.execSQL(CREATE_AUDIO_TABLE_SQL);

            if (managerList != null) {
                try {
                    // The do-while body runs before its test, so the list must hold at least one
                    // map.
                    if(managerList.size() > 0){
                        int index = 0;
                        do{
                            HashMap<String,Object> tempData = managerList.get(index);
                            ContentValues values = new ContentValues();

                            // The map values are expected to be Strings, as beforeUpgradeVersion
                            // puts them. Any other type throws ClassCastException, which ends the
                            // loop with false.
                            String itemValue = (String) tempData.get(COLUMNNAME_SERVER_MAC0);
                            values.put(COLUMNNAME_SERVER_MAC0, itemValue != null ? itemValue : "");

                            String fileNameStr = "";
                            itemValue = (String) tempData.get(COLUMNNAME_FILE_NAME);
                            if(itemValue != null){
                                fileNameStr = itemValue;
                            }
                            values.put(COLUMNNAME_FILE_NAME, fileNameStr);

                            String folderPath = "";
                            itemValue = (String) tempData.get(COLUMNNAME_FILE_PATH);
                            if(itemValue != null){
                                folderPath = itemValue;
                            }
                            values.put(COLUMNNAME_FILE_PATH, folderPath);

                            itemValue = (String) tempData.get(COLUMNNAME_FILE_TYPE);
                            values.put(COLUMNNAME_FILE_TYPE, itemValue != null ? itemValue : "");

                            itemValue = (String) tempData.get(COLUMNNAME_EXTENSION);
                            values.put(COLUMNNAME_EXTENSION, itemValue != null ? itemValue : "");

                            itemValue = (String) tempData.get(COLUMNNAME_LINK_ID);
                            values.put(COLUMNNAME_LINK_ID, itemValue != null ? itemValue : "");

                            itemValue = (String) tempData.get(COLUMNNAME_SONG_ID);
                            values.put(COLUMNNAME_SONG_ID, itemValue != null ? itemValue : "");

                            itemValue = (String) tempData.get(COLUMNNAME_IMAGE_PATH);
                            values.put(COLUMNNAME_IMAGE_PATH, itemValue != null ? itemValue : "");

                            itemValue = (String) tempData.get(COLUMNNAME_AUDIO_PLAYTIME);
                            values.put(COLUMNNAME_AUDIO_PLAYTIME, itemValue != null ? itemValue : "");

                            String titleValue = "";
                            itemValue = (String) tempData.get(COLUMNNAME_TITLE);
                            if(itemValue != null){
                                titleValue = itemValue;
                            }
                            values.put(COLUMNNAME_TITLE, titleValue);

                            String artistValue = "";
                            itemValue = (String) tempData.get(COLUMNNAME_ARTIST);
                            if(itemValue != null){
                                artistValue = itemValue;
                            }
                            values.put(COLUMNNAME_ARTIST, artistValue);

                            itemValue = (String) tempData.get(COLUMNNAME_ALBUM);
                            values.put(COLUMNNAME_ALBUM, itemValue != null ? itemValue : "");

                            String trackNumberValue = "";
                            itemValue = (String) tempData.get(COLUMNNAME_TRACK_NUMBER);
                            if(itemValue != null){
                                trackNumberValue = itemValue;
                            }
                            values.put(COLUMNNAME_TRACK_NUMBER, trackNumberValue);

                            itemValue = (String) tempData.get(COLUMNNAME_GENRE);
                            values.put(COLUMNNAME_GENRE, itemValue != null ? itemValue : "");

                            itemValue = (String) tempData.get(COLUMNNAME_YEAR);
                            values.put(COLUMNNAME_YEAR, itemValue != null ? itemValue : "");

                            itemValue = (String) tempData.get(COLUMNNAME_TIMEUSED);
                            values.put(COLUMNNAME_TIMEUSED, itemValue != null ? itemValue : "");

                            // artistValue still holds this row's Artist here, so a map without
                            // album_artist takes the artist instead. For example, Artist "X" with
                            // no album_artist gives album_artist "X"; with neither key, both are
                            // empty.
                            itemValue = (String) tempData.get(COLUMNNAME_ALBUM_ARTIST);
                            if(itemValue != null){
                                artistValue = itemValue;
                            }
                            values.put(COLUMNNAME_ALBUM_ARTIST, artistValue);

                            String discString;
                            // Version 1 rows carry no stored Disc value, so it is read from the
                            // file's disc-number tag. The data source is folderPath and
                            // fileNameStr joined as they are; no separator is added here.
                            if(oldVersion == 1){
                                discString = "";
                                MediaMetadataRetriever mediaDisc = null;
                                try{
                                    mediaDisc = new MediaMetadataRetriever();
                                    mediaDisc.setDataSource(folderPath + fileNameStr);
                                    String disc = mediaDisc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
                                    if(disc != null){
                                        discString = disc;
                                    }
                                }catch (Exception e){
                                    DebugLog.log("When upgrade from version 1, MediaMetadataRetriever error");
                                } finally {
                                    // release frees the retriever's native resources. A failure
                                    // inside release is only logged.
                                    if(mediaDisc != null){
                                        try{
                                            mediaDisc.release();
                                        }catch (Exception e){
                                            DebugLog.log(e);
                                        }
                                    }
                                }
                            } else {
                                itemValue = (String) tempData.get(COLUMNNAME_DISC);
                                // For any other old version, the stored Disc value is kept, or an
                                // empty string if the key is absent.
                                discString = itemValue != null ? itemValue : "";
                            }
                            values.put(COLUMNNAME_DISC, discString);

                            itemValue = (String) tempData.get(COLUMNNAME_FILE_SIZE);
                            values.put(COLUMNNAME_FILE_SIZE, itemValue != null ? itemValue : "0");

                            // Rating is NOT NULL, so both a missing value and an empty string
                            // become "0".
                            String favoriteValue = "0";
                            itemValue = (String) tempData.get(COLUMNNAME_RATING);
                            if(itemValue != null && !itemValue.isEmpty()){
                                favoriteValue = itemValue;
                            }
                            values.put(COLUMNNAME_RATING, favoriteValue);

                            itemValue = (String) tempData.get(COLUMNNAME_LYRIC);
                            values.put(COLUMNNAME_LYRIC, itemValue != null ? itemValue : "");

                            // The result of insert is not checked, so a row that fails to insert
                            // does not stop the loop.
                            db.insert(DownloadedAudioDatabase.TABLENAME_DOWNLOADED_AUDIO, null, values);
                            index++;
                        }while(index < managerList.size());
                    }
                } catch (Exception e) {
                    // No transaction is opened here, so rows inserted before the exception stay in
                    // the table.
                    DebugLog.log(e);
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }
}
