package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.slidingmenu.QHorizontalScrollView;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.serverlogin.LoginServerInfo;
import com.zendavel.qmusic.serverlogin.ServerLogin;
import com.zendavel.qmusic.setting.SystemSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class MainMenu extends Activity {

	private QHorizontalScrollView scrollView;
	private View menuList;
	
	private RelativeLayout mDisableLayout;
	private TitleBar titlebar;
	private ViewFlipper mMainMenuContent;
	private RelativeLayout mainMenuRoot;
	
	private MainMenuContentInterface mCurrentViewContentInterface;
	private TitlebarLeftBtnViewFlipperBackOnClickListener mTitlebarLeftBtnViewFlipperBackListener;
	private ArrayList<HashMap<String, Object>> mSongList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mNowPlayingList = new ArrayList<HashMap<String, Object>>();
	private LinkedList<ArrayList<HashMap<String, Object>>> mSongLinkedList = new LinkedList<ArrayList<HashMap<String, Object>>>();
	
	private boolean mMenuOut = false;
	private boolean mSelectAll = false;
	private int mTotalSongConuts = 0;
	private int mCurrentPage = 1;
	private int mPageSize = 100;
	private int mSpecificListType = 0;
	private boolean mPressed = false;
	private String currentFolderLinkID = "";
	private String mSpecificListLinkId = "";
	private Thread getMoreSongThread = null;
	private Thread mListItemOnClickActionThread = null;
	private ThumbnailListAdapter mThumbListAdapter = null;
	
	class ImageButtonMyFavoriteOnClickListener implements View.OnClickListener{
		public void onClick(View arg0) {
			getAudioList(2);		
		}
	}
		
	class SongListOnClickListener implements ContentListOnClickListener{
		int listType = 4;
		

		public SongListOnClickListener(int listType)
		{
			this.listType = listType;
		}
		
		@Override
		public void actionNotify(HashMap<String, Object> item, ContentInfo contentInfo) {
			actionPlaybackAudio(item, contentInfo);
		}

		@Override
		public int getListType() {
			return this.listType;
		}
	}

	class FolderListItemOnClickListener implements ContentListOnClickListener{
		int listType = 5;		
		
		@Override
		public void actionNotify(final HashMap<String, Object> item, final ContentInfo contentInfo) {
			// Acts only while the folder view is showing.
			if(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_folder){
				// Message 1 is paired with message 2, which the update handler sends when the work
				// is done.
				ProgressDialog.sendEmptyMessage(1);
				if(item.get("FileType").equals("folder")){
					titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_back);
					titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnBackOnClickListener(mSongList, true));
				}
				
				DebugLog.log("mSongLinkedList size = " + mSongLinkedList.size());
				
				// Built on the calling thread's looper. The work thread only signals it, and list
				// views are changed only when it runs on the main looper.
				final Handler updateHandler = new Handler(){
					@Override
				  	public void handleMessage(Message msg) {
						if(Looper.myLooper() == Looper.getMainLooper()){
							int totalCount = msg.what;
							
							if(item.get("FileType").equals("folder")){
								DebugLog.log("currentItem.get = " + item.get("FileType") );
								mCurrentViewContentInterface = getContentInterface(mMainMenuContent);
								mCurrentViewContentInterface.update(MainMenu.this, mSongList, new FolderListItemOnClickListener(), new ItemSlaveMenuButtonOnClickListener());
								mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreFolderHandler);
							} else {
								DebugLog.log("currentItem.get = " + item.get("FileType") );
								actionPlaybackAudio(item, contentInfo);
								DebugLog.log("playbackCurrentAudio mSongLinkedList size = " + mSongLinkedList.size());
							}
						}
						
						// Sent even when the looper check fails, so message 1 is always matched.
						ProgressDialog.sendEmptyMessage(2);
						return;
				  }
				};
				
				mListItemOnClickActionThread = new Thread(new Runnable(){
				 	public void run(){
				 		String linkID = (String) item.get("LinkID");
				 		// The folder id and page reset are kept for later loads of more data. A
				 		// non-folder item loads nothing and goes straight to playback on the
				 		// handler.
				 		currentFolderLinkID = linkID;
						mCurrentPage = 1;
				 		
				 		DebugLog.log("linkID = " + linkID);
				 		
				 		if(item.get("FileType").equals("folder")){
					 		updateSongListDetail(listType, linkID);
				 		}
						updateHandler.sendEmptyMessage(0);  
				 	}
				});

				mListItemOnClickActionThread.start();
			}
		}

		@Override
		public int getListType() {
			return this.listType;
		}
	}
    
	class AlbumeArtistListItemOnClickListener implements ContentListOnClickListener{
		int listType = 2;
		
		/**
		 * This also sets mSpecificListType, which the update handler reads when it builds the song
		 * listener.
		 */
		public AlbumeArtistListItemOnClickListener(int listType){
			this.listType = listType;
			mSpecificListType = listType;
		}
		
		@Override
		public int getListType() {
			return this.listType;
		}
		
		@Override
		public void actionNotify(final HashMap<String, Object> item, final ContentInfo contentInfo) {
			if(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_albums 
					|| mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_artist 
					|| mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_genre){
				
				ProgressDialog.sendEmptyMessage(1);

				((ViewFlipper) mMainMenuContent.getCurrentView()).showNext();
								
				mTitlebarLeftBtnViewFlipperBackListener = new TitlebarLeftBtnViewFlipperBackOnClickListener((ViewFlipper) mMainMenuContent.getCurrentView(), mSongList, true);				
				titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_back);
				titlebar.setLeftBtnOnClickListener(mTitlebarLeftBtnViewFlipperBackListener);
				titlebar.setRightBtnVisibility(View.VISIBLE);
				
				final RelativeLayout albumArtistDetail = 
					(RelativeLayout) mMainMenuContent.getCurrentView().findViewById(R.id.include_mainmenu_albumatrist_detail);
				
				// Kept hidden until the update handler has filled it with the loaded songs.
				albumArtistDetail.findViewById(R.id.albumArtistDetailSongs).setVisibility(View.GONE);
				
				String fileName = (String) item.get("FileName");
				String albumArtist = (String) item.get("Albumartist");
				
				// An album shows its album artist as the subtitle, with the unknown label when it
				// has no name. Other types show only the name.
				if(((String)item.get("FileType")).equalsIgnoreCase("album")){
					if(fileName != null && !fileName.equals("")){
						((TextView) albumArtistDetail.findViewById(R.id.textView_AlbumArtistInfo_Main)).setText(fileName);
					} else {
						((TextView) albumArtistDetail.findViewById(R.id.textView_AlbumArtistInfo_Main)).setText(R.string.str_unknown);
					}
					((TextView) albumArtistDetail.findViewById(R.id.textView_AlbumArtistInfo_Slave)).setText(albumArtist);
					((ImageView) albumArtistDetail.findViewById(R.id.imageView_AlbumArtistInfo_Thumb)).setImageBitmap(contentInfo.bitmap);
				} else {
					((TextView) albumArtistDetail.findViewById(R.id.textView_AlbumArtistInfo_Main)).setText(fileName);				
					((TextView) albumArtistDetail.findViewById(R.id.textView_AlbumArtistInfo_Slave)).setText("");
					((ImageView) albumArtistDetail.findViewById(R.id.imageView_AlbumArtistInfo_Thumb)).setImageBitmap(contentInfo.bitmap);
				}
				((TextView) albumArtistDetail.findViewById(R.id.textView_AlbumArtistInfo_SongNum)).setText("");
				
				
				((ImageButton) albumArtistDetail.findViewById(R.id.imageButton_Play_AlbumArtistInfo)).setOnClickListener( new View.OnClickListener() {
					public void onClick(View arg0) {
						CommonResource.playbackSongList(MainMenu.this, mSongList, resultHandler);
					}
				});
				
				((ImageButton) albumArtistDetail.findViewById(R.id.imageButton_AddToNowPlaying_AlbumArtistInfo)).setOnClickListener( new View.OnClickListener() {
					public void onClick(View arg0) {
						CommonResource.addSongListToNowPlaying(MainMenu.this, mSongList, resultHandler);
					}
				});
				
				((ImageButton) albumArtistDetail.findViewById(R.id.imageButton_AddToDownload_AlbumArtistInfo)).setOnClickListener( new View.OnClickListener() {
					public void onClick(View arg0) {
						CommonResource.addToDownload(MainMenu.this, mSongList, resultHandler);
					}
				});
				
				((ImageButton) albumArtistDetail.findViewById(R.id.imageButton_AddToPlaylist_AlbumArtistInfo)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CommonResource.addToPlaylist(MainMenu.this, mSongList, resultHandler);
					}
				});

				final Handler updateHandler = new Handler(){
			      	@Override
		      	  	public void handleMessage(Message msg) {
		      	  		if(Looper.myLooper() == Looper.getMainLooper()){
		      	  			int totalCount = msg.what;

		      	  			mCurrentViewContentInterface = (MainMenuSongs) albumArtistDetail.findViewById(R.id.albumArtistDetailSongs);
		      	  			mCurrentViewContentInterface.update(MainMenu.this, mSongList, new SongListOnClickListener(mSpecificListType), new ItemSlaveMenuButtonOnClickListener());
		      	  			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreSpecificListDataHandler);
	      	  				((TextView) albumArtistDetail.findViewById(R.id.textView_AlbumArtistInfo_SongNum)).setText(getSongListDetailTotalSize() + (String)getResources().getText(R.string.str_songs));
		      	  			albumArtistDetail.findViewById(R.id.albumArtistDetailSongs).setVisibility(View.VISIBLE);

		      	  			ProgressDialog.sendEmptyMessage(2);
		      	  			DebugLog.log("updateHandler finish");
		      	  		}
		      	  		return;
		      	  	}
		  		};
		  		mListItemOnClickActionThread = new Thread(new Runnable(){
		      		public void run(){
		      			mCurrentPage = 1;
		      			
		      			String linkID = (String) item.get("LinkID");
		      			
		      			// An empty or null id leaves the previous mSpecificListLinkId in place,
		      			// but the raw id is still passed on below.
		      			if(linkID != null && !linkID.equals("")){
		      				mSpecificListLinkId = linkID;
		      			}
		      				      			
		      			updateSongListDetail(listType, linkID);

		      			updateHandler.sendEmptyMessage(0);
		      			DebugLog.log("Thread finish");
		      		}
			    });

		  		mListItemOnClickActionThread.start();
			}
		}
	}
	
	class BtnSettingListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0) {		
			Intent intent = new Intent();
			intent.setClass(MainMenu.this, SystemSetting.class);
			intent.setAction("systemsetting");
			startActivityForResult(intent, 0);
		}    	
    }
	
	// Plays the selected song and queues up to half a page of the following songs (skipping folders) into now playing
	private void actionPlaybackAudio(final HashMap<String, Object> item, final ContentListOnClickListener.ContentInfo contentInfo){
		int position;

		// Stops any earlier fetch of the next page before the now-playing list is rebuilt, waiting
		// at most 10 x 100 ms for it to end. The field is then dropped even if that thread is
		// still alive.
		if(getMoreSongThread != null){
			getMoreSongThread.interrupt();
			for(int i=0; i<10; i++){
				if(getMoreSongThread.isAlive()){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						DebugLog.log(e);
					}
					continue;
				}
				break;
			}
			getMoreSongThread = null;
		}
		
		// Removes a queued add-to-now-playing first, so it cannot run while the list is being
		// rebuilt for the new selection.
		uiInfoUpdataHandler.removeCallbacks(r);
		mNowPlayingList.clear();

		CommonResource.playbackCurrentAudio(this, item, resultHandler);
		
		position = contentInfo.position;
		
		// The queue window is half a page after the selected song. With mPageSize 100 and position
		// 10, indexes 11 to 59 are queued, skipping folders.
		if((position + (mPageSize / 2)) <= mTotalSongConuts){
			if((position + (mPageSize / 2)) <= mSongList.size()){				
				for(int i=position+1; i< (position + (mPageSize / 2)); i++){
					if(!((String) mSongList.get(i).get("FileType")).equalsIgnoreCase("folder")){
						mNowPlayingList.add(mSongList.get(i));
					}
				}
			} else { 
				// This is how many songs the window still lacks past the end of the loaded list.
				// For example, a size of 100 and position 80 give 50 - 20 = 30.
				final int removeSize =  (mPageSize / 2) - (mSongList.size() - position);
				
				for(int i= position+1; i < mSongList.size(); i++){
					if(!((String) mSongList.get(i).get("FileType")).equalsIgnoreCase("folder")){
						mNowPlayingList.add(mSongList.get(i));
					}
				}
				
				if(mSongList.size() < mTotalSongConuts){
					
					getMoreSongThread = new Thread(new Runnable(){
					 	public void run(){
					 		// This is the page holding the selected song, and the next page is
					 		// fetched. Position 80 with a page size of 100 gives page 1, so page 2
					 		// is loaded.
					 		int page = (position / mPageSize) + 1;
							ArrayList<HashMap<String, Object>> innerSongList = loadMoreSongs(4, mPageSize, page + 1);
							for(int i=0; i<removeSize; i++){
								if(!((String) innerSongList.get(i).get("FileType")).equalsIgnoreCase("folder")){
									mNowPlayingList.add((innerSongList.get(i)));
								}
							}
							// Posted here, once the fetched songs have been appended, instead of
							// at the end of the method.
							uiInfoUpdataHandler.post(r);
					 	}
					});
					getMoreSongThread.start();
				} else {
					// Every song is already loaded, so the window wraps around to the start of the
					// list.
					for(int i=0; i<removeSize; i++){
						if(!((String) mSongList.get(i).get("FileType")).equalsIgnoreCase("folder")){
							mNowPlayingList.add(mSongList.get(i));
						}
					}
				}
			}
		} else {
			// Fewer than half a page remain before the total. When the loaded list is half a page
			// or shorter, every song before the selected one is appended after the rest. For
			// example, size 30 and position 10 queue 11 to 29, then 0 to 9.
			int removeSize = 0;
			if((mSongList.size() - 1) > (mPageSize / 2)){				
				removeSize =  (mPageSize / 2) - (mSongList.size() - position);
			} else {
				removeSize = position;
			}
			for(int i= position + 1; i < mSongList.size(); i++){
				if(!((String) mSongList.get(i).get("FileType")).equalsIgnoreCase("folder")){
					mNowPlayingList.add(mSongList.get(i));
				}
			}
			for(int i=0; i<removeSize; i++){
				if(!((String) mSongList.get(i).get("FileType")).equalsIgnoreCase("folder")){
					mNowPlayingList.add(mSongList.get(i));
				}
			}
		}
		
		// When a fetch thread was started, that thread posts r itself, so it is posted here only
		// when none was started.
		if(getMoreSongThread == null){
			uiInfoUpdataHandler.post(r);
		}
	}
	
	Runnable r = new Runnable() {
		public void run() {
			if(mNowPlayingList != null && mNowPlayingList.size() > 0){
				CommonResource.addSongListToNowPlaying(MainMenu.this, mNowPlayingList, resultHandler, false);
			}
		}
	};
	
	/**
	 * Clears the stored login and returns to the login screen. CLEAR_TOP removes activities above
	 * it, and this activity finishes.
	 */
	private void exitMainMenuActivity(){ 
		if(mThumbListAdapter != null){
			try {
				// finalize declares Throwable, so everything is caught here.
				mThumbListAdapter.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		LoginServerInfo.resetLoginServerInfo(this);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(MainMenu.this, ServerLogin.class);
		MainMenu.this.startActivity(intent);
		MainMenu.this.finish();
	}
	
	private void closeSideBar(){	
		if (mMenuOut) {
			mainMenuScrolling(scrollView, menuList, mMenuOut);
			mMenuOut = !mMenuOut;
		}
				
		// Takes away the touch-blocking overlay put up when the menu opened.
		if(mDisableLayout != null){
			mainMenuRoot.removeView(mDisableLayout);
		}
	}
	
	private void openSideBar(){
		if(!mMenuOut){
			// The overlay is inflated only once and then reused. It is removed before it is added
			// again because a view may have only one parent.
			if(mDisableLayout != null){
				mainMenuRoot.removeView(mDisableLayout);
			}
			if(mDisableLayout == null){
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mDisableLayout = (RelativeLayout) inflater.inflate(R.layout.component_disable_layout, null, false);
				
				// Consumes down and up events so taps do not reach the content underneath. The
				// menu closes on an up event only after a down event on the overlay.
				mDisableLayout.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						boolean bTouch = false;
						
						final int action = event.getAction();
						if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_DOWN)
						{
							if(action==MotionEvent.ACTION_DOWN)
							{								
								mPressed = true;
							}
							if(mPressed&&action==MotionEvent.ACTION_UP)
							{
								mPressed = false;
								closeSideBar();
							}
							bTouch = true;
						}
						else
						{					
							bTouch = false;
						}						
						return bTouch;
					}
				});
			}
			// The -1 values mean the overlay fills the root in both directions.
			mainMenuRoot.addView(mDisableLayout, -1, -1);
			// The scroll is driven by the state before the toggle, so the call has to come before
			// the flag flips.
			mainMenuScrolling(scrollView, menuList, mMenuOut);
			mMenuOut = !mMenuOut;
		}
	}
	
	/**
	 * A plain list view is the interface itself, while sectioned views are flippers whose current
	 * child is the interface. Returns null when nothing matches, so callers get null.
	 */
	private MainMenuContentInterface getContentInterface(final ViewFlipper mainMenuContent){
		MainMenuContentInterface contentInterface = null;
		
		if(mainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_songs
			|| mainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_folder
			|| mainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_recentlyadded
			|| mainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_favorite){
			
			contentInterface = (MainMenuContentInterface) mainMenuContent.getCurrentView();
		} else if(mainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_albums
				|| mainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_artist
				|| mainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_genre
				|| mainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_personal_playlist
				|| mainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_share_playlist){
			
			contentInterface = (MainMenuContentInterface) ((ViewFlipper) mainMenuContent.getCurrentView()).getCurrentView();
		} else if(((ViewFlipper) mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_playlist_detail
				||((ViewFlipper) mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_albumatrist_list
				||((ViewFlipper) mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_genre_detail
				||((ViewFlipper) mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_playlist_list
				|| ((ViewFlipper) mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_albumatrist_detail){
			
			contentInterface = (MainMenuContentInterface) ((ViewFlipper) mainMenuContent.getCurrentView()).getCurrentView();
		} else {
			DebugLog.logE("Unexpected result");
		}
		
		return contentInterface;
	}
	
	public void setSelectAll(boolean selectAll){
		mSelectAll = selectAll;
	}
	
	public void setTitleBarLeftBtnImage(int resID){
		if(titlebar != null){
			titlebar.setLeftBtnImg(MainMenu.this, resID);
		}
	}
	
	public void setTitleBarRightBtnImage(int resID){
		if(titlebar != null){
			titlebar.setRightBtnImg(MainMenu.this, resID);
		}
	}
	
    public void outputModeIconChange(int outputMode)
    {
    	// The icon changes only on the home page. Modes outside 0 to 3 leave it unchanged.
    	if(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_homepage)
    	{
    		if (outputMode==0){ 
	    		titlebar.setRightBtnImg(this, R.drawable.btn_streaming_multiroom);    		
	        }
	    	else if (outputMode==1){
	    		titlebar.setRightBtnImg(this, R.drawable.btn_nas_output__multiroom);    		
	        }
	    	else if (outputMode==2){
	    		titlebar.setRightBtnImg(this, R.drawable.btn_dlna_multiroom);    		
	        }    	
	    	else if (outputMode==3){
	    		titlebar.setRightBtnImg(this, R.drawable.btn_qairplay_multiroom);    		
	        }
    	}
    }
}
