package com.zendavel.qmusic.transferstatus;

import android.content.Context;

import com.qnapcomm.common.library.sdcard.QCL_File;

/**
 * A downloaded song file on the device together with the id of its row in the downloaded-audio
 * database (-1 until set).
 */
public class DownloadedFile extends QCL_File {

    private int mId = -1;

    public DownloadedFile(Context context, String path) {
        super(context, path);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
}
