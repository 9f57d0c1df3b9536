/*
 * Shows the private collection songs as a list or grid page built on the shared list fragment. The
 * constructor fixes the page case and the multi-select callback before any view exists. Init then
 * hides the path row. A tap on a song opens a detail page whose buttons this class picks itself
 * instead of the default file info.
 */
package com.zendavel.qmusic.privatecollection;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

/**
 * The songs in the user's private collection (list mode 14). Songs can be moved back to the
 * public area from here.
 */
public class PrivateCollectionFragment extends CommonListGridFragment {

    /**
     * Used while songs are multi-selected, so this page gets its own selection menu instead of the
     * default one. Returning true lets the action mode start.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.private_collection_multi_select_menu, menu);
            return true;
        }
    };

    public PrivateCollectionFragment() {
        // The page case is set here, before the view is built, so the detail page built below is
        // tagged with it.
        init(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION);
        setFragmentActionModeCallback(mActionModeCallback);
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        // The base set-up runs first. Its result is ignored and this page always reports success.
        super.init(viewGroup);
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.private_collection);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_menu, menu);
        checkVersionForSearchInMenu(menu);
    }

    /**
     * Play, add to now playing, download, add to playlist, delete and move to the public area.
     */
    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileEntry) {
        DetailFragment detailFragment = new DetailFragment(server, mFragmentPageCase, fileEntry, onDetailClickListener);
        detailFragment.addButton(0);
        detailFragment.addButton(1);
        detailFragment.addButton(3);
        detailFragment.addButton(4);
        detailFragment.addButton(8);
        detailFragment.addButton(10);
        mFragmentCallback.onDetailClicked(detailFragment);
    }
}
