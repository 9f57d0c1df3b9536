/*
 * Callback contract for reporting change codes and player status values.
 */
package com.zendavel.qmusic.audioplayer;

public interface AudioPlayerStatusListener {
	public void notifyChange(int what);
	public void onPlayerStatusChanged(int playerStatus);
}
