/*
 * Shows the detail list of one album entry, optionally filtered by a search keyword given to the
 * constructor. All setup runs in the constructor, so the fragment case, action-mode callback, page
 * size and keyword are fixed before any lifecycle call. In onCreate it takes an AlbumFragment from
 * the host activity's child fragment map as its callback. When the user backs out and the list is
 * null or empty, it asks that fragment to remove the item this page was opened for.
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

public class AlbumSpecificDetailFragment extends CommonListGridFragment {

    SpecificFragmentCallback specificFragmentCallback = null;

    public AlbumSpecificDetailFragment() {
        initData("");
    }

    public AlbumSpecificDetailFragment(String query) {
        initData(query);
    }

    private void initData(String query) {
        init(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
        setFragmentActionModeCallback(mActionModeCallback);
        mPageSize = 0;
        mAdvancedTextSearchKeyword = query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainNavigationDrawerActivity) {
            MainNavigationDrawerActivity mainNavigationDrawerActivity = (MainNavigationDrawerActivity) activity;
            // The callback is set only when the host is MainNavigationDrawerActivity. Otherwise it
            // stays null and processBackPressed skips the removal. Entry 4 of the map must be an
            // AlbumFragment for this cast to succeed.
            specificFragmentCallback = (AlbumFragment) mainNavigationDrawerActivity.mChildFragmentMap.get(4);
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.str_album);
    }

    /**
     * Field initializers run before the constructor body, so this callback already exists when
     * initData passes it to setFragmentActionModeCallback.
     */
    private ActionMode.Callback mActionModeCallback = new ActionModeCallback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.default_multi_select_menu, menu);
            return true;
        }
    };

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.fragment_audio_list_specific_detail;
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.default_specific_detail_menu, menu);
    }

    /**
     * The base class handles the back press first. This method returns false whatever the base
     * returned.
     */
    @Override
    public boolean processBackPressed(){
        super.processBackPressed();
        if((specificFragmentCallback != null) && (mFileList == null || mFileList.isEmpty())) {
            specificFragmentCallback.removeItemFromList(mSpecificDetailFileItem);
        }

        return false;
    }

    /**
     * A single entry opens the default file-info fragment.
     */
    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry fileEntry) {
        this.createDefaultFileInfoFragment(server, fileEntry);
    }

}
