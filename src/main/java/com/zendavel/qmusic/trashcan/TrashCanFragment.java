/*
 * Shows the trash-can list through the shared list/grid fragment, set up with the TRASH_CAN
 * fragment case. It hides the path bar, puts in the trash-can menus for both the normal and the
 * multi-select action bar, and opens a detail pane with two extra buttons for a chosen entry.
 */
package com.zendavel.qmusic.trashcan;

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
 * The deleted songs (list mode 13). They can be recovered or deleted for good; they are not played
 * from here.
 */
public class TrashCanFragment extends CommonListGridFragment {

    /**
     * Only menu inflation is overridden; the rest of the action mode behaves as in
     * ActionModeCallback.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.trash_can_multi_select_menu, menu);
            return true;
        }
    };

    public TrashCanFragment() {
        init(CommonDefineValue.FragmentCase.TRASH_CAN);
        setFragmentActionModeCallback(mActionModeCallback);
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        super.init(viewGroup);
        // Runs after super.init, so mRootView is already set when the path bar is looked up.
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    public String getActionBarTitleString() {
        // getActivity() must be non-null here, so this needs the fragment to be attached.
        return getActivity().getString(R.string.trash_can);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.trash_can_menu, menu);
        // Comes after inflation, because the check acts on the menu that trash_can_menu just
        // filled.
        checkVersionForSearchInMenu(menu);
    }

    /**
     * Recover and delete for good.
     */
    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileEntry) {
        DetailFragment detailFragment = new DetailFragment(server, mFragmentPageCase, fileEntry, onDetailClickListener);
        detailFragment.addButton(12);
        detailFragment.addButton(8);
        // The host gets the detail pane through the fragment callback.
        mFragmentCallback.onDetailClicked(detailFragment);
    }
}
