/*
 * Declares what a music player must offer: playback and seeking, volume, shuffle and repeat modes,
 * an editable now-playing list of QCL_AudioEntry items, device connection, and listeners for
 * status changes and errors. The int constants give the values the mode setters accept, the codes
 * getPlayerStatus returns, and the insertion points for addPlaylistItems.
 */
package com.zendavel.qmusic.audioplayer;

import android.os.Handler;

import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;

import java.util.ArrayList;

public interface MusicPlayerInterface {
	/**
	 * Values for setRepeatMode and getRepeatMode.
	 */
	int LOOP_NONE = 0;
	int LOOP_SINGLE = 1;
	int LOOP_ALL = 2;

	/**
	 * Values for setShuffleMode and getShuffleMode.
	 */
	int SHUFFLE_OFF = 0;
	int SHUFFLE_ON = 1;
	

	/**
	 * Values that getPlayerStatus can return.
	 */
	int PLAYER_STATUS_NONE = 0;
	int PLAYER_STATUS_PLAYING = 1;
	int PLAYER_STATUS_PAUSED = 2;
	int PLAYER_STATUS_STOP = 3;
	int PLAYER_STATUS_PREPARING = 4;
	int PLAYER_STATUS_PREPARED = 5;
	int PLAYER_STATUS_NEXT_AUDIO = 6;
	int PLAYER_STATUS_PREVIOUS_AUDIO = 7;
	int PLAYER_STATUS_FILE_CHANGE = 8;
	int PLAYER_STATUS_OPERATION_PROCESSING = 9;
    int PLAYER_STATUS_PREPARING_SSL_CACHE_FILE = 10;
    int PLAYER_STATUS_NOW_PLAYING_LIST_READY = 11;
    int PLAYER_STATUS_PLAYER_STATUS_READY = 12;
	
	/**
	 * enqueueStrategy values for addPlaylistItems: the front of the list, right after the current
	 * item, or the end.
	 */
	public static final int ENQUEUE_POSITION_FIRST = 0;
	public static final int ENQUEUE_POSITION_CURRENT_NEXT = 1;
	public static final int ENQUEUE_POSITION_LAST = 2;
	
	/**
	 * 0x010000 is 65536, far above the PLAYER_STATUS_ values 0 to 12.
	 */
	public static final int NOTIFY_QUEUE_CHANGED = 0x010000;
	
	int getMaxVolume();
	int getCurrentVolume();
	void setVolume(int indexValue);
	/**
	 * The position is given in whole seconds; what the int result means is left to the
	 * implementation.
	 */
	int seek(int timeInSecond);
	void play();
	void play(QCL_AudioEntry playFileData);
	void play(QCL_AudioEntry fileData, int timeToSeek);
	void pause();
	void stop();
	void next();
	void previous();
	boolean isPlaying();
	int getDuration();
	int getCurrentPosition();
	QCL_AudioEntry	getCurrentPlaybackFile();
	/**
	 * Both readiness checks have matching status codes, 11 and 12, that getPlayerStatus can
	 * report.
	 */
	boolean isNowPlayinglistReady();
	boolean isPlayerStatusReady();
	
	void setShuffleMode(int shuffleMode);
	int getShuffleMode();
	void setRepeatMode(int loopMode);
	int getRepeatMode();
	void release();
	
	void reset();
	/**
	 * The listener's onPlayerStatusChanged takes an int status, which lines up with the
	 * PLAYER_STATUS_ codes above.
	 */
	public void setPlayerStatusListener(AudioPlayerStatusListener listener);
	public void setErrorListener(AudioErrorListener listener);
	int getPlayerStatus();

	/**
	 * For example, with list A, B, C and B current, ENQUEUE_POSITION_CURRENT_NEXT puts the new
	 * items between B and C, while ENQUEUE_POSITION_LAST puts them after C.
	 */
	void addPlaylistItems(ArrayList<QCL_AudioEntry> audioList, int enqueueStrategy);
	void deletePlaylistItems(ArrayList<QCL_AudioEntry> delAudioList);
	void changeAudioListData(int childIndex, QCL_AudioEntry playFileData);
	void clearPlaylist();
	ArrayList<QCL_AudioEntry> getPlaylist();

	void changePlaylistAndPlay(ArrayList<QCL_AudioEntry> audioList, QCL_AudioEntry playFileData, int timeToSeek);
	boolean hasNext();
	boolean hasPrevious();
	boolean canSeek();
	/**
	 * Takes a boxed Boolean, so a caller can pass null; how null is handled is up to the
	 * implementation.
	 */
	void setPauseAfterPlayOnce(Boolean enable);
	void volumeUp();
	void volumeDown();
	void initController();
	void initStatus();
	void deinitStatus();
	void connectDevice(String deviceId, String deviceInfo);
	void disconnectDevice(String deviceId, String deviceInfo);
	void setHandlerCallback(Handler handler);
}
