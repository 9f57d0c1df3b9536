package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.debug.DebugToast;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.slidingmenu.QHorizontalScrollView;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MemoryManager;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.common.SleepManagerSingleton;
import com.zendavel.qmusic.common.ToastErrorMessage;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayerService;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenu extends Activity {

	private QHorizontalScrollView scrollView;
	
	private View btnSlide;
	private View menuList;
	private View menuBody;
	private RelativeLayout mainMenuRoot;
	private RelativeLayout mainMenuContent;
	
	private ImageLoader mImageLoader;

    private MusicStationAPI mMusicStationAPI = null;
    
	private ProgressBar mSlideThumbnailLoadingBar = null;

    private CommonResource.AudioServiceToken mToken = null;
	private AudioPlayerService mAudioPlayerService = null;
	
	private CommonResource.DownloadServiceToken mDownloadServiceToken = null;

	private ArrayList<HashMap<String, Object>> mRandomList = new ArrayList<HashMap<String, Object>>();
	
	private ArrayList<HashMap<String, Object>> mSongList = new ArrayList<HashMap<String, Object>>();
	private boolean mMainMenuPageOn = false;
  
	private SleepManager mSleepManager = null;
	
	private int mTotalSongConuts = 0;
	private int mCurrentPage = 1;
	private int mPageSize = 100;
	private boolean isLoadMoreFolderLoading = false;
	private String currentFolderLinkID = "";
	
	/**
	 * Static nested class, so the callback holds only the slide button and no reference to the
	 * activity. It sizes the two scroll children so the menu list stops short of the slide button.
	 */
	static class SizeCallbackForMenu implements QHorizontalScrollView.SizeCallback {
		int btnWidth;
		int btnPadding;
		View btnSlide;
		public SizeCallbackForMenu(View btnSlide) {
			this.btnSlide = btnSlide;
		}
		@Override
		public void onGlobalLayout() {
			btnWidth = btnSlide.getMeasuredWidth();
			// A left offset of 0 falls back to a 30 px padding, so the menu width is never reduced
			// by the button width alone.
			btnPadding = btnSlide.getLeft() == 0 ? 30 : btnSlide.getLeft();
			DebugLog.log("btnWidth="+btnWidth);
		}
		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) {
			dims[0] = w;
			dims[1] = h;
			if (idx == 0) {
				// The menu (child 0) is narrowed by the button width plus its left offset on both
				// sides, so the button stays visible when the menu is open. For example, w=720,
				// btnWidth=60 and getLeft()=0 give padding 30 and a width of 720-60-60=600.
				dims[0] = w - btnWidth - btnPadding*2;
			}
		}
	}
	
	private ArrayList<HashMap<String, Object>> loadMoreSongs(int listTypeMode, int pageSize, int currentPage){
		
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		if(mMusicStationAPI != null)
		{
			// Retry until the request succeeds or the retry limit is reached
			for(int i =0; i <= 10; i ++) {
				int result = mMusicStationAPI.getMusicList(resultList, listTypeMode, pageSize, currentPage);
				DebugLog.log("result = "+result);
				
				if(i == 10) {
					ToastErrorMessage.makeText(MainMenu.this, R.string.str_retry_failed, Toast.LENGTH_LONG);
					return resultList;
				}
				
				if(result == 0) {
					return resultList;
				}
			}
		}
		
		return resultList;
	}
	
	private ArrayList<HashMap<String, Object>> loadMoreFolders(int listTypeMode, int pageSize, int currentPage){
		
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		if(mMusicStationAPI != null)
		{
			// Retry until the request succeeds or the retry limit is reached
			for(int i =0; i <= 10; i ++) {
				int result = mMusicStationAPI.getSpecificList(resultList, currentFolderLinkID, listTypeMode, pageSize, currentPage);
				DebugLog.log("result = "+result);
				
				if(i == 10) {
					ToastErrorMessage.makeText(MainMenu.this, R.string.str_retry_failed, Toast.LENGTH_LONG);
					return resultList;
				}
				
				if(result == 0) {
					return resultList;
				}
			}
		}
		
		return resultList;
	}
	
	
	private ViewFlipper mMainMenuContent;
	private void getMoreFolders(){
    	
		isLoadMoreFolderLoading = true;
		getMoreFoldersThread = new Thread(new Runnable() {
    		public void run() {
				// The page counter is advanced before the request, so 1 becomes 2 and the call
				// asks for the next mPageSize (100) entries after those already shown.
				ArrayList<HashMap<String, Object>> resultList = loadMoreFolders(5, mPageSize, ++mCurrentPage);
            	if(resultList == null){
            		--mCurrentPage;
            	}
            	Message msg = Message.obtain();
            	if(msg != null){
            		// arg1 carries list type 5 (folders) and what=1 tells loadMoreFolderHandler
            		// that a folder page is in obj.
            		msg.arg1 = 5;
            		msg.obj = resultList;
            		msg.what = 1;
            		DebugLog.log("list size" + resultList.size());
            		loadMoreFolderHandler.sendMessage(msg);
            	}
            }	
    	});
		getMoreFoldersThread.start();
    	
	}
	
	private Thread getMoreFoldersThread = null;
	private Thread getMusicListThread = null;
	
	private void updateSongList(int listTypeMode)
	{
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		if(mMusicStationAPI != null)
		{
			// The first call reads page mCurrentPage with mPageSize entries. A result of -1
			// triggers exactly one repeat, and that repeat's result is not checked.
			int result = mMusicStationAPI.getMusicList(resultList, listTypeMode, mPageSize, mCurrentPage);
			
			// Retry once on failure
			if(result == -1) {
				mMusicStationAPI.getMusicList(resultList, listTypeMode, mPageSize, mCurrentPage);
			}
		}
		
		// The total is read after the fetch. mSongList is cleared even when nothing came back, so
		// a failed fetch leaves the list empty.
		mTotalSongConuts = getMusicListTotalSize();
		mSongList.clear();
		if(resultList.size() > 0){
			mSongList.addAll(resultList);
		}
	}
	
	private void updateFavoriteList()
	{
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		if(mMusicStationAPI != null)
		{
			int result = mMusicStationAPI.getMyFavorite(resultList);
			
			if(result == -1) {
				mMusicStationAPI.getMyFavorite(resultList);
			}
		}
		
		mTotalSongConuts = getMusicListTotalSize();
		mSongList.clear();
		if(resultList.size() > 0){
			mSongList.addAll(resultList);
		}
	}
	
	private void updateSongListDetail(int listTypeMode, String objectID)
	{
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		if(mMusicStationAPI != null)
		{
			int result = mMusicStationAPI.getSpecificList(resultList, objectID , listTypeMode, mPageSize, mCurrentPage);
			
			if(result == -1)
			{
				mMusicStationAPI.getSpecificList(resultList, objectID , listTypeMode, mPageSize, mCurrentPage);
			}
		
		}
		
		// Detail lists take their total from getSpecificListTotalSize, not the plain music list
		// total.
		mTotalSongConuts = getSongListDetailTotalSize();
		mSongList.clear();
		if(resultList.size() > 0){
			mSongList.addAll(resultList);
		}
	}
	
	private void updatePlayList(int listTypeMode)
	{
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		if(mMusicStationAPI != null)
		{
			boolean isPublicPlayListAndSyncOldPList = true ;
			
			// The shared playlist is only fetched when the public playlist manager is available
			if(listTypeMode == 9) {
				isPublicPlayListAndSyncOldPList = mMusicStationAPI.canPublicPlaylistManager();
			}
			if(isPublicPlayListAndSyncOldPList) {
				// Offset and size are both 0 here, unlike the paged song calls. This method never
				// updates mTotalSongConuts.
				int result = mMusicStationAPI.getPlaylist(resultList, listTypeMode, 0, 0);
				
				if(result == -1)
				{
					mMusicStationAPI.getPlaylist(resultList, listTypeMode, 0, 0);
				}
			}
		}
		
		mSongList.clear();
		if(resultList.size() > 0){
			mSongList.addAll(resultList);
		}
	}
	
	private void updatePlayListDetail(int listTypeMode, String objectID)
	{
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		if(mMusicStationAPI != null)
		{
			// Same single-retry rule as the other update methods. Afterwards the total is read
			// from the music-list counter.
			int result = mMusicStationAPI.getSpecificPlaylist(resultList, objectID , listTypeMode, 0, 0, true);
			
			if(result == -1)
			{
				mMusicStationAPI.getSpecificPlaylist(resultList, objectID , listTypeMode, 0, 0, true);
			}
		}
		
		mTotalSongConuts = getMusicListTotalSize();
		mSongList.clear();
		if(resultList.size() > 0){
			mSongList.addAll(resultList);
		}
	}
	
	private void removePlaylist(int listTypeMode, String objectID)
	{
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		if(mMusicStationAPI != null){
			mMusicStationAPI.removePlaylist(objectID, listTypeMode);
		}
	}
	
	private int getSongListDetailTotalSize()
	{
		int totalSize = 0;
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		totalSize = mMusicStationAPI != null ? mMusicStationAPI.getSpecificListTotalSize() : 0;
		
		return totalSize;	
	}
	
	private int getMusicListTotalSize()
	{
		int totalSize = 0;
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		totalSize = mMusicStationAPI != null ? mMusicStationAPI.getMusicListTotalSize() : 0;
		
		return totalSize;
	}
	
	private void getRandomList()
	{	
		new Thread(new Runnable() {	
			public void run() {
			if(mMusicStationAPI == null)
			{
				mMusicStationAPI = new MusicStationAPI(MainMenu.this);
			}
			
			if(mMusicStationAPI != null)
			{
			    // Both calls fill the same mRandomList, once with type 2 and once with type 1,
			    // each asking for 10 entries.
			    mMusicStationAPI.getRandomList(mRandomList, 2 , 10);
			    mMusicStationAPI.getRandomList(mRandomList, 1 , 10);
			}
			
			// When nothing came back, the thumbnail spinner is hidden on the UI thread. Message 2
			// is still sent either way.
			if(mRandomList == null || mRandomList.size() == 0 ) {
				MainMenu.this.runOnUiThread(new Runnable() {		
					public void run() {
						if(mSlideThumbnailLoadingBar!=null)
							mSlideThumbnailLoadingBar.setVisibility(View.GONE);
					}
				});			
			}
			uiInfoUpdataHandler.sendEmptyMessage(2);
			}	
		}).start();
		
	}
	
	private void getSongList(){
		
		// getMusicListThread always holds the most recently started loader. Starting another
		// loader replaces the reference without stopping the earlier thread.
		getMusicListThread = new Thread(new Runnable() {
			
			public void run() {
				updateSongList(4);
				// Each list loader runs its fetch off the UI thread and then posts a distinct what
				// code (3 to 12) so uiInfoUpdataHandler knows which list mSongList now holds.
				uiInfoUpdataHandler.sendEmptyMessage(3);
				}
			});
		
		getMusicListThread.start();
	}
	
	private void getAlbumList(){
		
		getMusicListThread  = new Thread(new Runnable() {
			
			public void run() {
				updateSongList(2);
				uiInfoUpdataHandler.sendEmptyMessage(4);
				}
			});
		
		getMusicListThread.start();
	}
	
	private void getArtistList(){
		
		getMusicListThread = new Thread(new Runnable() {
			
			public void run() {
				updateSongList(1);
				uiInfoUpdataHandler.sendEmptyMessage(5);
				}
			});
		
		getMusicListThread.start();
	}
	
	private void getGenreList(){
		
		getMusicListThread = new Thread(new Runnable() {
			
			public void run() {
				updateSongList(3);
				uiInfoUpdataHandler.sendEmptyMessage(6);
				}
			});
		
		getMusicListThread.start();
	}
	
	private void getFolderList(){
		getMusicListThread = new Thread(new Runnable() {
			
			public void run() {
				updateSongList(5);
				uiInfoUpdataHandler.sendEmptyMessage(7);
				}
			});
		
		getMusicListThread.start();
	}
	
	private void getRecentlyAddedList(){
		getMusicListThread = new Thread(new Runnable() {
			
			public void run() {
				updateSongList(6);
				uiInfoUpdataHandler.sendEmptyMessage(8);
				}
			});
		
		getMusicListThread.start();
	}
	
	private void getFavoriteList(){
		
		getMusicListThread = new Thread(new Runnable() {
			
			public void run() {
				
				// Wait until a running favorite action has finished
				while(CommonResource.getActionFavoriteProgressThread() != null
						&& CommonResource.getActionFavoriteProgressThread().isAlive() ){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						DebugLog.log(e);
					}
				}
				
				updateFavoriteList();
				uiInfoUpdataHandler.sendEmptyMessage(9);
				}
			});
		
		getMusicListThread.start();
	}
	
	private void getPersonalPlayList(){
		
		getMusicListThread = new Thread(new Runnable() {
			
			public void run() {
				// A result of 1 from the version check selects playlist type 10. Any other value
				// falls back to type 8.
				if(CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1)
				{
					updatePlayList(10);
				}
					
				else {
					updatePlayList(8);
				}
				
				uiInfoUpdataHandler.sendEmptyMessage(11);

			}
		});
		
		getMusicListThread.start();
		
	}
	
	private void getSharePlayList(){
		
		getMusicListThread = new Thread(new Runnable() {
			
			public void run() {

				updatePlayList(9);

				uiInfoUpdataHandler.sendEmptyMessage(12);

			}
		});
		
		getMusicListThread.start();
		
	}
	
	private TitleBar titlebar;
	
	private Server mServer = null ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugLog.log("onCreate");
		
		LayoutInflater inflater = LayoutInflater.from(this);
		this.scrollView = (QHorizontalScrollView) inflater.inflate(R.layout.layout_mainmenu, null);
		setContentView(this.scrollView);
		
		mSleepManager = SleepManagerSingleton.getSleepManager();
		mSleepManager.creat(sleepHandlerMessage);
		
		menuList = inflater.inflate(R.layout.layout_mainmenu_menulist, null);
		menuBody = inflater.inflate(R.layout.layout_mainmenu_body, null);
		
		mMusicStationAPI = new MusicStationAPI(getApplicationContext());
		// The launching intent must carry extras, because getExtras() is dereferenced directly to
		// read the "server" entry.
		mServer = (Server)getIntent().getExtras().get("server"); 
		
		// menuList must already be inflated here, and menuBody before the findViewById calls
		// below.
		initSideBarList();
		
		mainMenuRoot  = (RelativeLayout) menuBody.findViewById(R.id.main_menu_root);
		mainMenuContent  = (RelativeLayout) menuBody.findViewById(R.id.main_menu_content);
		
		initTitleBar();
		
		initContent();
		
		initPlayCtrl();
				
		mToken = CommonResource.bindToAudioPlayerService(MainMenu.this, mServiceConnection);
		
		mDownloadServiceToken = CommonResource.bindToDownloadService(MainMenu.this, mDownloadServiceConnection);
		
		View[] children = new View[] {menuList, menuBody};
        // initTitleBar() must run before this line, because the slide button comes from the title
        // bar.
        btnSlide = titlebar.getLeftBtn();
        // Scroll to app (view[1]) by default
        scrollView.initViews(children, 1, new SizeCallbackForMenu(btnSlide));
        mMainMenuContent = (ViewFlipper) findViewById(R.id.include_mainmenu_content);
        
        mImageLoader = CommonResource.getImageLoaderInstance(MainMenu.this);
        
		CommonResource.initDeviceOutputPopupWindow(MainMenu.this);

		CommonResource.checkMusicRemoteAudioDeviceExist(MainMenu.this, resultHandler);
		CommonResource.checkDmcDeviceExist(MainMenu.this, resultHandler);

		outputModeIconChange(0);

		CommonResource.setRenderDeviceOutputMode(0);

		CommonResource.setCanShowDeviceOutputMenu(true);
		
		DebugToast.show(this, "Memory used: " + MemoryManager.getUsedMemory() + "MB", Toast.LENGTH_SHORT);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log("onResume");
		mMainMenuPageOn = true;
		init();
		DebugToast.show(this, "Memory used: " + MemoryManager.getUsedMemory() + "MB", Toast.LENGTH_SHORT);
	}
		
	@Override
	protected void onPause() {
		super.onPause();
        DebugLog.log("onPause");
		mMainMenuPageOn = false;
		ProgressDialog.sendEmptyMessage(2);
		
		if(mAudioPlayerService != null)
		{
			// Listeners are cleared so the bound service does not call into the activity while it
			// is paused.
			mAudioPlayerService.setOnPlayerStatusChangeListener(null);
			mAudioPlayerService.setOnAudioErrorListener(null);
		}
		System.gc();
	}
	
	@Override
	protected void onStop() {
		
		DebugLog.log("onStop");
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		DebugLog.log("onDestroy");
		super.onDestroy();
		CommonResource.setCanShowDeviceOutputMenu(false);
		
		if(mAudioPlayerService != null)
		{
			mAudioPlayerService.resetAll();
		}
	    
		// Both services are unbound with the tokens returned from the bind calls in onCreate.
		CommonResource.unbindFromAudioPlayerService(mToken);
		CommonResource.unbindFromDownloadService(mDownloadServiceToken);
		
		mSleepManager.destroy();
		
		// Pending messages are dropped from every handler so nothing queued by the loader threads
		// is delivered after destroy.
		ProgressDialog.removeCallbacksAndMessages(null);
		playbackStatusHandler.removeCallbacksAndMessages(null);
		uiInfoUpdataHandler.removeCallbacksAndMessages(null);
		sleepHandlerMessage.removeCallbacksAndMessages(null);
		loadMoreMusicDataHandler.removeCallbacksAndMessages(null);
		loadMoreSpecificListDataHandler.removeCallbacksAndMessages(null);
		loadMoreFolderHandler.removeCallbacksAndMessages(null);
    	resultHandler.removeCallbacksAndMessages(null);
		
		titlebar.destroy();	
		
		System.gc();
	}

	// Pauses playback when the sleep timer fires
	private Handler sleepHandlerMessage = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages are acted on only when handled on the main looper. what=1 pauses playback,
			// and every other code is ignored.
			if(Looper.myLooper() == Looper.getMainLooper())
			{
				switch(msg.what)
				{
					case 1:
						mAudioPlayerService.pause();
						break;
					default:
						break;
				}
			}
		}
	};

}
