package com.zendavel.qmusic.playlist;

import android.content.Context;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.zendavel.qmusic.commonbase.BaseFragmentAdapter;

import java.util.List;

/**
 * The playlist rows of SavePlaylistActivity: the common list adapter (setListViewType, setData, getCount) on the
 * playlists the songs can be added to.
 */
public class SavePlaylistAdapter extends BaseFragmentAdapter {

	public SavePlaylistAdapter(Context context, QCL_Server server, QCL_Session session, List<QCL_AudioEntry> data,
			int resource, String[] from, int[] to, int pickMode) {
		super(context, server, session, data, resource, from, to, pickMode);
	}
}
