/*
 * Stores and queries records of downloaded audio files, cached cover images and local playlists in
 * one SQLite database with three tables: downloaded_audio, downloaded_audio_image and
 * local_playlist. Private helpers build parameterized selections. Write helpers open the database,
 * run one statement and close it. Query helpers hand back open cursors, which the public methods
 * walk, usually through cvtCursor2AudioEntry, and then close. In local_playlist, rows whose
 * playlist_audio_id is -1 stand for the playlists themselves, while other rows link a playlist
 * title to a downloaded_audio _id and an order number. A download is first recorded by
 * createAudioInfoBeforeDownload with empty server_mac0 and FilePath, and writeAudioInfo later
 * fills those in by matching the empty FilePath and the file name.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.zendavel.qmusic.UILApplication;
import com.zendavel.qmusic.transferstatus.DownloadedFile;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The framework calls onCreate for a new file, onUpgrade when the stored version is below the
 * requested one, and onOpen on every open. Every public method reaches the database through this
 * helper's getReadableDatabase or getWritableDatabase.
 */
public class DownloadedAudioDatabaseManager extends SQLiteOpenHelper {
    public static final String DATABASENAME_DOWNLOADED_AUDIO = "downloaded_audio_db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new versions on
     * the next open; the switch in onUpgrade has steps for old versions 1 through 4.
     */
    public static final int DATABASEVERSION_DOWNLOADED_AUDIO = 5;
    /**
     * Static, so one lock is shared by every instance of this helper; only onCreate and onOpen
     * hold it, which serializes their table creation statements.
     */
    protected static volatile Object mDatabaseLock= new Object();

    /**
     * Backslash named in every LIKE ... ESCAPE clause below; replaceSpecialCharForSql prefixes
     * wildcard characters with this same character, so the two have to change together.
     */
    private final String ESCAPE_CHAR = "\\";
    /**
     * Opens the default database file name at the current schema version with the default cursor
     * factory.
     */
    public DownloadedAudioDatabaseManager(Context context) {
        super(context, DATABASENAME_DOWNLOADED_AUDIO, null , DATABASEVERSION_DOWNLOADED_AUDIO);
    }

    /**
     * Lets a caller choose another file name, cursor factory or version; the steps in onUpgrade
     * still key on whatever old version number they receive.
     */
    public DownloadedAudioDatabaseManager(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    /**
     * Runs only when the database file has no schema yet. The NOT NULL columns of downloaded_audio
     * (server_mac0, FileName, FilePath, FileType, Extension, time_used, album_artist, Disc,
     * Rating, Lyric) must be supplied by every insert into that table.
     */
    @Override
    public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
        synchronized(mDatabaseLock) {
            // Every row gets an autoincrement _id; time_used is filled by insert() and the update
            // helpers with getDateTimeNow, and it drives the time_used DESC ordering of several
            // queries.
            paramSQLiteDatabase.execSQL("CREATE TABLE if not exists downloaded_audio (_id INTEGER primary key autoincrement, server_mac0 text not null, FileName text not null, FilePath text not null, FileType text not null, Extension text not null, LinkID text, SongID text, ImagePath text, audio_playtime text, Title text, Artist text, Album text, Tracknumber text, Genre text,Year text,time_used DATETIME not null, album_artist text not null, Disc text not null, FileSize text, Rating text not null, Lyric text not null);");
            // Images are keyed either by ImagePath or by the Artist and Album pair; nothing makes
            // those keys unique, so repeated writeImage calls add further rows.
            paramSQLiteDatabase.execSQL("CREATE TABLE if not exists downloaded_audio_image (_id INTEGER primary key autoincrement, ImagePath text, Artist text, Album text, Image_bytes BLOB );");
            // Holds both playlist rows (playlist_audio_id -1) and entries, whose playlist_audio_id
            // refers to downloaded_audio._id and whose playlist_audio_order gives their position.
            paramSQLiteDatabase.execSQL("CREATE TABLE if not exists local_playlist (_id INTEGER primary key autoincrement, FilePath text, Title text, playlist_audio_id INTEGER, playlist_audio_order INTEGER);");
        }
    }

    /**
     * Called on every open, after any create or upgrade. Repeating the IF NOT EXISTS creation
     * makes all three tables present even for a file whose version is already current but which
     * lacks one of them. super.onOpen runs first, inside the same lock.
     */
    @Override
    public void onOpen(SQLiteDatabase paramSQLiteDatabase) {
        synchronized(mDatabaseLock)
        {
            super.onOpen(paramSQLiteDatabase);
            paramSQLiteDatabase.execSQL("CREATE TABLE if not exists downloaded_audio (_id INTEGER primary key autoincrement, server_mac0 text not null, FileName text not null, FilePath text not null, FileType text not null, Extension text not null, LinkID text, SongID text, ImagePath text, audio_playtime text, Title text, Artist text, Album text, Tracknumber text, Genre text,Year text,time_used DATETIME not null, album_artist text not null, Disc text not null, FileSize text, Rating text not null, Lyric text not null);");
            paramSQLiteDatabase.execSQL("CREATE TABLE if not exists downloaded_audio_image (_id INTEGER primary key autoincrement, ImagePath text, Artist text, Album text, Image_bytes BLOB );");
            paramSQLiteDatabase.execSQL("CREATE TABLE if not exists local_playlist (_id INTEGER primary key autoincrement, FilePath text, Title text, playlist_audio_id INTEGER, playlist_audio_order INTEGER);");
        }
    }

    /**
     * Holds no lock. For any upward version change, the external migration runs first. Schema
     * steps then follow, chosen by the old version.
     */
    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
    {
        if(paramInt1 < paramInt2) {
            DownloadedAudioDatabase da = new DownloadedAudioDatabase();
            ArrayList<HashMap<String, Object>> list = new ArrayList<>();
            // The before step fills the shared list of row maps that the after step receives. The
            // after step runs only when the before step reports success.
            boolean result = da.beforeUpgradeVersion(paramSQLiteDatabase, UILApplication.getGlobalApplicationContext(), list, paramInt1, paramInt2);
            if(result) {
                da.afterUpgradeVersion(paramSQLiteDatabase, UILApplication.getGlobalApplicationContext(), list, paramInt1, paramInt2);
            }
        }

        // The cases have no break until case 4, so an old version runs every later step. From 1,
        // the image table is created and then local_playlist is rebuilt. From 2 or 3, only
        // local_playlist is rebuilt. From 4, nothing changes.
        switch(paramInt1)
        {
            case 1:
                paramSQLiteDatabase.execSQL("CREATE TABLE if not exists downloaded_audio_image (_id INTEGER primary key autoincrement, ImagePath text, Artist text, Album text, Image_bytes BLOB );");

            case 2:
            case 3:
                // Dropping local_playlist discards every stored playlist and entry before the
                // table is recreated with the current columns.
                paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS local_playlist");
                paramSQLiteDatabase.execSQL("CREATE TABLE if not exists local_playlist (_id INTEGER primary key autoincrement, FilePath text, Title text, playlist_audio_id INTEGER, playlist_audio_order INTEGER);");
            case 4:
                break;
        }
    }

    /**
     * Stamps time_used, which is NOT NULL, then inserts one downloaded_audio row and closes the
     * database. SQLiteDatabase.insert reports a failed insert, such as a NOT NULL violation, by
     * returning -1, and this method returns nothing to its caller.
     */
    private void insert(ContentValues paramContentValues) {
        paramContentValues.put("time_used", getDateTimeNow());
        SQLiteDatabase db = getWritableDatabase();
        db.insert("downloaded_audio", null, paramContentValues);
        db.close();
    }

    /**
     * Always adds a new image row without looking for an existing one; the image lookups order by
     * _id DESC, so the latest image stored for a key is read first.
     */
    private void insertImage(ContentValues paramContentValues) {
        SQLiteDatabase db = getWritableDatabase();
        db.insert("downloaded_audio_image", null, paramContentValues);
        db.close();
    }

    /**
     * Inserts all rows in one transaction, all or none. Returns true only when every insert yields
     * a non-negative row id and the commit has been marked.
     */
    private boolean insertPlaylistValues(ArrayList<ContentValues> values) {
        long result = -1;
        boolean bRet = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (ContentValues cv : values) {
                result = db.insert("local_playlist", null, cv);
                // Returning here skips setTransactionSuccessful, so endTransaction in the finally
                // block rolls back the rows already inserted in this loop. For example, with three
                // rows and the second failing, none of the three remain.
                if (result < 0) {
                    // leave without committing the transaction
                    return false;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        } finally {
            // endTransaction runs before close, and both run after the try whether it committed,
            // returned early or threw.
            if (db != null) {
                try {
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bRet;
    }

    /**
     * Updates one local_playlist row chosen by its own _id, not by playlist_audio_id.
     */
    private void updatePlaylistItem(ContentValues values, int playlistId)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.update("local_playlist", values, "_id=?", new String[]{Integer.toString(playlistId)});
        db.close();
    }

    /**
     * Updates every row that shares this FilePath and Title, which covers the playlist row and all
     * its entries; renamePlaylistItem uses this to retitle a whole playlist.
     */
    private void updatePlaylist(ContentValues values, String filePath, String playlistName)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.update("local_playlist", values, "FilePath=? AND Title=?", new String[]{filePath, playlistName});
        db.close();
    }

    /**
     * Selects rows by Title and playlist_audio_id without FilePath; every matching row gets the
     * new order.
     */
    private void updateSongOrder(ContentValues values, String itemTitle, String songItemId)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.update("local_playlist", values, "Title=? AND playlist_audio_id=?", new String[]{itemTitle, songItemId});
        db.close();
    }

    /**
     * Adds a fresh time_used to the given values, which are changed in place, and applies them to
     * rows matching both FilePath and FileName.
     */
    private void updateFileName(ContentValues values, String filePath, String fileName)
    {
        values.put("time_used", getDateTimeNow());
        SQLiteDatabase db = getWritableDatabase();
        db.update("downloaded_audio", values, "FilePath=? AND FileName=?", new String[]{filePath, fileName});
        db.close();
    }

    /**
     * Keyed by server_mac0 and LinkID, so every row for that link from that server gets the lyric
     * and a fresh time_used.
     */
    private void updateLyric(ContentValues values, String serverMac0, String linkID)
    {
        values.put("time_used", getDateTimeNow());
        SQLiteDatabase db = getWritableDatabase();
        db.update("downloaded_audio", values, "server_mac0=? and LinkID=?", new String[]{serverMac0, linkID});
        db.close();
    }

    @Deprecated
    private void update(ContentValues paramContentValues, String paramString) {
        paramContentValues.put("time_used", getDateTimeNow());
        SQLiteDatabase db = getWritableDatabase();
        db.update("downloaded_audio", paramContentValues, "FileName=?", new String[]{paramString});
        db.close();
    }

    /**
     * Updates all rows for this server_mac0 and SongID pair and always refreshes time_used.
     */
    private void update(ContentValues paramContentValues, String serverMac0, String songID) {
        paramContentValues.put("time_used", getDateTimeNow());
        SQLiteDatabase db = getWritableDatabase();
        db.update("downloaded_audio", paramContentValues, "server_mac0=? and SongID=?", new String[]{serverMac0, songID});
        db.close();
    }

    /**
     * Same as the three-argument form, except that updateTime false leaves time_used as it is, so
     * the row keeps its position in time_used DESC orderings.
     */
    private void update(ContentValues paramContentValues, String serverMac0, String songID, boolean updateTime) {
        if (updateTime) {
            paramContentValues.put("time_used", getDateTimeNow());
        }
        SQLiteDatabase db = getWritableDatabase();
        db.update("downloaded_audio", paramContentValues, "server_mac0=? and SongID=?", new String[]{serverMac0, songID});
        db.close();
    }

    /**
     * Builds the selection step by step. FilePath is always matched; server_mac0 and SongID are
     * added only when non-null. For example, ("/a/", null, "42") gives "FilePath=? AND SongID=?"
     * with args ["/a/", "42"]. The newest time_used comes first, and the caller must close the
     * cursor.
     */
    private Cursor querySong(String filePath, String serverMac0, String songID)
    {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> sArgs = new ArrayList<>();
        String sArgsSelection = "FilePath=?";
        sArgs.add(filePath);
        if(serverMac0!=null) {
            sArgsSelection += " AND server_mac0=?";
            sArgs.add(serverMac0);
        }
        if(songID!=null) {
            sArgsSelection += " AND SongID=?";
            sArgs.add(songID);
        }
        return db.query("downloaded_audio", null, sArgsSelection, sArgs.toArray(new String[]{}), null, null, "time_used DESC");
    }

    /**
     * SongID is always matched, and LinkID only when non-null; the newest row comes first, which
     * getItemId relies on to pick a single id.
     */
    private Cursor querySongWithLinkAndSongId(String songId, String linkId) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<String> sArgs = new ArrayList<>();
        String sArgsSelection = "SongID=?";
        sArgs.add(songId);
        if(linkId!=null)
        {
            sArgsSelection += " AND LinkID=?";
            sArgs.add(linkId);
        }
        return db.query("downloaded_audio", null, sArgsSelection, sArgs.toArray(new String[]{}), null, null, "time_used DESC");
    }
    
    /**
     * Returns null for a null or empty path. Selects rows whose LinkID is the empty string, the
     * rows that the LinkID!='' filter of querySongList leaves out. A SQL NULL LinkID satisfies
     * neither comparison.
     */
    private Cursor queryExternalSongList(String filePath, String fileName, String orderName, String sort){
        SQLiteDatabase db = getReadableDatabase();
        if(filePath==null || filePath.isEmpty()){
            return null;
        } else {
            String sArgsSelection = "FilePath=? AND LinkID=?";
            List<String> sArgs = new ArrayList<>();
            sArgs.add(filePath);
            sArgs.add("");
            if (fileName != null) {
                // The name filter is a substring match of "%" + escaped name + "%". Escaping keeps
                // a literal % or _ in the name from acting as a wildcard; for example, a_b becomes
                // the pattern %a\_b%.
                sArgsSelection = sArgsSelection + " AND FileName LIKE ? ESCAPE '" + ESCAPE_CHAR + "'";
                sArgs.add("%" + replaceSpecialCharForSql(fileName) + "%");
            }
            // orderName and sort are placed into ORDER BY as given, so they must be SQL text such
            // as the results of cvtSortingTypeToColumnName and cvtSortingDirectionToString.
            return db.query("downloaded_audio", null, sArgsSelection, sArgs.toArray(new String[]{}), null, null, orderName + " " + sort);
        }
    }

    /**
     * Exact-match filters for album, artist and genre are each added only when non-null. With
     * ignoreSqliteCase, each comparison uses NOCASE, so "Rock" matches "rock". Rows with an empty
     * LinkID are excluded.
     */
    private Cursor querySongList(String filePath, String album, String artist, String genre, String orderName, String sort, boolean ignoreSqliteCase){
        SQLiteDatabase db = getReadableDatabase();
        if(filePath==null || filePath.isEmpty()){
            return null;
        } else {
            List<String> sArgs = new ArrayList<>();
            String sArgsSelection = "FilePath=?";
            sArgs.add(filePath);
            if (album != null) {
                if(ignoreSqliteCase) {
                    // COLLATE NOCASE after the parameter makes SQLite compare this pair without
                    // regard to the case of ASCII letters.
                    sArgsSelection = sArgsSelection + " and Album=? COLLATE NOCASE";
                } else {
                    sArgsSelection = sArgsSelection + " and Album=?";
                }
                sArgs.add(album);
            }
            if (artist != null) {
                sArgsSelection = sArgsSelection +  " and Artist=?";
                if(ignoreSqliteCase) {
                    sArgsSelection += " COLLATE NOCASE";
                }
                sArgs.add(artist);
            }
            if (genre != null) {
                sArgsSelection = sArgsSelection +  " and Genre=?";
                if(ignoreSqliteCase) {
                    sArgsSelection += " COLLATE NOCASE";
                }
                sArgs.add(genre);
            }
            // Appended after the optional filters, so this clause always comes last and its ""
            // argument stays aligned with its placeholder.
            sArgsSelection += " AND LinkID!=?";
            sArgs.add("");
            return db.query("downloaded_audio", null, sArgsSelection, sArgs.toArray(new String[]{}), null, null, orderName + " " + sort);
        }
    }

    /**
     * fileName must be non-null because replaceSpecialCharForSql dereferences it; getSongList only
     * takes this path when a name is given. The placeholders are, in order, FilePath, the pattern
     * and the empty LinkID.
     */
    private Cursor querySongList(String filePath, String fileName, String orderName, String sort){
        SQLiteDatabase db = getReadableDatabase();
        if(filePath==null || filePath.isEmpty()){
            return null;
        } else {
            List<String> sArgs = new ArrayList<>();
            String sArgsSelection = "FilePath=? and FileName LIKE ? ESCAPE '" + ESCAPE_CHAR + "'" + " AND LinkID!=?";
            sArgs.add(filePath);
            sArgs.add("%" + replaceSpecialCharForSql(fileName) + "%");
            sArgs.add("");
            return db.query("downloaded_audio", null, sArgsSelection, sArgs.toArray(new String[] {}), null, null, orderName + " " + sort);
        }
    }
    /**
     * Groups by Album, so SQLite returns one row per distinct Album value, with its other columns
     * taken from one row of the group. Grouping uses the column's default binary collation, so
     * "Live" and "live" form two groups; ignoreDups in getAlbumList collapses them. Artist is
     * matched exactly, while album is a substring pattern.
     */
    private Cursor queryGroupByAlbum(String filePath, String artist, String album, String orderName, String sort){
        SQLiteDatabase db = getReadableDatabase();
        if(filePath==null || filePath.isEmpty()){
            return null;
        } else {
            String sArgsSelection = "FilePath=?";
            ArrayList<String> sArgs = new ArrayList<>();
            sArgs.add(filePath);
            if (artist != null) {
                sArgsSelection = sArgsSelection + " and Artist=?";
                sArgs.add(artist);
            }
            if (album != null) {
                sArgsSelection = sArgsSelection + " and Album LIKE ? ESCAPE '" + ESCAPE_CHAR + "'";
                sArgs.add("%" + replaceSpecialCharForSql(album) + "%");
            }
            sArgsSelection += " AND LinkID!=?";
            sArgs.add("");
            // ORDER BY is applied to the grouped rows, one per album.
            return db.query("downloaded_audio", null, sArgsSelection, sArgs.toArray(new String[]{}), "Album", null, orderName + " " + sort);
        }
    }

    /**
     * Returns one row per distinct Artist among rows with a non-empty LinkID, sorted by Artist in
     * orderType, which must be ASC or DESC. A non-null artist narrows the rows by escaped
     * substring.
     */
    private Cursor queryGroupByArtist(String filePath, String artist, String orderType){
        SQLiteDatabase db = getReadableDatabase();
        if(filePath==null || filePath.isEmpty()){
            return null;
        } else {
            String sArgsSelection = "FilePath=?";
            ArrayList<String> sArgs = new ArrayList<>();
            sArgs.add(filePath);
            if(artist!=null) {
                sArgsSelection = sArgsSelection + " and Artist LIKE ? ESCAPE '" + ESCAPE_CHAR + "'";
                sArgs.add("%" + replaceSpecialCharForSql(artist) + "%");
            }
            sArgsSelection += " AND LinkID!=?";
            sArgs.add("");
            return db.query("downloaded_audio", null, sArgsSelection, sArgs.toArray(new String[]{}), "Artist", null, "Artist " + orderType);
        }
    }

    /**
     * Same shape as queryGroupByArtist, grouped and sorted by Genre.
     */
    private Cursor queryGroupByGenre(String filePath, String genre, String orderType){
        SQLiteDatabase db = getReadableDatabase();
        if(filePath==null || filePath.isEmpty()){
            return null;
        } else {
            String sArgsSelection = "FilePath=?";
            ArrayList<String> sArgs = new ArrayList<>();
            sArgs.add(filePath);
            if(genre!=null) {
                sArgsSelection = sArgsSelection + " and Genre LIKE ? ESCAPE '" + ESCAPE_CHAR + "'";
                sArgs.add("%" + replaceSpecialCharForSql(genre) + "%");
            }
            sArgsSelection += " AND LinkID!=?";
            sArgs.add("");
            return db.query("downloaded_audio", null, sArgsSelection, sArgs.toArray(new String[]{}), "Genre", null, "Genre " + orderType);
        }
    }
    /**
     * Matches FileName alone across all paths, newest first. Any exception leaves the cursor null,
     * which callers treat as no data.
     */
    private Cursor queryID3tag(String fileName){
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("downloaded_audio", null, "FileName=?", new String[]{fileName}, null, null, "time_used DESC");
        } catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Newest image row first, so getImageBitmap reads the latest image stored for this path.
     */
    public Cursor queryImageByPath(String imagePath) {
        Cursor cursor = null;
        try {
            cursor =getReadableDatabase().query("downloaded_audio_image", null, "ImagePath=?", new String[]{imagePath}, null, null, "_id DESC");
        } catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Both Artist and Album must match exactly; the newest row comes first.
     */
    public Cursor queryImageByInfo(String name, String album) {
        Cursor cursor = null;
        try {
            cursor =getReadableDatabase().query("downloaded_audio_image", null, "Artist=? and Album=?", new String[]{name, album}, null, null, "_id DESC");
        } catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }
    /**
     * Lists the playlist rows under this FilePath. A non-null _filter narrows them by escaped
     * substring of Title. The -1 is bound as the string "-1", and SQLite converts it by the
     * INTEGER affinity of the column before comparing.
     */
    public Cursor queryPlaylist(String filePath, String _filter, String orderName, String sort) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String whereClause = "FilePath=? AND playlist_audio_id=?";
            ArrayList<String> sArgs = new ArrayList<>();
            sArgs.add(filePath);
            sArgs.add("-1");

            if(_filter != null) {
                whereClause += " and Title LIKE ? ESCAPE '" + ESCAPE_CHAR + "'";
                sArgs.add("%" + replaceSpecialCharForSql(_filter) + "%");
            }
            cursor = db.query("local_playlist", null, whereClause, sArgs.toArray(new String[]{}), null, null, orderName + " " + sort);
        } catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Finds rows for one playlist title and one audio id; with playlistAudioId -1 it finds the
     * playlist row itself, which is how hasPlaylistItem uses it.
     */
    public Cursor queryPlaylistItem(String filePath, String playlistTitle, int playlistAudioId){
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("local_playlist", null,  "FilePath=? and Title=? and playlist_audio_id=?", new String[]{filePath, playlistTitle, Integer.toString(playlistAudioId)}, null, null, null);
        } catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Any row with this FilePath and Title, playlist row or entry, counts; createPlaylistItems and
     * renamePlaylistItem use it to test whether a title is already taken.
     */
    public Cursor queryPlaylistItemByTitle(String filePath, String title) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("local_playlist", null, "FilePath=? AND Title=?", new String[]{filePath, title}, null, null, null);
        } catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Joins entries to their downloaded_audio rows by _id using raw SQL, so literal values are
     * quoted by hand: each ' is doubled, and Rock 'n' Roll becomes Rock ''n'' Roll. Entries whose
     * audio row is gone drop out of the inner join. Rows with an empty downloaded_audio.FilePath,
     * such as those written by createAudioInfoBeforeDownload, are left out.
     */
    public Cursor querySongListFromPlaylist(String filePath, String playlist, String orderName, String sort) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            filePath = filePath.replaceAll("'", "''");//SQL needs 2 '' for 1 '
            // playlist_audio_id != -1 removes the playlist row. Where both tables share a column,
            // orderName has to name the table, which getSongListFromPlaylist does for Title.
            String sql = "SELECT * FROM local_playlist INNER JOIN downloaded_audio ON playlist_audio_id = downloaded_audio._id WHERE local_playlist.Title = '"
                    + playlist.replaceAll("'", "''")
                    + "' and playlist_audio_id != -1 and downloaded_audio.FilePath != '' "
                    + "and local_playlist.FilePath = '"
                    + filePath
                    + "' ORDER BY "
                    + orderName
                    + " "
                    + sort;
            cursor = db.rawQuery(sql, null);
        } catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Removes every downloaded_audio row with this FilePath and FileName; renameAudioFile calls it
     * to clear the target name before renaming.
     */
    public void deleteSongByFileName(String FilePath, String fileName)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("downloaded_audio", "FilePath=? AND FileName=?", new String[]{FilePath, fileName});
        db.close();
    }

    @Deprecated
    public void deleteSongByFileName(String paramString) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("downloaded_audio", "FileName=?", new String[]{paramString});
        db.close();
    }

    /**
     * Turns each entry's item id (for entries built by cvtCursor2AudioEntry, its downloaded_audio
     * _id) into a list for one DELETE ... IN. An empty list returns false without touching the
     * database.
     */
    public boolean deleteSongByIds(ArrayList<QCL_AudioEntry> songIdsToDelete) {
        String[] ids = new String[songIdsToDelete.size()];
        for(int i = 0; i < songIdsToDelete.size(); i++){
            ids[i] = Integer.toString(songIdsToDelete.get(i).getItemId());
        }
        return deleteMultiItem("downloaded_audio", BaseColumns._ID, ids);
    }

    /**
     * Deletes the playlist row and all entries for every listed title under filePath in one
     * statement. Literals are quoted by doubling ', so the titles A and B's give Title IN
     * ('A','B''s').
     */
    public boolean deletePlaylist(String filePath, ArrayList<String> playlistTitle) {
        filePath = filePath.replace("'", "''");
        String[] title = new String[playlistTitle.size()];
        for(int i = 0; i < playlistTitle.size(); i++) {
            title[i] = "'" + playlistTitle.get(i).replace("'", "''") + "'";
        }
        return deleteMultiItem("local_playlist", "FilePath = '"+ filePath +"' and Title IN (" + TextUtils.join(",", title) + ")");
    }

    /**
     * Removes all rows for this server_mac0 and SongID pair, whatever their FilePath;
     * getDownloadedFile calls it when the file is no longer on disk.
     */
    private void delete(String serverMac0, String songID)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("downloaded_audio", "server_mac0=? and "
                + "SongID=?", new String[]{
                serverMac0, songID});
        db.close();
    }

    /**
     * Returns false for an empty table, key or value list before any SQL runs. Otherwise it joins
     * the values with commas and no quotes, so they must be numbers or already-quoted literals:
     * key _id with values 3 and 8 gives "_id IN (3,8)".
     */
    private boolean deleteMultiItem(String tableName, String key, String[] values) {
        if(tableName.isEmpty() || key.isEmpty() || values == null || values.length == 0) {
            return false;
        }
        return deleteMultiItem(tableName, key + " IN (" + TextUtils.join(",", values) + ")");
    }

    /**
     * Runs a raw WHERE condition with no bound arguments. Returns true when the delete ran, even
     * if it removed no rows, and false for an empty table or condition or when delete threw.
     */
    private boolean deleteMultiItem(String tableName, String condition) {
        int check = 0;
        boolean bRet = false;

        if(!tableName.isEmpty() && condition != null && ! condition.isEmpty()) {
            bRet = true;
            SQLiteDatabase db = getWritableDatabase();
            try {
                // db.delete returns the number of rows removed, so check only becomes negative
                // through the catch block.
                if(db!=null) {
                    check = db.delete(tableName, condition, null);
                }
            } catch(Exception e) {
                e.printStackTrace();
                check = -1;
            } finally {
                if(db != null) {
                    db.close();
                }
            }
            if(check < 0) {
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * Returns the number of rows with this FilePath and FileName: 0 when there are none, or -1
     * when the query threw.
     */
    public int getFileCountByFileName(String FilePath, String FileName){
        Cursor cursor = null;
        int count = -1;
        try{
            cursor = getReadableDatabase().query("downloaded_audio", null, "FilePath=? AND FileName=?", new String[]{FilePath, FileName}, null, null, "time_used DESC");
            if((null != cursor) && (cursor.getCount()>=0)){
                count = cursor.getCount();
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Unlike getFileCountByFileName, zero matches leave the result at -1, so -1 means no rows or
     * an error, and any positive value is the row count. A null serverMac0 or songID drops that
     * filter.
     */
    public int getFileCountBySongId(String filePath, String serverMac0, String songID)
    {
        int iRet = -1;
        Cursor cursor = null;
        try {
            cursor = querySong(filePath, serverMac0, songID);
            if(cursor != null && cursor.getCount() > 0)
            {
                iRet = cursor.getCount();
            }
        } catch(Exception e){
            e.printStackTrace();
            iRet = -1;
        } finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return iRet;
    }

    /**
     * Looks up the newest row for this path, server and song. If its file exists, the method
     * returns it with the row id set and copies the stored FileName into audioEntry as its
     * destination name. If the file is gone, the song's rows are deleted and null is returned, so
     * a lookup also prunes stale rows.
     */
    public DownloadedFile getDownloadedFile(Context context, String filePath, QCL_Server curServer, QCL_AudioEntry audioEntry)
    {
        if(curServer == null || audioEntry == null || audioEntry.getSongID().isEmpty()) {
            return null;
        }
        DownloadedFile df = null;
        Cursor cursor = null;
        try {
            cursor = querySong(filePath, curServer.getMAC0(), audioEntry.getSongID());
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                int idIndex = cursor.getColumnIndex("_id");
                int filePathIndex = cursor.getColumnIndex("FilePath");
                int fileNameIndex = cursor.getColumnIndex("FileName");
                int itemId = cursor.getInt(idIndex);
                String itemFilePath = cursor.getString(filePathIndex);
                String itemFileName = cursor.getString(fileNameIndex);
                if(itemFilePath != null && itemFileName != null) {
                    // Path and name are joined without adding a separator: "/music/" + "a.mp3"
                    // gives "/music/a.mp3", while "/music" would give "/musica.mp3".
                    String fullFilePath = itemFilePath + itemFileName;
                    DownloadedFile df2 = new DownloadedFile(context, fullFilePath);
                    if( df2.isFile()
                            && df2.exists() )
                    {
                        df2.setId(itemId);
                        audioEntry.setDestFileName(itemFileName);
                        df = df2;
                    } else {
                        // Deletes by server_mac0 and SongID only, so rows for this song under
                        // other FilePaths are removed too.
                        delete(curServer.getMAC0(), audioEntry.getSongID());
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(null!=cursor) {
                cursor.close();
            }
        }
        return df;
    }

    /**
     * Returns the _id of the newest row matching songId and, when non-null, linkId, or -1 when
     * there is none or the query fails.
     */
    public int getItemId(String songId, String linkId)
    {
        int itemId = -1;
        Cursor cursor = null;
        int idIndex = -1;
        try {
            cursor = querySongWithLinkAndSongId(songId, linkId);
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                idIndex = cursor.getColumnIndex("_id");
                itemId = cursor.getInt(idIndex);
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(null!=cursor) {
                cursor.close();
            }
        }
        return itemId;
    }

    /**
     * Builds entries for rows with an empty LinkID. A null or empty filePath makes the query
     * helper return null, which gives an empty list rather than an error.
     */
    public ArrayList<QCL_AudioEntry> getExternalSongList(String filePath, String fileName, String orderName, String sort) {
        ArrayList<QCL_AudioEntry> externalSongList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryExternalSongList(filePath, fileName, orderName, sort);
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                do {
                    externalSongList.add(cvtCursor2AudioEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return externalSongList;
    }
    /**
     * Every song under filePath with a non-empty LinkID, with no filters.
     */
    public ArrayList<QCL_AudioEntry> getSongList(String filePath, MusicSortingType type, SortingDirection direction) {
        return getSongList(filePath, null, null, null, null, type, direction);
    }

    /**
     * Exact, case-insensitive filters; a null argument leaves that filter out.
     */
    public ArrayList<QCL_AudioEntry> getSongList(String filePath, String album, String artist, String genre, MusicSortingType type, SortingDirection sort) {
        return getSongList(filePath, null, album, artist, genre, type, sort);
    }

    /**
     * Substring search on FileName; SQLite's LIKE ignores the case of ASCII letters by default.
     */
    public ArrayList<QCL_AudioEntry> getSongList(String filePath, String fileName, MusicSortingType type, SortingDirection direction) {
        return getSongList(filePath, fileName, null, null, null, type, direction);
    }

    /**
     * Uses the FileName LIKE query when fileName is given, ignoring album, artist and genre;
     * otherwise it uses the exact-match query with NOCASE comparisons. Any failure is logged, and
     * the entries built so far are returned.
     */
    private ArrayList<QCL_AudioEntry> getSongList(String filePath, String fileName, String album, String artist, String genre, MusicSortingType type, SortingDirection direction)
    {
        String sortingColumn = cvtSortingTypeToColumnName(type);
        String sorting = cvtSortingDirectionToString(direction);
        Cursor cursor = null;
        ArrayList<QCL_AudioEntry> songList = new ArrayList<>();
        try {
            if(fileName != null) {
                cursor = querySongList(filePath, fileName, sortingColumn, sorting);
            } else {
                cursor = querySongList(filePath, album, artist, genre, sortingColumn, sorting, true);
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    songList.add(cvtCursor2AudioEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return songList;
    }
    /**
     * Makes one "album" entry per grouped row. With ignoreDups, a case-insensitive TreeMap keeps
     * only the first spelling of each album in sort order: grouped rows "Live" then "LIVE" yield
     * one entry titled "Live".
     */
    public ArrayList<QCL_AudioEntry> getAlbumList(String filePath, String artist, String album, MusicSortingType type, SortingDirection sort, boolean ignoreDups)
    {
        Cursor cursor = null;
        ArrayList<QCL_AudioEntry> albumList = new ArrayList<>();
        Map<String, String> uniqueSet = null;

        if (ignoreDups) {
            uniqueSet = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }

        try {
            String sortingColumn = cvtSortingTypeToColumnName(type);
            String sorting = cvtSortingDirectionToString(sort);
            cursor = queryGroupByAlbum(filePath, artist, album, sortingColumn, sorting);
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                do {
                    QCL_AudioEntry album_entry = new QCL_AudioEntry();
                    String type_value = "album";
                    album_entry.setFileType(type_value);
                    album_entry.setLocalFile(true);

                    int albumIndex = cursor.getColumnIndex("Album");
                    int albumArtistIndex = cursor.getColumnIndex("album_artist");
                    int artistIndex = cursor.getColumnIndex("Artist");
                    int yearIndex = cursor.getColumnIndex("Year");
                    int linkIndex = cursor.getColumnIndex("LinkID");
                    int songIndex = cursor.getColumnIndex("SongID");
                    int imagePathIndex = cursor.getColumnIndex("ImagePath");

                    String id3Album = cursor.getString(albumIndex);
                    String id3AlbumArtist = cursor.getString(albumArtistIndex);
                    String id3Artist = cursor.getString(artistIndex);
                    String id3Year = cursor.getString(yearIndex);
                    String id3Link = cursor.getString(linkIndex);
                    String id3Song = cursor.getString(songIndex);
                    String id3ImagePath = cursor.getString(imagePathIndex);

                    // An album with no name also blanks album artist, artist, year and image path,
                    // so it shows empty text rather than values from whichever row the group
                    // returned; LinkID and SongID still come from that row.
                    if(id3Album==null || id3Album.isEmpty()){
                        id3Album = id3AlbumArtist = id3Artist = id3Year = id3ImagePath = "";
                    }
                    if(id3Album!=null) {
                        album_entry.setTitle(id3Album);
                        album_entry.setAlbum(id3Album);
                    }
                    if(id3Year!=null){
                        album_entry.setYear(id3Year);
                    }
                    if(id3AlbumArtist!=null) {
                        album_entry.setAlbumArtist(id3AlbumArtist);
                    }
                    if(id3Artist!=null){
                        album_entry.setArtist(id3Artist);
                    }
                    if(id3Link!=null){
                        album_entry.setLinkID(id3Link);
                    }
                    if(id3Song!=null){
                        album_entry.setSongID(id3Song);
                    }
                    if(id3ImagePath!=null){
                        album_entry.setImagePath(id3ImagePath);
                    }

                    // uniqueSet is created whenever ignoreDups is true; the first occurrence wins,
                    // and later case variants of the same album are skipped.
                    if(ignoreDups) {
                        if(uniqueSet != null) {
                            if (uniqueSet.get(id3Album) == null) {
                                uniqueSet.put(id3Album, id3Album);
                                albumList.add(album_entry);
                            }
                        }
                    } else {
                        albumList.add(album_entry);
                    }
                } while (cursor.moveToNext());
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return albumList;
    }
    /**
     * Every artist group, with no name filter and no merging of names that differ only in case.
     */
    public ArrayList<QCL_AudioEntry> getArtistList(String filePath, SortingDirection direction) {
        return getArtistList(filePath, null, direction, false);
    }
    /**
     * Makes one "artist" entry per distinct Artist value, carrying the LinkID and SongID of the
     * row the group returned. artist filters by substring. ignoreDups merges names that differ
     * only in case and keeps the first in sort order.
     */
    public ArrayList<QCL_AudioEntry> getArtistList(String filePath, String artist, SortingDirection direction, boolean ignoreDups)
    {
        Cursor cursor = null;
        String sorting = cvtSortingDirectionToString(direction);
        ArrayList<QCL_AudioEntry> artistList = new ArrayList<>();
        Map<String, String> uniqueSet = null;
        if (ignoreDups) {
            uniqueSet = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }

        try {
            cursor = queryGroupByArtist(filePath, artist, sorting);
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                do {
                    QCL_AudioEntry artist_entry = new QCL_AudioEntry();
                    String type_value = "artist";
                    artist_entry.setFileType(type_value);
                    artist_entry.setLocalFile(true);

                    int artistIndex = cursor.getColumnIndex("Artist");
                    int linkIndex = cursor.getColumnIndex("LinkID");
                    int songIndex = cursor.getColumnIndex("SongID");

                    String id3Artist = cursor.getString(artistIndex);
                    String id3Link = cursor.getString(linkIndex);
                    String id3Song = cursor.getString(songIndex);

                    if(id3Artist!=null) {
                        artist_entry.setTitle(id3Artist);
                        artist_entry.setArtist(id3Artist);
                    }
                    if(id3Link!=null){
                        artist_entry.setLinkID(id3Link);
                    }
                    if(id3Song!=null){
                        artist_entry.setSongID(id3Song);
                    }

                    if(ignoreDups) {
                        if(uniqueSet != null) {
                            if (uniqueSet.get(id3Artist) == null) {
                                uniqueSet.put(id3Artist, id3Song);
                                artistList.add(artist_entry);
                            }
                        }
                    } else {
                        artistList.add(artist_entry);
                    }
                } while (cursor.moveToNext());
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return artistList;
    }

    /**
     * Makes one "genre" entry per distinct Genre value, in the same way as getArtistList:
     * substring filter, LinkID and SongID from the group's row, and optional case-insensitive
     * merging of duplicates.
     */
    public ArrayList<QCL_AudioEntry> getGenreList(String filePath, String genre, SortingDirection direction, boolean ignoreDups)
    {
        Cursor cursor = null;
        String sorting = cvtSortingDirectionToString(direction);
        ArrayList<QCL_AudioEntry> genreList = new ArrayList<>();
        Map<String, String> uniqueSet = null;

        if (ignoreDups) {
            uniqueSet = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        }

        try {
            cursor = queryGroupByGenre(filePath, genre, sorting);
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                do {
                    QCL_AudioEntry genre_entry = new QCL_AudioEntry();
                    String type_value = "genre";
                    genre_entry.setFileType(type_value);
                    genre_entry.setLocalFile(true);

                    int genreIndex = cursor.getColumnIndex("Genre");
                    int linkIndex = cursor.getColumnIndex("LinkID");
                    int songIndex = cursor.getColumnIndex("SongID");

                    String id3Genre = cursor.getString(genreIndex);
                    String id3Link = cursor.getString(linkIndex);
                    String id3Song = cursor.getString(songIndex);

                    if(id3Genre!=null) {
                        genre_entry.setTitle(id3Genre);
                        genre_entry.setGenre(id3Genre);
                    }
                    if(id3Link!=null) {
                        genre_entry.setLinkID(id3Link);
                    }
                    if(id3Song!=null) {
                        genre_entry.setSongID(id3Song);
                    }

                    if(ignoreDups) {
                        if(uniqueSet != null) {
                            if (uniqueSet.get(id3Genre) == null) {
                                uniqueSet.put(id3Genre, id3Song);
                                genreList.add(genre_entry);
                            }
                        }
                    } else {
                        genreList.add(genre_entry);
                    }

                } while (cursor.moveToNext());
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return genreList;
    }

    /**
     * Returns the playlists under filePath as "playlist" entries. Each entry's itemId is the
     * local_playlist _id of the playlist row, and its name and title are that row's Title.
     * playlistName is a substring filter, or null for all. The sort column comes from
     * cvtSortingTypeToColumnName, so it has to exist in local_playlist; a failing query leaves the
     * list empty.
     */
    public ArrayList<QCL_AudioEntry> getPlaylistList(String filePath, String playlistName, MusicSortingType type, SortingDirection direction) {
        Cursor cursor = null;
        ArrayList<QCL_AudioEntry> playlist = new ArrayList<>();
        try {
            String sorting = cvtSortingDirectionToString(direction);
            String sortingColumn = cvtSortingTypeToColumnName(type);
            cursor = queryPlaylist(filePath, playlistName, sortingColumn, sorting);
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                do {
                    QCL_AudioEntry playlist_entry = new QCL_AudioEntry();
                    String type_value = "playlist";
                    playlist_entry.setFileType(type_value);
                    playlist_entry.setLocalFile(true);

                    int titleIndex = cursor.getColumnIndex("Title");
                    String id3Title = cursor.getString(titleIndex);

                    if(id3Title!=null) {
                        playlist_entry.setTitle(id3Title);
                        playlist_entry.setName(id3Title);
                    }
                    playlist_entry.setItemId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));

                    playlist.add(playlist_entry);

                } while (cursor.moveToNext());
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return playlist;
    }

    /**
     * Uses DEFAULT sorting, which getSongListFromPlaylist turns into stored order ascending.
     */
    public ArrayList<QCL_AudioEntry> getSongListFromPlaylistByDefault(String filePath, String playlist) {
        return getSongListFromPlaylist(filePath, playlist, MusicSortingType.DEFAULT, SortingDirection.ASC);
    }

    /**
     * With DEFAULT, direction is ignored and rows sort by playlist_audio_order ASC. Each entry
     * carries its stored order; with DEFAULT those orders are then replaced by positions 0..n-1,
     * so stored orders 2, 5, 9 become 0, 1, 2.
     */
    public ArrayList<QCL_AudioEntry> getSongListFromPlaylist(String filePath, String playlist, MusicSortingType type, SortingDirection direction) {
        Cursor cursor = null;
        String sortingColumn;
        ArrayList<QCL_AudioEntry> playlist_items = new ArrayList<>();
        try {
            String sorting = cvtSortingDirectionToString(direction);
            sortingColumn = cvtSortingTypeToColumnName(type);
            if(type == MusicSortingType.DEFAULT) {
                sorting = "ASC";
                sortingColumn = "playlist_audio_order";
            }

            //query
            if (sortingColumn.startsWith("Title")){
                // Both joined tables have a Title column; qualifying it turns "Title COLLATE
                // NOCASE" into "downloaded_audio.Title COLLATE NOCASE", so songs sort by song
                // title rather than by playlist title.
                sortingColumn = "downloaded_audio." + sortingColumn;
            }
            cursor = querySongListFromPlaylist(filePath, playlist, sortingColumn, sorting);

            //parse cursor to list
            if(cursor!=null && cursor.getCount()>0){
                cursor.moveToFirst();
                do {
                    QCL_AudioEntry item = cvtCursor2AudioEntry(cursor);
                    // getColumnIndex returns -1 when the column is absent, so the order is only
                    // read when present.
                    int order = cursor.getColumnIndex("playlist_audio_order");
                    if(order!=-1) {
                        item.setOrder(Integer.toString(cursor.getInt(order)));
                    }
                    playlist_items.add(item);
                } while (cursor.moveToNext());
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        // Renumbering after the cursor is closed gives consecutive orders that match list
        // positions, which is what changeSongOrderInPlaylist later writes back.
        if(type == MusicSortingType.DEFAULT && playlist_items.size() > 0) {
            // set order
            int order_index = 0;
            for(QCL_AudioEntry entry: playlist_items) {
                entry.setOrder(Integer.toString(order_index));
                order_index++;
            }
        }
        return playlist_items;
    }

    /**
     * Writes each entry's order string into playlist_audio_order, matched by playlist title and
     * the entry's item id. Returns true in every case, including a null or empty list.
     */
    public boolean changeSongOrderInPlaylist(String playlistTitle, ArrayList<QCL_AudioEntry> songs){
        if(songs!=null && songs.size()>0){
            for (QCL_AudioEntry audioEntry : songs) {
                if (audioEntry.getItemId() > -1){ //default item id = -1, if the id is updated(>-1), we will update order
                    String songItemId = String.valueOf(audioEntry.getItemId());
                    ContentValues values = new ContentValues();
                    values.put("playlist_audio_order", audioEntry.getOrder());
                    updateSongOrder(values, playlistTitle, songItemId);
                }
            }
        }
        return true;
    }

    /**
     * All rows with this exact FilePath and FileName, newest first. An empty FilePath finds rows
     * recorded before download, which writeAudioInfoForExternal relies on.
     */
    public ArrayList<QCL_AudioEntry> getSongByFileName(String FilePath, String FileName)
    {
        ArrayList<QCL_AudioEntry> songList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("downloaded_audio", null, "FilePath=? AND FileName=?", new String[]{FilePath, FileName}, null, null, "time_used DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    songList.add(cvtCursor2AudioEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return songList;
    }

    /**
     * Reads the highest playlist_audio_order through the join, so the playlist row, entries whose
     * audio row is missing and entries whose audio row has an empty FilePath are not counted.
     * Returns -1 when nothing is counted, which makes the next order 0.
     */
    public int getPlaylistItemMaxOrder(String filePath, String title) {
        Cursor cursor = null;
        int order = -1;
        try {
            cursor = querySongListFromPlaylist(filePath, title, "playlist_audio_order", "DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                order = cursor.getInt(cursor.getColumnIndex("playlist_audio_order"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            order = -1;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return order;
    }

    /**
     * True when the playlist row (audio id -1) for this path and title exists; entries alone do
     * not count.
     */
    public boolean hasPlaylistItem(String filePath, String playlist) {
        Cursor cursor = queryPlaylistItem(filePath, playlist, -1);
        boolean exists = cursor!=null && cursor.getCount()>0;
        if(cursor!=null) {
            cursor.close();
        }
        if(exists) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses audioEntry.getName() as the FileName key and copies tag columns from the newest
     * matching row into the entry. NULL columns are skipped, so the entry keeps its own values for
     * them. Returns whether a row was found.
     */
    public boolean updateFileItemFromDB(QCL_AudioEntry audioEntry){
        Cursor cursor = null;
        boolean hasData=false;
        try {
            cursor = queryID3tag(audioEntry.getName());
            if (cursor != null && cursor.getCount() > 0) {
                hasData = true;
                cursor.moveToFirst();

                int titleIndex = cursor.getColumnIndex("Title");
                int artistIndex = cursor.getColumnIndex("Artist");
                int albumIndex = cursor.getColumnIndex("Album");
                int albumArtistIndex = cursor.getColumnIndex("album_artist");
                int yearIndex = cursor.getColumnIndex("Year");
                int genreIndex = cursor.getColumnIndex("Genre");
                int discIndex = cursor.getColumnIndex("Disc");
                int trackNumberIndex = cursor.getColumnIndex("Tracknumber");
                int audioPlayTimeIndex = cursor.getColumnIndex("audio_playtime");
                int imagePathIndex = cursor.getColumnIndex("ImagePath");
                int ratingIndex = cursor.getColumnIndex("Rating");
                int lyricIndex = cursor.getColumnIndex("Lyric");

                String id3Title = cursor.getString(titleIndex);
                String id3Artist = cursor.getString(artistIndex);
                String id3Album = cursor.getString(albumIndex);
                String id3AlbumArtist = cursor.getString(albumArtistIndex);
                String id3Year = cursor.getString(yearIndex);
                String id3Genre = cursor.getString(genreIndex);
                String id3Disc = cursor.getString(discIndex);
                String id3TrackNumber = cursor.getString(trackNumberIndex);
                String id3AudioPlayTime = cursor.getString(audioPlayTimeIndex);
                String id3ImagePath = cursor.getString(imagePathIndex);
                String id3Rating = cursor.getString(ratingIndex);
                String id3Lyric = cursor.getString(lyricIndex);

                if(id3Title!= null) {
                    audioEntry.setTitle(id3Title);
                }
                if(id3Artist!=null) {
                    audioEntry.setArtist(id3Artist);
                }
                if(id3Album!=null) {
                    audioEntry.setAlbum(id3Album);
                }
                if(id3AlbumArtist!=null) {
                    audioEntry.setAlbumArtist(id3AlbumArtist);
                }
                if(id3Year!=null) {
                    audioEntry.setYear(id3Year);
                }
                if(id3Genre!=null) {
                    audioEntry.setGenre(id3Genre);
                }
                if(id3Disc!=null) {
                    audioEntry.setDisc(id3Disc);
                }
                if(id3TrackNumber!=null){
                    audioEntry.setTrackNumber(id3TrackNumber);
                }
                if(id3AudioPlayTime!=null) {
                    audioEntry.setAudioPlayTime(id3AudioPlayTime);
                }
                if(id3ImagePath!=null){
                    audioEntry.setImagePath(id3ImagePath);
                }
                if(id3Rating !=null){
                    audioEntry.setRating(id3Rating);
                }
                if(id3Lyric !=null){
                    audioEntry.setLyric(id3Lyric);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return hasData;
    }

    /**
     * Completes a row recorded by createAudioInfoBeforeDownload. It targets rows whose FilePath is
     * still "" and whose FileName equals audioEntry.getFileName(), fills in server_mac0 and the
     * download path, and refreshes time_used. If no such row exists, nothing changes. Errors are
     * only logged.
     */
    public void writeAudioInfo(String serverMac, QCL_AudioEntry audioEntry){
        if(audioEntry == null) {
            DebugLog.logE("audioEntry is null");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("server_mac0", serverMac);
        values.put("FilePath", audioEntry.getDownloadDestPath());
        try {
            updateFileName(values, "", audioEntry.getFileName());
        } catch (Exception e) {
            DebugLog.log(e.toString());
        }
    }

    /**
     * Writes every column from the entry. If a row with FilePath "" and this file name exists, it
     * is updated in place, FilePath included; otherwise a new row is inserted. The lookup uses
     * getFileName, while the stored FileName is getDestFileName.
     */
    public void writeAudioInfoForExternal(String serverMac, QCL_AudioEntry audioEntry){
        if(audioEntry == null) {
            DebugLog.logE("audioEntry is null");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("server_mac0", serverMac);
        values.put("FileName", audioEntry.getDestFileName());
        values.put("FilePath", audioEntry.getDownloadDestPath());
        values.put("FileType", audioEntry.getFileType());
        values.put("FileSize", audioEntry.getFileSize());
        values.put("Extension", audioEntry.getExtension());
        values.put("LinkID", audioEntry.getLinkID());
        values.put("SongID", audioEntry.getSongID());
        values.put("ImagePath", audioEntry.getImagePath());
        values.put("audio_playtime", audioEntry.getAudioPlayTime());
        values.put("Title", audioEntry.getTitle());
        values.put("Artist", audioEntry.getArtist());
        values.put("Album", audioEntry.getAlbum());
        values.put("Tracknumber", audioEntry.getTrackNumber());
        values.put("Genre", audioEntry.getGenre());
        values.put("Year", audioEntry.getYear());
        values.put("album_artist", audioEntry.getAlbumArtist());
        values.put("Disc", audioEntry.getDisc());
        values.put("Rating", audioEntry.getRating());
        values.put("Lyric", audioEntry.getLyric());
        try {
            ArrayList<QCL_AudioEntry> fileNameList = getSongByFileName("", audioEntry.getFileName());
            if(null!=fileNameList&&!fileNameList.isEmpty()) {
                updateFileName(values, "", audioEntry.getFileName());
            } else {
                insert(values);
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
        }
    }

    /**
     * Stores the image bytes under the entry's image path, artist and album, always as a new row.
     */
    public void writeImage(QCL_AudioEntry audioEntry, byte[] image){
        if(audioEntry == null) {
            DebugLog.logE("audioEntry is null");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ImagePath", audioEntry.getImagePath());
        values.put("Artist", audioEntry.getArtist());
        values.put("Album", audioEntry.getAlbum());
        values.put("Image_bytes", image);
        insertImage(values);
    }

    /**
     * Sets Lyric and refreshes time_used on all rows for this server and the entry's LinkID.
     */
    public void writeLyric(String serverMac, QCL_AudioEntry audioEntry){
        if(audioEntry == null) {
            DebugLog.logE("audioEntry is null");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("Lyric", audioEntry.getLyric());
        updateLyric(values, serverMac, audioEntry.getLinkID());
    }

    /**
     * Appends an audio id to a playlist at max order + 1. If rows for this id already exist in the
     * playlist, each one is moved to the end with successive orders instead: with max 4 and one
     * existing row, that row gets order 5. Otherwise a single new row is inserted with order 5, or
     * 0 for a playlist without counted entries.
     */
    public void writePlaylistItem(String filePath, String playlistTitle, int playlistAudioId) {
        int order;

        order = getPlaylistItemMaxOrder(filePath, playlistTitle);
        ContentValues values = new ContentValues();
        values.put("Title", playlistTitle);
        values.put("FilePath", filePath);
        values.put("playlist_audio_id", playlistAudioId);
        values.put("playlist_audio_order", order + 1);

        Cursor cursor = null;
        try {
            cursor = queryPlaylistItem(filePath, playlistTitle, playlistAudioId);
            if(cursor!= null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    order++;
                    values.put("playlist_audio_order", order);
                    updatePlaylistItem(values, cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                } while (cursor.moveToNext());
            } else {
                ArrayList<ContentValues> list = new ArrayList<>();
                list.add(values);
                insertPlaylistValues(list);
            }
        } catch (Exception e) {
            DebugLog.log(e.toString());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts a row before the file is on disk, with empty server_mac0 and FilePath.
     * writeAudioInfo later fills these in, and querySongListFromPlaylist hides rows whose FilePath
     * is still empty.
     */
    public void createAudioInfoBeforeDownload(QCL_AudioEntry audioEntry){
        if(audioEntry == null) {
            DebugLog.logE("audioEntry is null");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("server_mac0", "");
        values.put("FileName", audioEntry.getDestFileName());
        values.put("FilePath", "");
        values.put("FileType", audioEntry.getFileType());
        values.put("FileSize", audioEntry.getFileSize());
        values.put("Extension", audioEntry.getExtension());
        values.put("LinkID", audioEntry.getLinkID());
        values.put("SongID", audioEntry.getSongID());
        values.put("ImagePath", audioEntry.getImagePath());
        values.put("audio_playtime", audioEntry.getAudioPlayTime());
        values.put("Title", audioEntry.getTitle());
        values.put("Artist", audioEntry.getArtist());
        values.put("Album", audioEntry.getAlbum());
        values.put("Tracknumber", audioEntry.getTrackNumber());
        values.put("Genre", audioEntry.getGenre());
        values.put("Year", audioEntry.getYear());
        values.put("album_artist", audioEntry.getAlbumArtist());
        values.put("Disc", audioEntry.getDisc());
        values.put("Rating", audioEntry.getRating());
        values.put("Lyric", audioEntry.getLyric());
        try {
            insert(values);
        } catch (Exception e) {
            DebugLog.log(e.toString());
        }
    }

    /**
     * Wraps one id in a list; passing -1 creates the playlist row for a new title.
     */
    public boolean createPlaylistItems(String filePath, String title, int playlistAudioId){
        ArrayList<QCL_AudioEntry> list = new ArrayList<>();
        QCL_AudioEntry au = new QCL_AudioEntry();
        au.setItemId(playlistAudioId);
        list.add(au);
        return createPlaylistItems(filePath, title, list);
    }

    /**
     * Appends entries in list order after the current max order, all in one transaction: with max
     * 2, three songs get orders 3, 4 and 5. Returns false for a null or empty list, for a title
     * that is already taken, or when an insert fails.
     */
    public boolean createPlaylistItems(String filePath, String title, ArrayList<QCL_AudioEntry> songsToAdd){
        if(null!=songsToAdd && !songsToAdd.isEmpty()) {
            //Check
            if(songsToAdd.get(0).getItemId() == -1) {
                Cursor cursor = queryPlaylistItemByTitle(filePath, title);
                boolean exists = cursor != null && cursor.getCount() > 0;
                if (cursor != null) {
                    cursor.close();
                }
                if (exists) {
                    return false;
                }
            }

            //insert
            int order = 0;
            ArrayList<ContentValues> list = new ArrayList<>();
            order = getPlaylistItemMaxOrder(filePath, title);
            for(QCL_AudioEntry song: songsToAdd) {
                order++;
                ContentValues values = new ContentValues();
                values.put("FilePath", filePath);
                values.put("Title", title);
                values.put("playlist_audio_id", song.getItemId());
                values.put("playlist_audio_order", order);
                list.add(values);
            }
            return insertPlaylistValues(list);
        }
        return false;
    }

    /**
     * Deletes every local_playlist row whose playlist_audio_id is one of these ids, in any
     * playlist and under any path. An empty list returns false.
     */
    public boolean removePlaylistItemsByIds(ArrayList<QCL_AudioEntry> songsToDelete){
        String[] ids = new String[songsToDelete.size()];
        for (int i = 0; i < songsToDelete.size();i++){
            ids[i] = Integer.toString(songsToDelete.get(i).getItemId());
        }
        return deleteMultiItem("local_playlist", "playlist_audio_id", ids);
    }

    /**
     * Builds a literal WHERE clause with the title's quotes doubled and the ids and orders joined
     * without quotes, so orders must be numeric strings. The statement does not filter on
     * FilePath.
     */
    public boolean removePlaylistItems(String playlistTitle, ArrayList<QCL_AudioEntry> songsToDelete) {
        if(null == songsToDelete || songsToDelete.isEmpty()) {
            return false;
        }
        playlistTitle = playlistTitle.replaceAll("'", "''");
        String[] ids = new String[songsToDelete.size()];
        String[] orders = new String[songsToDelete.size()];
        for(int i=0; i<songsToDelete.size(); i++) {
            ids[i] = songsToDelete.get(i).getItemId() + "";
            orders[i] = songsToDelete.get(i).getOrder();
        }
        return deleteMultiItem("local_playlist", "Title = '"+ playlistTitle +"' and playlist_audio_id IN (" + TextUtils.join(",", ids)
                                        + ") and playlist_audio_order IN (" + TextUtils.join(",", orders) + ")");
    }

    /**
     * Returns false when newTitle is already used under filePath. Otherwise it retitles the
     * playlist row and all its entries and returns true, even when oldTitle matched nothing.
     */
    public boolean renamePlaylistItem(String filePath, String oldTitle, String newTitle){
        Cursor cursor = queryPlaylistItemByTitle(filePath, newTitle);
        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        if(exists){
            // The playlist name has already existed
            return false;
        } else {
            ContentValues values = new ContentValues();
            values.put("Title", newTitle);
            updatePlaylist(values, filePath, oldTitle);
        }
        return true;
    }

    /**
     * Clearing the target name first keeps the path and name pair on one row after the rename. The
     * update also refreshes time_used. Returns false only when an exception escapes.
     */
    public boolean renameAudioFile(String filePath, String oldFileName, String newFileName){
        try {
            ContentValues values = new ContentValues();
            values.put("FileName", newFileName);
            // remove existing entries that already use the new name
            deleteSongByFileName(filePath, newFileName);
            updateFileName(values, filePath, oldFileName);
        } catch (Exception e) {
            DebugLog.log(e.toString());
            return false;
        }
        return true;
    }

    /**
     * Zero-padded fields run from the largest unit down, so text order equals time order and
     * time_used DESC puts the latest first. The time uses the device's default time zone.
     */
    protected String getDateTimeNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Returns null for a null entry, for an entry with neither artist and album nor an image path,
     * for no stored image, or on any error.
     */
    public Bitmap getImageBitmap(QCL_AudioEntry audioEntry){
        if(audioEntry == null) {
            return null;
        }
        Bitmap bitmap = null;
        Cursor cursor = null;
        try {
            // Artist plus album is preferred; the image path is used only when either of them is
            // empty.
            if(!audioEntry.getArtist().isEmpty() &&
                    !audioEntry.getAlbum().isEmpty()){
                cursor = queryImageByInfo(audioEntry.getArtist(), audioEntry.getAlbum());
            } else if(!audioEntry.getImagePath().isEmpty()){
                cursor = queryImageByPath(audioEntry.getImagePath());
            } else {
                return bitmap;
            }

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                byte[] image = cursor.getBlob(cursor.getColumnIndex("Image_bytes"));
                if (image != null) {
                    // decodeByteArray returns null for bytes it cannot decode, which leaves the
                    // result null.
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return bitmap;
    }

    /**
     * Counts the stored images for the entry's artist and album, or for its image path when either
     * is empty. -1 covers both no match and failure; the method never returns 0.
     */
    public int getImageCount(QCL_AudioEntry audioEntry){
        Cursor cursor = null;
        try {
            if(!audioEntry.getArtist().isEmpty() &&
                    !audioEntry.getAlbum().isEmpty()){
                cursor = queryImageByInfo(audioEntry.getArtist(), audioEntry.getAlbum());
            } else if(!audioEntry.getImagePath().isEmpty()){
                cursor = queryImageByPath(audioEntry.getImagePath());
            } else {
                return -1;
            }

            if (cursor != null && cursor.getCount() > 0) {
                return cursor.getCount();
            }
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Reads the downloaded_audio columns at the cursor's current row into a new local entry; NULL
     * columns leave the entry's own values in place. Every column read here has to be in the
     * cursor, since a missing one gives index -1 and the read fails.
     */
    private QCL_AudioEntry cvtCursor2AudioEntry(Cursor cursor) {
        QCL_AudioEntry audioEntry = new QCL_AudioEntry();
        int itemId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        String fileName = cursor.getString(cursor.getColumnIndex("FileName"));
        String filePath = cursor.getString(cursor.getColumnIndex("FilePath"));
        String fileType = cursor.getString(cursor.getColumnIndex("FileType"));
        String fileSize = cursor.getString(cursor.getColumnIndex("FileSize"));
        String extension = cursor.getString(cursor.getColumnIndex("Extension"));
        String linkID = cursor.getString(cursor.getColumnIndex("LinkID"));
        String songID = cursor.getString(cursor.getColumnIndex("SongID"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        String artist = cursor.getString(cursor.getColumnIndex("Artist"));
        String album = cursor.getString(cursor.getColumnIndex("Album"));
        String album_artist = cursor.getString(cursor.getColumnIndex("album_artist"));
        String year = cursor.getString(cursor.getColumnIndex("Year"));
        String genre = cursor.getString(cursor.getColumnIndex("Genre"));
        String disc = cursor.getString(cursor.getColumnIndex("Disc"));
        String trackNumber = cursor.getString(cursor.getColumnIndex("Tracknumber"));
        String audioPlayTime = cursor.getString(cursor.getColumnIndex("audio_playtime"));
        String imagePath = cursor.getString(cursor.getColumnIndex("ImagePath"));
        String time = cursor.getString(cursor.getColumnIndex("time_used"));
        String rating = cursor.getString(cursor.getColumnIndex("Rating"));
        String lyric = cursor.getString(cursor.getColumnIndex("Lyric"));
        audioEntry.setItemId(itemId);
        audioEntry.setLocalFile(true);
        if(title!= null) {
            audioEntry.setTitle(title);
        }
        if(artist!=null) {
            audioEntry.setArtist(artist);
        }
        if(album!=null) {
            audioEntry.setAlbum(album);
        }
        if(album_artist!=null) {
            audioEntry.setAlbumArtist(album_artist);
        }
        if(year!=null) {
            audioEntry.setYear(year);
        }
        if(genre!=null) {
            audioEntry.setGenre(genre);
        }
        if(disc!=null) {
            audioEntry.setDisc(disc);
        }
        if(trackNumber!=null){
            audioEntry.setTrackNumber(trackNumber);
        }
        if(audioPlayTime!=null) {
            audioEntry.setAudioPlayTime(audioPlayTime);
        }
        if(imagePath!=null){
            audioEntry.setImagePath(imagePath);
        }
        if(fileType!=null){
            audioEntry.setFileType(fileType);
        }
        if(fileSize!=null){
            audioEntry.setFileSize(fileSize);
        }
        if(extension!=null){
            audioEntry.setExtension(extension);
        }
        if(linkID!=null){
            audioEntry.setLinkID(linkID);
        }
        if(songID!=null){
            audioEntry.setSongID(songID);
        }
        if(time!=null){
            audioEntry.setTime(time);
        }
        if(rating!=null){
            audioEntry.setRating(rating);
        }
        if(lyric!=null){
            audioEntry.setLyric(lyric);
        }
        // The stored FileName becomes both the destination name and the file name.
        if(fileName!=null) {
            audioEntry.setDestFileName(fileName);
            audioEntry.setFileName(fileName);
        }
        if(filePath!=null) {
            audioEntry.setDownloadDestPath(filePath);
            audioEntry.setPath(filePath);
            audioEntry.setOriginalPath(filePath);
            // The full path joins FilePath and FileName without adding a separator, the same way
            // getDownloadedFile does.
            if(fileName!=null) {
                audioEntry.setFilePath(filePath + fileName);
            }
        }
        return audioEntry;
    }
    /**
     * Text columns sort with NOCASE. Number-like text columns are CAST to INTEGER, so "10" sorts
     * after "9" instead of before it; text without a leading number casts to 0. DEFAULT and any
     * other type sort by Title.
     */
    private String cvtSortingTypeToColumnName(MusicSortingType type){
        String columnName;
        switch (type){
            case ALBUM:
                columnName = "Album COLLATE NOCASE";
                break;
            case ARTIST:
                columnName = "Artist COLLATE NOCASE";
                break;
            case ALBUM_ARTIST:
                columnName = "album_artist COLLATE NOCASE";
                break;
            case GENRE:
                columnName = "Genre COLLATE NOCASE";
                break;
            case YEAR:
                columnName = "CAST(Year AS INTEGER)";
                break;
            case DISC:
                columnName = "CAST(Disc AS INTEGER)";
                break;
            case TRACK:
                columnName = "CAST(Tracknumber AS INTEGER)";
                break;
            case DURATION:
                columnName = "CAST(audio_playtime AS INTEGER)";
                break;
            case RATING:
                columnName = "CAST(Rating AS INTEGER)";
                break;
            case FILE_NAME:
                columnName = "FileName COLLATE NOCASE";
                break;
            case FILE_TYPE:
                columnName = "Extension COLLATE NOCASE";
                break;
            default:
                columnName = "Title COLLATE NOCASE";
                break;
        }
        return columnName;
    }

    /**
     * Any value other than ASC, including null, gives DESC.
     */
    private String cvtSortingDirectionToString(SortingDirection direction){
        String orderString = "DESC";
        if(direction == SortingDirection.ASC) {orderString = "ASC";}
        return orderString;
    }

    /**
     * Prefixes LIKE wildcards with the escape backslash. The backslash is doubled first, because
     * doubling it afterwards would also double the backslashes just added. For example, 50%_a\b
     * becomes 50\%\_a\\b.
     */
    private String replaceSpecialCharForSql(String textToConvert){
        textToConvert = textToConvert.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
        return textToConvert;
    }
}
