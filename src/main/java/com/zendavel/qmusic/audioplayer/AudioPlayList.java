package com.zendavel.qmusic.audioplayer;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

/**
 * A controller's queue, in the order the user sees it (the shuffle order is kept by
 * BasePlayerController). Controllers lock on it while they change it from their worker threads.
 */
public class AudioPlayList extends ArrayList<QCL_AudioEntry> {

    /**
     * The queue itself, not a copy: screens and tasks that remove or refresh entries in the list
     * they get change the queue.
     */
    public ArrayList<QCL_AudioEntry> getCurrentPlaylist() {
        return this;
    }
}
