package com.zendavel.qmusic.transferstatus;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.qnapcomm.debugtools.DebugLog;

/**
 * Reads records of a media table (images or videos, internal or external) by _id.
 */
public class MediaStoreUtil {

    /**
     * The highest _id in the table, or -1 when it is empty or can't be read.
     */
    public static int getLatestMediaRecordId(Context context, Uri mediaUri) {
        int mediaId = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(mediaUri, new String[]{"_id"}, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                mediaId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaId;
    }

    /**
     * The file path (_data) of the record with this _id, or null when there is no such record.
     */
    public static String getFilePathById(Context context, Uri mediaUri, int mediaId) {
        String filePath = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContentUris.withAppendedId(mediaUri, mediaId), new String[]{"_id", "_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex("_data"));
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }
}
