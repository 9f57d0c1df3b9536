package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.debug.DebugToast;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayerService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Top-level menu activity. Worker results arrive on resultHandler as message codes and are
 * forwarded to uiInfoUpdataHandler, which rebinds the visible page.
 */
public class MainMenu extends Activity{
	
	private ViewFlipper mMainMenuContent;
	
	private SlideThumbnailGallery mSlideThumbGallery;
	
	private MusicStationAPI mMusicStationAPI = null;
	
	private AudioPlayerService mAudioPlayerService = null;
	
	/**
	 * mSongList is shared by every page. Each fresh result clears and refills it, and load-more
	 * appends to it, so it always mirrors the list currently bound.
	 */
	private ArrayList<HashMap<String, Object>> mRandomList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mSongList = new ArrayList<HashMap<String, Object>>();

	private MainMenuContentInterface mCurrentViewContentInterface;	

	
	/**
	 * Routes a tap on a song row to playback. listType tells the playback which list the item came
	 * from.
	 */
	class SongListOnClickListener implements ContentListOnClickListener{
		
		/**
		 * The initial 4 is always overwritten by the constructor.
		 */
		int listType = 4;
		
		public SongListOnClickListener(int listType){
			this.listType = listType;
		}
		
		@Override
		public void actionNotify(HashMap<String, Object> item, ContentInfo contentInfo) {
			MainMenu.this.actionPlaybackAudio(item, contentInfo);
		}

		@Override
		public int getListType() {
			return listType;
		}
		
	}

	private int mSpecificListType = 0;
	private boolean isLoadMoreDataLoading = false;
	private boolean isLoadMoreFolderLoading = false;
	
	private ThumbnailListAdapter mThumbListAdapter = null;

	  private Handler uiInfoUpdataHandler = new Handler ()
	  {
	        @Override
	        public void handleMessage(Message msg) 
	        {
	            // The Handler is created with no Looper argument, so it binds to the thread that
	            // builds the activity. Nothing runs off the main looper, not even the progress
	            // dismiss at the end.
	            if (Looper.myLooper() == Looper.getMainLooper()) 
	            {
	                switch(msg.what) 
	                {
	                	case 1:
	                		 init();
	                		break;
	                	
	                	// random thumbnails
	                	case 2:
                            // The gallery is reset before the new adapter is attached, so old
                            // thumbnails are not mixed with the new random list.
                            mSlideThumbGallery.reset();
                            if(mRandomList!=null){
                            	mThumbListAdapter = new ThumbnailListAdapter(MainMenu.this, mRandomList,mSlideThumbnailListener);
                            	mSlideThumbGallery.setAdapter(MainMenu.this, mThumbListAdapter);
                            	mSlideThumbGallery.setTextViewSlaveItemVisibility(View.GONE);
                            }
	                		break;

	                	// songs
	                	case 3:    		
	                		// Each list case rebinds only when the flipper still shows its page. A
	                		// result for a page the user has left is dropped, though the dialog is
	                		// still dismissed below.
	                		if (mMainMenuContent.getCurrentView().getId()== R.id.include_mainmenu_songs)
	                		{					
	                			// The previous content interface is finalized before the new one
	                			// replaces it. The order matters because the field holds only one
	                			// at a time.
	                			if(mCurrentViewContentInterface != null)
	            				{
	            					mCurrentViewContentInterface.contentInterfaceFinalize();
	            				}					
	                			mCurrentViewContentInterface = getContentInterface(mMainMenuContent);								
	                			mCurrentViewContentInterface.update(MainMenu.this, mSongList, new SongListOnClickListener(4), new ItemSlaveMenuButtonOnClickListener());
	                			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
	                		}    		
	                		break;
	                	
	                	// albums
	                	case 4:
	                		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_albums)
	                		{
	                			// The album, artist, genre and playlist pages are nested flippers.
	                			// The cast is done only after the outer id matched, and the list
	                			// is bound only when the inner list view is showing.
	                			ViewFlipper context = ((ViewFlipper)mMainMenuContent.getCurrentView());
	                			if(context.getCurrentView().getId() == R.id.include_mainmenu_albumatrist_list)
	                			{
	                				if(mCurrentViewContentInterface != null)
	                				{
	                					mCurrentViewContentInterface.contentInterfaceFinalize();
	                				}
	                    			mCurrentViewContentInterface = getContentInterface(mMainMenuContent);								
	                    			mCurrentViewContentInterface.update(MainMenu.this, mSongList, new AlbumeArtistListItemOnClickListener(2), new ItemSlaveMenuButtonOnClickListener());
	                    			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
	                    		}	                			
	                		}
	                		break;
	                		
	                	// artists
	                	case 5:
	                		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_artist)
	                		{
	                			ViewFlipper context = ((ViewFlipper)mMainMenuContent.getCurrentView());
	                			if(context.getCurrentView().getId() == R.id.include_mainmenu_albumatrist_list)
	                			{
	                				if(mCurrentViewContentInterface != null)
	                				{
	                					mCurrentViewContentInterface.contentInterfaceFinalize();
	                				}
	                    			mCurrentViewContentInterface = getContentInterface(mMainMenuContent);								
	                    			mCurrentViewContentInterface.update(MainMenu.this, mSongList, new AlbumeArtistListItemOnClickListener(1), new ItemSlaveMenuButtonOnClickListener());
	                    			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
	                    		}
	                		}
	                		break;
	                		
	                	// genres
	                	case 6:
	                		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_genre)
	                		{
	                			ViewFlipper context = ((ViewFlipper)mMainMenuContent.getCurrentView());
	                			if(context.getCurrentView().getId() == R.id.include_mainmenu_albumatrist_list)
	                			{
	                				if(mCurrentViewContentInterface != null)
	                				{
	                					mCurrentViewContentInterface.contentInterfaceFinalize();
	                				}
	                    			mCurrentViewContentInterface = getContentInterface(mMainMenuContent);								
	                    			mCurrentViewContentInterface.update(MainMenu.this, mSongList, new AlbumeArtistListItemOnClickListener(3), new ItemSlaveMenuButtonOnClickListener());
	                    			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
	                    		}
	                		}
	                		break;
	                		
	                	// folders
	                	case 7:
	                		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_folder)
	                		{
	                			if(mCurrentViewContentInterface != null)
	            				{
	            					mCurrentViewContentInterface.contentInterfaceFinalize();
	            				}	                			
	                			mCurrentViewContentInterface = getContentInterface(mMainMenuContent);								
	                			mCurrentViewContentInterface.update(MainMenu.this, mSongList, new FolderListItemOnClickListener(), new ItemSlaveMenuButtonOnClickListener());
	                			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreFolderHandler);
	                		}
	                		break;
	                	
	                	// recently added
	                	case 8:
	                		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_recentlyadded)
	                		{
	                			if(mCurrentViewContentInterface != null)
	            				{
	            					mCurrentViewContentInterface.contentInterfaceFinalize();
	            				}	                			
	                			mCurrentViewContentInterface = getContentInterface(mMainMenuContent);								
	                			mCurrentViewContentInterface.update(MainMenu.this, mSongList, new SongListOnClickListener(6), new ItemSlaveMenuButtonOnClickListener());
	                			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
	                		}
	                		break;
	                		
	                	// favorites
	                	case 9:
		            		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_favorite)
		            		{
		            			if(mCurrentViewContentInterface != null)
		        				{
		        					mCurrentViewContentInterface.contentInterfaceFinalize();
		        				}
			            		mCurrentViewContentInterface = getContentInterface(mMainMenuContent);	            			
		            			mCurrentViewContentInterface.update(MainMenu.this, mSongList, new SongListOnClickListener(7), new ItemSlaveMenuButtonOnClickListener());
		            			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
		            		}
		            		break;
		            		
	                	// personal playlists
	                	case 11:
	                		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_personal_playlist)
	                		{
	                			ViewFlipper context = ((ViewFlipper)mMainMenuContent.getCurrentView());
	                			if(context.getCurrentView().getId() == R.id.include_mainmenu_playlist_list)
	                			{
	                				if(mCurrentViewContentInterface != null)
	                				{
	                					mCurrentViewContentInterface.contentInterfaceFinalize();
	                				}
	                				mCurrentViewContentInterface = getContentInterface(mMainMenuContent);	            			
			            			mCurrentViewContentInterface.update(MainMenu.this, mSongList, new PlayListItemOnClickListener(8), new ItemSlaveMenuButtonOnClickListener());
			            			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
	                			}		            				
		            		}
	                		
	                		break;
	                	
	                	// shared playlists
	                	case 12:
				            		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_share_playlist)
				            		{
				            			ViewFlipper context = ((ViewFlipper)mMainMenuContent.getCurrentView());
				            			if(context.getCurrentView().getId() == R.id.include_mainmenu_playlist_list)
				            			{
				            				if(mCurrentViewContentInterface != null)
				            				{
				            					mCurrentViewContentInterface.contentInterfaceFinalize();
				            				}
				            				// This cast requires the interface for the shared
				            				// playlist list to be a MainMenuPlaylist. The
				            				// permission flag is set before update so the redraw
				            				// uses it.
				            				mCurrentViewContentInterface = getContentInterface(mMainMenuContent);
				            				// show the permission text when the public playlists can't be managed
				            				if(mMusicStationAPI != null && !mMusicStationAPI.canPublicPlaylistManager()){
				            					((MainMenuPlaylist)mCurrentViewContentInterface).setPublicPlaylistPermissionTextShow(true);
				            				}
				            				else{
				            					((MainMenuPlaylist)mCurrentViewContentInterface).setPublicPlaylistPermissionTextShow(false);
				            				}
				            				mCurrentViewContentInterface.update(MainMenu.this, mSongList, new PlayListItemOnClickListener(9), new ItemSlaveMenuButtonOnClickListener());
				            				mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
				            			}
				            			
				            		}
	            		
	            		break;
	            		
	                	// current playback position
	                	case 16: 	                		
	                		// The playback position is read from the service and pushed to the UI
	                		// on each message 16.
	                		int currentPosition = mAudioPlayerService.getCurrentPosition();	                		
	                		setCurrentPosition(currentPosition);
	                		break;

	                	case 17:
                    	    init();
	                		break;

	                	// playlist detail
	                	case 19:

	                		// Unlike the other cases, this casts the current top-level page to
	                		// ViewFlipper without checking its id first. It also replaces the
	                		// content interface without finalizing the old one.
	                		if(((ViewFlipper)mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_playlist_detail)
	                		{
	                			mCurrentViewContentInterface = getContentInterface(mMainMenuContent);	 
	        	            	mCurrentViewContentInterface.update(MainMenu.this, mSongList, new SongListOnClickListener(mSpecificListType), new ItemSlaveMenuButtonOnClickListener());	        	            	
	        	            	mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreSpecificListDataHandler);
	                		}	                		
	                		break;

	                	// shared playlists without the permission check
	                	case 20:
	                		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_share_playlist)
	                		{
	                			ViewFlipper context = ((ViewFlipper)mMainMenuContent.getCurrentView());
	                			if(context.getCurrentView().getId() == R.id.include_mainmenu_playlist_list)
	                			{
	                				if(mCurrentViewContentInterface != null)
	                				{
	                					mCurrentViewContentInterface.contentInterfaceFinalize();
	                				}
	                				mCurrentViewContentInterface = getContentInterface(mMainMenuContent);
	                				mCurrentViewContentInterface.update(MainMenu.this, mSongList, new PlayListItemOnClickListener(9), new ItemSlaveMenuButtonOnClickListener());
	                				mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
	                			}
	                		}
	                		break;
	                		
	                	case 21:
	                		break;

	                	default:
	                		init();
	                		break;
	                }
	                
	                // This runs after every message that reaches the main looper, including the
	                // empty case 21 and the default. Every UI update therefore ends with a reset
	                // and a progress dismiss. Sending 21 does only that.
	                reSet();
	                
	                // The dismiss is code 2 on ProgressDialog, sent once per handled UI message.
	                DebugLog.log("sendEmptyMessage(PROGRESS_DIALOG_DISMISS)");
	    			ProgressDialog.sendEmptyMessage(2);  
	            }
	        }
	  };     
	  
	  private Handler sleepHandlerMessage = new Handler ()
	      {
	            @Override
	            public void handleMessage(Message msg) 
	            {
	                if (Looper.myLooper() == Looper.getMainLooper()) 
	                {
	                    switch(msg.what) 
	                    {
	                    	
	                    	// Message 1 pauses playback. Every other code is ignored.
	                    	case 1:

	                    		mAudioPlayerService.pause();
	                    		break;
	                    		
	                    	default:
	                    		break;
	                    }
	                }
	          }
	      };
	  	  
	  private Handler loadMoreMusicDataHandler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
					case 1:
						ArrayList<HashMap<String, Object>> moreList = (ArrayList<HashMap<String, Object>>) msg.obj;					
						// The view and mSongList are appended together so their positions stay
						// aligned. A null or empty page appends nothing, but completion is still
						// signalled below.
						if(moreList != null && moreList.size() > 0 && mCurrentViewContentInterface != null)
						{
							mCurrentViewContentInterface.addMoreData(moreList);
							mSongList.addAll(moreList);
						}
						DebugToast.show(MainMenu.this, "list count = " + mSongList.size(), Toast.LENGTH_LONG);
						// This runs whether or not data was added, so the list is always told the
						// load finished.
						mCurrentViewContentInterface.notifyLoadMoreDataCompleted();
						isLoadMoreDataLoading = false;
						break;
					case 2:
						Toast.makeText(MainMenu.this, R.string.str_load_more_error, Toast.LENGTH_SHORT).show();
						isLoadMoreDataLoading = false;
						break;
					case 3:
						// A request is ignored while one is pending. The flag is cleared here on
						// both success (1) and error (2), so a later request goes through. The
						// specific-list handler shares this flag, so a pending load in one blocks
						// the other.
						if(isLoadMoreDataLoading == false)
						{	
							int listType = msg.arg1;
							// no list type given: load more songs
							if(listType == 0){
								listType = 4;
							}

							getMoreMusicData(listType);
						}
						break;
					default:
							break;
				
				}
			}
		
		};
		
		private Handler loadMoreSpecificListDataHandler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
					case 1:
						ArrayList<HashMap<String, Object>> moreList = (ArrayList<HashMap<String, Object>>) msg.obj;					
						if(moreList != null && moreList.size() > 0 && mCurrentViewContentInterface != null)
						{
							mCurrentViewContentInterface.addMoreData(moreList);
							mSongList.addAll(moreList);
						}
						mCurrentViewContentInterface.notifyLoadMoreDataCompleted();
						isLoadMoreDataLoading = false;
						break;
					case 2:
						Toast.makeText(MainMenu.this, R.string.str_load_more_error, Toast.LENGTH_SHORT).show();
						isLoadMoreDataLoading = false;
						break;
					case 3:
						if(isLoadMoreDataLoading == false)
						{	
							// This uses the same mSpecificListType that case 19 gave to
							// SongListOnClickListener, so loaded pages match the open playlist
							// detail.
							getMoreSpecificListData(mSpecificListType);
						}
						break;
					default:
							break;
				
				}
			}
		
		};
		
		private Handler loadMoreFolderHandler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
					case 1:
						ArrayList<HashMap<String, Object>> moreList = (ArrayList<HashMap<String, Object>>) msg.obj;					
						if(moreList != null && moreList.size() > 0 && mCurrentViewContentInterface != null)
						{
							mCurrentViewContentInterface.addMoreData(moreList);
							mSongList.addAll(moreList);
						}
						mCurrentViewContentInterface.notifyLoadMoreDataCompleted();
						isLoadMoreFolderLoading = false;
						break;
					case 2:
						Toast.makeText(MainMenu.this, R.string.str_load_more_error, Toast.LENGTH_SHORT).show();
						isLoadMoreFolderLoading = false;
						break;
					case 3:
						// Folders keep their own pending flag, so a folder load and a music load
						// can run at the same time.
						if(isLoadMoreFolderLoading == false)
						{	
							DebugLog.log("getMoreFolders work");
							getMoreFolders();
						}
						break;
					default:
							break;
				
				}
			}
		
		};
	
		private Handler resultHandler = new Handler ()
		      {
		            @SuppressWarnings("unchecked")
					@Override
		            public void handleMessage(Message msg) 
		            {
		                if (Looper.myLooper() == Looper.getMainLooper()) 
		                {
		                    switch(msg.what)
		                    {	    
		                    	// Result 4 leads to UI 17, and result 18 to UI 1. Both end in
		                    	// init().
		                    	case 4:
		                    		uiInfoUpdataHandler.sendEmptyMessage(17);   
		            	            return;
		            	            
		                    	case 12:
		                    		
		                    		ArrayList<HashMap<String, Object>> list_personal = (ArrayList<HashMap<String, Object>>)msg.obj;
		                    		
		            	            // A null result keeps the previous mSongList contents, but the
		            	            // page is still redrawn with them.
		            	            if (list_personal != null)
		            	            {            	                        	            	 
		            	            	mSongList.clear();
		            	            	mSongList.addAll(list_personal);
		            	            }
		            	            
		            	            // arg1 picks the redraw: 8 is personal playlists (UI 11) and 9
		            	            // is shared ones (UI 12). Any other value replaces mSongList
		            	            // without a redraw.
		            	            if(msg.arg1==8)
		            	            {
		            	            	uiInfoUpdataHandler.sendEmptyMessage(11);
		            	            	return;
		            	            }
		            	            if(msg.arg1==9)
		            	            	uiInfoUpdataHandler.sendEmptyMessage(12);
		            	            return;

		                    	case 18:
		                    		uiInfoUpdataHandler.sendEmptyMessage(1);
		                    		return;
		            	            
		            	        case 22:
		            	        	// A favorites result is kept only while the favorites page is
		            	        	// still shown. Otherwise it is dropped and no UI message
		            	        	// follows, so this path does not dismiss the progress dialog.
		            	        	if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_favorite)
		            	        	{
		    	            			ArrayList<HashMap<String, Object>> list_favorite = (ArrayList<HashMap<String, Object>>)msg.obj;
			                    		
		                    			if (list_favorite != null)
				    	                {      
				    	            		mSongList.clear();
				    	            		mSongList.addAll(list_favorite);
				    	                }
		                    			
		                    			uiInfoUpdataHandler.sendEmptyMessage(9);
		            	        	}
		            	            
		            	            return;

		            	        case 24:
		            	        	ArrayList<HashMap<String, Object>> list_detail = (ArrayList<HashMap<String, Object>>)msg.obj;

		            	        	if (list_detail != null)
		            	        	{
		            	        		mSongList.clear();
		            	        		mSongList.addAll(list_detail);
		            	        	}

		            	        	// The detail list is redrawn through UI 19 even when the
		            	        	// result was null, using the previous contents.
		            	        	uiInfoUpdataHandler.sendEmptyMessage(19);
		            	        	return;

		            	        case 26:
		            	        	Toast.makeText(getApplicationContext(), R.string.str_error_selection,
		            	        			Toast.LENGTH_SHORT).show();
		            	        	return;

		            	        case 27:
		            	        	Toast.makeText(getApplicationContext(), R.string.str_you_have_set_to_wifi_only,
		            	        			Toast.LENGTH_SHORT).show();
		            	        	return;

		            	        case 29:
		            	        // Cases 29 and 30 fall through to the shared refresh after the
		            	        // switch. The popup is then rebuilt twice, first titled "Selected
		            	        // output device", then "DLNA&Airplay". Cases that return skip that
		            	        // refresh.
		            	        case 30:
		            	        	CommonResource.updateDeviceOutputPopupWindows(CommonResource.getDeviceOutputPopupItems(),
		            	        			"Selected output device", true);
		            	        	break;

		            	        // Cases 31 and 32 only break, so they get just the shared
		            	        // "DLNA&Airplay" refresh below.
		            	        case 31:
		            	        case 32:
		            	        	break;

		            	        default:
		            	        	return;
							}

		                    // output devices changed: refresh the popup list
		                    CommonResource.updateDeviceOutputPopupWindows(CommonResource.getDeviceOutputPopupItems(),
		                    		"DLNA&Airplay", true);
		                }
		          }
		};

}
