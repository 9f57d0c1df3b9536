/*
 * Gives the shared list base class what it needs for the full song list: the page case, the
 * multi-select callback, the layout, the title, the menus with a search check, and the default
 * info page as the detail view.
 */
package com.zendavel.qmusic.home;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * Every song of the library (list mode 4), loaded page by page by the base class.
 */
public class SongsFragment extends CommonListGridFragment {

    /**
     * This callback is created during field initialization, before the constructor runs, so
     * setFragmentActionModeCallback receives a non-null callback. Returning true lets the action
     * mode open with the multi-select menu.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };

    public SongsFragment() {
        init(CommonDefineValue.FragmentCase.HOME_SONGS);
        setFragmentActionModeCallback(mActionModeCallback);
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        super.init(viewGroup);
        // The path bar of the list manager layout is hidden on this page, and true is returned
        // whatever super.init reports.
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_songs);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before checkVersionForSearchInMenu, which is handed the filled
        // menu.
        inflater.inflate(R.menu.default_menu, menu);
        checkVersionForSearchInMenu(menu);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileEntry) {
        createDefaultFileInfoFragment(server, fileEntry);
    }
}
