package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.slidingmenu.QHorizontalScrollView;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.ActionCommandController;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.SleepManager;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Activity for the main screen: a sliding sidebar menu, a content area switched through a
 * ViewFlipper, and a play-control bar fed by the audio player service.
 */
public class MainMenu extends Activity{
	//for sidebar
	private RelativeLayout mainMenuRoot = null;
	private RelativeLayout mainMenuContent = null;
	private QHorizontalScrollView scrollView = null;
	private View menuBody = null;
	private View btnSlide = null;
	private ListView sidebarList = null;
	private ViewFlipper mMainMenuContent=null;
	private RelativeLayout mMainMenuPlayCtrl=null;
	private SlideThumbnailGallery mSlideThumbGallery = null;
	private View viewTitlebarLeftBtnViewFlipperBack = null;
	private TitlebarLeftBtnViewFlipperBackOnClickListener mTitlebarLeftBtnViewFlipperBackListener = null;
	// for main content
	private View menuList = null;
	private TitleBar titlebar = null;
	private RelativeLayout componentLoading = null;
	private RelativeLayout mDisableLayout = null;
	private MainMenuContentInterface mCurrentViewContentInterface = null;
	//audio controller
	private boolean mOutputDeviceChangeResetAudioThumb = false;
	private ImageButton imageButtonRandom101 = null;
	private ImageButton imageButtonMyFavorite = null;
	private ImageButton imageButtonRandomList = null;
	private ImageButton imageButtonRecentlyUploaded = null;
	private ImageView imageViewCurrentPlayAlbumThumb = null;
	private ImageLoader mImageLoader = null;
	/**
	 * Caches decoded thumbnails in memory and on disk. RGB_565 stores 2 bytes per pixel instead of
	 * 4 for ARGB_8888 and keeps no alpha. IN_SAMPLE_INT shrinks by whole-number factors when
	 * decoding.
	 */
	private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();	
	
	/**
	 * Message codes for UI refreshes. Each value must stay unique so a receiver can tell them
	 * apart.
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
	 * Distinct request codes, so a returning result can be matched to the screen that produced it.
	 */
	public static final int REQUESTCODE_SYSTEMSETTING = 0;
	public static final int REQUESTCODE_EDITPLAYLIST = 1;
	
	private View mOverCurrentInfoView = null;
	private String  mCurrentPlaylistOwnerID = "";

	
	/**
	 * Index i here pairs with index i of sideBarTypeString, so both arrays must keep the same
	 * length (15) and order.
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
	 * Pairs by index with sideBarTypeStringNew, 14 entries. It is one shorter than sideBarPics
	 * because the shared-playlist icon is dropped.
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
	 * In this set, personal and shared playlists become the single "playlist" entry, which shifts
	 * every later index down by one against sideBarTypeString.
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

	
	private boolean mMenuOut = false;
	private boolean mEditModeTurnOn = false;
	private boolean mSelectAll = false;
	private boolean mMainMenuPageOn = false;

	
	private MusicStationAPI mMusicStationAPI = null;
	private Server mServer = null;
	private Handler handler = new Handler();
//////////////////////////////////////////////////// for  Handler
	private ProgressBar progressBar = null;
	private ProgressBar progressBar_Loading = null;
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
	private AudioPlayerService mAudioPlayerService = null;
	
	private CommonResource.DownloadServiceToken mDownloadServiceToken = null;
	private DownloadService mDownloadService = null;
/////////////////////////////////////////////////// for state management
	private static final String TAG = "MainMenu";
	
	
	private static final int AUDIOLIST_RANDOM_SONG 				= 1;
	private static final int AUDIOLIST_MY_FAVORITE 				= 2;
	private static final int AUDIOLIST_RANDOM_LIST				= 3;
	private static final int AUDIOLIST_RECENTLY_UPLOADED		= 4;

	//Alert Dialog
	private static final int DIALOG_CONFIRM_LOGOUT 				= 1;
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
	

	private ArrayList<HashMap<String, Object>> mRandomList = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> mSongList = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> mNowPlayingList = new ArrayList<HashMap<String,Object>>();
	private LinkedList<ArrayList<HashMap<String, Object>>> mSongLinkedList = new LinkedList<ArrayList<HashMap<String, Object>>>();
	private SleepManager mSleepManager = null;
	
	private int mTotalSongConuts = 0;
	
	/**
	 * Page counter for incremental loading. It starts at 1, and each request asks for mPageSize
	 * (100) items.
	 */
	private int mCurrentPage = 1;
	private int mPageSize = 100;
	private int mSpecificListType = 0;
	private boolean isLoadMoreDataLoading = false;
	private boolean isLoadMoreFolderLoading = false;

	private boolean mPressed = false;
	private String currentFolderLinkID = "";
	private String mSpecificListLinkId = "";
	private Thread getMoreMusicDataThread = null;
	private Thread getMoreFoldersThread = null;
	private Thread getMusicListThread = null;
	private Thread getMoreSongThread = null;
	private Thread mListItemOnClickActionThread = null;
	private Thread mUpdateProgressThread = null;
	private Thread mSlideThumbnailGalleryOnItemClickThread = null;
	private SimpleAdapter adapter;
	private ThumbnailListAdapter mThumbListAdapter = null;
	/**
	 * Used together with mSlideThumbnailGalleryOnItemClickThread to control gallery item-click
	 * actions.
	 */
	private ActionCommandController mSlideThumbnailGalleryOnItemClickThreadACC = new ActionCommandController();

	/**
	 * A no-arg Handler binds to the looper of the thread that creates it. Messages are acted on
	 * only when handled on the main looper, because they touch views.
	 */
	private Handler ProgressDialog = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(Looper.myLooper() == Looper.getMainLooper()){
				switch (msg.what) {
					// addView throws if the child already has a parent. Removing it first lets a
					// repeated SHOW re-add the overlay instead of crashing.
					case PROGRESS_DIALOG_SHOW:
						if(componentLoading != null){
							mainMenuContent.removeView(componentLoading);
						}
						// The overlay is inflated once and reused by every later SHOW.
						if(componentLoading == null){
							DebugLog.log("ProgressDialog componentLoading == null new inflater");
							LayoutInflater inflater = (LayoutInflater)getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
							// Inflating with a null root discards the layout params from the XML
							// root, so addView below has to supply MATCH_PARENT itself.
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
						mainMenuContent.addView(componentLoading, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						break;
					case PROGRESS_DIALOG_DISMISS:
						// This also covers a DISMISS that arrives after a SHOW that never ran.
						// removeView on a view that is not a child has no effect.
						if(componentLoading != null ){	
							DebugLog.log("ProgressDialog PROGRESS_DIALOG_DISMISS");
							mainMenuContent.removeView(componentLoading);
						}
						break;
					// progressBar_Loading must already be assigned when these two codes arrive,
					// since nothing here checks it for null.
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
	 * Applies playback state to the play-control bar, on the main looper only. Codes 6, 7, 10, 11
	 * and any other unlisted value fall through to default, which re-runs init() and shows the
	 * play background.
	 */
	private Handler playbackStatusHandler = new Handler() {
			
		@Override
		public void handleMessage(Message msg) {

			if(Looper.myLooper() == Looper.getMainLooper()){
				switch (msg.what) {
					// The button shows the pause background while playback runs, and code 1 also
					// re-enables it.
					case 1:
						imageButtonPlayCtrl.setEnabled(true);
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause);
						break;
					case 2:
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
						break;
					case 3:
						// Resets the progress bar to 0 along with showing the play background.
						progressBar.setProgress(0);
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
						break;
					case 4:
						// Stays disabled until a later code 1 or 5 enables it again. Code 9
						// disables it without touching the loading bar.
						imageButtonPlayCtrl.setEnabled(false);
						progressBar_Loading.setVisibility(View.VISIBLE);
						setLocalAudioCover();
						break;
					case 5:
						imageButtonPlayCtrl.setEnabled(true);
						// Re-enables the button before init() rebuilds the bar's contents.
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
}
