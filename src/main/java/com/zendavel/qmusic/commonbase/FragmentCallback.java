package com.zendavel.qmusic.commonbase;

import androidx.fragment.app.Fragment;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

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
}
