/*
 * Shows the songs of one genre by setting the hooks of the shared list base class: the page case,
 * the multi-select callback, the page size, the layout, the title, the menus and the detail page
 * opened for an entry.
 */
package com.zendavel.qmusic.home;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * The songs of one genre, reached from the genre page. The genre entry is given with
 * setSpecificDetailFileItem before the page is shown; all songs come in one request.
 */
public class GenreSpecificDetailFragment extends CommonListGridFragment {

    /**
     * This is built as a field, so it already exists when the constructor passes it on. Returning
     * true lets multi-select start with its menu.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };

    public GenreSpecificDetailFragment() {
        init(CommonDefineValue.FragmentCase.HOME_GENRE_SPECIFIC_DETAIL);
        setFragmentActionModeCallback(mActionModeCallback);
        mPageSize = 0;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_genre);
    }

    /**
     * The specific-detail layout is used here, not the list manager layout of the top-level song
     * pages.
     */
    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_specific_detail;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the detail menu is inflated. Unlike the top-level song pages,
        // checkVersionForSearchInMenu is not called.
        inflater.inflate(R.menu.default_specific_detail_menu, menu);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileEntry) {
        createDefaultFileInfoFragment(server, fileEntry);
    }
}
