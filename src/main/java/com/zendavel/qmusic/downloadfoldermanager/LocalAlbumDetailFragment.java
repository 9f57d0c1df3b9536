/*
 * Lists the downloaded songs of a single album. The caller sets the album entry with
 * setTargetAlbum before the list loads. The background load then filters the song list of the
 * given path by that album's name, using the current sort, and the action bar shows the album
 * name.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

/**
 * The downloaded songs of one album (page case LOCAL_ALBUM_DETAIL), opened from the "Album" tab.
 * It works like the song tab.
 */
public class LocalAlbumDetailFragment extends LocalSongFragment {

    /**
     * Stays null until setTargetAlbum is called, and while it is null the page loads an empty
     * list.
     */
    private QCL_AudioEntry mTargetAlbum = null;

    public LocalAlbumDetailFragment() {
        super();
        mFragmentPageCase = CommonDefineValue.FragmentCase.LOCAL_ALBUM_DETAIL;
    }

    public void setTargetAlbum(QCL_AudioEntry album) {
        mTargetAlbum = album;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String path) {
        // Without a target album nothing is queried, and an empty list is returned instead of
        // null.
        if (mTargetAlbum == null) {
            return new ArrayList<>();
        }
        // The album name fills the album filter, while the artist and genre filters are null, so
        // only the album narrows the songs.
        return mAudioFileManager.getSongList(path, mTargetAlbum.getAlbum(), null, null, mSortType, mSortDirection);
    }

    @Override
    public String getActionBarTitleString() {
        // When no album is set, null is passed to cvtEmptyString together with the LOCAL_ALBUM
        // case.
        return StringUtil.cvtEmptyString(mActivity, mTargetAlbum != null ? mTargetAlbum.getAlbum() : null, CommonDefineValue.FragmentCase.LOCAL_ALBUM);
    }
}
