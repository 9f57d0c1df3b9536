/*
 * Loads saved download and upload tasks from the "qmusic_db" SQLite database into DownloadTask and
 * UploadTask objects, and reads, counts, inserts, updates and deletes download rows. The download
 * side goes through one QCL_DownloadDatabaseManager, built in the constructor and kept in
 * mDownloadDbManager, while each upload query opens its own QCL_UploadDatabaseManager on the same
 * database name and version. For each row, the two loaders rebuild a QCL_Server from the stored
 * connection columns and a QCL_AudioEntry from the stored file columns, then attach per-task
 * network and overwrite policies. Several methods close the shared manager or its database when
 * they finish, so later calls must be able to open it again.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qmusic.common.DefineValue;
import com.qnapcomm.common.library.database.QCL_DownloadDatabaseManager;
import com.qnapcomm.common.library.database.QCL_UploadDatabaseManager;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.definevalue.QCL_FileTransferPolicy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every public method checks whether it has a manager or context first, so a call without one
 * returns an empty list or -1 or does nothing.
 */
public class TransferTaskDatabaseManager {

    /**
     * Database type codes a caller passes to the constructor, which stores the chosen one in
     * databaseType.
     */
    public static final int DATABASE_TYPE_UNKNOWN = 0;
    public static final int DATABASE_TYPE_DOWNLOAD = 1;
    public static final int DATABASE_TYPE_UPLOAD = 2;
    public static final int DATABASE_TYPE_AUTO_UPLOAD = 3;

    private QCL_DownloadDatabaseManager mDownloadDbManager = null;
    private Context mContext = null;
    private int databaseType = 0;
    /**
     * Download and upload managers are both opened with this name and version, so they work on the
     * same database file.
     */
    private static final String DATABASE_NAME = "qmusic_db";
    private static final int DATABASE_VERSION = 4;

    public TransferTaskDatabaseManager(Context pContext, int pDatabaseType){
        mContext = pContext;
        databaseType = pDatabaseType;
        mDownloadDbManager = createDatabaseManager(mContext);
    }

    /**
     * Builds one DownloadTask per stored download row and closes both the cursor and the shared
     * manager before returning, which leaves the list empty if there is no manager or no cursor.
     */
    public ArrayList<DownloadTask> queryAllDownloadTask(){
        ArrayList<DownloadTask> tmpDownloadTaskList = new ArrayList<DownloadTask>();
        if(mDownloadDbManager != null) {
            Cursor cursor = mDownloadDbManager.queryAll();
            if(cursor != null){
                cursor.moveToFirst();
                // Mode 0 is Context.MODE_PRIVATE; the wifi_only flag is read once and becomes each
                // row's default network policy unless the row stores its own.
                boolean globalWifiConfig = mContext.getSharedPreferences("qmusic_preferences", 0).getBoolean(
                        "wifi_only", false);
                // moveToFirst on an empty cursor leaves no current row, so the count check keeps
                // the do/while from reading columns that do not exist.
                if (cursor.getCount() > 0){
                    do{
                        int itemID = cursor.getInt(cursor.getColumnIndex("_id"));
                        String itemID_str = String.valueOf(itemID);
                        // These defaults are replaced for each row that has a non-null
                        // network_policy or overwrite_policy value.
                        int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                        int networkPolicy = 0;

                        if (globalWifiConfig) {
                            networkPolicy = 1;
                        }

                        QCL_Server tmpServer = new QCL_Server();
                        // The server ID is set to the task row's _id, not to a stored server
                        // column; the server's own identity goes into the unique ID from
                        // server_id.
                        tmpServer.setID(itemID_str);

                        String tmpServerUniqueID = cursor.getString(cursor.getColumnIndex("server_id"));
                        tmpServer.setUniqueID(tmpServerUniqueID);
                        String tmpServerName = cursor.getString(cursor.getColumnIndex("server_name"));
                        tmpServer.setName(tmpServerName);
                        String tmpServerHost = cursor.getString(cursor.getColumnIndex("server_host"));
                        tmpServer.setHost(tmpServerHost);
                        String tmpServerLocalIP = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                        tmpServer.setLocalIPstring(tmpServerLocalIP);
                        String tmpServerDDNS = cursor.getString(cursor.getColumnIndex("server_ddns"));
                        tmpServer.setDdnsListString(tmpServerDDNS);
                        String tmpServerExternalIP = cursor.getString(cursor.getColumnIndex("server_external_ip"));
                        tmpServer.setExternalIP(tmpServerExternalIP);
                        String tmpServerPort = cursor.getString(cursor.getColumnIndex("server_port"));
                        tmpServer.setPort(tmpServerPort);
                        String tmpServerSSL = cursor.getString(cursor.getColumnIndex("ssl_login"));
                        tmpServer.setSSL(tmpServerSSL);
                        String tmpServerUserName = cursor.getString(cursor.getColumnIndex("user_name"));
                        tmpServer.setUsername(tmpServerUserName);
                        String tmpServerPassword = cursor.getString(cursor.getColumnIndex("password"));
                        tmpServer.setPassword(tmpServerPassword);
                        String tmpFileName = cursor.getString(cursor.getColumnIndex("source_file_name"));
                        // The extension is the lower-cased text after the last dot, but only when
                        // the dot is neither first nor last: "Song.MP3" gives "mp3", while
                        // ".hidden", "track." and "noext" all give "".
                        int lastDot = tmpFileName.lastIndexOf('.');
                        String tmpExtension = "";
                        if( (lastDot > 0) && (lastDot < (tmpFileName.length()-1))){
                            tmpExtension = tmpFileName.substring(lastDot+1).toLowerCase();
                        }
                        String tmpPath = cursor.getString(cursor.getColumnIndex("from_path"));
                        String tmpToPath = cursor.getString(cursor.getColumnIndex("to_path"));
                        String tmpType = cursor.getString(cursor.getColumnIndex("content_type"));
                        String tmpInsertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                        String tmpModifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                        String tmpCompleteTime = cursor.getString(cursor.getColumnIndex("complete_time"));
                        String tmpFileSize = cursor.getString(cursor.getColumnIndex("file_size"));
                        String tmpNetworkPolicyCache = cursor.getString(cursor.getColumnIndex("network_policy"));
                        // A stored policy must be a decimal integer string, because
                        // Integer.valueOf parses it; a null column keeps the default set above.
                        if(tmpNetworkPolicyCache != null) {
                            networkPolicy = Integer.valueOf(tmpNetworkPolicyCache);
                        }
                        String tmpOverwritePolicyCache = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
                        if(tmpOverwritePolicyCache != null) {
                            overwritePolicy = Integer.valueOf(tmpOverwritePolicyCache);
                        }

                        String tmpLinkID = cursor.getString(cursor.getColumnIndex("link_id"));
                        String tmpFileID = cursor.getString(cursor.getColumnIndex("file_id"));

                        String tmpDestinationFileName = cursor.getString(cursor.getColumnIndex("destination_file_name"));

                        boolean tmpAutoDownload = false;
                        // getColumnIndex returns -1 when the table has no "type" column, so the
                        // auto-download flag stays false for a table without that column instead
                        // of being read from a missing column.
                        int columnIndex = cursor.getColumnIndex("type");
                        if (columnIndex >= 0) {
                            String tmpAutoType = cursor.getString(cursor.getColumnIndex("type"));
                            // Only an exact match with DefineValue.TASK_TYPE_AUTO marks the task
                            // as an automatic download.
                            if (tmpAutoType != null && tmpAutoType.equals(DefineValue.TASK_TYPE_AUTO)) {
                                tmpAutoDownload = true;
                            }
                        }

                        // Both the downloader and the uploader pass false and the stored modify
                        // time and size strings as they are; the row _id is also kept on the audio
                        // entry so later status updates can find the row.
                        QCL_FileItem tmpFileItem = new QCL_FileItem(tmpFileName, tmpExtension, tmpPath, tmpModifyTime, false, tmpFileSize);
                        QCL_AudioEntry tmpAudioEntry = new QCL_AudioEntry(tmpFileItem);
                        tmpAudioEntry.setItemId(itemID);
                        tmpAudioEntry.setSongID(tmpFileID);
                        // task_status is read as a string and parsed, so the column must hold a
                        // decimal integer.
                        tmpAudioEntry.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status"))));
                        // A stored status of 4 is reloaded as status 0
                        if( tmpAudioEntry.getTransferStatus() == 4) {
                            tmpAudioEntry.setTransferStatus(0);
                        }
                        // For downloads, to_path becomes the local destination path, whereas the
                        // upload loader stores the same column as the target path.
                        tmpAudioEntry.setDownloadDestPath(tmpToPath);
                        tmpAudioEntry.setType(tmpType);
                        tmpAudioEntry.setInsertTime(tmpInsertTime);
                        tmpAudioEntry.setCompleteTime(tmpCompleteTime);

                        tmpAudioEntry.setLinkID(tmpLinkID);
                        tmpAudioEntry.setDestFileName(tmpDestinationFileName);

                        DownloadTask tmpDownloadTask = new DownloadTask();
                        tmpDownloadTask.setNetworkPolicy(networkPolicy);
                        tmpDownloadTask.setOverwritePolicy(overwritePolicy);
                        tmpDownloadTask.setServer(tmpServer);
                        tmpDownloadTask.setFileItem(tmpAudioEntry);
                        tmpDownloadTask.setAutoDownload(tmpAutoDownload);
                        tmpDownloadTaskList.add(tmpDownloadTask);
                        // Moving past the last row makes isAfterLast true, which ends the loop
                        // after exactly getCount iterations.
                        cursor.moveToNext();
                    }while(!cursor.isAfterLast());
                }
                cursor.close();
            }
            // The shared manager is closed here, so any later call on this object has to get a
            // database from it again.
            mDownloadDbManager.close();
        }
        return tmpDownloadTaskList;
    }

    /**
     * Same row-to-task mapping as the download loader, but reads through a new upload manager made
     * for this call and closed at the end, and never touches mDownloadDbManager.
     */
    public ArrayList<UploadTask> queryAllUploadTask(){
        ArrayList<UploadTask> tmpUploadTaskList = new ArrayList<UploadTask>();

        if(mContext != null) {
            QCL_UploadDatabaseManager tmpUploadDbManager = new QCL_UploadDatabaseManager(mContext, DATABASE_NAME, null, DATABASE_VERSION);
            Cursor cursor = tmpUploadDbManager.queryAll();

            if (cursor != null) {
                cursor.moveToFirst();
                boolean globalWifiConfig = mContext.getSharedPreferences("qmusic_preferences", 0).getBoolean("wifi_only", false);
                // upload_rule equal to 1 makes "skip existing" the default overwrite rule; any
                // other value keeps "overwrite". A non-null stored overwrite_policy still wins
                // over either.
                int uploadRuleConfig = mContext.getSharedPreferences("qmusic_preferences", 0).getInt("upload_rule", 0);

                if (cursor.getCount() > 0){
                    do{
                        int itemID = cursor.getInt(cursor.getColumnIndex("_id"));
                        String itemID_str = String.valueOf(itemID);
                        int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                        int networkPolicy = 0;
                        // temp_OverwritePolicy carries the value given to the UploadTask; it
                        // starts as "overwrite", may change to "skip existing" from the preference
                        // and is replaced by a stored value.
                        int temp_OverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

                        if (globalWifiConfig) {
                            networkPolicy = 1;
                        }
                        if (uploadRuleConfig == 1) {
                            temp_OverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                        }

                        QCL_Server tmpServer = new QCL_Server();
                        tmpServer.setID(itemID_str);

                        String tmpServerUniqueID = cursor.getString(cursor.getColumnIndex("server_id"));
                        tmpServer.setUniqueID(tmpServerUniqueID);
                        String tmpServerName = cursor.getString(cursor.getColumnIndex("server_name"));
                        tmpServer.setName(tmpServerName);
                        String tmpServerHost = cursor.getString(cursor.getColumnIndex("server_host"));
                        tmpServer.setHost(tmpServerHost);
                        String tmpServerLocalIP = cursor.getString(cursor.getColumnIndex("server_local_ip"));
                        tmpServer.setLocalIPstring(tmpServerLocalIP);
                        String tmpServerDDNS = cursor.getString(cursor.getColumnIndex("server_ddns"));
                        tmpServer.setDdnsListString(tmpServerDDNS);
                        String tmpServerExternalIP = cursor.getString(cursor.getColumnIndex("server_external_ip"));
                        tmpServer.setExternalIP(tmpServerExternalIP);
                        String tmpServerPort = cursor.getString(cursor.getColumnIndex("server_port"));
                        tmpServer.setPort(tmpServerPort);
                        String tmpServerSSL = cursor.getString(cursor.getColumnIndex("ssl_login"));
                        tmpServer.setSSL(tmpServerSSL);
                        String tmpServerUserName = cursor.getString(cursor.getColumnIndex("user_name"));
                        tmpServer.setUsername(tmpServerUserName);
                        String tmpServerPassword = cursor.getString(cursor.getColumnIndex("password"));
                        tmpServer.setPassword(tmpServerPassword);
                        String tmpFileName = cursor.getString(cursor.getColumnIndex("source_file_name"));
                        // Same extension rule as for downloads: "Track.FLAC" gives "flac", and a
                        // name whose only dot is first or last gives "".
                        int lastDot = tmpFileName.lastIndexOf('.');
                        String tmpExtension = "";
                        if( (lastDot > 0) && (lastDot < (tmpFileName.length()-1))){
                            tmpExtension = tmpFileName.substring(lastDot+1).toLowerCase();
                        }
                        String tmpPath = cursor.getString(cursor.getColumnIndex("from_path"));
                        String tmpToPath = cursor.getString(cursor.getColumnIndex("to_path"));
                        String tmpInsertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                        String tmpModifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                        String tmpCompleteTime = cursor.getString(cursor.getColumnIndex("complete_time"));
                        String tmpFileSize = cursor.getString(cursor.getColumnIndex("file_size"));
                        String tmpNetworkPolicyCache = cursor.getString(cursor.getColumnIndex("network_policy"));
                        if(tmpNetworkPolicyCache != null) {
                            networkPolicy = Integer.valueOf(tmpNetworkPolicyCache);
                        }
                        String tmpOverwritePolicyCache = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
                        if(tmpOverwritePolicyCache != null) {
                            temp_OverwritePolicy = Integer.valueOf(tmpOverwritePolicyCache);
                        }

                        String tmpLinkID = cursor.getString(cursor.getColumnIndex("link_id"));
                        String tmpFileID = cursor.getString(cursor.getColumnIndex("file_id"));

                        // Unlike the download loader, no item ID, content type or destination file
                        // name is set on the upload entry.
                        QCL_FileItem tmpFileItem = new QCL_FileItem(tmpFileName, tmpExtension, tmpPath, tmpModifyTime, false, tmpFileSize);
                        QCL_AudioEntry tmpAudioEntry = new QCL_AudioEntry(tmpFileItem);
                        tmpAudioEntry.setSongID(tmpFileID);
                        tmpAudioEntry.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status"))));
                        // A stored status of 1 is reloaded as status 0
                        if( tmpAudioEntry.getTransferStatus() == 1) {
                            tmpAudioEntry.setTransferStatus(0);
                        }
                        tmpAudioEntry.setInsertTime(tmpInsertTime);
                        tmpAudioEntry.setCompleteTime(tmpCompleteTime);

                        tmpAudioEntry.setTargetPath(tmpToPath);
                        tmpAudioEntry.setLinkID(tmpLinkID);

                        // Upload tasks get no auto-download flag; only network policy, overwrite
                        // policy, server and file entry are set.
                        UploadTask tmpUploadTask = new UploadTask();
                        tmpUploadTask.setNetworkPolicy(networkPolicy);
                        tmpUploadTask.setOverwritePolicy(temp_OverwritePolicy);
                        tmpUploadTask.setServer(tmpServer);
                        tmpUploadTask.setFileItem(tmpAudioEntry);
                        tmpUploadTaskList.add(tmpUploadTask);
                        cursor.moveToNext();
                    }while(!cursor.isAfterLast());
                }
                cursor.close();
            }
            tmpUploadDbManager.close();
        }

        return tmpUploadTaskList;
    }

    /**
     * Counts download rows whose server_id, link_id and type all equal the arguments; returns -1
     * when there is no manager, the query throws or no cursor comes back, so callers can tell -1
     * from a true count of 0.
     */
    public int getDownloadCountByLinkId(String pServerId, String pPlaylistId, String pType) {
        int count = -1;
        if(mDownloadDbManager != null) {
            SQLiteDatabase db = mDownloadDbManager.getReadableDatabase();
            Cursor cursor = null;
            try {
                // The descending insert_time order does not change the count, because only
                // getCount is read from the cursor.
                cursor = db.query("downloadinfotable", null, "server_id=? and link_id=? and type=?", new String[]{pServerId, pPlaylistId, pType}, null, null, "insert_time DESC");
                if(cursor != null)
                    count = cursor.getCount();
            } catch(Exception e) {
                // The exception is printed and swallowed, leaving count at -1.
                e.printStackTrace();
            } finally {
                // The cursor is closed in finally so it is released on the error path too, before
                // the database itself is closed below.
                if(cursor != null)
                    cursor.close();
            }
            db.close();
        }
        return count;
    }

    /**
     * Applies the caller's column values to every download row matching server, link and type;
     * with pUpdateCompleteTime set, the current local time is written into the same ContentValues
     * first, so the caller's object is changed as well.
     */
    public void updateDownloadItemByLinkId(ContentValues cv,String pServerId, String pPlaylistId, String pType, boolean pUpdateCompleteTime){
        if(mDownloadDbManager != null){
            if(pUpdateCompleteTime)
                cv.put("complete_time", getDateTimeNow());
            SQLiteDatabase db = mDownloadDbManager.getWritableDatabase();
            // All rows matching the three keys are updated at once, so one call can change many
            // tasks that share a link.
            db.update("downloadinfotable", cv, "server_id=? and link_id=? and type=?", new String[]{pServerId, pPlaylistId, pType});
            db.close();
        }
    }

    /**
     * Passes the server ID to the library manager's delete and then closes the manager, so the
     * next call must get a database again.
     */
    public void deleteDownloadItemByServerId(String pServerId){
        if(mDownloadDbManager != null) {
            mDownloadDbManager.delete(pServerId);
            mDownloadDbManager.close();
        }
    }

    /**
     * Removes every download row whose server_id, link_id and type all match, then closes the
     * database it opened.
     */
    public void deleteDownloadItemByLinkId(String pServerId, String pPlaylistId, String pType) {
        if(mDownloadDbManager != null){
            SQLiteDatabase db = mDownloadDbManager.getWritableDatabase();
            String whereClause = "server_id=? and link_id=? and type=?";
            String[] whereArgs = new String[]{pServerId, pPlaylistId, pType};
            db.delete("downloadinfotable", whereClause, whereArgs);
            db.close();
        }
    }

    /**
     * Clears the download table through the library manager and closes it afterwards.
     */
    public void deleteAllDownloadItem(){
        if(mDownloadDbManager != null) {
            mDownloadDbManager.deleteAll();
            mDownloadDbManager.close();
        }
    }

    /**
     * Returns -1 if there is no manager, otherwise the library's insert result cast from long to
     * int, so a value above Integer.MAX_VALUE would wrap.
     */
    public int insertDownloadItem(ContentValues pCV){
        int ret = -1;
        if(mDownloadDbManager != null) {
            ret = (int)mDownloadDbManager.insert(pCV);
        }
        return ret;
    }

    /**
     * Writes the new status into the task_status column of the row with this _id, the same ID that
     * queryAllDownloadTask stores on each audio entry with setItemId.
     */
    public void updateTaskStatusById(int id, int status) {
        if(mDownloadDbManager != null) {
            ContentValues cv = new ContentValues();
            cv.put("task_status", status);
            // Unlike the delete methods, this leaves the manager open after the update.
            mDownloadDbManager.update(cv, id);
        }
    }

    /**
     * Called once from the constructor; the same database name and version are used by the upload
     * manager in queryAllUploadTask.
     */
    private QCL_DownloadDatabaseManager createDatabaseManager(Context pContext){
        QCL_DownloadDatabaseManager tmpDownloadDbManager = new QCL_DownloadDatabaseManager(pContext, DATABASE_NAME, null, DATABASE_VERSION);
        return tmpDownloadDbManager;
    }

    /**
     * Formats the current moment as "yyyy-MM-dd HH:mm:ss" in 24-hour time and the device's default
     * time zone.
     */
    private String getDateTimeNow(){
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // callers.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateTime_str = simpleDateFormat.format(new Date());
        return dateTime_str;
    }
}
