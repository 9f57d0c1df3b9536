package com.zendavel.qmusic.commonbase;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

/**
 * Lets a detail page (e.g. an album's songs) tell the page it was opened from that its item has
 * become empty and goes from the list.
 */
public interface SpecificFragmentCallback {

    void removeItemFromList(QCL_AudioEntry entry);
}
