/*
 * Shows the sync folder songs on the shared list page, with the default multi-select menu, the
 * default menu with its search check, and the base class's default file info on a tap. The page
 * case and selection callback are set in the constructor, before the view is built. Init only
 * hides the path row after the base set-up.
 */
package com.zendavel.qmusic.qsync;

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
 * The songs in the user's sync folder (list mode 15).
 */
public class QsyncFragment extends CommonListGridFragment {

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // Returning true lets the selection mode start with the shared multi-select menu.
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };

    public QsyncFragment() {
        init(CommonDefineValue.FragmentCase.QSYNC);
        setFragmentActionModeCallback(mActionModeCallback);
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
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
        return getActivity().getString(R.string.qsync);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is filled before it is handed to the version check, so the check has the
        // inflated items to work on.
        inflater.inflate(R.menu.default_menu, menu);
        checkVersionForSearchInMenu(menu);
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileEntry) {
        createDefaultFileInfoFragment(server, fileEntry);
    }
}
