/*
 * Lists the downloaded songs of a single genre. The genre name from the entry set with
 * setTargetGenreEntry filters the song list of the path under the current sort, and the action bar
 * shows that name.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

/**
 * The downloaded songs of one genre, opened from the "Genre" tab. It works like the song tab.
 */
public class LocalGenreDetailFragment extends LocalSongFragment {

    /**
     * Null until setTargetGenreEntry is called, so the list stays empty meanwhile. No constructor
     * is declared, so mFragmentPageCase keeps the value LocalSongFragment gives it.
     */
    private QCL_AudioEntry mTargetGenre = null;

    public void setTargetGenreEntry(QCL_AudioEntry genre) {
        mTargetGenre = genre;
    }

    @Override
    protected ArrayList<QCL_AudioEntry> loadDataInBackground(String path) {
        if (mTargetGenre == null) {
            return new ArrayList<>();
        }
        // The genre name fills the genre filter, while the album and artist filters are null.
        return mAudioFileManager.getSongList(path, null, null, mTargetGenre.getGenre(), mSortType, mSortDirection);
    }

    @Override
    public String getActionBarTitleString() {
        return StringUtil.cvtEmptyString(mActivity, mTargetGenre != null ? mTargetGenre.getGenre() : null, CommonDefineValue.FragmentCase.LOCAL_GENRE);
    }
}
