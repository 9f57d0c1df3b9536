package com.zendavel.qmusic.commonbase;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

/**
 * What the list, player and detail screens ask of the activity that hosts them.
 */
public interface FragmentCallback {

    /**
     * An album, artist, genre, playlist or other container was opened on a page; keyword is the
     * search keyword on the text-search pages, else null.
     */
    void onFileItemClicked(QCL_AudioEntry entry, CommonDefineValue.FragmentCase fragmentCase, String keyword);

    /** Shows the detail page of an item. */
    void onDetailClicked(Fragment fragment);

    /** Reloads the page on view. */
    void refreshVisiableFrament();

    /** Redraws the list on view without reloading it. */
    void refreshVisiableListView();

    /** The item's details changed. */
    void refreshTargetItem(QCL_AudioEntry entry);

    /**
     * A row's popup menu item that the page leaves to its host (the older list page,
     * CommonListFragment, hands over "detail info"); a host without such a page only logs it.
     */
    default void onPopupMenuItemClick(MenuItem item, QCL_AudioEntry entry) {
        DebugLog.log("FragmentCallback: menu item " + (item != null ? item.getTitle() : null) + " not handled by this host");
    }
}
