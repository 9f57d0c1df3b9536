/*
 * Runs the main screen of a music-server client: a horizontally sliding side bar, a ViewFlipper of
 * content pages and a mini player bar tied to a bound audio player service. A side-bar tap posts a
 * delayed runnable that starts a worker thread; the thread fills the shared mSongList through
 * MusicStationAPI and then sends a numbered message to uiInfoUpdataHandler. That handler checks
 * that the matching page is still shown and binds mSongList to the page's
 * MainMenuContentInterface. Paging runs through three load-more handlers: a view sends message 3
 * to request a page, a fetch thread replies with message 1 carrying the rows, and the busy flags
 * stop overlapping fetches. Drilling into a folder, album or playlist pushes a copy of mSongList
 * onto mSongLinkedList, and the back button or back key pops it. While the activity is resumed, a
 * polling thread refreshes the progress bar and song labels once a second.
 */
package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.debugtools.DebugToast;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.zendavel.common.slidingmenu.QHorizontalScrollView;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.ActionCommandController;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MemoryManager;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.common.SleepManagerSingleton;
import com.zendavel.qmusic.common.ToastErrorMessage;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.audioplayer.AudioErrorListener;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayer;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.audioplayer.AudioPlayerStatusListener;
import com.zendavel.qmusic.mediacenter.search.SearchActivity;
import com.zendavel.qmusic.serverlogin.LocalFolder;
import com.zendavel.qmusic.serverlogin.LoginServerInfo;
import com.zendavel.qmusic.serverlogin.ServerLogin;
import com.zendavel.qmusic.setting.SystemSetting;
import com.zendavel.qmusic.transferstatus.DownloadService;
import com.zendavel.qmusic.uicomponent.SlideThumbnailGallery;
import com.zendavel.qmusic.home.SpotlightThumbnailListAdapter;
import com.zendavel.qmusic.uicomponent.ThumbnailListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Lifecycle order matters: onCreate builds the views and binds both services, onResume sets
 * mMainMenuPageOn and calls init (which starts the polling thread), and onPause clears the flag so
 * that thread leaves its loop. Any field touched by worker threads (mSongList, mCurrentPage,
 * mTotalSongConuts) is also read on the UI thread without locking.
 */
public class MainMenu extends Activity{
	// class variables
	//for sidebar
	private RelativeLayout mainMenuRoot = null;
	/**
	 * Parent of the full-screen loading overlay; the ProgressDialog handler adds componentLoading
	 * here and removes it again, and progressDialogIsShowing searches this view.
	 */
	private RelativeLayout mainMenuContent = null;
	/**
	 * Holds two children, menuList and menuBody. Scrolling to x = 0 shows the side bar and
	 * scrolling to the menu width shows the body, as mainMenuScrolling does.
	 */
	private QHorizontalScrollView scrollView = null;
	private View menuBody = null;
	private View btnSlide = null;
	private ListView sidebarList = null;
	/**
	 * Child index matches the side-bar position, because SideBarListItemClickListener calls
	 * setDisplayedChild(position). The album, artist, genre and both playlist pages are themselves
	 * ViewFlippers with a list view and a detail view.
	 */
	private ViewFlipper mMainMenuContent=null;
	/**
	 * Hidden while edit mode is on and shown again when editModeStatusChange turns it off.
	 */
	private RelativeLayout mMainMenuPlayCtrl=null;
	private SlideThumbnailGallery mSlideThumbGallery = null;
	/**
	 * Inner flipper of the detail page that is open, recorded by the
	 * TitlebarLeftBtnViewFlipperBackOnClickListener constructor. The back key only flips back
	 * while it is non-null, and both back paths set it to null afterwards.
	 */
	private View viewTitlebarLeftBtnViewFlipperBack = null;
	private TitlebarLeftBtnViewFlipperBackOnClickListener mTitlebarLeftBtnViewFlipperBackListener = null;
	// for main content
	private View menuList = null;
	private TitleBar titlebar = null;
	private RelativeLayout componentLoading = null;
	/**
	 * Touch-catching layer laid over mainMenuRoot while the side bar is open. It is inflated once
	 * and then reused; a tap on it closes the bar.
	 */
	private RelativeLayout mDisableLayout = null;
	/**
	 * Page view that last received mSongList. Most rebinding paths call contentInterfaceFinalize
	 * on it before replacing it.
	 */
	private MainMenuContentInterface mCurrentViewContentInterface = null;
	//audio controller
	private boolean mOutputDeviceChangeResetAudioThumb = false;
	//Home page
	private ImageButton imageButtonRandom101 = null;
	private ImageButton imageButtonMyFavorite = null;
	private ImageButton imageButtonRandomList = null;
	private ImageButton imageButtonRecentlyUploaded = null;
	private ImageView imageViewCurrentPlayAlbumThumb = null;
	private ImageLoader mImageLoader = null;
	/**
	 * Bitmaps are cached in memory and on disc, subsampled by a power-of-two factor and decoded as
	 * RGB_565, which takes 2 bytes per pixel instead of 4 for ARGB_8888.
	 */
	private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();	
	
	/**
	 * The handler switches below use the same numbers as bare literals (for example 3 for songs
	 * and 19 for playlist detail), so a change here must be matched there by hand.
	 */
	private static final int UIINFOUPDATE_INIT					=	1;
	private static final int UIINFOUPDATE_ALBUMTHUMBLIST		=	2;
	private static final int UIINFOUPDATE_SONGLIST				=	3;
	private static final int UIINFOUPDATE_ALBUMLIST				=	4;
	private static final int UIINFOUPDATE_ARTISTLIST			=	5;
	private static final int UIINFOUPDATE_GENRELIST				=	6;
	private static final int UIINFOUPDATE_FOLDERLIST			=	7;
	private static final int UIINFOUPDATE_RECENTLYADDEDLIST		=	8;
	private static final int UIINFOUPDATE_FAVORITELIST			=	9;
	private static final int UIINFOUPDATE_LOCALFOLDER			=	10;
	private static final int UIINFOUPDATE_PERSONALPLAYLIST 		= 	11;
	private static final int UIINFOUPDATE_SHAREDPLAYLIST		=	12;
	private static final int UIINFOUPDATE_SETTING				=	13;
	private static final int UIINFOUPDATE_TRANSFERSTATUS		=	14;
	private static final int UIINFOUPDATE_LOGOUT				=	15;
	private static final int UIINFOUPDATE_SEEKTIMEPROGRESS		=	16;
	private static final int UIINFOUPDATE_NOWPLAYING_LIST_UPDATE=	17;
	private static final int UIINFOUPDATE_SEARCH 				= 	18;
	private static final int UIINFOUPDATE_PLAYLISTDETAILINFO	= 	19;
	private static final int UIINFOUPDATE_PLAYLISTCOMBINE		= 	20;
	private static final int UIINFOUPDATE_RESET 				= 	21;


	
	/**
	 * onActivityResult reacts only to code 1 (returning from EditPlaylist with RESULT_OK).
	 * BtnSettingListener starts the settings screen with code 0.
	 */
	public static final int REQUESTCODE_SYSTEMSETTING = 0;
	public static final int REQUESTCODE_EDITPLAYLIST = 1;
	
	/**
	 * Transparent area over the current song info; like the album thumbnail, a click on it opens
	 * the AudioPlayer activity.
	 */
	private View mOverCurrentInfoView = null;
	/**
	 * Owner of the playlist whose detail is open, set by PlayListItemOnClickListener. Command 20
	 * (remove from playlist) checks permission against it.
	 */
	private String  mCurrentPlaylistOwnerID = "";

	
	/**
	 * Fifteen icons used when the server version check does not return 1. The index is the
	 * side-bar position and also the flipper child index, and SideBarListItemClickListener
	 * switches on the icon id to choose an action.
	 */
	private static final int[] sideBarPics = 	{R.drawable.sidebar_ico_home,
									R.drawable.sidebar_ico_song,
									R.drawable.sidebar_ico_albums,
									R.drawable.sidebar_ico_artist,
									R.drawable.sidebar_ico_genre,
									R.drawable.sidebar_ico_folders,
									R.drawable.sidebar_ico_recently_added,
									R.drawable.sidebar_ico_share_favorite,
									R.drawable.sidebar_ico_personal_playlist,
									R.drawable.sidebar_ico_share_playlist,
									R.drawable.sidebar_ico_local_folders,
									R.drawable.sidebar_ico_search,
									R.drawable.sidebar_ico_setting,
									R.drawable.sidebar_ico_transfer_status,
									R.drawable.sidebar_ico_logout};

	/**
	 * Fourteen icons used when checkAPPVersionSupport(0, ...) returns 1. The shared-playlist entry
	 * is gone, so from local folders onward every position is one lower than in sideBarPics.
	 */
	private static final int[] sideBarPicsNew = {R.drawable.sidebar_ico_home,
			R.drawable.sidebar_ico_song,
			R.drawable.sidebar_ico_albums,
			R.drawable.sidebar_ico_artist,
			R.drawable.sidebar_ico_genre,
			R.drawable.sidebar_ico_folders,
			R.drawable.sidebar_ico_recently_added,
			R.drawable.sidebar_ico_share_favorite,
			R.drawable.sidebar_ico_personal_playlist,
			R.drawable.sidebar_ico_local_folders,
			R.drawable.sidebar_ico_search,
			R.drawable.sidebar_ico_setting,
			R.drawable.sidebar_ico_transfer_status,
			R.drawable.sidebar_ico_logout};
	
	/**
	 * Parallel to sideBarPics: the entry at the same index is the label text.
	 */
	private int[] sideBarTypeString = {
			R.string.str_home,
			R.string.str_songs,			//Song
			R.string.str_album,			//Album
			R.string.str_artist,		//Artist
			R.string.str_genre,			//Genre
			R.string.str_folders,
			R.string.str_recently_added,
			R.string.str_my_favorite,	//My Favorite
			R.string.str_personal_playlist,
			R.string.str_shared_playlist,
			R.string.str_local_folder,
			R.string.search,
			R.string.str_setting,
			R.string.str_transfer_status,
			R.string.str_logout
	};
	
	/**
	 * Parallel to sideBarPicsNew; the single playlist entry uses the plain playlist label.
	 */
	private int[] sideBarTypeStringNew = {
			R.string.str_home,
			R.string.str_songs,			//Song
			R.string.str_album,			//Album
			R.string.str_artist,		//Artist
			R.string.str_genre,			//Genre
			R.string.str_folders,
			R.string.str_recently_added,
			R.string.str_my_favorite,	//My Favorite
			R.string.playlist,
			R.string.str_local_folder,
			R.string.search,
			R.string.str_setting,
			R.string.str_transfer_status,
			R.string.str_logout
	};

	
	/**
	 * True while the side bar is visible. Only openSideBar and closeSideBar flip it, and each
	 * flips it only after checking its current value.
	 */
	private boolean mMenuOut = false;
	/**
	 * Toggled by the right title-bar button on non-home pages; reSet forces it back to false.
	 */
	private boolean mEditModeTurnOn = false;
	/**
	 * Select-all state; it is reset to false each time edit mode turns on and toggled by
	 * TitlebarLeftBtnSelectAllOnClickListener.
	 */
	private boolean mSelectAll = false;
	/**
	 * Loop condition of updateProgressRunnable: true from onResume until onPause.
	 */
	private boolean mMainMenuPageOn = false;

	
	/**
	 * Created in onCreate with the application context. Each helper recreates it with the activity
	 * if it is null, so the null checks that follow those helpers never see null.
	 */
	private MusicStationAPI mMusicStationAPI = null;
	/**
	 * Read from the launching intent's "server" extra; only its name is shown, in the side-bar
	 * header.
	 */
	private QCL_Server mServer = null;
	/**
	 * Built as a field on the UI thread, so posted runnables run there. It is used for delayed
	 * thread starts and for the UI updates posted by the polling thread.
	 */
	private Handler handler = new Handler();
//////////////////////////////////////////////////// for  Handler
	private ProgressBar progressBar = null;
	private ProgressBar progressBar_Loading = null;
	/**
	 * Spinner over the home-page thumbnail gallery, toggled by getRandomList and
	 * mSlideThumbnailListener.
	 */
	private ProgressBar mSlideThumbnailLoadingBar = null;
	private Button mButtonLogout = null;
	private TextView textViewPlayCtrlAlbum = null;
	private TextView textViewPlayCtrlArtist = null;
	private TextView textViewPlayCtrlDuration = null;

	private TextView textViewAlbumType = null;
	private ImageButton imageButtonPlayCtrl = null;
	private ImageView imageViewPlayCtrlMyFavorite = null;


/////////////////////////////////////////////////// for Audio Service
	private CommonResource.AudioServiceToken mToken = null;
	/**
	 * Null until onServiceConnected and again after a disconnect; most callers check for null
	 * first.
	 */
	private AudioPlayerService mAudioPlayerService = null;
	
	private CommonResource.DownloadServiceToken mDownloadServiceToken = null;
	/**
	 * Used for the incomplete-download count before logout and for removeAllTasks in the logout
	 * dialogs. It stays null until the binding connects.
	 */
	private DownloadService mDownloadService = null;
/////////////////////////////////////////////////// for state management
	private static final String TAG = "MainMenu";
	
	
	/**
	 * Same numbers as the type argument of getAudioList (1 random songs, 2 favorites, 3 random
	 * playlist, 4 recently uploaded), which callers pass as literals.
	 */
	private static final int AUDIOLIST_RANDOM_SONG 				= 1;
	private static final int AUDIOLIST_MY_FAVORITE 				= 2;
	private static final int AUDIOLIST_RANDOM_LIST				= 3;
	private static final int AUDIOLIST_RECENTLY_UPLOADED		= 4;

	//Alert Dialog
	private static final int DIALOG_CONFIRM_LOGOUT 				= 1;
	/**
	 * onCreateDialog switches on these values as literals. Id 6 has no case there, so
	 * showDialog(6) would get no dialog.
	 */
	private static final int DIALOG_GET_RANDOM_SONG_FAILED 		= 2;
	private static final int DIALOG_GET_MY_FAVORITE_FAILED 		= 3;
	private static final int DIALOG_GET_RANDOM_LIST_FAILED 		= 4;
	private static final int DIALOG_GET_RECENTLY_UPLOADED_FAILED= 5;
	private static final int DIALOG_GET_LIST_EMPTY				= 6;
	private static final int DIALOG_TIME_UP					= 7;
	private static final int DIALOG_CONFIRM_LOGOUT_WHEN_DOWNLOADING = 8;
	private static final int DIALOG_USB_DEVICE_ERROR = 9;
	private static final int DIALOG_NO_PERMISSION = 10;
	
	//ProgressDialog
	private static final int PROGRESS_DIALOG_SHOW				= 1;
	private static final int PROGRESS_DIALOG_DISMISS			= 2;
	private static final int PROGRESS_LOADING_BAR_SHOW  		= 3;
	private static final int PROGRESS_LOADING_BAR_DISMISS		= 4;
	

	/**
	 * Rows for the home thumbnail gallery, appended by getRandomList; uiInfoUpdataHandler message
	 * 2 turns them into an adapter.
	 */
	private ArrayList<HashMap<String, Object>> mRandomList = new ArrayList<HashMap<String,Object>>();
	/**
	 * Rows of the page on screen. Worker threads replace its contents, load-more appends to it,
	 * back navigation restores it from mSongLinkedList, and the detail-page buttons act on
	 * whatever it holds when they are tapped.
	 */
	private ArrayList<HashMap<String, Object>> mSongList = new ArrayList<HashMap<String,Object>>();
	/**
	 * Songs after the tapped one, collected by actionPlaybackAudio and handed to the now-playing
	 * queue by runnable r.
	 */
	private ArrayList<HashMap<String, Object>> mNowPlayingList = new ArrayList<HashMap<String,Object>>();
	/**
	 * Stack of earlier lists: drilling in pushes a copy of mSongList and going back pops the last
	 * copy into mSongList. When it is empty, the left button is the side-bar button.
	 */
	private LinkedList<ArrayList<HashMap<String, Object>>> mSongLinkedList = new LinkedList<ArrayList<HashMap<String, Object>>>();
	private SleepManager mSleepManager = null;
	
	/**
	 * Server total for the current list. getMoreMusicData stops once mSongList.size() reaches it,
	 * and actionPlaybackAudio uses it to decide whether to fetch the next page.
	 */
	private int mTotalSongConuts = 0;
	
	/**
	 * Page index starting at 1. It is reset to 1 for each new list, and the load-more threads
	 * pre-increment it before each fetch.
	 */
	private int mCurrentPage = 1;
	/**
	 * Rows per server page. actionPlaybackAudio queues up to half of it (50) after the tapped
	 * song.
	 */
	private int mPageSize = 100;
	/**
	 * List type of the detail page that is open. The AlbumeArtistListItemOnClickListener and
	 * PlayListItemOnClickListener constructors set it, and detail load-more and back navigation
	 * read it.
	 */
	private int mSpecificListType = 0;
	/**
	 * Guard for loadMoreMusicDataHandler and loadMoreSpecificListDataHandler: message 3 starts a
	 * fetch only while it is false. Messages 1 and 2, and stopAction, clear it.
	 */
	private boolean isLoadMoreDataLoading = false;
	/**
	 * Same guard for folder paging through loadMoreFolderHandler.
	 */
	private boolean isLoadMoreFolderLoading = false;

	/**
	 * Set on ACTION_DOWN over the side-bar overlay, so that only a down followed by an up closes
	 * the bar.
	 */
	private boolean mPressed = false;
	/**
	 * LinkID of the folder being browsed; loadMoreFolders pages within it.
	 */
	private String currentFolderLinkID = "";
	/**
	 * LinkID of the open album, artist, genre or playlist, used by loadMoreSpecificListData. It is
	 * only overwritten with a non-empty id.
	 */
	private String mSpecificListLinkId = "";
	/**
	 * stopAction interrupts and waits for this thread, getMoreFoldersThread and
	 * getMusicListThread; the others are not touched there.
	 */
	private Thread getMoreMusicDataThread = null;
	private Thread getMoreFoldersThread = null;
	private Thread getMusicListThread = null;
	private Thread getMoreSongThread = null;
	private Thread mListItemOnClickActionThread = null;
	private Thread mUpdateProgressThread = null;
	private Thread mSlideThumbnailGalleryOnItemClickThread = null;
	private SimpleAdapter adapter;
	private SpotlightThumbnailListAdapter mThumbListAdapter = null;
	/**
	 * Cancellation token for the latest thumbnail-gallery click. A new click cancels the old token
	 * and stores a fresh one.
	 */
	private ActionCommandController mSlideThumbnailGalleryOnItemClickThreadACC = new ActionCommandController();

	/**
	 * Overlay and spinner control. Code 1 attaches the full-screen loading overlay, 2 detaches it,
	 * 3 shows and 4 hides progressBar_Loading. Callers send these as literals, including from
	 * worker threads; the handler is built on the UI thread, so its work runs on the main looper.
	 */
	private Handler ProgressDialog = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(Looper.myLooper() == Looper.getMainLooper()){
				switch (msg.what) {
					case PROGRESS_DIALOG_SHOW:
						// Detaching before re-attaching lets a second show request pass:
						// ViewGroup.addView throws IllegalStateException for a child that already
						// has a parent.
						if(componentLoading != null){
							mainMenuContent.removeView(componentLoading);
						}
						// The overlay is inflated only once and kept; later show requests
						// re-attach the same view.
						if(componentLoading == null){
							DebugLog.log("ProgressDialog componentLoading == null new inflater");
							LayoutInflater inflater = (LayoutInflater)getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
							componentLoading = (RelativeLayout)inflater.inflate(R.layout.component_loading, null, false);
							// swallow touches while the loading overlay is shown
							componentLoading.setOnTouchListener(new View.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return true;
								}
							});
						}	
						DebugLog.log("ProgressDialog PROGRESS_DIALOG_SHOW");
						// The overlay fills mainMenuContent, and its touch listener consumes every
						// touch, so the content below cannot be tapped while it is attached.
						mainMenuContent.addView(componentLoading, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						break;
					case PROGRESS_DIALOG_DISMISS:
						if(componentLoading != null ){	
							DebugLog.log("ProgressDialog PROGRESS_DIALOG_DISMISS");
							mainMenuContent.removeView(componentLoading);
						}
						break;
					// Assumes initPlayCtrl has already looked up progressBar_Loading.
					case PROGRESS_LOADING_BAR_SHOW:
					 	progressBar_Loading.setVisibility(View.VISIBLE);
					 	
					 	break;
					case PROGRESS_LOADING_BAR_DISMISS:
						progressBar_Loading.setVisibility(View.GONE);
					 	break;
				}
			}
		};
	};
	
		
	/**
	 * Receives the player status number through mAudioPlayerStatusListener and updates the play
	 * button. 1 shows pause, 2 shows play, 3 also zeroes the progress, 4 disables the button and
	 * shows the default cover with a spinner, 5 re-enables the button and refreshes, 8 refreshes,
	 * 9 disables the button, 12 reloads the cover, and any other value refreshes and shows play.
	 */
	private Handler playbackStatusHandler = new Handler() {
			
		@Override
		public void handleMessage(Message msg) {

			if(Looper.myLooper() == Looper.getMainLooper()){
				switch (msg.what) {
					case 1:
						imageButtonPlayCtrl.setEnabled(true);
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause);
						break;
					case 2:
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
						break;
					case 3:
						progressBar.setProgress(0);
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
						break;
					// The button stays disabled until status 1 or 5 re-enables it.
					case 4:
						imageButtonPlayCtrl.setEnabled(false);
						progressBar_Loading.setVisibility(View.VISIBLE);
						setLocalAudioCover();
						break;
					case 5:
						imageButtonPlayCtrl.setEnabled(true);
						init();
						break;
					case 8:
                        init();
                        break;
					case 9:
						imageButtonPlayCtrl.setEnabled(false);
						break;
					case 12:
						setCurrentSongAudioCover();
						break;
					default:
						init();
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
						break;
				}
			}
			
		}
	};   

	/**
	 * Sizes the two scroll-view children. Child 0 (the side bar) is narrowed so part of the body,
	 * including the slide button, stays visible. Example: w = 720, button width 80 and left 0 give
	 * padding 30, so the menu width is 720 - 80 - 2*30 = 580.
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
			// A button at x = 0 falls back to a padding of 30 px.
			btnPadding = btnSlide.getLeft() == 0 ? 30 : btnSlide.getLeft();
			DebugLog.log("btnWidth="+btnWidth);
		}
		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) {
			dims[0] = w;
			dims[1] = h;
			if (idx == 0) {
				dims[0] = w - btnWidth - btnPadding*2;
			}
		}
	}
	
	/**
	 * Makes up to 11 calls (i = 0..10) into the same list and returns after the first call that
	 * returns 0. After the eleventh call it shows the retry-failed toast and returns the list
	 * whatever that call returned. It never returns null, and it blocks, so it runs on worker
	 * threads.
	 */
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
	
	/**
	 * Same retry pattern as loadMoreSongs, but it fetches a page of the folder named by
	 * currentFolderLinkID.
	 */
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
	
	
	/**
	 * Folder paging: a new thread fetches the next page (list type 5) and posts it to
	 * loadMoreFolderHandler as message 1. The busy flag is set before the thread starts and
	 * cleared by the handler.
	 */
	private void getMoreFolders(){
    	
		isLoadMoreFolderLoading = true;
		getMoreFoldersThread = new Thread(new Runnable() {
    		public void run() {
				// Pre-incrementing means the request asks for the next page: after page 1 is
				// shown, this fetches page 2. The page number stays advanced even when the fetch
				// returns nothing.
				ArrayList<HashMap<String, Object>> resultList = loadMoreFolders(5, mPageSize, ++mCurrentPage);
            	if(resultList == null){
            		--mCurrentPage;
            	}
            	Message msg = Message.obtain();
            	if(msg != null){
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
	
	/**
	 * Fetches one page of the given list type, retries once on -1, then reads the server total and
	 * replaces mSongList with the rows. The type numbers used by callers: 1 artists, 2 albums, 3
	 * genres, 4 songs, 5 folders, 6 recently added.
	 */
	private void updateSongList(int listTypeMode)
	{
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		if(mMusicStationAPI != null)
		{
			int result = mMusicStationAPI.getMusicList(resultList, listTypeMode, mPageSize, mCurrentPage);
			
			// Retry once on failure
			if(result == -1) {
				// The retry writes into the same resultList as the failed first call.
				mMusicStationAPI.getMusicList(resultList, listTypeMode, mPageSize, mCurrentPage);
			}
		}
		
		// The total is taken after the fetch, so it describes this request, and getMoreMusicData
		// compares against it.
		mTotalSongConuts = getMusicListTotalSize();
		mSongList.clear();
		if(resultList.size() > 0){
			mSongList.addAll(resultList);
		}
	}
	
	/**
	 * Same flow as updateSongList, but for the user's favorites.
	 */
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
	
	/**
	 * Detail fetch for one album, artist, genre or folder given by objectID, using the current
	 * page. The total is read from getSpecificListTotalSize instead of the music-list total.
	 */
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
		
		mTotalSongConuts = getSongListDetailTotalSize();
		mSongList.clear();
		if(resultList.size() > 0){
			mSongList.addAll(resultList);
		}
	}
	
	/**
	 * Loads a playlist list with page arguments 0, 0. Unlike the other loaders it leaves
	 * mTotalSongConuts unchanged.
	 */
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
				// For type 9, the fetch is skipped when canPublicPlaylistManager returns false, so
				// mSongList ends up empty.
				isPublicPlayListAndSyncOldPList = mMusicStationAPI.canPublicPlaylistManager();
			}
			if(isPublicPlayListAndSyncOldPList) {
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
	
	/**
	 * Loads the songs of one playlist (page arguments 0, 0 and the extra true flag) and sets the
	 * total from getMusicListTotalSize.
	 */
	private void updatePlayListDetail(int listTypeMode, String objectID)
	{
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		
		if(mMusicStationAPI == null)
		{
			mMusicStationAPI = new MusicStationAPI(MainMenu.this);
		}
		
		if(mMusicStationAPI != null)
		{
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
	
	/**
	 * Sends a playlist removal for objectID; no list or view is refreshed here.
	 */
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
	
	/**
	 * Blocking query of the detail-list total; callers run it after updateSongListDetail so the
	 * value matches that fetch.
	 */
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
	
	/**
	 * Two calls (mode 2, then mode 1, ten rows each) append into mRandomList, which is not cleared
	 * here, so a repeat call adds to the old rows. An empty result hides the gallery spinner.
	 * Message 2 then rebuilds the gallery in either case.
	 */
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
			    // Both result codes are ignored; only the size of the list decides what happens
			    // next.
			    mMusicStationAPI.getRandomList(mRandomList, 2 , 10);
			    mMusicStationAPI.getRandomList(mRandomList, 1 , 10);
			}
			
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
	
	/**
	 * Each getXxxList method stores its thread in getMusicListThread, so stopAction can interrupt
	 * the latest fetch, and ends with the message that makes uiInfoUpdataHandler bind that page.
	 */
	private void getSongList(){
		
		getMusicListThread = new Thread(new Runnable() {
			
			public void run() {
				updateSongList(4);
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
	
	/**
	 * Polls every second until any running favorite action thread from CommonResource has ended,
	 * so the list is read after the change. An interrupt is caught and logged and the loop keeps
	 * waiting.
	 */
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
	
	/**
	 * Type 10 when the version check returns 1 (the combined playlist page), otherwise type 8;
	 * both are answered with message 11.
	 */
	private void getPersonalPlayList(){
		
		getMusicListThread = new Thread(new Runnable() {
			
			public void run() {
				// The check runs on this worker thread because it may use mMusicStationAPI.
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
	
	/**
	 * Order matters here: mMusicStationAPI must exist before initSideBarList, which picks the icon
	 * table from the version check. titlebar must exist before btnSlide is read. mMainMenuContent
	 * must be found before outputModeIconChange, which reads its current child.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugLog.log("onCreate");
		
		LayoutInflater inflater = LayoutInflater.from(this);
		this.scrollView = (QHorizontalScrollView) inflater.inflate(R.layout.layout_mainmenu, null);
		setContentView(this.scrollView);
		
		// The sleep manager is given sleepHandlerMessage; message 1 from it pauses playback.
		mSleepManager = SleepManagerSingleton.getSleepManager();
		mSleepManager.create(this, sleepHandlerMessage);
		
		menuList = inflater.inflate(R.layout.layout_mainmenu_menulist, null);
		menuBody = inflater.inflate(R.layout.layout_mainmenu_body, null);
		
		mMusicStationAPI = new MusicStationAPI(getApplicationContext());
		// Precondition: the launching intent carries a "server" extra. Intent.getExtras() returns
		// null when there are no extras, which would throw here.
		mServer = (QCL_Server)getIntent().getExtras().get("server"); 
		
		initSideBarList();
		
		mainMenuRoot  = (RelativeLayout) menuBody.findViewById(R.id.main_menu_root);
		mainMenuContent  = (RelativeLayout) menuBody.findViewById(R.id.main_menu_content);
		
		initTitleBar();
		
		initContent();
		
		initPlayCtrl();
				
		// The service callback arrives later. Until then mAudioPlayerService is null and init
		// shows the placeholder labels.
		mToken = CommonResource.bindToAudioPlayerService(MainMenu.this, mServiceConnection);
		
		mDownloadServiceToken = CommonResource.bindToDownloadService(MainMenu.this, mDownloadServiceConnection);
		
		// Index 1 (menuBody) is what initViews shows first, per its existing comment.
		View[] children = new View[] {menuList, menuBody};
        btnSlide = titlebar.getLeftBtn();
        // Scroll to app (view[1]) by default
        scrollView.initViews(children, 1, new SizeCallbackForMenu(btnSlide));
        // Looked up through the activity after initViews has received menuBody.
        mMainMenuContent = (ViewFlipper) findViewById(R.id.include_mainmenu_content);
        
        mImageLoader = CommonResource.getImageLoaderInstance(MainMenu.this);
        
		CommonResource.initDeviceOutputPopupWindow(MainMenu.this);

		CommonResource.checkMusicRemoteAudioDeviceExist(MainMenu.this, resultHandler);
		CommonResource.checkDmcDeviceExist(MainMenu.this, resultHandler);

		// Icon for mode 0, matching setRenderDeviceOutputMode(0) just below.
		outputModeIconChange(0);

		CommonResource.setRenderDeviceOutputMode(0);

		CommonResource.setCanShowDeviceOutputMenu(true);
		
		DebugToast.show(this, "Memory used: " + MemoryManager.getUsedMemory() + "MB", Toast.LENGTH_SHORT);
	}
	
	/**
	 * The flag is set before init because init may start the polling thread, and that thread exits
	 * as soon as it sees the flag false.
	 */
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
		// resetAll runs before the unbinds, while the service reference is still valid.
		CommonResource.setCanShowDeviceOutputMenu(false);
		
		if(mAudioPlayerService != null)
		{
			mAudioPlayerService.resetAll();
		}
	    
		CommonResource.unbindFromAudioPlayerService(mToken);
		CommonResource.unbindFromDownloadService(mDownloadServiceToken);
		
		mSleepManager.destroy();
		
		// Pending messages are dropped from every handler so that no late worker result touches
		// views of the destroyed activity.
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

	/**
	 * On connect, the service's listeners are pointed at this activity and the player bar is
	 * refreshed. On disconnect only the reference is cleared.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder binder) {
			mAudioPlayerService = ((AudioPlayerService.ServiceBinder) binder).getService();
			mAudioPlayerService.setOnPlayerStatusChangeListener(mAudioPlayerStatusListener);
			mAudioPlayerService.setOnAudioErrorListener(mAudioErrorListener);
			init();
		}

		public void onServiceDisconnected(ComponentName classname) {
			mAudioPlayerService = null;
		}
	};

	private ServiceConnection mDownloadServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder binder) {
			mDownloadService = ((DownloadService.DownloadServiceBinder) binder).getService();

		}

		public void onServiceDisconnected(ComponentName classname) {
			mDownloadService = null;
		}
	};

	/**
	 * Error codes: -1 shows a no-network toast and -4 opens dialog 9 (output device error); others
	 * are ignored. The work is moved to the UI thread because toasts and dialogs need it.
	 * Returning true reports the error as handled.
	 */
	private AudioErrorListener mAudioErrorListener = new AudioErrorListener() {

		@Override
		public boolean onAudioError(final int what, int extra) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (what) {
					case -1:
						Toast.makeText(MainMenu.this, R.string.str_noNetwork, Toast.LENGTH_SHORT).show();
						break;
					case -4:
						showDialog(9);
						break;
					default:
						break;
					}
				}
			});
			return true;
		}

	};

	/**
	 * The status number is used directly as the message code of playbackStatusHandler.
	 * notifyChange events are ignored.
	 */
	private AudioPlayerStatusListener mAudioPlayerStatusListener = new AudioPlayerStatusListener() {

		@Override
		public void onPlayerStatusChanged(int mediaPlayerStatus) {
			MainMenu.this.playbackStatusHandler.sendEmptyMessage(mediaPlayerStatus);
		}

		@Override
		public void notifyChange(int listUpdate) {

		}
	};

	/**
	 * True while a view with id relativelayout_loading is found under mainMenuContent. Once the
	 * ProgressDialog handler detaches the overlay, the lookup fails. Key and back handlers use
	 * this to ignore input during loading.
	 */
	private boolean progressDialogIsShowing() {
		boolean isShowing = false;
		if (mainMenuContent != null) {
			View loadingView = mainMenuContent.findViewById(R.id.relativelayout_loading);
			if (loadingView != null)
				isShowing = true;
		}
		return isShowing;
	}

	/**
	 * Posted 50 ms after initContent. The spinner is shown on the UI thread before the fetch
	 * thread starts.
	 */
	Runnable getRandomListRunnable = new Runnable() {
		@Override
		public void run() {
			MainMenu.this.mSlideThumbnailLoadingBar.setVisibility(View.VISIBLE);
			getRandomList();
		}
	};

	/**
	 * These wrappers let SideBarListItemClickListener delay each fetch start by 500 ms with
	 * handler.postDelayed, and onActivityResult reuses the personal-playlist one.
	 */
	Runnable getSongListRunnable = new Runnable() {
		@Override
		public void run() {
			getSongList();
		}
	};

	Runnable getAlbumListRunnable = new Runnable() {
		@Override
		public void run() {
			getAlbumList();
		}
	};

	Runnable getArtistListRunnable = new Runnable() {
		@Override
		public void run() {
			getArtistList();
		}
	};

	Runnable getGenreListRunnable = new Runnable() {
		@Override
		public void run() {
			getGenreList();
		}
	};

	Runnable getFolderListRunnable = new Runnable() {
		@Override
		public void run() {
			getFolderList();
		}
	};

	Runnable getRecentlyAddedRunnable = new Runnable() {
		@Override
		public void run() {
			getRecentlyAddedList();
		}
	};

	Runnable getFavoriteRunnable = new Runnable() {
		@Override
		public void run() {
			getFavoriteList();
		}
	};

	Runnable getPersonalPlayListRunnable = new Runnable() {
		@Override
		public void run() {
			getPersonalPlayList();
		}
	};

	Runnable getSharelPlayListRunnable = new Runnable() {
		@Override
		public void run() {
			getSharePlayList();
		}
	};

	/**
	 * Polling loop on its own thread: about once a second it reads position and duration, then
	 * posts the UI update through handler. Example: position 125300 ms gives 125 s, so the text is
	 * "02:05". A duration of 0 turns both values into -1, which the posted block shows as "--:--"
	 * with an empty bar.
	 */
	Runnable updateProgressRunnable = new Runnable() {

		@Override

		public void run() {
			while (mMainMenuPageOn) {
				if (mAudioPlayerService != null) {
					int currentPosition = 0;
					int minute = 0;
					int second = 0;
					int total = 0;
					// With an empty queue or no current file all values stay 0, so the posted
					// block sets max 0 and shows "00:00".
					if (mAudioPlayerService.getQueue() != null && mAudioPlayerService.getQueue().size() > 0 && mAudioPlayerService.getCurrentFile() != null) {
						currentPosition = mAudioPlayerService.getCurrentPosition();
						minute = currentPosition / 1000 / 60;
						second = currentPosition / 1000 % 60;
						total = mAudioPlayerService.getDuration();
						// no known duration: show the placeholder instead of the time
						if (total == 0 && currentPosition >= 0) {
							currentPosition = -1;
							total = -1;
						}
					}
					final int finalProgressBarPosition = currentPosition;
					final int finalMinute = minute;
					final int finalSecond = second;
					final int finalProgressBarMax = total;
					// Values are copied into finals because the posted block runs later on the UI
					// thread, while this thread keeps looping.
					handler.post(new Runnable() {
						public void run() {
							if (finalProgressBarMax == -1 && finalProgressBarPosition == -1) {
								progressBar.setMax(0);
								progressBar.setProgress(0);
								textViewPlayCtrlDuration.setText("--:--");
							} else {
								progressBar.setMax(finalProgressBarMax);
								progressBar.setProgress(finalProgressBarPosition);
								// Two-digit padding applies only to 0..9; for example 7 minutes 3
								// seconds shows "07:03".
								textViewPlayCtrlDuration.setText(new StringBuilder().append(finalMinute > 9 ? finalMinute : "0" + finalMinute).append(":").append(finalSecond > 9 ? finalSecond : "0" + finalSecond).toString());
							}
							textViewPlayCtrlAlbum.setText(mAudioPlayerService.getTitleName().equals("") ? mAudioPlayerService.getFileName() : mAudioPlayerService.getTitleName());
							textViewPlayCtrlArtist.setText(mAudioPlayerService.getArtistName());
							if (textViewPlayCtrlAlbum.getText().equals("")) {
								textViewPlayCtrlAlbum.setText(R.string.str_title);
							}
							if (textViewPlayCtrlArtist.getText().equals("")) {
								if (!textViewPlayCtrlAlbum.getText().equals(getString(R.string.str_title))) {
									textViewPlayCtrlArtist.setText(R.string.str_unknown);
								} else {
									textViewPlayCtrlArtist.setText(R.string.str_artist);
								}
							}
						}
					});
					// Message 4 hides the cover spinner when the now-playing list is ready but
					// empty.
					if (mAudioPlayerService.isNowPlayinglistReady()) {
						if (mAudioPlayerService.getQueue() == null || (mAudioPlayerService.getQueue() != null && mAudioPlayerService.getQueue().size() == 0))
							ProgressDialog.sendEmptyMessage(4);
						// One-shot: playerInitDefaultInfo sets the flag after an output-mode
						// reset, and the cover is reloaded once the player reports ready.
						if (mAudioPlayerService.isPlayerStatusReady() && mOutputDeviceChangeResetAudioThumb) {
							mOutputDeviceChangeResetAudioThumb = false;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setCurrentSongAudioCover();
								}
							});

						}
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					DebugLog.log(e);
				}
			}
		}
	};

	/**
	 * Touch handling of the play button. Down and move show the pressed image for the current
	 * status (status 1 shows pause, anything else play). Up pauses on status 1, and plays on
	 * status 2, or on status 3 or 0 when the queue is not empty. Returning false lets the button's
	 * normal handling continue.
	 */
	private View.OnTouchListener playCtrlEvent = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mAudioPlayerService != null) {
					if (mAudioPlayerService.getCurrentPlayerStatus() == 2) {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play_pressed);
					} else if (mAudioPlayerService.getCurrentPlayerStatus() == 1) {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause_pressed);
					} else {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play_pressed);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mAudioPlayerService != null) {
					if (mAudioPlayerService.getCurrentPlayerStatus() == 2) {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play_pressed);
					} else if (mAudioPlayerService.getCurrentPlayerStatus() == 1) {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause_pressed);
					} else {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play_pressed);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// If play throws and the status already reads 1, the player is stopped so the
				// button and the player agree.
				if (mAudioPlayerService != null) {
					if (mAudioPlayerService.getCurrentPlayerStatus() == 1) {
						mAudioPlayerService.pause();

					} else if (mAudioPlayerService.getCurrentPlayerStatus() == 2 || ((mAudioPlayerService.getCurrentPlayerStatus() == 3 || mAudioPlayerService.getCurrentPlayerStatus() == 0) && mAudioPlayerService.getQueue() != null && mAudioPlayerService.getQueue().size() > 0)) {
						try {
							mAudioPlayerService.play();
						} catch (Exception e) {
							DebugLog.logE("Audio player service play error");
							if (mAudioPlayerService.getCurrentPlayerStatus() == 1)
								mAudioPlayerService.stop();
						}
					} else {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
					}
				} else {
					DebugLog.logE("playCtrlEventAudio service does not create");
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
				}
				break;
			}
			return false;
		}
	};

	/**
	 * Hands mNowPlayingList to the now-playing queue; the false flag is passed on to
	 * CommonResource. actionPlaybackAudio posts it to uiInfoUpdataHandler, and removeCallbacks(r)
	 * drops a pending one before the list is rebuilt.
	 */
	Runnable r = new Runnable() {
		@Override
		public void run() {
			if (mNowPlayingList != null && mNowPlayingList.size() > 0)
				CommonResource.addSongListToNowPlaying(MainMenu.this, mNowPlayingList, resultHandler, false);
		}
	};

	/**
	 * Same retry rule as loadMoreSongs (up to 11 calls, toast after the last), but it leaves the
	 * loop with break instead of returning from inside it.
	 */
	private ArrayList<HashMap<String, Object>> loadMoreMusicData(int listTypeMode, int pageSize, int currentPage) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int result = 0;

		if (mMusicStationAPI == null)
			mMusicStationAPI = new MusicStationAPI(this);

		if (mMusicStationAPI != null) {
			for (int reTryCount = 0; reTryCount <= 10; reTryCount++) {
				result = mMusicStationAPI.getMusicList(list, listTypeMode, pageSize, currentPage);
				DebugLog.log("result = " + result);
				if (reTryCount == 10) {
					ToastErrorMessage.makeText(this, R.string.str_retry_failed, Toast.LENGTH_LONG);
					break;
				} else if (result == 0) {
					break;
				}
			}
		}

		return list;
	}

	/**
	 * Starts a thread that fetches the next page of listTypeMode and posts it as message 1 to
	 * loadMoreMusicDataHandler. When the list already holds the total, it only clears the busy
	 * flag and posts nothing.
	 */
	private void getMoreMusicData(final int listTypeMode) {
		isLoadMoreDataLoading = true;
		getMoreMusicDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Example: total 250 with 200 rows loaded asks for another page; with 250 loaded
				// it stops. With a total of 0 it stops at once, as for playlists, whose loader
				// leaves the total unchanged.
				if (mSongList.size() >= mTotalSongConuts) {
					isLoadMoreDataLoading = false;
					return;
				}
				ArrayList<HashMap<String, Object>> subList = loadMoreSongs(listTypeMode, mPageSize, ++mCurrentPage);
				if (subList == null) {
					--mCurrentPage;
				}
				Message msg = Message.obtain();

				if (msg != null) {
					msg.arg1 = listTypeMode;
					msg.obj = subList;
					msg.what = 1;

					DebugLog.log("list size" + subList.size());
					loadMoreMusicDataHandler.sendMessage(msg);
				}
			}
		});
		getMoreMusicDataThread.start();
	}

	/**
	 * Like loadMoreMusicData, but pages through the detail list named by mSpecificListLinkId.
	 */
	private ArrayList<HashMap<String, Object>> loadMoreSpecificListData(int listTypeMode, int pageSize, int currentPage) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int result = 0;

		if (mMusicStationAPI == null)
			mMusicStationAPI = new MusicStationAPI(this);

		if (mMusicStationAPI != null) {
			for (int reTryCount = 0; reTryCount <= 10; reTryCount++) {
				result = mMusicStationAPI.getSpecificList(list, mSpecificListLinkId, listTypeMode, pageSize, currentPage);
				DebugLog.log("result = " + result);
				if (reTryCount == 10) {
					ToastErrorMessage.makeText(this, R.string.str_retry_failed, Toast.LENGTH_LONG);
					break;
				} else if (result == 0) {
					break;
				}
			}
		}

		return list;
	}

	/**
	 * Detail paging: there is no total check here, so each request fetches a page, and the reply
	 * goes to loadMoreSpecificListDataHandler.
	 */
	private void getMoreSpecificListData(final int listTypeMode) {
		isLoadMoreDataLoading = true;
		getMoreMusicDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<HashMap<String, Object>> subList = loadMoreSpecificListData(listTypeMode, mPageSize, ++mCurrentPage);
				if (subList == null) {
					--mCurrentPage;
				}
				Message msg = Message.obtain();

				if (msg != null) {
					msg.arg1 = listTypeMode;
					msg.obj = subList;
					msg.what = 1;

					DebugLog.log("list size" + subList.size());
					loadMoreSpecificListDataHandler.sendMessage(msg);
				}
			}
		});
		getMoreMusicDataThread.start();
	}

	/**
	 * Shows progressBar_Loading while the current-song cover is loading and hides it on failure,
	 * completion or cancel. Each callback is moved to the UI thread.
	 */
	private ImageLoadingListener mLoadImageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressBar_Loading != null && !progressBar_Loading.isShown()) {
						progressBar_Loading.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressBar_Loading != null) {
						progressBar_Loading.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressBar_Loading != null) {
						progressBar_Loading.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressBar_Loading != null) {
						progressBar_Loading.setVisibility(View.GONE);
					}
				}
			});
		}
	};

	/**
	 * Same pattern for the gallery spinner, attached to thumbnail loads.
	 */
	private ImageLoadingListener mSlideThumbnailListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSlideThumbnailLoadingBar != null && !mSlideThumbnailLoadingBar.isShown()) {
						mSlideThumbnailLoadingBar.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSlideThumbnailLoadingBar != null) {
						mSlideThumbnailLoadingBar.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSlideThumbnailLoadingBar != null) {
						mSlideThumbnailLoadingBar.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSlideThumbnailLoadingBar != null) {
						mSlideThumbnailLoadingBar.setVisibility(View.GONE);
					}
				}
			});
		}
	};

	/**
	 * Tapping an item plays it through actionPlaybackAudio. The list type given to the constructor
	 * is what getListType reports to the view.
	 */
	class SongListOnClickListener implements ContentListOnClickListener{
		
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

	  /**
	   * Binds freshly loaded lists to their page. Each list case first checks that the flipper
	   * still shows the matching page (and list view), because the user may have switched pages
	   * while the thread ran. After the switch, every message also runs reSet and removes the
	   * loading overlay.
	   */
	  private Handler uiInfoUpdataHandler = new Handler ()
	  {
	        @Override
	        public void handleMessage(Message msg) 
	        {
	            if (Looper.myLooper() == Looper.getMainLooper()) 
	            {
	                switch(msg.what) 
	                {
	                	case 1:
	                		 init();
	                		break;
	                	
	                	// random thumbnails
	                	case 2:
                            // The gallery is cleared and rebuilt from mRandomList on each message
                            // 2, and its spinner is hidden here.
                            mSlideThumbGallery.reset();
                            if(mRandomList!=null){
                            	mThumbListAdapter = new SpotlightThumbnailListAdapter(MainMenu.this, CommonResource.rowsToAudioEntryList(mRandomList), null);
                            	mSlideThumbGallery.setAdapter(MainMenu.this, mThumbListAdapter);
                            	mSlideThumbGallery.setTextViewSlaveItemVisibility(View.GONE);
                            	// the thumbnails show their own loading (SpotlightThumbnailListAdapter)
                            	mSlideThumbnailLoadingBar.setVisibility(View.GONE);
                            }
	                		break;

	                	// songs
	                	case 3:    		
	                		// If the user left the songs page meanwhile, the data stays in
	                		// mSongList and no view is bound.
	                		if (mMainMenuContent.getCurrentView().getId()== R.id.include_mainmenu_songs)
	                		{					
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
	                		// Binding happens only while the inner flipper shows the album list,
	                		// not a detail page.
	                		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_albums)
	                		{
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
	                		// Folder pages page through loadMoreFolderHandler instead of the music
	                		// handler.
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
	                			// List type 6 tells the view and SongListOnClickListener that
	                			// these are recently added songs.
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
		            			// Type 7 marks the favorites list.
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
			            			// Building PlayListItemOnClickListener also sets
			            			// mSpecificListType to 8.
			            			mCurrentViewContentInterface.update(MainMenu.this, mSongList, new PlayListItemOnClickListener(8), new ItemSlaveMenuButtonOnClickListener());
			            			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
	                			}		            				
		            		}
	                		
	                		break;
	                	
	                	// shared playlists
	                	case 12:
				            		// Same as message 11, but for the shared playlists, with an
				            		// extra permission notice.
				            		if (mMainMenuContent.getCurrentView().getId() ==  R.id.include_mainmenu_share_playlist)
				            		{
				            			ViewFlipper context = ((ViewFlipper)mMainMenuContent.getCurrentView());
				            			if(context.getCurrentView().getId() == R.id.include_mainmenu_playlist_list)
				            			{
				            				if(mCurrentViewContentInterface != null)
				            				{
				            					mCurrentViewContentInterface.contentInterfaceFinalize();
				            				}
				            				// The cast assumes the shared-playlist list view is a
				            				// MainMenuPlaylist.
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
	                		// Precondition: the service is bound, since it is used without a null
	                		// check.
	                		int currentPosition = mAudioPlayerService.getCurrentPosition();	                		
	                		setCurrentPosition(currentPosition);
	                		break;

	                	case 17:
                    	    init();
	                		break;

	                	// playlist detail
	                	case 19:

	                		// Casts the current page to ViewFlipper, so this message is only valid
	                		// while a playlist or other flipper page is shown.
	                		if(((ViewFlipper)mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_playlist_detail)
	                		{
	                			mCurrentViewContentInterface = getContentInterface(mMainMenuContent);	 
	        	            	mCurrentViewContentInterface.update(MainMenu.this, mSongList, new SongListOnClickListener(mSpecificListType), new ItemSlaveMenuButtonOnClickListener());	        	            	
	        	            	mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreSpecificListDataHandler);
	                		}	                		
	                		break;

	                	// shared playlists without the permission check
	                	case 20:
	                		// Like message 12 without the permission-text step; it is left to the
	                		// page's own state.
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
	                		
	                	// Deliberately empty: the slave-menu actions send 21 only to get the
	                	// trailing reSet and overlay removal.
	                	case 21:
	                		break;

	                	// Unknown codes, such as 17 from resultHandler, refresh the player bar.
	                	default:
	                		init();
	                		break;
	                }
	                
	                // Ends edit mode after each update, so a list that was just rebound never
	                // stays in edit mode.
	                reSet();
	                
	                DebugLog.log("sendEmptyMessage(PROGRESS_DIALOG_DISMISS)");
	    			ProgressDialog.sendEmptyMessage(2);  
	            }
	        }
	  };     
	  
	  /**
	   * Receives messages from the sleep manager; message 1 pauses playback and assumes the
	   * service is bound.
	   */
	  private Handler sleepHandlerMessage = new Handler ()
	      {
	            @Override
	            public void handleMessage(Message msg) 
	            {
	                if (Looper.myLooper() == Looper.getMainLooper()) 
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
	  	  
	  /**
	   * Paging protocol for music lists. Message 3 comes from a view asking for more (arg1 holds
	   * the list type, and 0 means songs). Message 1 carries the fetched rows. Message 2 reports
	   * an error. Each of messages 1 and 2 clears the busy flag.
	   */
	  private Handler loadMoreMusicDataHandler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
					// An empty or null page appends nothing, but the view is still told that
					// loading finished.
					case 1:
						ArrayList<HashMap<String, Object>> moreList = (ArrayList<HashMap<String, Object>>) msg.obj;					
						if(moreList != null && moreList.size() > 0 && mCurrentViewContentInterface != null)
						{
							mCurrentViewContentInterface.addMoreData(moreList);
							mSongList.addAll(moreList);
						}
						DebugToast.show(MainMenu.this, "list count = " + mSongList.size(), Toast.LENGTH_LONG);
						// Reached for every page result, empty or not; it expects a bound content
						// interface.
						mCurrentViewContentInterface.notifyLoadMoreDataCompleted();
						isLoadMoreDataLoading = false;
						break;
					case 2:
						Toast.makeText(MainMenu.this, R.string.str_load_more_error, Toast.LENGTH_SHORT).show();
						isLoadMoreDataLoading = false;
						break;
					// A request arriving while a fetch is running is dropped, not queued.
					case 3:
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
		
		/**
		 * Same protocol for detail pages; a request fetches with the stored mSpecificListType
		 * instead of arg1.
		 */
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
							getMoreSpecificListData(mSpecificListType);
						}
						break;
					default:
							break;
				
				}
			}
		
		};
		
		/**
		 * Same protocol for folder pages, guarded by isLoadMoreFolderLoading.
		 */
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
	
		/**
		 * Receives results of the CommonResource actions. 4 and 18 refresh the player bar; 12 and
		 * 24 replace mSongList with msg.obj and rebind the playlist (arg1 8 or 9) or detail page;
		 * 22 does the same for favorites only while that page is shown; 26 and 27 show toasts.
		 * Only 29 to 32 reach the popup refresh after the switch; every other case returns early.
		 */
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
		                    	// Routed through message 17, which uiInfoUpdataHandler handles as
		                    	// a refresh, followed by reSet and overlay removal.
		                    	case 4:
		                    		uiInfoUpdataHandler.sendEmptyMessage(17);   
		            	            return;
		            	            
		                    	case 12:
		                    		
		                    		ArrayList<HashMap<String, Object>> list_personal = (ArrayList<HashMap<String, Object>>)msg.obj;
		                    		
		            	            if (list_personal != null)
		            	            {            	                        	            	 
		            	            	mSongList.clear();
		            	            	mSongList.addAll(list_personal);
		            	            }
		            	            
		            	            // arg1 carries the playlist list type: 8 rebinds the personal
		            	            // page and 9 the shared page.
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
		            	            
		            	        // The favorites page is rebound only if it is still on screen;
		            	        // otherwise the result is dropped.
		            	        case 22:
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

		            	        // 29 and 30 refresh the output-device popup twice, first with
		            	        // "Selected output device" and then with "DLNA&Airplay" after the
		            	        // switch.
		            	        case 29:
		            	        case 30:
		            	        	CommonResource.updateDeviceOutputPopupWindows(CommonResource.getDeviceOutputPopupItems(),
		            	        			"Selected output device", true);
		            	        	break;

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

	/**
	 * Change Menu list button functionality based upon current view
	 * @param turnOn 
	 */
	private void editModeStatusChange(boolean turnOn)
	{
		// Turning edit mode on hides the player bar and makes the left button select-all. Turning
		// it off restores the left button by page. A flipper page gets its back button back only
		// while a detail view is shown; on its list view the left button is left untouched. Any
		// other page shows the side-bar button when mSongLinkedList is empty and a back button
		// otherwise.
		if(mCurrentViewContentInterface != null)
			mCurrentViewContentInterface.setEditModeTurnOn(turnOn);
		
		// mSelectAll starts false on each entry into edit mode, matching the "off" icon set below.
		if(turnOn) //EDIT MODE ON
		{
			mSelectAll = false;
			
			//ENABLE SELECT ALL BUTTON
			
			//hide play control
			mMainMenuPlayCtrl.setVisibility(View.GONE);
				
			// The select-all listener replaces whatever left-button listener was set; turning edit
			// mode off sets one again.
			titlebar.setLeftBtnImg(this, R.drawable.navi_ico_select_all_off);
			titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnSelectAllOnClickListener());
			
		}
		else //EDIT MODE OFF
		{
			
			//DISABLE SELECT ALL //ENABLE SIDE MENU
		
			if((mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_albums)|| 
					(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_artist)||
						(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_genre) ||
							(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_personal_playlist) ||
								(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_share_playlist) )
			{
				//ENABLE BACK BUTTONS on detail views only
				if(((ViewFlipper)mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_albumatrist_detail ||
						((ViewFlipper)mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_genre_detail||
							((ViewFlipper)mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_playlist_detail)
				{
					//show player control
					mMainMenuPlayCtrl.setVisibility(View.VISIBLE);
					titlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
					titlebar.setLeftBtnOnClickListener(mTitlebarLeftBtnViewFlipperBackListener);
				}
			}
			
			
			else
			{	
				//show player control
				mMainMenuPlayCtrl.setVisibility(View.VISIBLE);
				
				// An empty stack means the user is at the top of the page, so the left button
				// opens the side bar.
				if( mSongLinkedList.size()==0)
				{
					titlebar.setLeftBtnImg(this, R.drawable.navi_ico_side_bar);
					titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView, menuList));
				}
				else
				{
					titlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
					// addTo false: the current list is copied but not pushed, so the stack depth
					// does not change.
					titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnBackOnClickListener(mSongList, false));					
				}
							
			}
		}
	}

	/**
	 * Switches current output mode to NAS Streaming
	 */
	private void outputModeChangeToStreaming()
	{		
		// Switches the service to output mode 1 with the stored device info and updates the icon;
		// nothing happens while the service is unbound.
		if(mAudioPlayerService != null)
		{
			mAudioPlayerService.switchOutputMode(1, CommonResource.getOutputDeviceInfo());
			outputModeIconChange(1);
			CommonResource.initDeviceOutputPopupWindow(MainMenu.this);
		}
	}
	
	/**
	 * menuOut false scrolls to x = 0, which reveals the side bar; true scrolls to the menu width,
	 * which shows the body. openSideBar passes the old false value and closeSideBar passes true.
	 */
	private void mainMenuScrolling(HorizontalScrollView scrollView, View menu, boolean menuOut) 
	{
		int menuWidth = menu.getMeasuredWidth();
		menu.setVisibility(View.VISIBLE);
		if (!menuOut) 
		{
			int left = 0;
			scrollView.scrollTo(left, 0);
		} 
		else 
		{
			int left = menuWidth;
			scrollView.scrollTo(left, 0);
		}
	}

	/**
	 * Builds one row per side-bar entry (15 or 14, chosen by the version check) from the icon and
	 * label tables. The click listener maps a position back to its icon to choose the action.
	 */
	private void initSideBarList()
	{
		sidebarList = (ListView) menuList.findViewById(R.id.listView_mainmenu_commonlist);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		int sidebarPicsLength;
		// Must agree with getSidebarPicsType and getSidebarTypeStringID, which repeat the same
		// check for each position.
		if(mMusicStationAPI != null &&  CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1)
			sidebarPicsLength = sideBarPicsNew.length;
		else
			sidebarPicsLength = sideBarPics.length;
		
		for (int i = 0; i < sidebarPicsLength; i++) 
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("pic", getSidebarPicsType(i));
			item.put("itemType", getResources().getString(getSidebarTypeStringID(i)));
			list.add(item);
		}
		adapter = new SidebarListAdapter(this, list, 
				R.layout.widget_listitem_menulist, new String[] { "pic", "itemType" },
				new int[] { R.id.imageView_sidebar_icon, R.id.textView_sidebar_type });

		sidebarList.setAdapter(adapter);
		sidebarList.setOnItemClickListener(new SideBarListItemClickListener());
	}
	
	/**
	 * SimpleAdapter subclass for the side bar. getView also calls getSidebarPicsType but ignores
	 * the result.
	 */
	class SidebarListAdapter extends SimpleAdapter
	{
		public SidebarListAdapter(Context context,List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);
			getSidebarPicsType(position);

			return v;
		}

		/**
		 * Returning false makes the ListView ask isEnabled for each row.
		 */
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Returns true for each position; the shared-playlist check has an empty body, so it
		 * changes nothing.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			int picsType = getSidebarPicsType(position);
			
			// Every item stays enabled, also the shared playlist without manager rights
			if( mMusicStationAPI!=null && picsType == R.drawable.sidebar_ico_share_playlist
					&& !mMusicStationAPI.canPublicPlaylistManager())
			{
			}
			return true;
		}


	}
	
	/**
	 * Maps a side-bar position to its icon id, or 0 for a negative position. sideBarPics is
	 * indexed first in both modes, so the position must be below 15 even when the 14-entry table
	 * is used.
	 */
	private int getSidebarPicsType(int position)
	{
		int getType=0;
		if(position < 0)
			return getType;
		
		getType = sideBarPics[position];
		
		// The version check runs again on each call, which may query the server.
		if( mMusicStationAPI!=null &&  CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1)
		{
			getType = sideBarPicsNew[position];
		}
		return getType;
	}
	
	/**
	 * Label lookup with the same position rules as getSidebarPicsType.
	 */
	private int getSidebarTypeStringID(int position)
	{
		int getID=0;
		if(position < 0)
			return getID;
		getID = sideBarTypeString[position];
		
		if( mMusicStationAPI!=null &&  CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1)
		{
			getID = sideBarTypeStringNew[position];
		}
		return getID;
	}
	
	/**
	 * Returns to child 0 (home). The current list view is finalized, and the title and left button
	 * are reset.
	 */
	private void gotoHomePage()
	{
		if (mCurrentViewContentInterface != null)
		{
			DebugLog.log("contentInterfaceFinalize()");
			mCurrentViewContentInterface.contentInterfaceFinalize();
		}

		if (titlebar != null)
		{

			titlebar.setTitleIMG(R.drawable.navi_logo);

			titlebar.setLeftBtnImg(this, R.drawable.navi_ico_side_bar);
			titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView, menuList));

			checkTitleBarRightBtnAudioOutputMode();
			
		}
		if(mMainMenuContent != null )
			mMainMenuContent.setDisplayedChild(0);
		
		// reSet runs last, and its left-button choice (side bar or back, from mSongLinkedList)
		// overrides the side-bar button set above.
		reSet();
	}
	/**
	 * Sets the right-button icon for render mode 0 to 3. Any other mode keeps the previous image,
	 * but the button is still made visible.
	 */
	private void checkTitleBarRightBtnAudioOutputMode()
	{
		if(CommonResource.getRenderDeviceOutputMode() == 0)
		{
			titlebar.setRightBtnImg(MainMenu.this, R.drawable.btn_streaming_multiroom);
		}
		else if(CommonResource.getRenderDeviceOutputMode() == 1)
		{
			titlebar.setRightBtnImg(MainMenu.this, R.drawable.btn_nas_output__multiroom);
		}
		else if(CommonResource.getRenderDeviceOutputMode() == 2)
		{
			titlebar.setRightBtnImg(MainMenu.this, R.drawable.btn_dlna_multiroom);
		}
		else if(CommonResource.getRenderDeviceOutputMode() == 3)
		{
			titlebar.setRightBtnImg(MainMenu.this, R.drawable.btn_qairplay_multiroom);
		}
		
		titlebar.setRightBtnVisibility(View.VISIBLE);
	}
	
	/** 
	 * Creates the logout, error, time up and permission dialogs by id
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// A finishing activity gets null, so no dialog is built. Ids 1 and 8 are logout
		// confirmations; 2 to 5 are load failures from getAudioList; 7 is a timer notice; 9 is an
		// output device error; 10 is a permission denial.
		Dialog dialog = null;
		
		if(this.isFinishing())
			return dialog;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DebugLog.log("onCreateDialog(int id) = " + id);
		switch(id)
		{
		case 1:
			builder.setMessage(getResources().getString(R.string.str_logout, 
					(String) LoginServerInfo.readLoginServerInfo(MainMenu.this).get("name")))
					.setCancelable(false)
					.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Precondition: the download service is bound, since it is used
							// without a null check.
							mDownloadService.removeAllTasks();
							LoginServerInfo.resetLoginServerInfo(MainMenu.this);
							
							Intent intent = new Intent();
							// With FLAG_ACTIVITY_CLEAR_TOP, an existing ServerLogin in the task is
							// brought forward and the activities above it are finished; finish()
							// also closes this one.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						
							intent.setClass(MainMenu.this, ServerLogin.class);
							MainMenu.this.startActivity(intent);
							MainMenu.this.finish();
						}
					})
					.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
	       	break;
		// Same actions as id 1; only the message differs, warning that downloads are still
		// running.
		case 8:
			builder.setMessage(getResources().getString(R.string.str_downloading_in_progress_confirm, 
					(String) LoginServerInfo.readLoginServerInfo(MainMenu.this).get("name")))
					.setCancelable(false)
					.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							mDownloadService.removeAllTasks();
							LoginServerInfo.resetLoginServerInfo(MainMenu.this);
							
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						
							intent.setClass(MainMenu.this, ServerLogin.class);
							MainMenu.this.startActivity(intent);
							MainMenu.this.finish();
						}
					})
					.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
	       	break;
		// Failure notices for getAudioList types 1 to 4 map to ids 2 to 5; OK only closes the
		// dialog.
		case 2:
			builder.setTitle(R.string.str_get_random_song_failed)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			dialog = builder.create();
	        break;
		case 4:
			builder.setTitle(R.string.str_get_random_LIST_failed)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			
			dialog = builder.create();
	        break;
		case 3:
			builder.setTitle(R.string.str_get_my_favorite_failed)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			
			dialog = builder.create();
	        break;
		case 5:
			builder.setTitle(R.string.str_get_recently_uploaded_failed)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			dialog = builder.create();
	        break;
		
		case 7:
			builder.setTitle("Time Up")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});
			dialog = builder.create();
	        break;       
		
		// Retry switches to NAS streaming. Cancel first shows the default cover, switches, and
		// then reloads the current song's cover.
		case 9:
			builder.setTitle(getResources().getString(R.string.str_device_error))
			.setMessage(getResources().getString(R.string.str_device_error_info))
			.setCancelable(false)
			.setPositiveButton(R.string.str_retry, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					outputModeChangeToStreaming();
				}
			})
			.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
								
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						setLocalAudioCover();
						outputModeChangeToStreaming();	
						setCurrentSongAudioCover();						
					}
			});
			dialog = builder.create();
	       	break;
		case 10:
			builder.setTitle(getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() 
			{
							
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			
			dialog = builder.create();
	        break;       			
		}
		
		return dialog;
	}
	
	/**
	 * Toggles the side bar from the activity-wide mMenuOut; the stored scroll view and menu are
	 * not read in onClick.
	 */
	class TitlebarLeftBtnOnClickListener implements View.OnClickListener
	{
		boolean menuOut = false;
		HorizontalScrollView scrollView;
		View menulist;

		public TitlebarLeftBtnOnClickListener(HorizontalScrollView scrollView, 
				View menulist)
		{
			this.scrollView = scrollView;
			this.menulist = menulist;
		}

		@Override
		public void onClick(View v)
		{
			if (mMenuOut == false)
				openSideBar();
			else
				closeSideBar();
		}
	}
	
	/**
	 * Flips select-all on the current list view and updates the icon. It does nothing when no list
	 * view is bound.
	 */
	class TitlebarLeftBtnSelectAllOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{    
			if(mCurrentViewContentInterface != null)
		    {
				mSelectAll = !mSelectAll;
				mCurrentViewContentInterface.setSelectAll(mSelectAll);
				
				if(mSelectAll)
				{
					titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_select_all_on);
				}
				else
				{
					titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_select_all_off);
				}
				
		    }
		}
	}
	
	/**
	 * Home-page shortcut: shows the overlay, then 50 ms later starts a thread that fetches the
	 * list for type (1 random songs with mode 4 and 20 rows, 2 favorites, 3 random playlist songs,
	 * 4 recently uploaded page). On success with rows, the queue is replaced and its first entry
	 * plays. On failure or an empty list, dialog type + 1 is shown.
	 */
	private void getAudioList(int type)
	{
		ProgressDialog.sendEmptyMessage(1);

		Runnable r = new Runnable()
		{	
			@Override
			public void run()
			{
				new Thread(new Runnable(){
					@Override
					public void run()
					{
						ArrayList<HashMap<String, Object>> audioList = new ArrayList<HashMap<String, Object>>();
						int result = -1;
						// type is read inside nested anonymous classes, so it must stay
						// effectively final.
						if(type==1)
						{
							DebugLog.log("audioList : " + audioList);
							result = mMusicStationAPI.getRandomList(audioList, 4, 20);
						}
						else if(type==2)
							result = mMusicStationAPI.getMyFavorite(audioList);
						else if(type==3)
							result = mMusicStationAPI.getRandomPlayistSongs(audioList);
						else if(type==4)
							{
								result = mMusicStationAPI.getMusicList(audioList, 6,mPageSize,mCurrentPage);
							}
						// Both conditions are needed: a 0 result with no rows counts as failure.
						if (result == 0 && audioList.size()>0)
						{
							if(mAudioPlayerService != null)
							{
								mAudioPlayerService.clearPlaylist();
								mAudioPlayerService.enqueue(CommonResource.rowsToAudioEntryList(audioList), 2);
								// get(0) relies on enqueue having put at least the fetched rows
								// into the queue.
								mAudioPlayerService.play(mAudioPlayerService.getQueue().get(0));
							}
							
							uiInfoUpdataHandler.sendEmptyMessage(1);
						}
						else
						{
							// Message 1 on success leads to init and the overlay removal; on
							// failure the overlay is removed directly before the dialog opens.
							DebugLog.log("Get audio list failed");
							MainMenu.this.runOnUiThread(new Runnable(){
								@Override
								public void run()
								{
									ProgressDialog.sendEmptyMessage(2);
									DebugLog.log("showDialog type = " + type);
									if(type==1)
										showDialog(2);
									else if(type==2)
										showDialog(3);
									else if(type==3)
										showDialog(4);
									else if(type==4)
										showDialog(5);
								}
							});
						}
					}
				}).start();
			}
		};
		handler.postDelayed(r, 50L);
	}
	
	
	
	/**
	 * Key releases while no loading overlay is attached stop the fetch threads first; this applies
	 * to every key, not only back. For back, the order is: leave an open album, artist, genre or
	 * playlist detail; pop a folder level; close the side bar; return to home; on home, confirm or
	 * exit.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// While the overlay is attached, back only stops the threads and removes it; other keys go
		// to the default handling.
		if (!progressDialogIsShowing())
		{
			stopAction();
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				// viewTitlebarLeftBtnViewFlipperBack non-null means a detail view was opened on
				// one of these pages.
				if (((mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_albums)|| 
						(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_artist) ||
							(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_genre)||
								(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_personal_playlist) ||
									(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_share_playlist))
						&& viewTitlebarLeftBtnViewFlipperBack != null)
				{
					if(mEditModeTurnOn)
					{
						// Clicking the right button while on a non-home page toggles edit mode off
						// through TitlebarRightBtnOnClickListener.
						titlebar.getRightBtn().performClick();
					}
					mCurrentViewContentInterface.contentInterfaceFinalize();
					
					((ViewFlipper)viewTitlebarLeftBtnViewFlipperBack).showPrevious();
					
					
					//Restore the previous song list
					//when flipper returns to the previous view
					if(mSongLinkedList.size()>0)
					{
						mSongList.clear();
						// Inserting at index size() right after clear() is index 0, so this is a
						// plain copy of the saved list.
						mSongList.addAll(mSongList.size(),mSongLinkedList.getLast());
						mSongLinkedList.removeLast();
					}
					mCurrentViewContentInterface = getContentInterface(mMainMenuContent);
					
					titlebar.setLeftBtnImg(this, R.drawable.navi_ico_side_bar);
					titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView, menuList));
					titlebar.setRightBtnVisibility(View.INVISIBLE);
					
					viewTitlebarLeftBtnViewFlipperBack = null;
					
					reSet();
					
					return true;
				}
				
				
				else if (mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_folder
						&& mSongLinkedList.size() > 0)
				{
					// Pops one folder level and rebinds the folder view with the restored rows.
					if (mSongLinkedList.size() > 0)
					{
						mSongList.clear();
						mSongList.addAll(mSongList.size(), mSongLinkedList.getLast());
						mSongLinkedList.removeLast();
						getContentInterface(mMainMenuContent).update(MainMenu.this, mSongList, new FolderListItemOnClickListener(),
								new ItemSlaveMenuButtonOnClickListener());
						reSet();
					}
					
					if (mSongLinkedList.size() == 0)
					{
						titlebar.setLeftBtnImg(this, R.drawable.navi_ico_side_bar);
						titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView, menuList));
					}
					
					return true;
				}
				else if (mMenuOut)
				{
					closeSideBar();
					return true;
				}
				else if (mMainMenuContent.getCurrentView().getId() != R.id.include_mainmenu_homepage)
				{
					// After returning home, the event is still consumed by the final return true.
					gotoHomePage();
				}
				else
				{
					// Exit asks for confirmation (dialog 8) only while the download service
					// reports unfinished files.
					if (mDownloadService != null && mDownloadService.getFileIncompleteCount() > 0)
						showDialog(8);
					else
					{
						exitMainMenuActivity();
                        
					}
					return true;
				}
				
				return true;
			}
		}
		else
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				stopAction();
				ProgressDialog.sendEmptyMessage(2);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Code 1 with RESULT_OK means a playlist was edited, so the overlay is shown and the personal
	 * playlists are reloaded 500 ms later.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		if(requestCode == 1)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				ProgressDialog.sendEmptyMessage(1);
				handler.postDelayed(getPersonalPlayListRunnable, 500);
			}
		}
	}

	/**
	 * Swaps the icon next to each home shortcut to its pressed image on touch down and back on up
	 * or any move. Returning false keeps the click listeners working.
	 */
	private void setButtonsOnTouchListener()
	{
		ImageButton imgBtnRandom101 = (ImageButton) menuBody.findViewById(R.id.imageButton_random101);
		imgBtnRandom101.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					((ImageView) menuBody.findViewById(R.id.imageView_RandomSong)).setImageResource(R.drawable.home_ico_101_pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					((ImageView) menuBody.findViewById(R.id.imageView_RandomSong)).setImageResource(R.drawable.home_ico_101);
					break;
				}
				return false;
			}
		});

		ImageButton imgBtnMyFavorite = (ImageButton) menuBody.findViewById(R.id.imageButton_myfavorite);
		imgBtnMyFavorite.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					((ImageView) menuBody.findViewById(R.id.imageView_MyFavorite)).setImageResource(R.drawable.home_ico_favorite_pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					((ImageView) menuBody.findViewById(R.id.imageView_MyFavorite)).setImageResource(R.drawable.home_ico_favorite);
					break;
				}
				return false;
			}
		});

		ImageButton imgBtnRandomList = (ImageButton) menuBody.findViewById(R.id.imageButton_randomlist);
		imgBtnRandomList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					((ImageView) menuBody.findViewById(R.id.imageView_RandomList)).setImageResource(R.drawable.home_ico_random_list_pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					((ImageView) menuBody.findViewById(R.id.imageView_RandomList)).setImageResource(R.drawable.home_ico_random_list);
					break;
				}
				return false;
			}
		});

		ImageButton imgBtnRecentlyUploaded = (ImageButton) menuBody.findViewById(R.id.imageButton_recentlyUploaded);
		imgBtnRecentlyUploaded.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					((ImageView) menuBody.findViewById(R.id.imageView_Recently)).setImageResource(R.drawable.home_ico_recently_pressed);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					((ImageView) menuBody.findViewById(R.id.imageView_Recently)).setImageResource(R.drawable.home_ico_recently);
					break;
				}
				return false;
			}
		});
	}

	/**
	 * With a current file, its cover URI is built through getImagePathUri(..., false) and loaded
	 * asynchronously with mLoadImageListener; without one, the default thumbnail is shown.
	 */
	private void setCurrentSongAudioCover()
	{
		if (mAudioPlayerService != null && mAudioPlayerService.getCurrentFile() != null)
		{
			// Remote file on NAS
			DebugLog.log("setRemoteAudioCoverAsync().execute()");

			// The loader caches in memory and on disc under the image's URL.
			String strImageLink =  mMusicStationAPI.getImagePathUri(mAudioPlayerService.getCurrentFile().getImagePath(), false);
			mImageLoader.displayImage(strImageLink ,
					imageViewCurrentPlayAlbumThumb, mImageOptions, mLoadImageListener);

		}
		else
		{
			DebugLog.log("setLocalAudioCover()");
			setLocalAudioCover();
		}
	}


	/**
	 * Shows the default song thumbnail as the current cover.
	 */
	private void setLocalAudioCover()
	{

		// CENTER_CROP fills the view and crops the excess, so the default image matches the size
		// of loaded covers.
		Drawable pic = getResources().getDrawable(R.drawable.thumbnail_view_song);
		imageViewCurrentPlayAlbumThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageViewCurrentPlayAlbumThumb.setImageDrawable(pic);
	}

	/**
	 * Starts a new polling thread only when none exists or the last one has ended. Example:
	 * pausing and resuming within a second finds the old thread still asleep, so none is started;
	 * when the old one wakes, it sees the flag true again and keeps running.
	 */
	private void startPlayProgressUpdate()
	{
		if (mUpdateProgressThread == null || mUpdateProgressThread.isAlive() == false)
		{
			mUpdateProgressThread = new Thread(updateProgressRunnable);
			mUpdateProgressThread.start();
		}
	}

	/**
	 * Refreshes the player bar from the service, or shows placeholders when it is not bound. It
	 * also re-attaches the listeners that onPause removed, reloads the cover, makes sure the
	 * polling thread runs, ends edit mode and syncs the output icon.
	 */
	protected void init()
	{
		if (mAudioPlayerService != null)
		{
			// An empty title falls back to the file name, and if that is empty too, the generic
			// title string is used.
			textViewPlayCtrlAlbum.setText(
					(mAudioPlayerService.getTitleName().equals("")) ?
							mAudioPlayerService.getFileName():
								mAudioPlayerService.getTitleName());
			textViewPlayCtrlArtist.setText(mAudioPlayerService.getArtistName());
			if (textViewPlayCtrlAlbum.getText().equals(""))
			{
				textViewPlayCtrlAlbum.setText(R.string.str_title);
			}

			// An empty artist shows "unknown" next to a real title, or the generic artist string
			// when the title is itself the placeholder.
			if (textViewPlayCtrlArtist.getText().equals(""))
			{
				if (!textViewPlayCtrlAlbum.getText().equals(getString(R.string.str_title)))
				{
					textViewPlayCtrlArtist.setText(R.string.str_unknown);
				}
				else
				{
					textViewPlayCtrlArtist.setText(R.string.str_artist);
				}

			}

			DebugLog.log("init()audio duration: " + mAudioPlayerService.getDuration());

			mAudioPlayerService.setOnPlayerStatusChangeListener(mAudioPlayerStatusListener);
			mAudioPlayerService.setOnAudioErrorListener(mAudioErrorListener);

			// status 1: playing
			if (mAudioPlayerService.getCurrentPlayerStatus() == 1)
			{
				imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause);
			}
			else
			{
				imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
			}

			// The favorite icon follows the service's flag for the current song.
			if (mAudioPlayerService.isFavorite())
			{
				imageViewPlayCtrlMyFavorite.setBackgroundResource(R.drawable.btn_add_favor_largre_pressed);
			}
			else
			{
				imageViewPlayCtrlMyFavorite.setBackgroundResource(R.drawable.btn_add_favor_largre);
			}

			// With no current file, the time resets to "00:00" and the bar to 0; otherwise the
			// polling thread fills them in.
			if (mAudioPlayerService.getCurrentFile() == null)
			{
				textViewPlayCtrlDuration.setText("00:00");
				progressBar.setProgress(0);
			}

		}
		else
		{
			textViewPlayCtrlAlbum.setText(getResources().getString(R.string.str_title));
			textViewPlayCtrlArtist.setText(getResources().getString(R.string.str_artist));
			textViewPlayCtrlDuration.setText("00:00");
			progressBar.setProgress(0);
			imageViewPlayCtrlMyFavorite.setBackgroundResource(R.drawable.btn_add_favor_largre);
		}

		setCurrentSongAudioCover();

		startPlayProgressUpdate();

		reSet();
		CommonResource.checkDeviceOutputPopupWindow(MainMenu.this);
		outputModeIconChange(CommonResource.getRenderDeviceOutputMode());
	}



	/**
	 * Resets the player bar to placeholders. With a non-zero output mode, the service is reset and
	 * the cover reload is left to the polling thread through the one-shot flag; with mode 0, init
	 * refreshes at once.
	 */
	public void playerInitDefaultInfo()
	{
		textViewPlayCtrlAlbum.setText(getResources().getString(R.string.str_title));
		textViewPlayCtrlArtist.setText(getResources().getString(R.string.str_artist));

		textViewPlayCtrlDuration.setText("00:00");
		progressBar.setProgress(0);
		imageViewPlayCtrlMyFavorite.setBackgroundResource(R.drawable.btn_add_favor_largre);
		setLocalAudioCover();

		if (mAudioPlayerService != null)
		{
			progressBar_Loading.setVisibility(View.VISIBLE);

			// output mode 0: no external output device
			if (mAudioPlayerService.getOutputMode() != 0)
			{
				mAudioPlayerService.reset();
				mOutputDeviceChangeResetAudioThumb = true;
			}
			else
			{
				init();
			}

		}
	}

	/**
	 * Clears the bar and resets the service before a thumbnail-gallery playback. The play button
	 * stays disabled until a status of 1 or 5 enables it again.
	 */
	private void resetAudioController()
	{
		textViewPlayCtrlAlbum.setText(getResources().getString(R.string.str_title));
		textViewPlayCtrlArtist.setText(getResources().getString(R.string.str_artist));
		textViewPlayCtrlDuration.setText("00:00");
		progressBar.setProgress(0);

		setLocalAudioCover();

		if (mAudioPlayerService != null)
		{
			mAudioPlayerService.reset();
		}

		if (progressBar_Loading != null)
		{
			if (!progressBar_Loading.isShown())
			{
				progressBar_Loading.setVisibility(View.VISIBLE);
			}
		}

		imageButtonPlayCtrl.setEnabled(false);
	}



	/**
	 * Leaves edit mode and lets editModeStatusChange restore the title-bar buttons for the current
	 * page.
	 */
	private void reSet()
	{
		mEditModeTurnOn = false;
		editModeStatusChange(mEditModeTurnOn);
	}

	/**
	 * Interrupts each fetch thread that has been started and waits for it up to 10 x 100 ms, which
	 * can block the calling thread for up to about 3 s in all. The busy flags are cleared whether
	 * or not the threads have ended.
	 */
	private void stopAction()
	{
		int i;
		if(getMoreFoldersThread!=null)
		{
			getMoreFoldersThread.interrupt();
			for(i=0;i<10;i++)
			{
				if(getMoreFoldersThread.isAlive()==false)
				{
					DebugLog.log("Thread.isAlive() == false");
					break;
				}
				DebugLog.log("Thread.isAlive() == true, i = "+i);
				try{
					Thread.sleep(100);
				}catch (InterruptedException e) {
					DebugLog.log(e);
				}
			}
		}
		isLoadMoreFolderLoading=false;

		if(getMoreMusicDataThread!=null)
		{
			getMoreMusicDataThread.interrupt();
			for(i=0;i<10;i++)
			{
				if(getMoreMusicDataThread.isAlive()==false)
				{
					DebugLog.log("Thread.isAlive() == false");
					break;
				}
				DebugLog.log("Thread.isAlive() == true, i = "+i);
				try{
					Thread.sleep(100);
				}catch (InterruptedException e) {
					DebugLog.log(e);
				}
			}
		}
		isLoadMoreDataLoading=false;

		if(getMusicListThread!=null)
		{
			getMusicListThread.interrupt();
			for(i=0;i<10;i++)
			{
				if(getMusicListThread.isAlive()==false)
				{
					DebugLog.log("Thread.isAlive() == false");
					break;
				}
				DebugLog.log("Thread.isAlive() == true, i = "+i);
				try{
					Thread.sleep(100);
				}catch (InterruptedException e) {
					DebugLog.log(e);
				}
			}
		}
	}

	/**
	 * Example: 61000 ms gives 1 minute and 1 second, so the text is "01:01". The bar's max is read
	 * from the service here, so the service must be bound.
	 */
	private void setCurrentPosition(int currentPosition)
	{
		int currentMinutes = (currentPosition / 1000) / 60;
		int currentSeconds = (currentPosition / 1000) % 60;

		progressBar.setProgress(currentPosition);
		progressBar.setMax(mAudioPlayerService.getDuration());

		textViewPlayCtrlDuration.setText(((currentMinutes > 9) ?
				(currentMinutes):
					("0" + currentMinutes)) + ":" +
					((currentSeconds > 9) ?
							(currentSeconds):
								("0" + currentSeconds)));
	}

	/**
	 * Title-bar setup: logo, side-bar button, right button icon for the output mode, and the right
	 * click handler.
	 */
	private void initTitleBar()
	{
		titlebar = (TitleBar) menuBody.findViewById(R.id.include_title_bar);
		titlebar.setTitleIMG(R.drawable.navi_logo);
		titlebar.setLeftBtnVisibility(View.VISIBLE);
		titlebar.setLeftBtnImg(this, R.drawable.navi_ico_side_bar);
		titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView, menuList));
		checkTitleBarRightBtnAudioOutputMode();
		titlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());
	}

	/**
	 * Wires the four home shortcuts, the gallery and the logout button, then schedules the
	 * random-list fetch 50 ms later.
	 */
	private void initContent()
	{
		//Home page 101
		imageButtonRandom101 = (ImageButton) menuBody.findViewById(R.id.imageButton_random101);
		imageButtonRandom101.setOnClickListener( new ImageButtonRandomSongOnClickListener());
		//Home page myfavorite
		imageButtonMyFavorite = (ImageButton) menuBody.findViewById(R.id.imageButton_myfavorite);
		imageButtonMyFavorite.setOnClickListener( new ImageButtonMyFavoriteOnClickListener());
		//Home page randomlist
		imageButtonRandomList = (ImageButton) menuBody.findViewById(R.id.imageButton_randomlist);
		imageButtonRandomList.setOnClickListener( new ImageButtonRandomListOnClickListener());
		//Home page recently uploaded
		imageButtonRecentlyUploaded = (ImageButton) menuBody.findViewById(R.id.imageButton_recentlyUploaded);
		imageButtonRecentlyUploaded.setOnClickListener( new ImageButtonRecentlyUploadedOnClickListener());

		setButtonsOnTouchListener();

		textViewAlbumType = (TextView) menuBody.findViewById(R.id.textView_AlbumType);
		// Alpha 100 of 255 leaves the label background about 40 % opaque.
		textViewAlbumType.getBackground().setAlpha(100);

		//SlideThumbnailGallery on land page
		mSlideThumbGallery =
				(SlideThumbnailGallery) menuBody
				.findViewById(R.id.include_SlideThumbnail);
		mSlideThumbGallery
		.setOnItemClickListener(new SlideThumbnailGalleryOnItemClickListener());
		mSlideThumbnailLoadingBar =
				(ProgressBar) menuBody
				.findViewById(R.id.progressBar_SlideThumbnailLoading);
		mSlideThumbnailLoadingBar.setVisibility(View.GONE);

		//Logout
		mButtonLogout = (Button) menuList
				.findViewById(R.id.button_logout);
		mButtonLogout.setOnClickListener(new LogoutButtonOnClickListener());
		((TextView)menuList.findViewById(R.id.textView_MainMenuServerName)).setSelected(true);
		((TextView)menuList.findViewById(R.id.textView_MainMenuServerName)).setText((mServer!=null)?mServer.getName():"");

		// getRandomListRunnable shows the gallery spinner and starts the fetch thread.
		handler.postDelayed(getRandomListRunnable, 50);
	}

	class ImageButtonRandomSongOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			getAudioList(1);
		}

	}

	class ImageButtonMyFavoriteOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {

			getAudioList(2);
		}

	}

	class ImageButtonRandomListOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			getAudioList(3);
		}

	}

	class ImageButtonRecentlyUploadedOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			getAudioList(4);
		}

	}

	/**
	 * Looks up the player-bar views. The thumbnail and the overlay view above the song info both
	 * open the full player.
	 */
	private void initPlayCtrl()
	{
		imageViewCurrentPlayAlbumThumb = (ImageView) menuBody.findViewById(R.id.imageView_CurrentAlbumImage);
		imageViewCurrentPlayAlbumThumb.setOnClickListener(new ImageViewCurrentPlayAlbumOnClickListener());

		progressBar = (ProgressBar) menuBody.findViewById(R.id.progressBar_currentPlayPos);
		progressBar.setProgress(0);

		textViewPlayCtrlAlbum = (TextView) menuBody.findViewById(R.id.textView_Album);
		textViewPlayCtrlAlbum.setSelected(true);

		textViewPlayCtrlArtist = (TextView) menuBody.findViewById(R.id.textView_Artist);
		textViewPlayCtrlDuration = (TextView) menuBody.findViewById(R.id.textView_Duration);


		imageButtonPlayCtrl = (ImageButton) menuBody.findViewById(R.id.imageButton_playcontrol);
		imageButtonPlayCtrl.setOnTouchListener(playCtrlEvent);


		imageViewPlayCtrlMyFavorite = (ImageView) menuBody.findViewById(R.id.imageView_MyFavorite_Playctrl);
		mMainMenuPlayCtrl = (RelativeLayout) menuBody.findViewById(R.id.relativeLayout_MainMenu_PlayCtrl);
		progressBar_Loading = (ProgressBar) menuBody.findViewById(R.id.progressBar_Loading);
		progressBar_Loading.setVisibility(View.GONE);

		mOverCurrentInfoView = menuBody.findViewById(R.id.view_OverCurrentInfo);
		mOverCurrentInfoView.setOnClickListener(new ImageViewCurrentPlayAlbumOnClickListener());
	}

	/**
	 * Confirms through dialog 8 while downloads are unfinished; otherwise it exits straight to the
	 * login screen.
	 */
	class LogoutButtonOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0) {

			// Ask before leaving while downloads are still running
			if(mDownloadService!=null && mDownloadService.getFileIncompleteCount() > 0)
				MainMenu.this.showDialog(8);
			else
				exitMainMenuActivity();
			return;
		}
	}

	/**
	 * On home, the button opens the output-device popup 30 px to the left of the anchor; on other
	 * pages it toggles edit mode.
	 */
	class TitlebarRightBtnOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_homepage)
			{
				CommonResource.deviceOutputPopupWindowsShowAsDropDown(v, -30, 0);
			}
			else
			{
				mEditModeTurnOn = (mEditModeTurnOn)?false:true;
				editModeStatusChange(mEditModeTurnOn);
			}

		}

	}

	/**
	 * Handles taps on the folder page. A folder is loaded into mSongList on a worker thread and
	 * rebound; a file is played. The overlay stays attached until updateHandler runs.
	 */
	class FolderListItemOnClickListener implements ContentListOnClickListener{
		int listType = 5;		
		
		@Override
		public void actionNotify(final HashMap<String, Object> item, final ContentInfo contentInfo) {
			if(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_folder){
				ProgressDialog.sendEmptyMessage(1);
				// The back listener copies and pushes the current list now, before the thread
				// replaces mSongList with the folder's contents.
				if(item.get("FileType").equals("folder")){
					titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_back);
					titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnBackOnClickListener(mSongList, true));
				}
				
				DebugLog.log("mSongLinkedList size = " + mSongLinkedList.size());
				
				// Created inside actionNotify on the UI thread, so its messages are handled there.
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
						
						ProgressDialog.sendEmptyMessage(2);
						return;
				  }
				};
				
				// The folder id and page 1 are stored first, so later folder paging continues
				// inside this folder.
				mListItemOnClickActionThread = new Thread(new Runnable(){
				 	public void run(){
				 		String linkID = (String) item.get("LinkID");
				 		currentFolderLinkID = linkID;
						mCurrentPage = 1;
				 		
				 		DebugLog.log("linkID = " + linkID);
				 		
				 		if(item.get("FileType").equals("folder")){
					 		updateSongListDetail(listType, linkID);
				 		}
						// For a file no fetch is made; the message only leads to playback on the
						// UI thread.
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
    
	/**
	 * Opens the detail view of an album, artist or genre. Its constructor also records listType in
	 * mSpecificListType, which detail paging and back navigation read.
	 */
	class AlbumeArtistListItemOnClickListener implements ContentListOnClickListener{
		int listType = 2;
		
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
			// Only these three pages use this listener; taps elsewhere are ignored.
			if(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_albums 
					|| mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_artist 
					|| mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_genre){
				
				ProgressDialog.sendEmptyMessage(1);

				((ViewFlipper) mMainMenuContent.getCurrentView()).showNext();
								
				// The listener's constructor pushes a copy of the current list and registers the
				// inner flipper for the back key.
				mTitlebarLeftBtnViewFlipperBackListener = new TitlebarLeftBtnViewFlipperBackOnClickListener((ViewFlipper) mMainMenuContent.getCurrentView(), mSongList, true);				
				titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_back);
				titlebar.setLeftBtnOnClickListener(mTitlebarLeftBtnViewFlipperBackListener);
				titlebar.setRightBtnVisibility(View.VISIBLE);
				
				// The header fields and action buttons below belong to the detail view just shown.
				final RelativeLayout albumArtistDetail = 
					(RelativeLayout) mMainMenuContent.getCurrentView().findViewById(R.id.include_mainmenu_albumatrist_detail);
				
				albumArtistDetail.findViewById(R.id.albumArtistDetailSongs).setVisibility(View.GONE);
				
				String fileName = (String) item.get("FileName");
				String albumArtist = (String) item.get("Albumartist");
				
				// Albums show their name (or "unknown" when it is empty) with the album artist as
				// the second line. Other types show only the name.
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
					// These buttons act on mSongList when tapped, which by then holds the detail
					// rows.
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

				// Binds the detail rows, sets detail paging, writes the song count from the detail
				// total and reveals the list hidden above.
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
		  		// Starts the detail fetch at page 1 with the item's LinkID.
		  		mListItemOnClickActionThread = new Thread(new Runnable(){
		      		public void run(){
		      			mCurrentPage = 1;
		      			
		      			String linkID = (String) item.get("LinkID");
		      			
		      			// An empty or missing id leaves the previous mSpecificListLinkId for
		      			// paging, while the raw id still goes to the fetch.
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
	
	/**
	 * Opens settings with request code 0, which onActivityResult does not handle.
	 */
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
		// Plays the tapped item, then queues up to half a page of the following non-folder rows,
		// wrapping to the start or fetching the next page when the list ends early. Example with
		// the page size of 100, tapped position 10, 100 loaded and a total of 300: rows 11 to 59
		// are queued.
		int position;

		// A previous next-page fetch is interrupted and waited on for up to 1 s, then dropped, so
		// its rows are not added to this queue.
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
		
		// Drops a queued hand-off from an earlier tap before the list is rebuilt.
		uiInfoUpdataHandler.removeCallbacks(r);
		mNowPlayingList.clear();

		CommonResource.playbackCurrentAudio(this, item, resultHandler);
		
		// position indexes mSongList, so contentInfo must describe the row in that list.
		position = contentInfo.position;
		
		// The window from position + 50 still fits inside the server total.
		if((position + (mPageSize / 2)) <= mTotalSongConuts){
			// The window also fits inside the loaded rows, so rows position + 1 to position + 49
			// are taken.
			if((position + (mPageSize / 2)) <= mSongList.size()){				
				for(int i=position+1; i< (position + (mPageSize / 2)); i++){
					if(!((String) mSongList.get(i).get("FileType")).equalsIgnoreCase("folder")){
						mNowPlayingList.add(mSongList.get(i));
					}
				}
			} else { 
				// How many rows are missing past the end of the loaded list. Example: position 80
				// with 100 loaded gives 50 - 20 = 30.
				final int removeSize =  (mPageSize / 2) - (mSongList.size() - position);
				
				for(int i= position+1; i < mSongList.size(); i++){
					if(!((String) mSongList.get(i).get("FileType")).equalsIgnoreCase("folder")){
						mNowPlayingList.add(mSongList.get(i));
					}
				}
				
				// More rows exist on the server, so the shortfall is fetched from the next page on
				// a thread; otherwise it is taken from the start of the list.
				if(mSongList.size() < mTotalSongConuts){
					
					getMoreSongThread = new Thread(new Runnable(){
					 	public void run(){
					 		// Page of the tapped row, then the following page is fetched as songs
					 		// (type 4). Example: position 80 gives page 1, so page 2 is fetched
					 		// and its first 30 non-folder rows are added.
					 		int page = (position / mPageSize) + 1;
							ArrayList<HashMap<String, Object>> innerSongList = loadMoreSongs(4, mPageSize, page + 1);
							for(int i=0; i<removeSize && i<innerSongList.size(); i++){
								if(!((String) innerSongList.get(i).get("FileType")).equalsIgnoreCase("folder")){
									mNowPlayingList.add((innerSongList.get(i)));
								}
							}
							// When the thread fetches, it posts the hand-off itself, and the final
							// post below is skipped because getMoreSongThread is set.
							uiInfoUpdataHandler.post(r);
					 	}
					});
					getMoreSongThread.start();
				} else {
					for(int i=0; i<removeSize; i++){
						if(!((String) mSongList.get(i).get("FileType")).equalsIgnoreCase("folder")){
							mNowPlayingList.add(mSongList.get(i));
						}
					}
				}
			}
		} else {
			// Case where the window runs past the total: the rows after position are queued, then
			// removeSize rows from the start of the list.
			int removeSize = 0;
			// Example: 100 rows and position 70 give 50 - 30 = 20, so rows 71 to 99 and then 0 to
			// 19 are queued.
			if((mSongList.size() - 1) > (mPageSize / 2)){				
				removeSize =  (mPageSize / 2) - (mSongList.size() - position);
			} else {
				// With at most 51 rows, every other row is queued: for 40 rows and position 10,
				// rows 11 to 39 and then 0 to 9. A negative removeSize skips the wrap loop.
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
		
		// Without a fetch thread, the hand-off is posted here once the list is complete.
		if(getMoreSongThread == null){
			uiInfoUpdataHandler.post(r);
		}
	}
	
	/**
	 * Used when no downloads are pending (callers check first). It releases the gallery adapter,
	 * clears the stored login and returns to ServerLogin.
	 */
	private void exitMainMenuActivity(){ 
		if(mThumbListAdapter != null){
			try {
				// finalize is called directly and anything it throws is only printed.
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
	
	/**
	 * Scrolls back to the body and flips mMenuOut only if the bar is open. The touch overlay is
	 * removed in either case.
	 */
	private void closeSideBar(){	
		if (mMenuOut) {
			mainMenuScrolling(scrollView, menuList, mMenuOut);
			mMenuOut = !mMenuOut;
		}
				
		if(mDisableLayout != null){
			mainMenuRoot.removeView(mDisableLayout);
		}
	}
	
	/**
	 * Adds the touch overlay over the root, then scrolls the side bar into view and flips
	 * mMenuOut.
	 */
	private void openSideBar(){
		if(!mMenuOut){
			if(mDisableLayout != null){
				mainMenuRoot.removeView(mDisableLayout);
			}
			if(mDisableLayout == null){
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mDisableLayout = (RelativeLayout) inflater.inflate(R.layout.component_disable_layout, null, false);
				
				// Down and up events are consumed; a down followed by an up closes the bar. Other
				// actions, such as moves, return false and are not consumed.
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
			// -1, -1 is MATCH_PARENT for both width and height, so the overlay covers the whole
			// root.
			mainMenuRoot.addView(mDisableLayout, -1, -1);
			mainMenuScrolling(scrollView, menuList, mMenuOut);
			mMenuOut = !mMenuOut;
		}
	}
	
	/**
	 * Returns the view that implements MainMenuContentInterface for the current page: the page
	 * itself for flat lists, and the inner flipper's current child for the flipper pages. It
	 * returns null (with an error log) when nothing matches, so callers that bind immediately
	 * expect a list page.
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
			
			// This branch reads the field mMainMenuContent, not the parameter, and casts its
			// current child to ViewFlipper.
			contentInterface = (MainMenuContentInterface) ((ViewFlipper) mainMenuContent.getCurrentView()).getCurrentView();
		} else {
			DebugLog.logE("Unexpected result");
		}
		
		return contentInterface;
	}
	
	/**
	 * Only stores the flag; the list view is not told.
	 */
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
	
    /**
     * The icon is only changed on the home page, because the right button means edit on the other
     * pages.
     */
    public void outputModeIconChange(int outputMode)
    {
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

	/**
	 * Opens the full AudioPlayer activity; the bound service keeps the playback state.
	 */
	class ImageViewCurrentPlayAlbumOnClickListener implements View.OnClickListener {
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(MainMenu.this, AudioPlayer.class);
			MainMenu.this.startActivity(intent);
		}
	}

	
	/**
	 * Opens a playlist's songs from the personal or shared playlist page. The constructor records
	 * the list type in mSpecificListType.
	 */
	class PlayListItemOnClickListener implements ContentListOnClickListener {
		int listType = 8;
		
		public PlayListItemOnClickListener(int listType){
			this.listType = listType;
			MainMenu.this.mSpecificListType = listType;
		}
		public int getListType() {
			return listType;
		}
		
		/**
		 * Before the fetch, the back listener pushes a copy of the playlist list, the owner is
		 * stored for later permission checks, and the detail view is shown.
		 */
		public void actionNotify(final HashMap<String,Object> item, ContentInfo contentInfo) {
			if(mMainMenuContent.getCurrentView().getId()==R.id.include_mainmenu_personal_playlist
				|| mMainMenuContent.getCurrentView().getId()==R.id.include_mainmenu_share_playlist) {
				ProgressDialog.sendEmptyMessage(1);
				titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_back);
				mTitlebarLeftBtnViewFlipperBackListener = new TitlebarLeftBtnViewFlipperBackOnClickListener((ViewFlipper)mMainMenuContent.getCurrentView(), mSongList, true);
				titlebar.setLeftBtnOnClickListener(mTitlebarLeftBtnViewFlipperBackListener);
				titlebar.setRightBtnVisibility(View.VISIBLE);
				mCurrentPlaylistOwnerID = (String)item.get("owner");
				((ViewFlipper)mMainMenuContent.getCurrentView()).showNext();
				
				// Binds only if the detail view is still shown when the rows arrive; the overlay
				// is removed in either case.
				final Handler updateHandler = new Handler() {
					public void handleMessage(Message msg) {
						if(Looper.myLooper() == Looper.getMainLooper()) {
							int what = msg.what;
							if(((ViewFlipper)mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_playlist_detail) {
								mCurrentViewContentInterface = getContentInterface(mMainMenuContent);
								mCurrentViewContentInterface.update(MainMenu.this, mSongList, new SongListOnClickListener(mSpecificListType), new ItemSlaveMenuButtonOnClickListener());
								mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreSpecificListDataHandler);
							}
							ProgressDialog.sendEmptyMessage(2);
						}
					}
				};
				mListItemOnClickActionThread = new Thread(new Runnable() {
					public void run() {
						mCurrentPage = 1;
						String linkID = (String)item.get("LinkID");
						DebugLog.log("playbackLinkID = "+linkID);
						// Only a non-empty id replaces the stored one used for detail paging.
						if(linkID != null && linkID.equals("") == false)
							mSpecificListLinkId = linkID;
						updatePlayListDetail(listType , linkID);
						updateHandler.sendEmptyMessage(0);
					}
				});
				mListItemOnClickActionThread.start();
			}
		}
	}

	/**
	 * Runs the per-item menu commands. Commands 7 (delete playlist), 20 (remove songs) and 21
	 * (edit) need permission: the owner is empty, equals the user id ignoring case, or the user is
	 * named "admin". Command 21 also allows it when "editbyo" is "0". After any command, message
	 * 21 makes uiInfoUpdataHandler end edit mode and remove the overlay.
	 */
	class ItemSlaveMenuButtonOnClickListener implements ItemSlaveMenuBtnActionNotifyListener{
		public void actionExecuted(int command, int position, HashMap<String, Object> fileData) {
			// The overlay shown here is removed at the end of this method and again by message 21.
			ProgressDialog.sendEmptyMessage(1);
			Context context = getApplicationContext();
			switch(command){
			case 1: // play this
				ContentListOnClickListener.ContentInfo contentInfo = new ContentListOnClickListener.ContentInfo();
				contentInfo.position = position;
				actionPlaybackAudio(fileData, contentInfo);
				break;
			case 2: // add to now playing
				ArrayList<HashMap<String,Object>> arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.add(fileData);
				CommonResource.addSongListToNowPlaying(MainMenu.this, arrayListData, resultHandler);
				break;
			case 3: // toggle my favorite
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.add(fileData);
				// The "favorite" field must be a String; "1" means it is already a favorite, so
				// the tap removes it.
				boolean isMyFavorite = ((String)fileData.get("favorite")).equals("1");
				if(!isMyFavorite)
					CommonResource.addToMyFavorite(MainMenu.this, arrayListData, resultHandler);
				else
					CommonResource.removeFromMyFavorite(MainMenu.this, arrayListData, mSongList, resultHandler);
				break;
			case 4: // download
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.add(fileData);
				CommonResource.addToDownload(MainMenu.this, arrayListData, resultHandler);
				break;
			case 5: // add to playlist
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.add(fileData);
				CommonResource.addToPlaylist(MainMenu.this, arrayListData, resultHandler);
				break;
			case 6: // share playlist
				CommonResource.sharePlaylist(context, fileData, resultHandler);
				break;
			case 7: // delete playlist
				String userID = CommonResource.getUserID();
				String username = CommonResource.getUserName();
				boolean isGranted = true;
				String ownerId = (String)fileData.get("owner");
				if(ownerId != null && ownerId.equals("") == false) {
					if(ownerId.equalsIgnoreCase(userID) == false && (username == null || username.equals("admin") == false)) {
						isGranted = false;
						showDialog(10);
					}
				
				}
				if(isGranted)
					CommonResource.deletePlaylist(context,fileData,resultHandler);
				break;
			case 8: // remove from my favorite
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.add(fileData);
				CommonResource.removeFromMyFavorite(MainMenu.this, arrayListData, mSongList, resultHandler);
				break;	
			case 9: { // album: add to playlist
				// Album commands 9 to 13 read "ArraySongList", which must hold an ArrayList of
				// rows.
				final ArrayList<HashMap<String,Object>> albumSongList = new ArrayList<HashMap<String,Object>>();
				albumSongList.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
				Runnable r = new Runnable() {
					public void run() {
						CommonResource.addToPlaylist(MainMenu.this, albumSongList, resultHandler);
					}
				};
				// The add-to-playlist dialog opens 500 ms later, after this method has removed the
				// overlay.
				handler.postDelayed(r, 500);
				break;
			}
			case 10: // album: add to now playing
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
				CommonResource.addSongListToNowPlaying(MainMenu.this, arrayListData, resultHandler);
				break;	
			case 11: // album: add to my favorite
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
				CommonResource.addToMyFavorite(MainMenu.this, arrayListData, resultHandler);
				break;
			case 12: // album: download
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
				CommonResource.addToDownload(MainMenu.this, arrayListData, resultHandler);
				break;
			case 13: // album: remove from my favorite
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
				CommonResource.removeFromMyFavorite(MainMenu.this, arrayListData, mSongList, resultHandler);
				break;	
			case 20:
				//remove from playlist
				userID = CommonResource.getUserID();
				username = CommonResource.getUserName();
				isGranted = true;
				// Remove-from-playlist checks against the owner of the open playlist, not a field
				// of the row.
				ownerId = mCurrentPlaylistOwnerID;
				if(ownerId != null && ownerId.equals("") == false) {
					if(ownerId.equalsIgnoreCase(userID) == false && (username == null || username.equals("admin") == false)) {
						isGranted = false;
						MainMenu.this.runOnUiThread(new Runnable() {
							public void run() {
								showDialog(10);
							}
						});
					}		
				}
				if(isGranted){
					arrayListData = new ArrayList<HashMap<String,Object>>();
					arrayListData.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
					
					// Removes the selected rows from the playlist in mSpecificListLinkId, the one
					// whose detail is open.
					CommonResource.multiFileDeleteFromPlaylist(context, arrayListData, mSongList, mSpecificListLinkId, resultHandler);
				}
				break;
			case 21:
				//Edit playlist
				userID = CommonResource.getUserID();
				username = CommonResource.getUserName();
				isGranted = true;
				ownerId = (String)fileData.get("owner");
				if(ownerId != null && ownerId.equals("") == false) {
					if(ownerId.equalsIgnoreCase(userID) == false && (username == null || username.equals("admin") == false)) {
						String editByOther = (String)fileData.get("editbyo");
						if(editByOther != null && editByOther.equals("0")) {
							isGranted = true;
						} else {
							isGranted = false;
							showDialog(10);
						}
					}
				
				}
				if(isGranted) {
					Intent intent = new Intent();
					intent.setClass(MainMenu.this, EditPlaylist.class);
					intent.putExtra("PlaylistInfo", fileData);
					// Request code 1 makes onActivityResult reload the personal playlists when the
					// editor returns OK.
					startActivityForResult(intent, 1);
				}
				break;
			case 15: // play the content list
				CommonResource.playbackPlaylist(context, fileData, resultHandler);
				break;
			default:
				break;
			}
			// Queued right after the show message, so the overlay only shows briefly for commands
			// that return at once.
			ProgressDialog.sendEmptyMessage(2);
			uiInfoUpdataHandler.sendEmptyMessage(21);
		}
		
	}

	/**
	 * Side-bar taps: entries that stay on this screen clear both lists, close the bar, stop
	 * fetches and start the page's fetch 500 ms later. Entries that open another activity return
	 * early, and the overlay shown first is removed by onPause when that activity covers this one.
	 */
	class SideBarListItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ProgressDialog.sendEmptyMessage(1);
			// The icon id, not the position, picks the action, because positions differ between
			// the two side-bar tables.
			int sideBarType = getSidebarPicsType(position);
			// entries that open another activity keep the current lists
			if (sideBarType != R.drawable.sidebar_ico_local_folders && sideBarType != R.drawable.sidebar_ico_setting
					&& sideBarType != R.drawable.sidebar_ico_transfer_status
					&& sideBarType != R.drawable.sidebar_ico_logout && sideBarType != R.drawable.sidebar_ico_search) {
				// Search, settings, local folders, transfer status and logout keep the current
				// lists because this screen's content stays as it is.
				mSongLinkedList.clear();
				mSongList.clear();
			}
			closeSideBar();
			stopAction();
			switch (sideBarType) {
			case R.drawable.sidebar_ico_albums:
				handler.postDelayed(getAlbumListRunnable, 500L);
				titlebar.setTitle(R.string.str_album);
				break;
			case R.drawable.sidebar_ico_artist:
				handler.postDelayed(getArtistListRunnable, 500L);
				titlebar.setTitle(R.string.str_artist);
				break;
			case R.drawable.sidebar_ico_folders:
				handler.postDelayed(getFolderListRunnable, 500L);
				titlebar.setTitle(R.string.str_folders);
				break;
			case R.drawable.sidebar_ico_genre:
				handler.postDelayed(getGenreListRunnable, 500L);
				titlebar.setTitle(R.string.str_genre);
				break;
			// Home needs no fetch; message 1 refreshes the player bar and removes the overlay.
			case R.drawable.sidebar_ico_home:
				uiInfoUpdataHandler.sendEmptyMessage(1);
				titlebar.setTitleIMG(R.drawable.navi_logo);
				break;
			case R.drawable.sidebar_ico_local_folders: {
				Intent intent = new Intent();
				intent.setClass(MainMenu.this, LocalFolder.class);
				intent.putExtra("MODE", 0);
				intent.setAction("localfolder");
				startActivity(intent);
				return;
			}
			// Logout asks first while downloads are unfinished, as the logout button does.
			case R.drawable.sidebar_ico_logout:
				if (mDownloadService != null && mDownloadService.getFileIncompleteCount() > 0) {
					showDialog(8);
					return;
				}
				exitMainMenuActivity();
				return;
			case R.drawable.sidebar_ico_personal_playlist:
				handler.postDelayed(getPersonalPlayListRunnable, 500L);
				if (CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1) {
					titlebar.setTitle(R.string.playlist);
					break;
				}
				titlebar.setTitle(R.string.str_personal_playlist);
				break;
			case R.drawable.sidebar_ico_recently_added:
				handler.postDelayed(getRecentlyAddedRunnable, 500L);
				titlebar.setTitle(R.string.str_recently_added);
				break;
			case R.drawable.sidebar_ico_search: {
				Intent intent = new Intent();
				intent.setClass(MainMenu.this, SearchActivity.class);
				startActivity(intent);
				return;
			}
			case R.drawable.sidebar_ico_setting: {
				Intent intent = new Intent();
				intent.setClass(MainMenu.this, SystemSetting.class);
				startActivity(intent);
				return;
			}
			case R.drawable.sidebar_ico_share_favorite:
				handler.postDelayed(getFavoriteRunnable, 500L);
				titlebar.setTitle(R.string.str_my_favorite);
				break;
			case R.drawable.sidebar_ico_share_playlist:
				handler.postDelayed(getSharelPlayListRunnable, 500L);
				titlebar.setTitle(R.string.str_shared_playlist);
				break;
			case R.drawable.sidebar_ico_song:
				handler.postDelayed(getSongListRunnable, 500L);
				titlebar.setTitle(R.string.str_songs);
				break;
			case R.drawable.sidebar_ico_transfer_status: {
				Intent intent = new Intent();
				intent.setClass(MainMenu.this, TransferStatus.class);
				startActivity(intent);
				return;
			}
			default:
				break;
			}
			// The flipper's child order must match the side-bar order for every entry that reaches
			// this line.
			mMainMenuContent.setDisplayedChild(position);
			// Home shows the output-device icon. Flat lists show the edit button, and flipper
			// pages hide it until a detail view opens.
			if (sideBarType == R.drawable.sidebar_ico_home) {
				checkTitleBarRightBtnAudioOutputMode();
			} else if (sideBarType != R.drawable.sidebar_ico_albums && sideBarType != R.drawable.sidebar_ico_artist
					&& sideBarType != R.drawable.sidebar_ico_genre
					&& sideBarType != R.drawable.sidebar_ico_personal_playlist
					&& sideBarType != R.drawable.sidebar_ico_share_playlist) {
				titlebar.setRightBtnImg(MainMenu.this, R.drawable.navi_ico_edit);
				titlebar.setRightBtnVisibility(View.VISIBLE);
			} else {
				titlebar.setRightBtnImg(MainMenu.this, R.drawable.navi_ico_edit);
				titlebar.setRightBtnVisibility(View.INVISIBLE);
			}
			reSet();
			// Each list page starts again from page 1 with an unknown total until its fetch sets
			// one.
			if (sideBarType != R.drawable.sidebar_ico_logout && sideBarType != R.drawable.sidebar_ico_transfer_status
					&& sideBarType != R.drawable.sidebar_ico_setting
					&& sideBarType != R.drawable.sidebar_ico_local_folders) {
				mTotalSongConuts = 0;
				mCurrentPage = 1;
			}
		}
	}

 /**
  * Gallery tap: stops current playback and resets the bar at once. A thread then loads the album
  * or artist songs into mSongList and plays them, unless a newer tap cancelled this one.
  */
 class SlideThumbnailGalleryOnItemClickListener implements AdapterView.OnItemClickListener { 
	public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id) {
		// Converts the tapped tile's data back into a row map to read its LinkID and FileType.
		final HashMap<String, Object> itemData = CommonResource.audioEntryToRow(((ThumbnailListItem) view).getThumbnailData(), 0);

        Animation anim = AnimationUtils.loadAnimation(MainMenu.this, R.anim.translate);
        view.startAnimation(anim);
        // Cancels the previous tap's token, so a slower earlier thread stops before it touches the
        // queue.
        mSlideThumbnailGalleryOnItemClickThreadACC.cancel();
        if (mAudioPlayerService != null)
        	mAudioPlayerService.stop();
        MainMenu.this.resetAudioController();
        final ActionCommandController clickAcc = new ActionCommandController();
        mSlideThumbnailGalleryOnItemClickThreadACC = clickAcc;
		mSlideThumbnailGalleryOnItemClickThread = new Thread(new Runnable() {
			public void run() {
				// Use the controller created for this click so every cancellation check below
				// refers to the controller of this run, even after a later click replaces the field.
				ActionCommandController acc = clickAcc;
				String linkID = (String) itemData.get("LinkID"); 
				int listType = 2;
				String fileType = (String) itemData.get("FileType");
				// Any type other than artist is loaded as an album (type 2).
				if (fileType.equalsIgnoreCase("album"))
					listType = 2;
				else if (fileType.equalsIgnoreCase("artist"))
					listType = 1;

				// Cancellation is checked before the network call, after it, and right before
				// play, because each step can take a while.
				if( acc.isCancelled() == false ) {
					updateSongListDetail(listType, linkID);

					if( acc.isCancelled() == false ) {
						if (mSongList != null && mSongList.size() > 0) {
							if (mAudioPlayerService != null) {
								mAudioPlayerService.stop();
								mAudioPlayerService.clearPlaylist();
								mAudioPlayerService.enqueue(CommonResource.rowsToAudioEntryList(mSongList), 2);
								if( acc.isCancelled() == false ) {
									mAudioPlayerService.play(mAudioPlayerService.getQueue().get(0));
								}
							}
						} else {
							DebugLog.logE("Thumbnail Gallery get song list failed");
						} 
					}
				}
			}
		});
		mSlideThumbnailGalleryOnItemClickThread.start(); 
	}
};

 
 /**
  * Back button for folder levels. The constructor snapshots the current list, and with addTo true
  * pushes the snapshot. onClick pops the last snapshot into mSongList and rebinds the folder view;
  * once the stack is empty, the side-bar button returns.
  */
 class TitlebarLeftBtnBackOnClickListener implements View.OnClickListener {
	ArrayList<HashMap<String, Object>> songList = new ArrayList<HashMap<String, Object>>();

	public TitlebarLeftBtnBackOnClickListener(ArrayList<HashMap<String, Object>> songList, boolean addTo) {
		// A copy, so later changes to mSongList do not alter the saved level.
		this.songList.addAll(songList);
		if (addTo) {
			mSongLinkedList.add(this.songList);
			DebugLog.log("mSongLinkedList size = " + mSongLinkedList.size());
		}
	}

	public void onClick(View v) {
		// While the overlay is attached, a click only removes it and the navigation is skipped.
		if (!progressDialogIsShowing()) {
			stopAction();
			if (mSongLinkedList.size() > 0) {
				mSongList.clear();
				mSongList.addAll(mSongList.size(), mSongLinkedList.getLast());
				mSongLinkedList.removeLast();
				if (mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_folder)
					getContentInterface(mMainMenuContent).update(MainMenu.this, mSongList, new FolderListItemOnClickListener(), new ItemSlaveMenuButtonOnClickListener());
				reSet();
			}
			// Checked after the pop so that the last pop also restores the side-bar button.
			if (mSongLinkedList.size() == 0) {
				titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_side_bar);
				titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView,menuList));
			}
		}
		else
			ProgressDialog.sendEmptyMessage(2);
	}
}

/**
 * Back button for album, artist, genre and playlist detail views. The constructor pushes a copy of
 * the list page, records the page's total and registers the inner flipper. onClick restores both,
 * flips back and rebinds the list with paging.
 */
class TitlebarLeftBtnViewFlipperBackOnClickListener implements View.OnClickListener {
	ArrayList<HashMap<String, Object>> songList = new ArrayList<HashMap<String, Object>>();
	View view;
	int saveTotalSongs = 0;
	public TitlebarLeftBtnViewFlipperBackOnClickListener(View view, ArrayList<HashMap<String, Object>> songList, boolean AddToMenuList) {
		this.view = view;
		// Non-null tells onKeyUp that back should leave this detail view.
		viewTitlebarLeftBtnViewFlipperBack = view;
		this.songList.addAll(songList); 
		// Saved because the detail fetch overwrites the shared total.
		saveTotalSongs = mTotalSongConuts;
		if (AddToMenuList) { 
			mSongLinkedList.add(this.songList); 
			DebugLog.log("mSongLinkedList size = " + mSongLinkedList.size());
		}
	}

	public void onClick(View v) { 
		// Unlike TitlebarLeftBtnBackOnClickListener, fetches are stopped before the overlay check,
		// so a click during loading also interrupts them.
		stopAction();
		
		if (!progressDialogIsShowing()) {
			if (mSongLinkedList.size() > 0) { 
				mSongList.clear();
				mSongList.addAll(mSongList.size(), mSongLinkedList.getLast());
				mSongLinkedList.removeLast();  
			} 
			((ViewFlipper)view).showPrevious();  

			mCurrentViewContentInterface = getContentInterface(mMainMenuContent);
			// The playlist pages get a playlist listener and the others an album and artist
			// listener, each rebuilt from the saved mSpecificListType.
			if (mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_personal_playlist || mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_share_playlist)
				mCurrentViewContentInterface.update(MainMenu.this, mSongList, new PlayListItemOnClickListener(mSpecificListType), new ItemSlaveMenuButtonOnClickListener());
			else
				mCurrentViewContentInterface.update(MainMenu.this, mSongList, new AlbumeArtistListItemOnClickListener(mSpecificListType), new ItemSlaveMenuButtonOnClickListener());
			// Example: a list of 250 albums saved 250, and opening a 12-song album set the total
			// to 12; restoring 250 lets paging of the album list continue.
			mTotalSongConuts = saveTotalSongs;
			// The list pages page through the music handler, not the detail handler set when the
			// detail opened.
			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
			titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_side_bar);
			titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView,menuList));
			titlebar.setRightBtnVisibility(View.INVISIBLE);
			reSet();
			// Cleared last, so the back key no longer treats the page as having an open detail
			// view.
			viewTitlebarLeftBtnViewFlipperBack = null;
		}
		else
			ProgressDialog.sendEmptyMessage(2); 
	}
}
}
