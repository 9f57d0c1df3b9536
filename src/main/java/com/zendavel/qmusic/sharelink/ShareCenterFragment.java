/*
 * Presents the share center list as a top-level screen with a fixed localized title, a
 * search-aware options menu and a multi-select action mode that has its own menu. The constructor
 * sets the fragment case and registers the action mode callback, and opening an entry's details
 * goes to the default file info fragment. Menu preparation hides the media route item and then
 * hands the same menu to the base class.
 */
package com.zendavel.qmusic.sharelink;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

public class ShareCenterFragment extends CommonListGridFragment {

    /**
     * Builds on the base action mode callback and only swaps in the share center's multi-select
     * menu; returning true lets the action mode start.
     */
    private ActionMode.Callback mActionModeCallback = new CommonListGridFragment.ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater menuInflater = actionMode.getMenuInflater();
            menuInflater.inflate(R.menu.share_center_multi_select_menu, menu);
            return true;
        }
    };

    public ShareCenterFragment() {
        init(CommonDefineValue.FragmentCase.SHARE_CENTER);
        // Field initializers run before the constructor body, so the callback passed here is
        // already built and not null.
        setFragmentActionModeCallback(mActionModeCallback);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        super.init(rootView);
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected void createDetailFragment(QCL_Server srv, QCL_AudioEntry audioEntry) {
        // Unlike the detail screen, entries here open the standard file info view.
        createDefaultFileInfoFragment(srv, audioEntry);
    }

    @Override
    public String getActionBarTitleString() {
        // The string comes from the hosting activity, so the fragment must be attached when the
        // title is requested.
        return getActivity().getString(R.string.shared_center);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_center_menu, menu);
        // Runs right after inflation so that it works on the search entry of the newly inflated
        // menu.
        checkVersionForSearchInMenu(menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        if(mediaRouteMenuItem != null)
            mediaRouteMenuItem.setVisible( false );
        // The media route item is hidden first, and the base preparation then runs on the same
        // menu.
        super.doPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        // Returning true requests the options menu that doCreateOptionsMenu builds.
        return true;
    }
}
