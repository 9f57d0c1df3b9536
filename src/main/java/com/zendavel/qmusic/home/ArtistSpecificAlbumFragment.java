/*
 * Shows the album list for one artist item by reusing AlbumFragment with its own fragment case and
 * an optional search keyword from the constructor. In onCreate it takes an ArtistFragment from
 * entry 3 of the host activity's child fragment map. On back, after the base class handles the
 * press, a null or empty list makes that fragment remove the originating item. The method always
 * returns false.
 */
package com.zendavel.qmusic.home;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.SpecificFragmentCallback;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;

public class ArtistSpecificAlbumFragment extends AlbumFragment {
    private SpecificFragmentCallback specificFragmentCallback;

    public ArtistSpecificAlbumFragment() {
        initData("");
    }

    public ArtistSpecificAlbumFragment(String query) {
        initData(query);
    }

    private void initData(String query) {
        init(CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM);
        mAdvancedTextSearchKeyword = query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainNavigationDrawerActivity) {
            MainNavigationDrawerActivity mainNavigationDrawerActivity = (MainNavigationDrawerActivity) activity;
            // This stays null when the host is not MainNavigationDrawerActivity, and then no
            // removal happens on back.
            specificFragmentCallback = (ArtistFragment) mainNavigationDrawerActivity.mChildFragmentMap.get(3);
        }
    }

    @Override
    public boolean processBackPressed() {
        super.processBackPressed();

        if ((specificFragmentCallback != null) && (mFileList == null || mFileList.isEmpty())) {
            specificFragmentCallback.removeItemFromList(mSpecificDetailFileItem);
        }

        return false;
    }
}
