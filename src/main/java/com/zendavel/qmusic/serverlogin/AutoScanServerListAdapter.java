package com.zendavel.qmusic.serverlogin;

import android.content.Context;

import com.qnapcomm.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * The list of the NAS devices a search found: rows with model icon, name and address, no user
 * line and no edit button. A tap sends the row position (arg1) to the click handler.
 */
public class AutoScanServerListAdapter extends ServerListAdapter {

    public AutoScanServerListAdapter(Context context, ArrayList<QCL_Server> arrayServerData) {
        super(context, arrayServerData);
        setMode(MODE_AUTO_SCAN);
    }
}
