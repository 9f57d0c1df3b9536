package com.zendavel.qmusic.playlist;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * The songs of one playlist or smart playlist, reached from the playlist page. The playlist
 * entry is given before the page is shown; a "smartlist" entry makes this the smart playlist
 * page. All songs come in one request. Songs of a normal playlist can be removed from it and
 * put in a custom order; a smart playlist's songs follow its filters.
 */
public class PlaylistSpecificDetailFragment extends CommonListGridFragment {

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            if (mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL) {
                inflater.inflate(R.menu.smart_playlist_specific_detail_multi_select_menu, menu);
            } else {
                inflater.inflate(R.menu.playlist_specific_detail_multi_select_menu, menu);
            }
            return true;
        }
    };

    public PlaylistSpecificDetailFragment() {
        init(CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL);
        setFragmentActionModeCallback(mActionModeCallback);
        mPageSize = 0;
    }

    public void init(QCL_AudioEntry playlistEntry) {
        setSpecificDetailFileItem(playlistEntry);
    }

    /**
     * Also picks the page case from the entry, so it must be called before the page is created.
     */
    @Override
    public void setSpecificDetailFileItem(QCL_AudioEntry playlistEntry) {
        super.setSpecificDetailFileItem(playlistEntry);
        if (playlistEntry != null && CommonDefineValue.SMART_PLAYLIST_TYPE.equals(playlistEntry.getFileType())) {
            init(CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL);
        } else {
            init(CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL);
        }
    }

    @Override
    public String getActionBarTitleString() {
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL) {
            return getActivity().getString(R.string.smart_playlist);
        }
        return getActivity().getString(R.string.playlist);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_specific_detail;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playlist_specific_detail_menu, menu);
    }

    /**
     * Play, add to now playing, download and add to playlist; songs of a normal playlist can also
     * be removed from it.
     */
    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileEntry) {
        DetailFragment detailFragment = new DetailFragment(server, mFragmentPageCase, fileEntry, onDetailClickListener);
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(3);
        detailFragment.addButton(4);
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL) {
            detailFragment.addButton(13);
        }
        mFragmentCallback.onDetailClicked(detailFragment);
    }
}
