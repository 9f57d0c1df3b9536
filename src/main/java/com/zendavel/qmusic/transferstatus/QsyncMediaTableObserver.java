/*
 * Watches one media content URI and reports each newly added record together with its file path.
 * The constructor records the current highest _id. On each onChange the observer queries the
 * highest _id again and, only if it has grown, looks up that record's _data path and passes it to
 * the listener. The handler-only constructor sets no context or URI, and both query methods need
 * them.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.qnapcomm.debugtools.DebugLog;

public class QsyncMediaTableObserver extends ContentObserver{
    private Context mContext;
    /**
     * Highest _id seen so far; it stays -1 until the constructor reads it, and also when the table
     * is empty.
     */
    private int mMaxId = -1;
    private Uri mUri;
    private ImageVideoContentUpdateListener mImageVideoContentUpdateListener;

    public QsyncMediaTableObserver(Handler handler) {
        super(handler);
    }

    public QsyncMediaTableObserver(Handler handler, Context context, Uri mediaUri, ImageVideoContentUpdateListener imageVideoContentUpdateListener) {
        this(handler);
        this.mContext = context;
        this.mUri = mediaUri;
        mImageVideoContentUpdateListener = imageVideoContentUpdateListener;

        if(mMaxId < 0){
            mMaxId = getLatestMediaRecordId();
        }
    }

    @Override
    public void onChange(boolean selfChange){
        super.onChange(selfChange);
        int latestMediaId = getLatestMediaRecordId();

        DebugLog.log("latestMediaId: "+latestMediaId+", mMaxId: "+mMaxId);
        // Only a record newer than the last seen one is reported
        if (latestMediaId > mMaxId) {
            mMaxId = latestMediaId;
            String filePath = getLatestCapturedRecordFilePath();
            DebugLog.log("filePath: "+filePath);
            if(filePath != null && filePath.length() > 0 && mImageVideoContentUpdateListener != null){
                mImageVideoContentUpdateListener.notifyImageVideoContentChanged(this, mMaxId, filePath);
            }
        }else {
            // Keeps the baseline in step when the highest id falls: if record 57 is deleted and 56
            // is now the highest, mMaxId becomes 56.
            mMaxId = latestMediaId;
        }
    }

    public Uri getUri(){
        return  mUri;
    }
    
    /**
     * Sorts by _id in descending order and reads only the first row, so it returns the largest id,
     * or -1 if the query gives no cursor or no rows.
     */
    private int getLatestMediaRecordId() {
        int mediaId = -1;
        ContentResolver resolver = mContext.getContentResolver();

        String[]    strCols = new String[] { "_id" };
        Cursor mediaCursor = resolver.query(mUri, strCols, null, null, "_id DESC");
        if (mediaCursor != null) {
            if (mediaCursor.moveToFirst()) {
                mediaId = mediaCursor.getInt(mediaCursor.getColumnIndex("_id"));
            }
            mediaCursor.close();
        }
        return mediaId;
    }

    /**
     * Queries the single record at mUri with mMaxId appended. It returns an empty string when no
     * row is found, which onChange treats as nothing to report.
     */
    private String getLatestCapturedRecordFilePath() {
        String filePath = "";
        ContentResolver resolver = mContext.getContentResolver();
        String[]    strCols = new String[] { "_id", "_data" };
        Uri uri = ContentUris.withAppendedId(mUri,  mMaxId);
        Cursor mediaCursor = resolver.query(uri, strCols, null, null, null);
        if (mediaCursor != null) {
            if (mediaCursor.moveToFirst()) {
                filePath = mediaCursor.getString(mediaCursor.getColumnIndex("_data"));
            }
            mediaCursor.close();
        }
        return  filePath;
    }
}
