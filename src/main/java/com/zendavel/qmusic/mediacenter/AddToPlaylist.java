/*
 * Lets the user choose a playlist for the songs queued in CommonResource.getAddToPlaylistItems, or
 * open NewPlayList to make one. onCreate starts a thread that fills mPlaylist through getPlayList
 * and then posts UPDATE_PLAYLIST so MainMenuPlaylist draws the list on the main thread. Tapping a
 * playlist runs a second thread that checks the 600-song limit, calls addPlaylist and reports back
 * through handler messages. The loading overlay is added and removed only through the
 * progressDialog handler. Adding to a playlist, or a new playlist coming back with RESULT_OK, ends
 * with RESULT_OK; the title bar back button ends with RESULT_CANCELED.
 */
package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.uicomponent.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;

public class AddToPlaylist extends Activity{

	/**
	 * Request code for NewPlayList; onActivityResult acts only on this code.
	 */
	public final static int REQUESTCODE_NEWPLAYLIST = 01;
	
	/**
	 * Codes for the handler below. They share values with the PROGRESS_DIALOG codes, but each set
	 * goes to its own Handler, so they never collide.
	 */
	private static final int UPDATE_PLAYLIST = 1;
	private static final int UPDATE_FINISH_ACTIVITY = 2;
	private static final int UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER = 3;
	private static final int UPDATE_ERRORMESSAGE_FAILED = 4;
	
	private MusicStationAPI mMusicStationAPI = null;
	private MainMenuPlaylist mMainMenuPlaylist;
	private TitleBar mTitleBar;
	private ImageButton mNewPlaylistBtn;
    /**
     * Filled on a background thread by getPlayList, read on the main thread for UPDATE_PLAYLIST,
     * and passed to NewPlayList as the "Playlist" extra.
     */
    private ArrayList<HashMap<String, Object>> mPlaylist = new ArrayList<HashMap<String, Object>>();
    /**
     * Only rows with a non-empty SongID land here, so this list can be shorter than
     * mArrayFileData.
     */
    private ArrayList<String> mSongIDList = new ArrayList<String>();
    private ArrayList<HashMap<String, Object>> mArrayFileData;
    
    private Thread mGetPlaylistThread = null;
	//loading status check view flag ( if loading data finish then dismiss)
	private static final int PROGRESS_DIALOG_SHOW = 1;
	private static final int PROGRESS_DIALOG_DISMISS = 2;
	private RelativeLayout mComponentLoading;
	/**
	 * Built at field init on the main thread, so the no-argument Handler posts to the main looper
	 * and the view calls below run on the UI thread.
	 */
	private Handler progressDialog = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if( Looper.myLooper() == Looper.getMainLooper() )
			{
				switch(msg.what )
				{
				case PROGRESS_DIALOG_SHOW:

					// The overlay is removed before it is added again, because addView throws if
					// the view already has a parent; without this a second SHOW would crash.
					if(mComponentLoading != null)
					{
						mMainMenuPlaylist.removeView(mComponentLoading);
					}
					
					if(mComponentLoading == null)
					{
						DebugLog.log("ProgressDialog componentLoading == null new inflater");
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						mComponentLoading = (RelativeLayout) inflater.inflate(R.layout.component_loading, null, false);
						// Consumes every touch so the playlist behind the overlay cannot be tapped
						// while loading.
						mComponentLoading.setOnTouchListener(new View.OnTouchListener(){
	
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									//Do not pass touch event to other view 
									return true;
								}
	
						});	
					}
					
			    	DebugLog.log("ProgressDialog PROGRESS_DIALOG_SHOW");
			    	// -1 is MATCH_PARENT for width and height, so the overlay covers the whole
			    	// playlist view.
			    	mMainMenuPlaylist.addView(mComponentLoading,-1,-1);
					break;
				case PROGRESS_DIALOG_DISMISS:
					if(mComponentLoading != null)
					{
				    	DebugLog.log("ProgressDialog PROGRESS_DIALOG_DISMISS");
				    	mMainMenuPlaylist.removeView(mComponentLoading);
					}
					break;
				}
			}
		}
	};
	
    private Handler handler=new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		if( Looper.myLooper() == Looper.getMainLooper() )
    		{
    			switch(msg.what)
    			{
    				case UPDATE_PLAYLIST : 
    					// The second info line is hidden only when checkAPPVersionSupport(0, ...)
    					// returns 1, the same test getPlayList uses to choose list type 10.
    					if(mMusicStationAPI != null && CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1){
    						mMainMenuPlaylist.setPlaylistSlaveInfoShow(false);
    					}else{
    						mMainMenuPlaylist.setPlaylistSlaveInfoShow(true);
    					} 
    					mMainMenuPlaylist.update(AddToPlaylist.this, mPlaylist, new PlayListItemOnClickListener(), null);
    					break;	
    				case UPDATE_FINISH_ACTIVITY :
    					progressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
                        setResult(RESULT_OK);
                        finish();
    					break;
    				case UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER :
    					progressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
    					// Re-enables the button that actionNotify disabled, so the user can try
    					// again after an error.
    					mNewPlaylistBtn.setEnabled(true);
    					Toast.makeText(AddToPlaylist.this, R.string.the_maximum_number_of_songs_in_a_playlist, Toast.LENGTH_SHORT).show();
    					break;
    				case UPDATE_ERRORMESSAGE_FAILED :
    					progressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
    					mNewPlaylistBtn.setEnabled(true);
    					Toast.makeText(AddToPlaylist.this, R.string.str_failed, Toast.LENGTH_SHORT).show();
    					break;
    			}
    		}
    	}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_add_to_playlist);
		
		mMusicStationAPI = new MusicStationAPI(getApplicationContext());
		getIntent();
		mArrayFileData = CommonResource.getAddToPlaylistItems();

		initTitleBar();
		mMainMenuPlaylist = (MainMenuPlaylist)findViewById(R.id.include_add_to_playlist);
		mMainMenuPlaylist.setMoreBtnVisibility(false);

        mNewPlaylistBtn = (ImageButton ) findViewById( R.id.imageButton_NewPlaylistBtn );
        mNewPlaylistBtn.setOnClickListener(new NewPlaylistBtnOnClickListener());
        
        // The background thread sends SHOW, fetches, then sends UPDATE_PLAYLIST and DISMISS. Both
        // handlers share the main looper, so these messages are handled in the order they were
        // sent.
        mGetPlaylistThread = new Thread(new Runnable() {
        	@Override
        	public void run() {
        		progressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
        		getPlayList();
        		handler.sendEmptyMessage(UPDATE_PLAYLIST);
        		progressDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
        	}
        });
        
        mGetPlaylistThread.start();
        
        // Runs after the thread starts, but mSongIDList is read only when the new-playlist button
        // is clicked.
        for(int i = 0; i < mArrayFileData.size(); i++){
        	String SongID = (String)mArrayFileData.get(i).get("SongID");
        	if(SongID != null && !SongID.equals(""))  mSongIDList.add(SongID);
        }

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    protected void onDestroy() {
		// Interrupts the fetch thread if it is still running when the activity is destroyed.
		if(mGetPlaylistThread != null && mGetPlaylistThread.isAlive()) mGetPlaylistThread.interrupt();
    	super.onDestroy();
    }
	
	/**
	 * Only a RESULT_OK from NewPlayList closes this screen, and it passes RESULT_OK on. A cancel
	 * leaves the user here to pick another playlist.
	 */
	protected void  onActivityResult(int requestCode, int resultCode, Intent data){

		if(requestCode == REQUESTCODE_NEWPLAYLIST){
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	private void initTitleBar(){
        mTitleBar = (TitleBar) findViewById(R.id.include_title_bar);
        mTitleBar.setTitle(R.string.str_select_a_playlist);
        mTitleBar.setLeftBtnVisibility(android.view.View.VISIBLE);
        mTitleBar.setLeftBtnImg(this, R.drawable.navi_ico_back);
        mTitleBar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
	}
	

	class TitlebarLeftBtnOnClickListener implements  View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/*=========================Playlist============================*/
    private void getPlayList(){
    	// Temporary buffer for each getPlaylist call; its rows are appended to mPlaylist.
    	ArrayList<HashMap<String, Object>> arrayPlaylistData = new ArrayList<HashMap<String, Object>>();
    	if(mMusicStationAPI == null){
    		mMusicStationAPI = new MusicStationAPI(this);
    	}
    	
    	// Clearing first keeps a repeated call from duplicating rows.
    	mPlaylist.clear();
    	if(mMusicStationAPI != null){
    		// When the version check returns 1, a single request with type 10 is made. Otherwise
    		// type 8 is fetched, and type 9 rows are appended only if canPublicPlaylistManager is
    		// true.
    		if(CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1){
				mMusicStationAPI.getPlaylist(arrayPlaylistData, 10, 0, 0);
				if( arrayPlaylistData.size() > 0 )
				{
					mPlaylist.addAll( mPlaylist.size() , arrayPlaylistData );
				}
    		}else{ 
	    		mMusicStationAPI.getPlaylist(arrayPlaylistData, 8, 0, 0);
				if( arrayPlaylistData.size() > 0 )
				{
					mPlaylist.addAll( mPlaylist.size(), arrayPlaylistData );
				}
				
				// Emptied so the type 9 call does not append the type 8 rows a second time.
				arrayPlaylistData.clear();
				if(mMusicStationAPI.canPublicPlaylistManager()){
					mMusicStationAPI.getPlaylist(arrayPlaylistData, 9, 0, 0);
					if( arrayPlaylistData.size() > 0 )
					{
						mPlaylist.addAll( mPlaylist.size(), arrayPlaylistData );
					}
				}
    		}
    	}
    }
    
	class NewPlaylistBtnOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(AddToPlaylist.this, NewPlayList.class);
			intent.putExtra("SongIdList", mSongIDList);
			intent.putExtra("Playlist", mPlaylist);
       	    startActivityForResult(intent, REQUESTCODE_NEWPLAYLIST );
		}
	}
	
	class PlayListItemOnClickListener implements ContentListOnClickListener
	{
		/**
		 * Starts at 8 and is overwritten on the worker thread by actionNotify; getListType returns
		 * whatever value was last set.
		 */
		int listType = 8;
	    @Override
	    public void actionNotify(final HashMap<String, Object> currentItem, ContentInfo contentInfo )
	    {
	    	progressDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
	    	mNewPlaylistBtn.setEnabled(false);
	    	new Thread(new Runnable(){

				@Override
				public void run() {
					if(mMusicStationAPI == null) mMusicStationAPI = new MusicStationAPI(AddToPlaylist.this);

					String playlistName = (String)currentItem.get("FileName");
					// The type is chosen in order: 8 by default, 9 if "Public" is "1", and 10 if
					// the version check returns 1, which overrides both. For example, a public
					// playlist with a check result of 1 gets type 10. The "Public" key must be
					// present.
					int playlistType = 8;
					String playlistID = (String)currentItem.get("LinkID");

			    	if(((String)currentItem.get("Public")).equals("1"))
			    		playlistType = 9;

			    	if(mMusicStationAPI != null && (CommonResource.checkAPPVersionSupport(0,mMusicStationAPI) == 1) )
			    		playlistType = 10;

			    	listType = playlistType;
			    	
			    	int result = 0;
			    	if(mMusicStationAPI != null) {
			    		// With no queued rows, adding is skipped and the flow goes straight to
			    		// UPDATE_FINISH_ACTIVITY.
			    		if(mArrayFileData.size() > 0){
			    			// For types other than 10, the 600 limit is checked here. First the
			    			// queued count alone is checked, then the playlist's current size from
			    			// getSpecificPlaylist is added. For example, 450 existing plus 200
			    			// queued is 650, which is over 600 and shows the limit toast. Type 10
			    			// relies only on addPlaylist returning -15.
			    			if(listType != 10){
				    			if(mArrayFileData.size() > 600){
		    						handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER);
		    						return;
		    					}else{
		    						ArrayList<HashMap<String, Object>> parasmArrayFileData = new ArrayList<HashMap<String, Object>>();
		    						result = mMusicStationAPI.getSpecificPlaylist(parasmArrayFileData, playlistID, listType, 0, 0, true);
		    						if(result == 0){
		    							if(parasmArrayFileData.size()+mArrayFileData.size() > 600) {
		    							    handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER);
		    							    return;
		    					        }
		    						}else{
		    							handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_FAILED);
		    						    return;
		    						}
		    					}
			    			}
		    		    	result = mMusicStationAPI.addPlaylist(playlistName, playlistType, playlistID, CommonResource.rowsToAudioEntryList(mArrayFileData));
		    				// -15 is reported as the size limit, any other failure as failed; 0 goes
		    				// on to UPDATE_FINISH_ACTIVITY.
		    				if(result == -15){
		    					handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER);
		    					return;
		    				}else if(result != 0){
		    					handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_FAILED);
		    					return;
		    				}
			    		}
				    }
			    	// Also reached when mMusicStationAPI is null or no rows are queued.
			    	handler.sendEmptyMessage(UPDATE_FINISH_ACTIVITY);
				}
	    	}).start();
	    }
	    
	    @Override
		public int getListType() {
			return listType;
		}
	}

}
