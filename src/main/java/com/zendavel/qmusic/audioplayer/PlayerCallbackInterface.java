package com.zendavel.qmusic.audioplayer;

/**
 * What the player screen asks of the activity that hosts it.
 */
public interface PlayerCallbackInterface {

    /**
     * hide true: the player shows full screen without the action bar; false: the action bar is
     * shown again.
     */
    void hideActionBar(boolean hide);
}
