/*
 * Shows the favorite radio entries through the shared list-grid base class. The constructor picks
 * the MY_FAVORITE_RADIO case, registers a multi-select action mode callback and sets mPageSize to
 * 0. The overrides supply the layout, title, detail screen and options menu that the base asks
 * for. After the base has built the content, this screen hides the path row, which the TuneIn
 * screen shows.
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

public class MyFavoriteRadioFragment extends CommonListGridFragment {
    /**
     * Only onCreateActionMode is overridden here, so the action bar gets default_multi_select_menu
     * during multi-select. The other callbacks come from ActionModeCallback.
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
     * Field initializers run before the constructor body, so mActionModeCallback is already built
     * when it is passed to setFragmentActionModeCallback.
     */
    public MyFavoriteRadioFragment() {
        init(CommonDefineValue.FragmentCase.MY_FAVORITE_RADIO);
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
        // The base init runs on viewGroup first, and only then is the path row looked up through
        // mRootView and hidden for this screen.
        super.init(viewGroup);
        mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        // This needs the fragment to be attached, because getActivity() returns null otherwise and
        // the call would throw.
        return getActivity().getString(R.string.my_fav_radio);
    }

    @Override
    protected void createDetailFragment(QCL_Server selectedServer, QCL_AudioEntry itemData) {
        createDefaultFileInfoFragment(selectedServer,itemData);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The radio menu is inflated before checkVersionForSearchInMenu, so that call receives the
        // filled menu.
        inflater.inflate(R.menu.radio_menu,menu);
        checkVersionForSearchInMenu(menu);
    }
}
