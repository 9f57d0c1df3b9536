/*
 * Shows the TuneIn radio browser through the shared list-grid base class. The constructor selects
 * the TUNEIN case, installs a multi-select action mode callback and sets mPageSize to 0. The
 * overrides give the base its layout, title, detail fragment and options menu. Unlike the
 * favorites screen, this one keeps the path row visible once the base init has run.
 */
package com.zendavel.qmusic.tunein;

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

public class TuneInFragment extends CommonListGridFragment {
    /**
     * Only onCreateActionMode is overridden, and it fills the action mode with
     * default_multi_select_menu. The other callbacks come from ActionModeCallback.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback(){
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };

    /**
     * mActionModeCallback is a field initializer, so it is already non-null when the constructor
     * hands it to setFragmentActionModeCallback.
     */
    public TuneInFragment() {
        init(CommonDefineValue.FragmentCase.TUNEIN);
        setFragmentActionModeCallback(mActionModeCallback);
        mPageSize = 0;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected boolean init(ViewGroup viewGroup){
        super.init(viewGroup);
        // The path row is looked up through mRootView only after super.init has run, and it is
        // made visible for browsing.
        mRootView.findViewById(R.id.view_Path).setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        // This requires an attached fragment, since getActivity() is null when the fragment is
        // detached.
        return getActivity().getString(R.string.tunein);
    }

    @Override
    protected void createDetailFragment(QCL_Server selectedServer, QCL_AudioEntry itemData) {
        createDefaultFileInfoFragment(selectedServer,itemData);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu items exist before checkVersionForSearchInMenu receives the menu, because
        // inflation comes first.
        inflater.inflate(R.menu.radio_menu,menu);
        checkVersionForSearchInMenu(menu);
    }
}
