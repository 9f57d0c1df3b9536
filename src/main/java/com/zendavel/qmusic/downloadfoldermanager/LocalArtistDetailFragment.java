/*
 * Lists the downloaded songs of a single artist. The artist name from the entry set with
 * setTargetArtist filters the song list of the path under the current sort, and the action bar
 * shows that name.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

/**
 * The downloaded songs of one artist, opened from the "Artist" tab. It works like the song tab.
 */
public class LocalArtistDetailFragment extends LocalSongFragment {

    /**
     * Null until setTargetArtist is called, so the list stays empty meanwhile. No constructor is
     * declared, so mFragmentPageCase keeps the value LocalSongFragment gives it.
     */
    private QCL_AudioEntry mTargetArtist = null;

    public void setTargetArtist(QCL_AudioEntry artist) {
        mTargetArtist = artist;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String path) {
        if (mTargetArtist == null) {
            return new ArrayList<>();
        }
        // The artist name fills the artist filter, while the album and genre filters are null.
        return mAudioFileManager.getSongList(path, null, mTargetArtist.getArtist(), null, mSortType, mSortDirection);
    }

    @Override
    public String getActionBarTitleString() {
        return StringUtil.cvtEmptyString(mActivity, mTargetArtist != null ? mTargetArtist.getArtist() : null, CommonDefineValue.FragmentCase.LOCAL_ARTIST);
    }
}
