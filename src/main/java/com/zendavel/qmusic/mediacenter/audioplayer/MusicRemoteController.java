/*
 * Drives playback on a remote music station through MusicStationAPI calls while presenting the
 * local MusicPlayerInterface. Two background loops poll the remote playback status and the remote
 * playlist about once a second; a main-thread Handler starts and stops them. Each loop runs one
 * fetch thread at a time and folds the results into mPlaybackStatus, mPlaylist and
 * mCurrentMusicRemoteFile. Commands such as play, seek, pause and playlist edits pass through
 * operationCommand, which starts a worker thread per command; play, pause, stop and seek workers
 * pause the status poll while they talk to the remote side and resume it afterwards, so polled
 * state does not overwrite the command in flight. initStatus must run to start polling, and
 * deinitStatus or release stops it.
 */
package com.zendavel.qmusic.mediacenter.audioplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.qtshttpapi.musicstation.MusicRemotePlaybackStatus;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Most state fields are read and written from the main thread, the poll threads and the command
 * workers without locks; only playlist scans and edits are guarded by synchronized(this).
 */
public class MusicRemoteController implements MusicPlayerInterface
{
	/**
	 * Repeat-mode codes on the remote side; switchToMusicRemoteRepeatMode and
	 * switchToPlayerRepeatMode translate between these and the player's own codes.
	 */
	private static final int MUSICREMOTE_LOOP_NONE 				= 1;
	private static final int MUSICREMOTE_LOOP_ALL 				= 2;
	private static final int MUSICREMOTE_LOOP_SINGLE 			= 3;
	
	/**
	 * Command codes dispatched by operationCommand, each selecting one execution_ method.
	 */
	private static final int OPERATION_PLAY 					= 0;
	private static final int OPERATION_PAUSE 					= 1;
	private static final int OPERATION_STOP 					= 2;
	private static final int OPERATION_SET_REPEAT_MODE 			= 3;
	private static final int OPERATION_SEEK 					= 4;
	private static final int OPERATION_CHANGE_PLAYLIST 			= 5;
	private static final int OPERATION_SET_VOLUME 				= 6;
	private static final int OPERATION_PLAY_SEEK 				= 7;
	
	/**
	 * Message codes for updatePlaybackStatusHandler: 0 and 1 start or stop both poll loops, and
	 * each pause on/off pair sets a pause flag and stops or restarts one loop.
	 */
	private static final int UPDATE_STATUS_START				= 0;
	private static final int UPDATE_STATUS_STOP					= 1;
	
	private static final int UPDATE_PLAYBACKSTATUS_PAUSE_ON		= 2;
	private static final int UPDATE_PLAYBACKSTATUS_PAUSE_OFF	= 3;
	private static final int UPDATE_PLAYLISTSTATUS_PAUSE_ON		= 4;
	private static final int UPDATE_PLAYLISTSTATUS_PAUSE_OFF	= 5;
	
	private static final String PLAYBACK_ACTION_CHECKPLAYSTATUS = "checkplaystatus";
	/**
	 * Action string sent with every play and seek request.
	 */
	private static final String PLAYBACK_ACTION_PLAY = "play";
	
    /**
     * Playlist entry believed to be playing; next, previous, getRandomIndex and addPlaylistItems
     * compare it by reference, so it is only found when it is one of the map objects held in
     * mPlaylist.
     */
    private HashMap<String, Object>     mCurrentMusicRemoteFile		= null;
    
    private AudioPlayerStatusListener   mPlayerStatusListener		= null;
    private AudioErrorListener          mPlayerErrorListener		= null;
    
    private final Handler				mMusicRemoteHandler			= new Handler();
    
    /**
     * Last code passed to updatePlayerStatus; the listener hears only when this changes.
     */
    private int                         mPlayerStatus				= 0;
    /**
     * Player-side repeat mode (1 one, 2 all, anything else none), refreshed from the polled status
     * by getRepeatMode unless a repeat change is still being sent.
     */
    private int                         mCurrentLoopStatus			= 0;
    /**
     * Shuffle flag; 1 makes next and previous pick a random index unless repeat-one is set.
     */
    private int                         mCurrentShuffleStatus		= 0;
    
    /**
     * Volume in 0..100 sent with play requests; getCurrentVolume overwrites it from the polled
     * status.
     */
    private int							mVolume						= 50;
    /**
     * Position in whole seconds used as the start of the next play request, and returned by
     * getCurrentPosition whenever the remote side is not playing.
     */
    private int							mLastPlayedTime				= 0;
    /**
     * Seek target in milliseconds held between play(item, pos) and operationCommand; -1 means none
     * is pending.
     */
    private int							mPlayThenSeekPos			= -1;
    
    /**
     * Local mirror of the remote playlist; it is cleared and refilled in place, so the list
     * returned by getPlaylist stays the same object.
     */
    private ArrayList<HashMap<String, Object>>	mPlaylist			= new ArrayList<HashMap<String,Object>>();
    
    private Context				mContext							= null;
    
    private MusicStationAPI		mMusicStationAPI					= null;
    /**
     * Last status fetched from the remote side; null until the first applied poll and again after
     * a sound-disabled error. Most getters read from it.
     */
    private MusicRemotePlaybackStatus mPlaybackStatus				= null;
    
    /**
     * Command workers; starting a new command of the same kind interrupts the previous worker and
     * replaces the reference.
     */
    private Thread				mOperationThread					= null;
    private Thread				mOperationRepeatThread 				= null;
    /**
     * Shared by execution_seek and execution_setVolume, so a volume change interrupts a pending
     * seek worker and the reverse.
     */
    private Thread				mOperationSeekThread 				= null;
    private Thread				mOperationPlaylistChangeThread		= null;
    private Thread				mUpdatePlaybackStatusThread			= null;
    private Thread				mUpdatePlaylistThread				= null;
    
    /**
     * True when no fetch is outstanding; each loop starts a new fetch only while its flag is true
     * and the fetch thread sets it back when done, which keeps a slow fetch from being stacked
     * with another one each second.
     */
    private boolean				mGetPlaybackStatusFinish				= true;
    private boolean				mGetPlaylistFinish					= true;
    /**
     * Stop flags checked once per loop iteration; set by the stopUpdate methods and cleared by the
     * startUpdate methods.
     */
    private boolean				mStopUpdatePlaybackStatus			= false;
    private boolean				mStopUpdatePlaylist					= false;
    /**
     * Pause flags set and cleared through the handler; while set, fetched results are not applied
     * and the playback loop marks the cached status as not playing.
     */
    private boolean				mPauseUpdatePlaybackStatus			= false;
    private boolean				mPauseUpdatePlaylistStatus			= false;
    /**
     * True from setRepeatMode until the repeat worker returns, so getRepeatMode keeps the local
     * value instead of the older polled one.
     */
    private boolean				mSetRepeatModeProcessing			= false;
    
    /**
     * Set by the first playlist fetch and the first applied status poll; the status loop fetches
     * nothing until the playlist flag is set, and reset clears both.
     */
    private boolean				mNowPlayingListReady				= false;
    private boolean				mPlayerStatusReady					= false;
    
	public MusicRemoteController(Context context) 
	{
		super();
		this.mContext = context;
		
		// Only creates the API client; no polling starts until initStatus.
		mMusicStationAPI = new MusicStationAPI(mContext);
	}
	
	/**
	 * Runs on the status fetch thread and matches the polled source path against playlist LinkIDs
	 * to choose mCurrentMusicRemoteFile. The flag named noFileChangeError is true when the file
	 * changed: a LinkID differing from the previous current file, or a polled path while nothing
	 * was current; it reports status 8. Example: current LinkID "a", polled "b" found at index 2
	 * makes entry 2 current and reports 8. With no match the old current file stays, or the first
	 * entry when none was set; an empty playlist clears it.
	 */
	private void checkCurrentPlayingFile(MusicRemotePlaybackStatus status)
	{
		if(mPlaylist != null && mPlaylist.size() > 0)
		{
			if(!mPauseUpdatePlaybackStatus && status != null)
			{
				String playbackFileLinkID = status.getSourcePath();
				boolean noFileChangeError = false;
				if(mCurrentMusicRemoteFile !=null)
				{
					String currentFileLinkID = (String)mCurrentMusicRemoteFile.get("LinkID");
					
				    // A null polled path counts as no change.
				    if(playbackFileLinkID == null || currentFileLinkID.compareTo(playbackFileLinkID) == 0)
				    	noFileChangeError = false;
				    else
				    	noFileChangeError = true;
				}
				else if(mCurrentMusicRemoteFile == null && 
						(playbackFileLinkID != null && !playbackFileLinkID.equals("")))
				{
					noFileChangeError = true;
				}
			    
			    // Scanned under the lock so checkPlaylist and the synchronized edit methods cannot
			    // refill the list mid-loop; the loop does not break, so the last match wins when
			    // LinkIDs repeat.
			    synchronized(this){
			    for(int i=0;i<mPlaylist.size();i++)
			    {
			    	String fileItemLinkID = (String)mPlaylist.get(i).get("LinkID");
			    	
			    	if(fileItemLinkID != null && playbackFileLinkID != null)
			    	{
				    	if(fileItemLinkID.compareTo(playbackFileLinkID) == 0)
				    	{
				    		mCurrentMusicRemoteFile = mPlaylist.get(i);
				    		DebugLog.log("checkCurrentPlayingFile mCurrentMusicRemoteFile: linkID: " + mCurrentMusicRemoteFile.get("LinkID"));
				    		DebugLog.log("checkCurrentPlayingFile mCurrentMusicRemoteFile: file path: " + mCurrentMusicRemoteFile.get("FilePath"));
				    	}
			    	}
			    }
			    }
			    
			    if((mCurrentMusicRemoteFile == null))
			    	mCurrentMusicRemoteFile = mPlaylist.get(0);
			    
			    if(noFileChangeError)
			    	updatePlayerStatus(8);
			    
			    DebugLog.log("checkCurrentPlayingFile mCurrentMusicRemoteFile != null " + mCurrentMusicRemoteFile);
			}
		}
		else
		{
			DebugLog.log("checkCurrentPlayingFile mCurrentMusicRemoteFile: null");
			mCurrentMusicRemoteFile = null;
		}
	}
	
	/**
	 * Compares a fetched playlist with mPlaylist position by position on LinkID, treating entries
	 * where either LinkID is null as equal; a size change alone counts as different. Example: old
	 * [a,b] and new [a,c] differ at index 1, so unless playlist polling is paused the new list is
	 * copied in and notifyChange(65536) is sent. The first call ever, changed or not, sets
	 * mNowPlayingListReady and reports status 11.
	 */
	private void checkPlaylist(ArrayList<HashMap<String, Object>> newPlaylist)
	{
	    synchronized(this){
		    ArrayList<HashMap<String, Object>> oldPlaylist = mPlaylist;
		    
		    boolean playlistChanged = false;
		    
		    if(newPlaylist.size() == oldPlaylist.size())
		    {
			    for(int i=0;i<newPlaylist.size();i++)
			    {
			    	HashMap<String, Object> newFileItem = newPlaylist.get(i);
			    	HashMap<String, Object> oldFileItem = oldPlaylist.get(i);
			    	
			    	String newFileLinkID = (String)newFileItem.get("LinkID");
			    	String oldFileLinkID = (String)oldFileItem.get("LinkID");
			    	
			    	if(newFileLinkID != null && oldFileLinkID != null)
			    	{
				    	if(newFileLinkID.compareTo(oldFileLinkID) != 0)
				    	{
				    		playlistChanged = true;
				    		break;
				    	}
			    	}
			    }
		    }
		    else
		    {
		    	playlistChanged = true;
		    }
		    
		    DebugLog.log("checkPlaylist: playlistChanged = " + playlistChanged + " playlist.size(): " + newPlaylist.size());
		    
		    if(playlistChanged && !mPauseUpdatePlaylistStatus)
		    {
		    	//copy data only, not to replace the array
		    	mPlaylist.clear();
		    	mPlaylist.addAll(newPlaylist);
		    	notifyChange(65536);
		    }
		    
		    if(!mNowPlayingListReady)
		    {
		    	mNowPlayingListReady = true;
		    	updatePlayerStatus(11);
		    }
	    }
	}
	
    /**
     * Messages are handled one at a time in send order on the handler's thread, so the pause-on a
     * worker sends at the start of a command is handled before the pause-off it sends at the end.
     */
    private Handler						updatePlaybackStatusHandler			= new Handler(){
    																				@Override 
    																				public void handleMessage(Message msg){
    																					// The handler is bound to the looper of the thread
    																					// that built this object; messages reaching it on
    																					// any looper other than the main one have no effect.
    																					if(Looper.myLooper() == Looper.getMainLooper()){
																			    			switch(msg.what){
																				    	case UPDATE_STATUS_START:
																				    		startUpdateStatus();
																				    		break;
																				    	case UPDATE_STATUS_STOP:
																				    		stopUpdateStatus();
																				    		break;
																				    	// The flag is cleared before restarting; if the old
																				    	// loop thread is still alive, the cleared stop flag
																				    	// lets it carry on and no second loop is started.
																				    	case UPDATE_PLAYBACKSTATUS_PAUSE_OFF:
																				    		mPauseUpdatePlaybackStatus = false;
																				    		startUpdatePlaybackStatus();
																				    		break;
																				    	case UPDATE_PLAYBACKSTATUS_PAUSE_ON:
																				    		mPauseUpdatePlaybackStatus = true;
																				    		stopUpdatePlaybackStatus();
																				    		break;
																				    	case UPDATE_PLAYLISTSTATUS_PAUSE_OFF:
																				    		mPauseUpdatePlaylistStatus = false;
																				    		startUpdatePlaylistStatus();
																				    		break;
																				    	case UPDATE_PLAYLISTSTATUS_PAUSE_ON:
																				    		mPauseUpdatePlaylistStatus = true;
																				    		stopUpdatePlaylistStatus();
																				    		break;
																			    		}
																    				}			
																				}
    																			};							
    /**
     * Status poll loop, running about once a second until mStopUpdatePlaybackStatus is set. While
     * not paused and the playlist is ready, it starts a fetch thread if the previous fetch has
     * finished; otherwise, if the cached status says playing, it advances that position by one
     * second, capped at the total time, so the reported position keeps moving during a slow fetch.
     * While paused it marks the cached status not playing and interrupts the outstanding fetch.
     */
    private Runnable					updatePlaybackStatusRunnable			= new Runnable() 
    																			{
    																				@Override
															    			    	public void run()
															    			    	{
    																					Thread getPlaybackStatusThread = null;
    																					// Reset at each loop start, so a fetch left
    																					// unfinished by an earlier loop does not block this
    																					// one.
    																					mGetPlaybackStatusFinish = true;
															    			    		
														    			    			while( !mStopUpdatePlaybackStatus)
														    			    			{
														    			    				if(mMusicStationAPI != null)
														    			    				{
														    			    					if(!mPauseUpdatePlaybackStatus)
														    			    					{
														    			    						if(mNowPlayingListReady)
														    			    						{
																								    	if(mGetPlaybackStatusFinish){
																								    		mGetPlaybackStatusFinish = false;
																								    		
																								    		getPlaybackStatusThread = new Thread( new Runnable(){
																								    					@Override
																								    					public void run(){
																								    						MusicRemotePlaybackStatus getPlaybackStatus = new MusicRemotePlaybackStatus();
																								    						
																								    						// Blocking network call on this fetch thread; the
																								    						// result object carries an error code, and the first
																								    						// branch below handles a fetch with none.
																								    						mMusicStationAPI.getMusicRemotePlaybackStatus(getPlaybackStatus);
																								    						
																								    						if( getPlaybackStatus.getErrorCode().equals("") ){
																								    							boolean usbDeviceError = false;
																								    							
																								    							// A status with sound disabled reports (-4, 0) to
																								    							// the error listener, asks the handler to stop both
																								    							// loops and drops the cached status. Without an
																								    							// error listener this check is skipped and the
																								    							// status is applied normally.
																								    							if(mPlayerErrorListener != null && 
																								    									(!getPlaybackStatus.isSoundEnabled()))
																								    							{
																								    								mPlayerErrorListener.onAudioError(-4, 0);
																								    								
																								    								updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_STATUS_STOP);
																								    								mPlaybackStatus = null;
																								    								usbDeviceError = true;
																								    							}
																								    							
																								    							if(!usbDeviceError){
																								    								
																								    								// A command may have paused polling while this fetch
																								    								// was in flight; its result is then not stored, and
																								    								// the older cached status is used below.
																								    								if(!mPauseUpdatePlaybackStatus)
																								    									mPlaybackStatus = getPlaybackStatus;
																								    								
																								    								checkCurrentPlayingFile(mPlaybackStatus);
																								    								
																								    								if(!mPlayerStatusReady)
																								    								{
																								    									mPlayerStatusReady = true;
																								    									updatePlayerStatus(12);
																								    								}
																								    									
																								    								// Reports 1 while the remote side plays, 2 when it
																								    								// is stopped with a non-empty playlist, 0 otherwise;
																								    								// since updatePlayerStatus only notifies on change,
																								    								// repeating these every second notifies only on
																								    								// transitions.
																								    								if(mPlaybackStatus != null && mPlaybackStatus.isPlaying())
																								    									updatePlayerStatus(1);
																								    								else if(mPlaylist != null && mPlaylist.size() > 0)
																								    									updatePlayerStatus(2);
																								    								else
																								    									updatePlayerStatus(0);
																								    							}
																								    							
																								    							if(mPlaybackStatus != null)
																								    								DebugLog.log("PlaybackStatus: currentPosition: "+mPlaybackStatus.getLastPlayedTime() + ", isPlaying: "+mPlaybackStatus.isPlaying());
																								    						} else{
																								    							// A failed fetch advances the cached position one
																								    							// second while playing, capped at the total;
																								    							// example: 59 of 60 becomes 60, then stays 60.
																								    							DebugLog.log("PlaybackStatus: error code: " + getPlaybackStatus.getErrorCode());
																								    							if(mPlaybackStatus != null && mPlaybackStatus.isPlaying()){
																								    								int currentLastPlayedTime = mPlaybackStatus.getLastPlayedTime() + 1;
																								    								
																								    								if(currentLastPlayedTime > mPlaybackStatus.getTotalTime()){
																								    									currentLastPlayedTime = mPlaybackStatus.getTotalTime();
																								    								}
																								    								
																								    								mPlaybackStatus.setLastPlayedTime(currentLastPlayedTime);
																								    							}
																								    						}
																								    						
																								    						// Set last, after the result is applied, so the loop
																								    						// cannot start the next fetch before this one is
																								    						// done.
																								    						mGetPlaybackStatusFinish = true;
																								    					}
																								    				});
																								    		getPlaybackStatusThread.start();
																								    	}else{
																								    		// Example: last played 120 of a 121-second total
																								    		// becomes 121 and stays 121 on later ticks.
																								    		DebugLog.log("[MusicRemoteController] get player status not finish");
																								    		if(mPlaybackStatus != null && mPlaybackStatus.isPlaying()){
																							    				int currentLastPlayedTime = mPlaybackStatus.getLastPlayedTime() + 1;
																							    				
																							    				DebugLog.log("[MusicRemoteController] get player status not finish currentLastPlayedTime = "+
																	    												currentLastPlayedTime + " mPlaybackStatus.getLastPlayedTime() " + 
																	    												mPlaybackStatus.getLastPlayedTime());
																							    				
																							    				if(currentLastPlayedTime > mPlaybackStatus.getTotalTime()){
																							    					currentLastPlayedTime = mPlaybackStatus.getTotalTime();
																							    				}
																							    				DebugLog.log("[MusicRemoteController] get player status not finish setLastPlayedTime = "+
																	    												currentLastPlayedTime);
																							    				
																							    				mPlaybackStatus.setLastPlayedTime(currentLastPlayedTime);
																							    			}
																								    	}
														    			    						}
														    			    						else
														    			    						{
														    			    							DebugLog.log("[MusicRemoteController] updatePlaybackStatusRunnable but get now playing list not finish ");
														    			    						}
														    			    					} else{
														    			    						// While a command has polling paused, isPlaying
														    			    						// returns false and getCurrentPosition falls back to
														    			    						// mLastPlayedTime; resetting the fetch flag lets a
														    			    						// new fetch start once the pause lifts.
														    			    						if(mPlaybackStatus != null)
														    			    							mPlaybackStatus.setPlaying(false);
														    			    						
														    			    						if(getPlaybackStatusThread != null)
														    			    							getPlaybackStatusThread.interrupt();
														    			    						
														    			    						mGetPlaybackStatusFinish = true;
														    			    					}
														    			    				}
								    						
														    			    			// Paces the loop; an interrupt from
														    			    			// stopUpdatePlaybackStatus ends the sleep early so
														    			    			// the stop flag is seen at once.
														    			    			try {
														    			    				Thread.sleep(1000);
														    			    			} catch (InterruptedException ex) {
														    			    				DebugLog.log(ex);
														    			    			}
														    			    		}
    																					
    																					// On exit the outstanding fetch is interrupted, and
    																					// an exit caused by a pause also marks the cached
    																					// status not playing.
    																					if(getPlaybackStatusThread != null)
						    			    												getPlaybackStatusThread.interrupt();
    																					
    																					if(mPauseUpdatePlaybackStatus)
    																					{
    																						if(mPlaybackStatus != null)
	    			    			    													mPlaybackStatus.setPlaying(false);
    																					}
						    			    		}
    																			};
    																			
    														  			/**
    														  			 * Playlist poll loop with the same
    														  			 * one-fetch-at-a-time pacing as the status loop; a
    														  			 * fetch returning 0 goes to checkPlaylist. It has no
    														  			 * pause branch of its own: a pause stops this loop
    														  			 * through the handler.
    														  			 */
    														  			private Runnable					updatePlaylistRunnable			= new Runnable() 
													    													{
													    														@Override
													    														public void run() {
													    															Thread getPlaylistThread = null;
													    															mGetPlaylistFinish = true;
											
													    															while( !mStopUpdatePlaylist){
																    													if(mMusicStationAPI != null){
																    														if(mGetPlaylistFinish){
																    															mGetPlaylistFinish = false;
																    															
																    															getPlaylistThread = new Thread( 
																    																	new Runnable() 
																									    									{
																																				@Override
																																				public void run() 
																																				{
																																					ArrayList<HashMap<String, Object>> getPlaylist = new ArrayList<HashMap<String, Object>>();
																												    											
																												    											int retCode = mMusicStationAPI.getMusicRemotePlaylist(getPlaylist);
																												    											
																												    											// Checked after the fetch returns, so a list fetched
																												    											// before a local edit is dropped; checkPlaylist
																												    											// checks the flag again under the lock.
																												    											if(retCode == 0 && !mPauseUpdatePlaylistStatus)
																												    												checkPlaylist(getPlaylist);
																												    											
																												    											mGetPlaylistFinish = true;
																																				}
																																			});
																    															
																    															getPlaylistThread.start();
																    														}
																    													}
													    															
													    															try {
																    													Thread.sleep(1000);
																    												} catch (InterruptedException ex) {
																    													DebugLog.log(ex);
																    												}
													    														}
													    														
													    														if(getPlaylistThread != null)
													    															getPlaylistThread.interrupt();
													    													}
													    												};

    /**
     * When update status, call this method.
     */
    private void startUpdateStatus(){
    	// Each start is skipped for a loop whose thread is still alive.
    	startUpdatePlaybackStatus();
    	startUpdatePlaylistStatus();
    }

    /**
     * When stop update status, call this method.
     */
    private void stopUpdateStatus(){
    	// Stopping only sets flags and interrupts; each loop exits at its next check, not before
    	// this returns.
    	stopUpdatePlaybackStatus();
    	stopUpdatePlaylistStatus();
    }
    
    private void startUpdatePlaybackStatus(){
    	// Cleared first, so a loop that is still alive keeps running instead of a second one being
    	// started.
    	mStopUpdatePlaybackStatus = false;
    	
    	if(mUpdatePlaybackStatusThread == null || !mUpdatePlaybackStatusThread.isAlive())
    	{
    		mUpdatePlaybackStatusThread = new Thread(updatePlaybackStatusRunnable);
    	
    		mUpdatePlaybackStatusThread.start();
    	}
    }
    
    private void stopUpdatePlaybackStatus(){
    	// The flag is set before the interrupt, so the loop woken from its sleep sees it and
    	// exits.
    	mStopUpdatePlaybackStatus = true;
    	if(mUpdatePlaybackStatusThread != null){
    		mUpdatePlaybackStatusThread.interrupt();
    	}
    }
    
    private void startUpdatePlaylistStatus(){
    	mStopUpdatePlaylist = false;
    	
    	if(mUpdatePlaylistThread == null || !mUpdatePlaylistThread.isAlive())
    	{
    		mUpdatePlaylistThread = new Thread(updatePlaylistRunnable);
    		mUpdatePlaylistThread.start();
    	}
    }
    
    private void stopUpdatePlaylistStatus(){
    	mStopUpdatePlaylist = true;
    	if(mUpdatePlaylistThread != null){
    		mUpdatePlaylistThread.interrupt();
    	}
    }
    
    /**
     * Returns a uniform random index in [0, size) from a new Random each call; next and previous
     * check for an empty playlist first, since nextInt(0) throws IllegalArgumentException.
     */
    private int getRandomIndex() 
    {
    	Random r = new Random();
    	int randomIndex = r.nextInt(mPlaylist.size());
    	int currentAudioIndex = 0;
    	
    	for (int i = 0; i < mPlaylist.size(); i++)
		{
			if(mCurrentMusicRemoteFile == mPlaylist.get(i))
			{
				currentAudioIndex = i;
				break;
			}
		}
    	
		if(randomIndex == currentAudioIndex)
		{
			int nextIndex = currentAudioIndex + 1;
		}
		
		DebugLog.log("Random index: " + randomIndex);
		return randomIndex;
	}
    
    /**
     * Builds a new list, leaving mPlaylist untouched: a copy of mPlaylist with fileList inserted
     * at startPos, each inserted item first passed to CommonResource.fillRemainAudioInfo. A
     * negative startPos inserts at the front, and one past the end is clamped to the end, so
     * Integer.MAX_VALUE appends. Example: [a,b,c] with startPos 1 and fileList [x,y] gives
     * [a,x,y,b,c].
     */
    private ArrayList<HashMap<String, Object>> addToPlayList(ArrayList<HashMap<String, Object>> fileList, int startPos) {
        ArrayList<HashMap<String, Object>> currentList = new ArrayList<HashMap<String, Object>>();
        
        currentList.addAll(mPlaylist);
        int audioCount = fileList.size();
        int currentPosition = 0;
        int currentlistLen = 0;

        if(startPos < 0)
        {
        	currentlistLen = 0;
        	currentPosition = 0;
        }
        else
        {
        	currentPosition = startPos;
        	if(currentList != null)
        		currentlistLen = currentList.size();
        }

        if ((currentlistLen + audioCount) > currentList.size()) {
            currentList.ensureCapacity(currentlistLen + audioCount);
        }
        
        if(currentPosition > currentlistLen)
        	currentPosition = currentlistLen;

        for (int i = 0; i < audioCount; i++) {
        	CommonResource.fillRemainAudioInfo(fileList.get(i));
        	
            currentList.add(currentPosition + i, fileList.get(i));
        }
        return currentList;
    }
    
    /**
     * Dispatches a command code to its execution_ method; each of them starts a worker thread and
     * returns at once, so the constant 0 says nothing about the remote result. Numeric payloads
     * arrive boxed and are read back through toString and Integer.valueOf.
     */
    private int operationCommand(int operationMode, Object data)
    {
    	switch(operationMode){
    	case OPERATION_PLAY:
    		// Raised here, before the worker starts, so a poll completing in between does not
    		// store a status from before the play request.
    		mPauseUpdatePlaybackStatus = true;
    		execution_play((HashMap<String, Object>)data);
    		break;
    	case OPERATION_PLAY_SEEK:
    		// Consumes the position stored by play(item, pos) and resets it to -1; if none was
    		// stored, -1 / 1000 truncates to 0 and playback starts from the beginning.
    		execution_play_seek((HashMap<String, Object>)data, mPlayThenSeekPos);
    		mPlayThenSeekPos = -1;
    		break;
    	case OPERATION_PAUSE:
    		execution_pause();
    		break;
    	case OPERATION_STOP:
    		execution_stop();
    		break;
    	case OPERATION_SET_REPEAT_MODE:
    		execution_repeat((int)Integer.valueOf(data.toString()).intValue());
    		break;
    	case OPERATION_SEEK:
    		execution_seek((int)Integer.valueOf(data.toString()).intValue());
    		break;
    	case OPERATION_CHANGE_PLAYLIST:
    		execution_changePlaylist((ArrayList<HashMap<String, Object>>)data);
    		break;
    	case OPERATION_SET_VOLUME:
    		execution_setVolume((int)Integer.valueOf(data.toString()).intValue());
    		break;
    	}
    	
    	return 0;
    }
    
    /**
     * Sends a play request for playItem, or for mCurrentMusicRemoteFile when playItem is null,
     * after interrupting the previous play, pause or stop worker. A new item starts at second 0,
     * while a null item resumes from mLastPlayedTime. Status 4 or 9 is reported before the thread
     * starts, 5 when the remote call returns, then 1 for return code 0 or 3 otherwise; status
     * polling is paused for the call and resumed one second later.
     */
    private int execution_play(final HashMap<String, Object> playItem)
    {
    	if(mOperationThread != null){
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	
    	if(playItem != null)
    		updatePlayerStatus(4);
    	else
    		updatePlayerStatus(9);
    	
    	mOperationThread = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(mPlaybackStatus != null)
						DebugLog.log("PAUSE_ON PlaybackStatus: currentPosition: "+mPlaybackStatus.getLastPlayedTime() + ", isPlaying: "+mPlaybackStatus.isPlaying());
					
					updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
					
					if(playItem != null)
						mLastPlayedTime = 0;
					
					DebugLog.log("execution_play volume: " + mVolume);
					
					int retCode = -1;
					
					if(mMusicStationAPI != null){
						MusicRemotePlaybackStatus sendPlaybackStatus = new MusicRemotePlaybackStatus();
						
						sendPlaybackStatus.setPlaying(true);
						sendPlaybackStatus.setAction(PLAYBACK_ACTION_PLAY);
						sendPlaybackStatus.setVolume(mVolume);
						sendPlaybackStatus.setLastPlayedTime(mLastPlayedTime);
						sendPlaybackStatus.setSoundEnabled(true);
						sendPlaybackStatus.setRepeatMode(switchToMusicRemoteRepeatMode(mCurrentLoopStatus));
						sendPlaybackStatus.setLastPausedTime(0);
						
						// With neither an item nor a current file nothing is sent, retCode stays
						// -1 and status 3 follows.
						if(playItem != null || mCurrentMusicRemoteFile != null){
							if(playItem != null){
								mCurrentMusicRemoteFile = playItem;
								DebugLog.log("execution_play mCurrentMusicRemoteFile: linkID: " + mCurrentMusicRemoteFile.get("LinkID"));
								if( playItem.get("LinkID") != null )
									sendPlaybackStatus.setSourcePath((String)playItem.get("LinkID"));
								if( playItem.get("FilePath") != null )
									sendPlaybackStatus.setFilePath((String)playItem.get("FilePath"));
								
								int totalPlayTime = 0;
								// audio_playtime is read as a whole number of seconds with
								// Integer.parseInt; a missing or blank value sends a total of 0.
								if(playItem.get("audio_playtime") != null && !((String)playItem.get("audio_playtime")).equals(""))
									totalPlayTime = Integer.parseInt((String)playItem.get("audio_playtime"));
								
								sendPlaybackStatus.setTotalTime(totalPlayTime);
							}
							else{
								if( mCurrentMusicRemoteFile.get("LinkID") != null )
									sendPlaybackStatus.setSourcePath((String)mCurrentMusicRemoteFile.get("LinkID"));
								if( mCurrentMusicRemoteFile.get("FilePath") != null )
									sendPlaybackStatus.setFilePath((String)mCurrentMusicRemoteFile.get("FilePath"));
								
								int totalPlayTime = 0;
								if(mCurrentMusicRemoteFile.get("audio_playtime") != null && !((String)mCurrentMusicRemoteFile.get("audio_playtime")).equals(""))
									totalPlayTime = Integer.parseInt((String)mCurrentMusicRemoteFile.get("audio_playtime"));
								
								sendPlaybackStatus.setTotalTime(totalPlayTime);
							}
							
							retCode = mMusicStationAPI.musicRemotePlay(sendPlaybackStatus);
						}
					}
					
					updatePlayerStatus(5);
					
					if(retCode == 0){
						updatePlayerStatus(1);
					}else{
						updatePlayerStatus(3);
					}
					
					if(mPlaybackStatus != null)
						DebugLog.log("PAUSE_OFF PlaybackStatus: currentPosition: "+mPlaybackStatus.getLastPlayedTime() + ", isPlaying: "+mPlaybackStatus.isPlaying());
					
					// Polling resumes one second later rather than at once, so the first status
					// applied afterwards is fetched at least a second after the play call
					// returned.
					updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACKSTATUS_PAUSE_OFF, 1000);
				}
			});
    	
    	mOperationThread.start();
    	
    	return 0;
    }
    
    /**
     * Same request as execution_play, but a new item starts at seekPos converted from milliseconds
     * to whole seconds; example: 95500 sends 95. A null item resumes from mLastPlayedTime and
     * ignores seekPos. Status 4 or 9 is reported inside the worker, and polling is paused only
     * through the handler message, since operationCommand raises the pause flag directly only for
     * plain play.
     */
    private int execution_play_seek(final HashMap<String, Object> playItem, final int seekPos)
    {
    	if(mOperationThread != null)
    	{
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	
    	mOperationThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if(mPlaybackStatus != null)
					DebugLog.log("PAUSE_ON PlaybackStatus: currentPosition: "+mPlaybackStatus.getLastPlayedTime() + ", isPlaying: "+mPlaybackStatus.isPlaying());
				
				updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
				
				if(playItem != null){
					updatePlayerStatus(4);
					mLastPlayedTime = seekPos / 1000;
				}
				else
					updatePlayerStatus(9);
				
				DebugLog.log("execution_play volume: " + mVolume);
				
				int retCode = -1;
				
				if(mMusicStationAPI != null){
					MusicRemotePlaybackStatus sendPlaybackStatus = new MusicRemotePlaybackStatus();
					
					sendPlaybackStatus.setPlaying(true);
					sendPlaybackStatus.setAction(PLAYBACK_ACTION_PLAY);
					sendPlaybackStatus.setVolume(mVolume);
					sendPlaybackStatus.setLastPlayedTime(mLastPlayedTime);
					sendPlaybackStatus.setSoundEnabled(true);
					sendPlaybackStatus.setRepeatMode(switchToMusicRemoteRepeatMode(mCurrentLoopStatus));
					sendPlaybackStatus.setLastPausedTime(0);
					
					if(playItem != null || mCurrentMusicRemoteFile != null){
						if(playItem != null){
							mCurrentMusicRemoteFile = playItem;
							DebugLog.log("execution_play mCurrentMusicRemoteFile: linkID: " + mCurrentMusicRemoteFile.get("LinkID"));
							if( playItem.get("LinkID") != null )
								sendPlaybackStatus.setSourcePath((String)playItem.get("LinkID"));
							if( playItem.get("FilePath") != null )
								sendPlaybackStatus.setFilePath((String)playItem.get("FilePath"));
							
							int totalPlayTime = 0;
							if(playItem.get("audio_playtime") != null && !((String)playItem.get("audio_playtime")).equals(""))
								totalPlayTime = Integer.parseInt((String)playItem.get("audio_playtime"));
							
							sendPlaybackStatus.setTotalTime(totalPlayTime);
						}
						else{
							if( mCurrentMusicRemoteFile.get("LinkID") != null )
								sendPlaybackStatus.setSourcePath((String)mCurrentMusicRemoteFile.get("LinkID"));
							if( mCurrentMusicRemoteFile.get("FilePath") != null )
								sendPlaybackStatus.setFilePath((String)mCurrentMusicRemoteFile.get("FilePath"));
							
							int totalPlayTime = 0;
							if(mCurrentMusicRemoteFile.get("audio_playtime") != null && !((String)mCurrentMusicRemoteFile.get("audio_playtime")).equals(""))
								totalPlayTime = Integer.parseInt((String)mCurrentMusicRemoteFile.get("audio_playtime"));
							
							sendPlaybackStatus.setTotalTime(totalPlayTime);
						}
						
						retCode = mMusicStationAPI.musicRemotePlay(sendPlaybackStatus);
					}
				}
				
				updatePlayerStatus(5);
				
				if(retCode == 0){
					updatePlayerStatus(1);
				}else{
					updatePlayerStatus(3);
				}
				
				if(mPlaybackStatus != null)
					DebugLog.log("PAUSE_OFF PlaybackStatus: currentPosition: "+mPlaybackStatus.getLastPlayedTime() + ", isPlaying: "+mPlaybackStatus.isPlaying());
				
				updatePlaybackStatusHandler.sendEmptyMessageDelayed(UPDATE_PLAYBACKSTATUS_PAUSE_OFF, 1000);
			}
		});
    	
    	mOperationThread.start();
    	
    	return 0;
    }
    
    /**
     * Carried out as a remote stop, the same steps as execution_stop; a later play() with no item
     * then sends mLastPlayedTime, which getCurrentPosition keeps updated while playing. Polling
     * resumes straight after the call, without the one-second delay used for play.
     */
    private int execution_pause()
    {
    	if(mOperationThread != null)
    	{
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	
    	mOperationThread = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
					
					updatePlayerStatus(9);
					
					if(mMusicStationAPI != null)
						mMusicStationAPI.musicRemoteStop();
					
					updatePlayerStatus(5);
					
					updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
				}
			});
    	
    	mOperationThread.start();
    	
    	return 0;
    }
    
    /**
     * Pauses polling, reports 9, calls musicRemoteStop, reports 5 and resumes polling, all on a
     * fresh worker.
     */
    private int execution_stop()
    {
    	if(mOperationThread != null)
    	{
    		mOperationThread.interrupt();
    		mOperationThread = null;
    	}
    	
    	mOperationThread = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
					
					updatePlayerStatus(9);
					
					if(mMusicStationAPI != null)
						mMusicStationAPI.musicRemoteStop();
					
					updatePlayerStatus(5);
					
					updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
				}
			});
    	
    	mOperationThread.start();
    	
    	return 0;
    }
    
    /**
     * Sends the repeat mode in remote form on its own worker and clears mSetRepeatModeProcessing
     * when the call returns, letting getRepeatMode read the polled mode again. Example: player
     * mode 2 is sent as remote 2, player mode 1 as remote 3.
     */
    private int execution_repeat(final int repeatMode)
    {
    	if(mOperationRepeatThread != null)
    	{
    		mOperationRepeatThread.interrupt();
    		mOperationRepeatThread = null;
    	}
    	
    	mOperationRepeatThread = new Thread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				mSetRepeatModeProcessing = true;
				
				if(mMusicStationAPI != null)
					mMusicStationAPI.setMusicRemoteRepeatMode(switchToMusicRemoteRepeatMode(repeatMode));
				
				mSetRepeatModeProcessing = false;
			}
		});
    	
    	mOperationRepeatThread.start();
    	
    	return 0;
    }
    
    /**
     * Re-sends a play request at playPosition seconds, copying the playing flag, volume, sound and
     * repeat mode from the cached status. With no cached status nothing is sent, though 9 and 5
     * are still reported. The file comes from mCurrentMusicRemoteFile when set, otherwise from the
     * cached status's own source path, file path and total time.
     */
    private int execution_seek(final int playPosition)
    {
    	if(mOperationSeekThread != null)
    	{
    		mOperationSeekThread.interrupt();
    		mOperationSeekThread = null;
    	}
    	
    	mOperationSeekThread = new Thread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
				
				updatePlayerStatus(9);
				
				if(mMusicStationAPI != null && mPlaybackStatus != null)
				{
					MusicRemotePlaybackStatus sendPalybackStatus = new MusicRemotePlaybackStatus();
						
					sendPalybackStatus.setPlaying(mPlaybackStatus.isPlaying());
					sendPalybackStatus.setAction(PLAYBACK_ACTION_PLAY);
					sendPalybackStatus.setVolume(mPlaybackStatus.getVolume());
					sendPalybackStatus.setLastPlayedTime(playPosition);
					sendPalybackStatus.setSoundEnabled(mPlaybackStatus.isSoundEnabled());
					sendPalybackStatus.setRepeatMode(mPlaybackStatus.getRepeatMode());
					sendPalybackStatus.setLastPausedTime(0);
					
					if(mCurrentMusicRemoteFile != null){
						if( mCurrentMusicRemoteFile.get("LinkID") != null )
							sendPalybackStatus.setSourcePath((String)mCurrentMusicRemoteFile.get("LinkID"));
						if( mCurrentMusicRemoteFile.get("FilePath") != null )
							sendPalybackStatus.setFilePath((String)mCurrentMusicRemoteFile.get("FilePath"));
						
						int totalPlayTime = 0;
						if(mCurrentMusicRemoteFile.get("audio_playtime") != null && !((String)mCurrentMusicRemoteFile.get("audio_playtime")).equals(""))
							totalPlayTime = Integer.parseInt((String)mCurrentMusicRemoteFile.get("audio_playtime"));
						
						sendPalybackStatus.setTotalTime(totalPlayTime);
					}else{
						sendPalybackStatus.setSourcePath(mPlaybackStatus.getSourcePath());
						sendPalybackStatus.setFilePath(mPlaybackStatus.getFilePath());
						sendPalybackStatus.setTotalTime(mPlaybackStatus.getTotalTime());
					}
						
					mMusicStationAPI.musicRemotePlay(sendPalybackStatus);
				}
				updatePlayerStatus(5);
				
				updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
			}
		});
    	
    	mOperationSeekThread.start();
    	
    	return 0;
    }
    
    /**
     * Replaces mPlaylist in place on the calling thread, then uploads it on a worker with playlist
     * polling paused; notifyChange(65536) is sent only when the upload returns 0. The upload works
     * on a copy, so later edits to mPlaylist do not change the list being sent.
     */
    private int execution_changePlaylist(final ArrayList<HashMap<String, Object>> playList)
    {
    	if(mOperationPlaylistChangeThread != null)
    	{
    		mOperationPlaylistChangeThread.interrupt();
    		mOperationPlaylistChangeThread = null;
    	}
    	
    	// Raised before the list changes, so a playlist fetch already in flight is dropped instead
    	// of overwriting this edit in checkPlaylist.
    	mPauseUpdatePlaylistStatus = true;
    	mPlaylist.clear();
    	mPlaylist.addAll(playList);
    	
    	mOperationPlaylistChangeThread = new Thread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYLISTSTATUS_PAUSE_ON);
				
				if(mMusicStationAPI != null)
				{
					ArrayList<HashMap<String, Object>> updateList = new ArrayList<HashMap<String, Object>>();
					updateList.addAll(playList);
					
					int retCode = mMusicStationAPI.setMusicRemotePlaylist(updateList);
					
					if(retCode == 0)
						notifyChange(65536);
				}
				
				updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYLISTSTATUS_PAUSE_OFF);
			}
		});
    	
    	mOperationPlaylistChangeThread.start();
    	
    	return 0;
    }
    
    /**
     * Sends the volume on a worker stored in mOperationSeekThread; getCurrentVolume checks that
     * thread's liveness to keep the local value while the change is in flight.
     */
    private int execution_setVolume(final int setVolume)
    {
    	if(mOperationSeekThread != null)
    	{
    		mOperationSeekThread.interrupt();
    		mOperationSeekThread = null;
    	}
    	
    	mOperationSeekThread = new Thread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				if(mMusicStationAPI != null)
					mMusicStationAPI.setMusicRemoteVolume(setVolume);
			}
		});
    	
    	mOperationSeekThread.start();
    	
    	return 0;
    }
    
    /**
     * A null listener drops the event.
     */
    private void notifyChange(int state)
    {
    	if(mPlayerStatusListener != null)
    		mPlayerStatusListener.notifyChange(state);
    }

    /**
     * Returns the entry after playIndex, wrapping to index 0 past the end; null for an empty list
     * or a playIndex below -1. Example: size 3 and playIndex 2 return entry 0.
     */
    private HashMap<String, Object> playNextItem(int playIndex)
    {
    	HashMap<String, Object> playNextItem = null;
    	int nextPlayIndex = playIndex+1;
    	
		if(mPlaylist.size() > 0 && nextPlayIndex >=0){
			if(nextPlayIndex < mPlaylist.size())
				playNextItem = mPlaylist.get(nextPlayIndex);
			else
				playNextItem = mPlaylist.get(0);
		}
		
		return playNextItem;
    }
    
    /**
     * Called from the main thread and from several worker threads without locking; the listener is
     * told only when the code differs from the stored one.
     */
    private void updatePlayerStatus(int status)
    {
    	boolean valueChange = false;
    	if(mPlayerStatus != status)
    		valueChange = true;
    	
    	mPlayerStatus = status;
    	if(mPlayerStatusListener != null && valueChange)
    		mPlayerStatusListener.onPlayerStatusChanged(mPlayerStatus);
    }
    
    // Player repeat mode: 1 = repeat one, 2 = repeat all, otherwise no repeat
    private int switchToMusicRemoteRepeatMode(int repeatMode)
    {
    	int result;
    	
    	switch(repeatMode){
    	case 1:
    		result = MUSICREMOTE_LOOP_SINGLE;
    		break;
    	case 2:
    		result = MUSICREMOTE_LOOP_ALL;
    		break;
    	default:
    		result = MUSICREMOTE_LOOP_NONE;
    		break;
    	}
    	
    	return result;
    }
    
    /**
     * Inverse of switchToMusicRemoteRepeatMode; any unknown remote code maps to 0.
     */
    private int switchToPlayerRepeatMode(int repeatMode)
    {
    	int result;
    	
    	switch(repeatMode){
    	case MUSICREMOTE_LOOP_ALL:
    		result = 2;
    		break;
    	case MUSICREMOTE_LOOP_SINGLE:
    		result = 1;
    		break;
    	default:
    		result = 0;
    		break;
    	}
    	
    	return result;
    }
    
	public void initStatus()
	{
		// Starts through the handler, so the loops start only when the main looper handles the
		// message, after this returns.
		updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_STATUS_START);
	}
	
	public void deinitStatus()
	{
		updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_STATUS_STOP);
		
		// reset also stops both loops directly, so the queued stop message finds them already
		// stopping.
		reset();
	}
	
	@Override
	public void play() {
		operationCommand(OPERATION_PLAY, null);
	}

	@Override
	public void play(HashMap<String, Object> fileItem) {
		operationCommand(OPERATION_PLAY, fileItem);
	}
	
	@Override
	public void play(HashMap<String, Object> fileItem, int pos){
		// pos is in milliseconds and is parked here because operationCommand takes a single
		// payload.
		mPlayThenSeekPos = pos;
		operationCommand(OPERATION_PLAY_SEEK, fileItem);
	}

	@Override
	public void pause() {
		operationCommand(OPERATION_PAUSE, null);
	}

	@Override
	public void stop() {
		operationCommand(OPERATION_STOP, null);
	}

	/**
	 * Chooses what plays before the current entry: with repeat-one (1) the current entry again,
	 * then shuffle picks a random one, otherwise the previous index, wrapping to the last entry
	 * under repeat-all (2) and stopping at the start otherwise. The current entry is found by
	 * reference, with index 0 used if it is not in the list; an empty playlist stops playback.
	 */
	@Override
	public void previous() {
		int currentAudioIndex = 0;
		HashMap<String, Object> previousFileObject;
		
		for (int i = 0; i < mPlaylist.size(); i++)
		{
			if(mCurrentMusicRemoteFile == mPlaylist.get(i))
				currentAudioIndex = i;
		}
		
		if(mPlaylist.size() > 0 && currentAudioIndex == mPlaylist.size())
			DebugLog.log("cannot find correct index");
		
		DebugLog.log("Current Audio Index: " + currentAudioIndex);
		
		if(mCurrentMusicRemoteFile != null && mCurrentMusicRemoteFile.get("Title") != null)
		{
			DebugLog.log("Current Audio File: " + mCurrentMusicRemoteFile.get("Title").toString());
			DebugLog.log("Audio List Size: " + mPlaylist.size());
		}
		
		if(mPlaylist.size() == 0)
		{
			execution_stop();
			return;
		}
		
		if(mCurrentLoopStatus == 1)
    		previousFileObject = mPlaylist.get(currentAudioIndex);
    	else if(mCurrentShuffleStatus == 1)
    		previousFileObject = mPlaylist.get(getRandomIndex());
    	else 
    	{
    		// Example: size 4, current index 0, repeat-all plays index 3; with no repeat playback
    		// stops.
    		if((currentAudioIndex - 1) >= 0)
				previousFileObject = mPlaylist.get(currentAudioIndex-1);
    		else
    		{
    			if(mCurrentLoopStatus == 2)
    				previousFileObject = mPlaylist.get(mPlaylist.size() - 1);
    			else{
    				execution_stop();
    				return;
    			}
    		}
    	}
		
		// The chosen entry must have a FileName, since toString is called on it.
		if(previousFileObject != null)
			DebugLog.log("Previous Audio File: " + previousFileObject.get("FileName").toString());
		
		operationCommand(OPERATION_PLAY, previousFileObject);
	}

	/**
	 * Same choice as previous in the forward direction; example: size 3 with the current entry at
	 * index 2 plays index 0 under repeat-all and stops otherwise.
	 */
	@Override
	public void next() {
		int currentAudioIndex = 0;
		HashMap<String, Object> nextFileObject;
		
		for (int i = 0; i < mPlaylist.size(); i++)
		{
			if(mCurrentMusicRemoteFile == mPlaylist.get(i))
			{
				currentAudioIndex = i;
				break;
			}
		}
		
		if(mPlaylist.size() > 0 && currentAudioIndex == mPlaylist.size())
			DebugLog.log("cannot find correct index");
		
		DebugLog.log("Current Audio Index: " + currentAudioIndex);
		
		if(mCurrentMusicRemoteFile != null && mCurrentMusicRemoteFile.get("Title") != null)
		{
			DebugLog.log("Current Audio File: " + mCurrentMusicRemoteFile.get("Title").toString());
			DebugLog.log("Audio List Size: " + mPlaylist.size());
		}
		
		if(mPlaylist.size() == 0)
		{
			execution_stop();
			return;
		}
		
		if(mCurrentLoopStatus == 1)
			nextFileObject = mPlaylist.get(currentAudioIndex);
		else if(mCurrentShuffleStatus == 1)
    		nextFileObject = mPlaylist.get(getRandomIndex());
    	else 
    	{
			if(currentAudioIndex < (mPlaylist.size() - 1))
				nextFileObject = mPlaylist.get(currentAudioIndex+1);
			else
			{
				if(mCurrentLoopStatus == 2)
					nextFileObject = mPlaylist.get(0);
				else{
					execution_stop();
    				return;
				}
			}
    	}
		
		if(nextFileObject != null)
			DebugLog.log("Next Audio File: " + nextFileObject.get("FileName").toString());
		
		operationCommand(OPERATION_PLAY, nextFileObject);
	}

	/**
	 * Clears local state and stops both loops; shuffle, mLastPlayedTime, the cached status and the
	 * remote side are left as they are.
	 */
	@Override
	public void reset() {
		mPlayerStatus = 0;
		mCurrentLoopStatus = 0;
		mVolume = 50;
		mNowPlayingListReady = false;
		mPlayerStatusReady = false;
		
		mCurrentMusicRemoteFile = null;
		
	    mPlaylist.clear();
	    
		updatePlayerStatus(0);
		
		stopUpdateStatus();
	}

	@Override
	public void release() {
		// Only stops the poll loops; command workers already running finish on their own.
		stopUpdateStatus();
	}

	@Override
	public void setRepeatMode(int repeatMode) {
		// Raised before the worker runs, so a getRepeatMode call in between returns repeatMode
		// rather than the polled value.
		mSetRepeatModeProcessing = true;
		mCurrentLoopStatus = repeatMode;
		
		operationCommand(OPERATION_SET_REPEAT_MODE, mCurrentLoopStatus);
	}

	@Override
	public void setShuffleMode(int shuffleMode) {
		mCurrentShuffleStatus = shuffleMode;
	}

	@Override
	public void setPlayerStatusListener(AudioPlayerStatusListener listener) {
		this.mPlayerStatusListener = listener;
	}
	
	@Override
	public void setErrorListener(AudioErrorListener listener) {
		this.mPlayerErrorListener = listener;
	}
	
	@Override
	public void clearPlaylist() {
		synchronized(this)
		{
			mPlaylist.clear();
		    
			mCurrentMusicRemoteFile = null;
			mLastPlayedTime = 0;
			
			operationCommand(OPERATION_CHANGE_PLAYLIST, mPlaylist);
		}
	}

	@Override
	public int seek(int pos) {
		// pos is in milliseconds and truncates to whole seconds, zero or negative giving 0;
		// example: 61999 becomes 61. mLastPlayedTime is set at once, so getCurrentPosition reports
		// the target while polling is paused.
		int seconds = 0;
	    
	    if(pos > 0)
	        seconds = pos / 1000;
	    
	    updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
		
		mLastPlayedTime = seconds;
		
	    operationCommand(OPERATION_SEEK, seconds);
	    
	    return 0;
	}
	
	@Override
	public int getPlayerStatus() {
		return mPlayerStatus;
	}
	
	@Override
	public int getRepeatMode() {
		// Refreshes from the polled remote mode unless a repeat change is still being sent;
		// example: remote 3 reads back as 1.
		if(!mSetRepeatModeProcessing)
		{
			if(mPlaybackStatus != null)
				mCurrentLoopStatus = switchToPlayerRepeatMode(mPlaybackStatus.getRepeatMode());
		}
		
		return mCurrentLoopStatus;
	}

	@Override
	public int getShuffleMode() {
		return mCurrentShuffleStatus;
	}

	@Override
	public int getDuration() {
		// Polled total time in milliseconds, or 0 with no status or an empty playlist; example:
		// 245 seconds returns 245000.
		int totalDuration = 0;
		
		if(mPlaybackStatus != null && mPlaylist.size() > 0)
		{
			int currentPosition = mPlaybackStatus.getTotalTime();
		
			totalDuration = currentPosition*1000;
		}
		
		return totalDuration;
	}

	@Override
	public int getCurrentPosition() {
		// In milliseconds. While the remote side plays, the polled position is returned and copied
		// into mLastPlayedTime; otherwise the last copied or seek-set value is used, so a pause
		// keeps reporting where playback stopped.
		int currentPosition = 0;
		
		if(mPlaybackStatus != null && mPlaybackStatus.isPlaying())
		{
			currentPosition = mPlaybackStatus.getLastPlayedTime();
			mLastPlayedTime = currentPosition;
		}
		else
			currentPosition = mLastPlayedTime;
		
		return currentPosition*1000;
	}
	
	@Override
	public HashMap<String, Object> getCurrentPlaybackFile() {
		if(mCurrentMusicRemoteFile != null)
			DebugLog.log("mCurrentMusicRemoteFile: linkID: " + mCurrentMusicRemoteFile.get("LinkID"));
		return mCurrentMusicRemoteFile;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getPlaylist() {
		// Returns the live list, not a copy; poll threads clear and refill it under this object's
		// lock, so its contents can change while a caller holds it.
		DebugLog.log("getPlaylist(): " + mPlaylist.size());
		return mPlaylist;
	}

	@Override
	public void changeAudioListData(int position, HashMap<String, Object> item) {
		// Changes the local list only, nothing is sent to the remote side; set throws
		// IndexOutOfBoundsException for a position outside [0, size).
		if(mPlaylist != null){
			mPlaylist.set(position, item);
		}
	}

	@Override
	public void addPlaylistItems(ArrayList<HashMap<String, Object>> addFileList, int addPosition) 
	{
		// Builds the new list with addToPlayList and uploads it through the change-playlist
		// command. In mode 1 the items go right after the current entry, found by reference; with
		// no current entry they go to the front, and after the last entry they are appended.
		// Example: [a,b,c] with b current and items [x] gives [a,b,x,c].
		synchronized(this)
		{
			ArrayList<HashMap<String, Object>> addinglist = null;
	        
	        // 1: add after the current item, 0: add to the front, otherwise append
	        if(addPosition == 1)
	        {
	        	int playIndex = -1;
	        	
	        	if(mPlaylist != null){
	        		
		        	if(mCurrentMusicRemoteFile != null)
		        	{
		        		for(int i=0;i<mPlaylist.size();i++)
			        	{
			        		if(mCurrentMusicRemoteFile == mPlaylist.get(i))
			        		{	
			        			playIndex = i;
			        			break;
			        		}
			        	}
		        	}
		        	
		        	if(playIndex+1 < mPlaylist.size())
		            	addinglist = addToPlayList(addFileList, playIndex+1);
	    	        else
	    	        {
	    	        	if(mPlaylist.size() == 0)
	    	        		addinglist = addToPlayList(addFileList, 0);
	    	        	else
	    	        		addinglist = addToPlayList(addFileList, Integer.MAX_VALUE);
	    	        }
	        	}
	        }
	        else if(addPosition == 0)
	            addinglist = addToPlayList(addFileList, 0);
	        else
	            addinglist = addToPlayList(addFileList, Integer.MAX_VALUE);
	        
	        operationCommand(OPERATION_CHANGE_PLAYLIST, addinglist);
		}
	}

	@Override
	public void deletePlaylistItems(ArrayList<HashMap<String, Object>> removeList) 
	{
		// Removes each listed entry, matched by reference, from a copy of mPlaylist, then uploads
		// the copy. If the current entry is removed, the entry that slides into its place plays,
		// wrapping to the first entry, and playback stops when the list is left empty. Example:
		// [a,b,c,d] with b current and removeList [b,a]: the index becomes 1 for b, then 0 after a
		// goes, leaving [c,d] and playing c. An empty or null removeList does nothing.
		synchronized(this)
		{
			ArrayList<HashMap<String, Object>> newPlayList = new ArrayList<HashMap<String, Object>>();
			newPlayList.addAll(mPlaylist);
			
			int playNextItemIndex = -1;
			
			if(removeList != null && removeList.size() > 0){
				for(HashMap<String, Object> deleteItem:removeList)
				{
					for(int i=newPlayList.size()-1;i>=0;i--)
					{
						if(deleteItem == newPlayList.get(i)){
							newPlayList.remove(i);
							
							if(deleteItem == mCurrentMusicRemoteFile)
								playNextItemIndex = i;
							else if(i < playNextItemIndex)
								playNextItemIndex--;
						}
					}
				}
				
				if(playNextItemIndex >= 0)
				{
					HashMap<String, Object> playNextItem = null;
					
					if(playNextItemIndex < newPlayList.size())
						playNextItem = newPlayList.get(playNextItemIndex);
					else if(playNextItemIndex >= newPlayList.size() && newPlayList.size() > 0)
						playNextItem = newPlayList.get(0);
					
					if(playNextItem != null)
						execution_play(playNextItem);
					else
						execution_stop();
				}
				
				operationCommand(OPERATION_CHANGE_PLAYLIST, newPlayList);
			}
		}
	}

	@Override
	public void setVolume(int value) {
		// Clamped before storing and sending; example: 130 becomes 100 and -5 becomes 0.
		if(value > 100)
			value = 100;
		else if(value < 0)
			value = 0;
		
		DebugLog.log("setVolume: " + value);
		
		mVolume = value;
		operationCommand(OPERATION_SET_VOLUME, value);
	}

	@Override
	public int getMaxVolume() {
		return 100;
	}

	@Override
	public int getCurrentVolume() {
		int currentVolume = mVolume;
		
		// The polled volume is taken only once no volume or seek worker is alive, so a poll
		// fetched before a change does not replace the value just set.
		if(((mOperationSeekThread != null && 
				!mOperationSeekThread.isAlive())) ||
				mOperationSeekThread == null)
		{
			if(mPlaybackStatus != null)
			{
				currentVolume = mPlaybackStatus.getVolume();
				mVolume = currentVolume;
			}
		}
		
		DebugLog.log("getCurrentVolume: " + currentVolume);
		
		return currentVolume;
	}
	
	@Override
	public boolean isPlaying() {
		// Reflects only the cached poll result, which the status loop marks not playing while a
		// command has polling paused.
		if(mPlaybackStatus != null && mPlaybackStatus.isPlaying())
			return true;
		return false;
	}
	
	@Override
	public boolean isNowPlayinglistReady(){
		// True after the first playlist fetch passed to checkPlaylist, until reset.
		return mNowPlayingListReady;
	}
	
	@Override
	public boolean isPlayerStatusReady(){
		// True after the first applied status poll, until reset.
		return mPlayerStatusReady;
	}

}
