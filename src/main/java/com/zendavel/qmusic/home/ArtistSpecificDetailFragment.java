/*
 * Shows the detail list for one artist entry, using the default multi-select and detail menus.
 * Unlike the album variant it takes no search keyword, so the constructor sets only the fragment
 * case, the action-mode callback and a page size of 0. onCreate takes an ArtistFragment from entry
 * 3 of the host activity's child fragment map as its callback. On back, once the base class has
 * handled the press, a null or empty list makes that fragment remove the item this page was opened
 * for.
 */
package com.zendavel.qmusic.home;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.SpecificFragmentCallback;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

public class ArtistSpecificDetailFragment extends CommonListGridFragment {
    private SpecificFragmentCallback specificFragmentCallback;

    public ArtistSpecificDetailFragment() {
        init(CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_DETAIL);
        // mActionModeCallback is a field initializer, which Java runs before this constructor
        // body, so the value passed here is not null.
        setFragmentActionModeCallback(mActionModeCallback);
        mPageSize = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainNavigationDrawerActivity) {
            MainNavigationDrawerActivity mainNavigationDrawerActivity = (MainNavigationDrawerActivity) activity;
            // This stays null when the host is another activity type, and then processBackPressed
            // skips the removal.
            specificFragmentCallback = (ArtistFragment) mainNavigationDrawerActivity.mChildFragmentMap.get(3);
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_artist);
    }


    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_specific_detail;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_specific_detail_menu, menu);
    }

    @Override
    public boolean processBackPressed() {
        super.processBackPressed();

        if ((specificFragmentCallback != null) && (mFileList == null || mFileList.isEmpty())) {
            specificFragmentCallback.removeItemFromList(mSpecificDetailFileItem);
        }

        // Returns false regardless of the base class's result.
        return false;
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileEntry) {
        // Single entries use the default file-info fragment.
        this.createDefaultFileInfoFragment(server, fileEntry);
    }

}
