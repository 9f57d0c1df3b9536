/*
 * Callback contract for reporting an audio error, given an item index and an event code.
 */
package com.zendavel.qmusic.audioplayer;

public interface AudioErrorListener {
	public boolean onAudioError(int index, int event);
}
