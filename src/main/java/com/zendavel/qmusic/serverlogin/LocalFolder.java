/*
 * Shows a browsable list of one local folder, plays or queues the audio files found in it through
 * a bound audio player service, and manages those files (send, rename, delete, add to the
 * now-playing list). Directory listing is asynchronous: refreshList starts a DirectoryScanner,
 * whose result comes back through currentHandler to showDirectoryContents, which rebuilds the
 * adapter and then derives audioFileList from the adapter's non-directory items. List positions
 * map to audioFileList by subtracting currentFolderDirectoryCount, so the scan's order of SD card
 * entries, folders and then files must stay intact. The same class also runs in a multi-select
 * mode, started as a second instance with the MULTI_SELECT action, where taps toggle selection and
 * the delete and add-to-playlist tasks finish the activity when they succeed. A mini play control
 * at the bottom mirrors the service state through status messages and a one-second progress loop.
 */
package com.zendavel.qmusic.serverlogin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.common.library.util.QCL_QNAPCommonResource;
import com.zendavel.common.sqldatabase.FileInfoListDatabaseManager;
import com.qnapcomm.common.library.util.QCL_HashUtil;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.ToastErrorMessage;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.filemanager.DirectoryContents;
import com.zendavel.qmusic.filemanager.DirectoryScanner;
import com.zendavel.qmusic.filemanager.IconifiedText;
import com.zendavel.qmusic.filemanager.IconifiedTextListAdapter;
import com.zendavel.qmusic.filemanager.IconifiedTextView;
import com.zendavel.qmusic.filemanager.ResourceId;
import com.zendavel.qmusic.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import com.zendavel.qmusic.audioplayer.AudioErrorListener;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayer;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.audioplayer.AudioPlayerStatusListener;
import com.zendavel.qmusic.setting.SystemConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Every instance expects its launching intent to carry extras with an int "MODE", because
 * getLocalFolderPath, setHeaderTitle and promptMultiSelect call getExtras() without a null check
 * and would throw NullPointerException otherwise.
 */
public class LocalFolder extends ListActivity {
	private final static String TAG = "LocalFolder";
	public static final String ACTION_LOCALFOLDER = "localfolder";
	/**
	 * Static, so it outlives the instance: once filePlayback has started playback, later instances
	 * that open with a non-null, non-multi-select action also show the title bar's right button.
	 */
	private static boolean startAudioPlayer = false;
	
	private String mContextText;	
	private Drawable mContextIcon;
	
	/**
	 * Directory shown before the last browseTo; after a listing is shown, selectInList scrolls to
	 * the entry with this name, so going up one level lands on the folder just left.
	 */
	private File mPreviousDirectory;
	
	private TextView mEmptyText;
	
	public TitleBar titlebar;
	
	private static final String BUNDLE_CURRENT_DIRECTORY="current_directory";
	private static final String BUNDLE_STEPS_BACK="steps_back";
	private static final String BUNDLE_CONTEXT_FILE="context_file";
	private static final String BUNDLE_CONTEXT_TEXT="context_text";
	/**
	 * Snapshot array of the entries currently listed, taken in showDirectoryContents; selection
	 * counting, select-all, multi-delete and add-to-playlist all iterate over it, so it must be
	 * rebuilt whenever the listing changes.
	 */
	private IconifiedText[] mDirectoryEntries;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog on each
	 * show.
	 */
	private static final int DIALOG_NEW_FOLDER=1;
	private static final int DIALOG_DELETE=2;
	private static final int DIALOG_RENAME=3;
	private static final int DIALOG_MULTI_DELETE = 4;
	private static final int DIALOG_MULTI_ADDTOPLAYLIST = 5;
	
	/**
	 * Values of the intent's "MODE" extra; only PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER changes
	 * the root folder, and only PATH_UPLOAD_FROM_DOWNLOAD_FOLDER changes the title in multi-select
	 * mode.
	 */
	public static final int PATH_UPLOAD_FROM_DOWNLOAD_FOLDER = 0;
	public static final int PATH_BROWSE_DOWNLOAD_FOLDER = 1;
	public static final int PATH_SYNC_FOLDER = 2;
	public static final int PATH_ROOT_FOLDER = 3;
	public static final int PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER = 4;
	public static final int PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER = 5;
	
	/**
	 * Context menu item ids; onCreateContextMenu adds only send, rename and delete, and
	 * onContextItemSelected also handles open.
	 */
	private static final int MENU_PREFERENCES=4;
	private static final int MENU_NEW_FOLDER=5;
	private static final int MENU_DELETE=6;
	private static final int MENU_RENAME=7;
	private static final int MENU_SEND=8;
	private static final int MENU_OPEN=9;
	private static final int MENU_MOVE=10;
	private static final int MENU_COPY=11;
	private static final int MENU_MORE=12;
	private static final int MENU_INCLUDE_IN_MEDIA_SCAN=13;
	private static final int MENU_EXCLUDE_FROM_MEDIA_SCAN=14;
	private static final int MENU_SETTINGS=15;
	private static final int MENU_MULTI_SELECT=16;	
	
	private static final int MENU_DISTRIBUTION_START=101;

	/**
	 * Message codes for uiInfoUpdataHandler; every code it receives, these two included, ends in
	 * init().
	 */
	private static final int UIINFOUPDATE_INIT = 1;
	private static final int UIINFOUPDATE_NOWPLAYING_LIST_UPDATE = 2;
	/**
	 * Audio files of the current folder in list order, one map per file with keys such as
	 * "FileName", "Path" and "ImagePath"; rebuilt by getFileList and indexed by list position
	 * minus currentFolderDirectoryCount.
	 */
	private ArrayList<HashMap<String, Object>> audioFileList = null;
	private Handler currentHandler;
	private DirectoryScanner mDirectoryScanner;
	private MimeTypes mMimeTypes;
	/**
	 * Backing list handed to the adapter; cleared by refreshList and filled again in
	 * showDirectoryContents.
	 */
	private ArrayList<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	private boolean mWritableOnly;
	/**
	 * Number of folders entered since the start or the last jumpTo; back goes up one level while
	 * it is above zero and otherwise falls through to the default back handling.
	 */
	private int mStepsBack;
	private static final int REQUEST_CODE_MOVE = 1;
	private static final int REQUEST_CODE_COPY = 2;
	private static final int REQUEST_CODE_MULTI_SELECT = 3;
	private static final int REQUEST_CODE_MULTI_UPLOAD = 4;
	
	/**
	 * Scanner output for the current folder, kept separate so showDirectoryContents can
	 * concatenate them in a fixed order.
	 */
	List <IconifiedText> mListDir = new ArrayList <IconifiedText> ();
	List <IconifiedText> mListFile = new ArrayList <IconifiedText> ();
	List <IconifiedText> mListSdCard = new ArrayList <IconifiedText> ();		
	/**
	 * mState values; onCreate sets only STATE_BROWSE or STATE_MULTI_SELECT.
	 */
	private static final int STATE_BROWSE = 1;
	private static final int STATE_PICK_FILE = 2;
	private static final int STATE_PICK_DIRECTORY = 3;
	private static final int STATE_MULTI_SELECT = 4;
	
	/**
	 * The empty path until the first browseTo; getFileList substitutes mSdCardPath while it is
	 * still empty.
	 */
	private File currentDirectory = new File("");
	private String mSdCardPath = "";	/* The root folder to browse */
	/**
	 * File the context menu or dialogs act on; set in onContextItemSelected and kept across
	 * recreation through the saved-state bundle.
	 */
	private File mContextFile = new File("");
	/**
	 * Set after a confirmed multi-delete so that a successful RecursiveDeleteTask finishes this
	 * multi-select activity with RESULT_OK instead of refreshing the list.
	 */
	private boolean multiDelFlag = false;
	private int mState;
	/**
	 * True only between onResume and onPause; the progress loop in startPlayProgressUpdate stops
	 * re-posting itself once this is false.
	 */
	private boolean mMainMenuPageOn = false;
	private int currentFolderDirectoryCount = 0; //how many directories under current folder
	private AudioPlayerService mService = null;
	private RelativeLayout layoutPlayCtrl;
	private RelativeLayout mMainMenuPlayCtrl;		

	private ImageView imageViewCurrentPlayAlbumThumb = null;
	private ProgressBar progressBar = null;
	private ProgressBar progressBar_Loading = null;
	private ImageButton imageButtonPlayCtrl;		
	private TextView textViewPlayCtrlAlbum = null;
	private TextView textViewPlayCtrlArtist = null;
	private TextView textViewPlayCtrlDuration = null;		
	private Animation animation;	
	/**
	 * Main-thread handler that drives the one-second progress refresh loop.
	 */
	private Handler handler = new Handler();
	/**
	 * Token from binding to the audio player service; onDestroy hands it back to unbind.
	 */
	private CommonResource.AudioServiceToken mToken = null;
	
	private ImageButton mImageButtonEdit;	
	private RelativeLayout mActionMultiselect;
	private ImageButton mButtonAddToPlaylist = null;	
	private ImageButton mButtonDelete;
	private IconifiedTextListAdapter mIconifiedTextListAdapter = null;

	private MusicStationAPI mMusicStationAPI = null;
	/**
	 * Playback queues built by actionPlaybackAudio hold mPageSize/2 files, which is 50 with this
	 * value.
	 */
	private int mPageSize = 100;

	private View mOverCurrentInfoView = null;

	/**
	 * Audio-list entry for the item whose context menu was opened, or null for folders and
	 * out-of-range positions; used to locate cover cache files after a rename.
	 */
	private HashMap<String, Object> mContextItemSelectedFile = null;
	
	/**
	 * Read from the "MODE" extra in getLocalFolderPath.
	 */
	private int mListPathMode = PATH_BROWSE_DOWNLOAD_FOLDER;

	
	/**
	 * Order matters here: the layout must be set before the init methods look up views, the MIME
	 * table and root path must be loaded before the scan, and currentHandler must exist before any
	 * DirectoryScanner is started. The folder to open is chosen in rising priority: the root path,
	 * then the folder of the intent's data file, then the folder saved in the instance state.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Routes scanner messages back into this activity's handleMessage on the main thread.
		currentHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				LocalFolder.this.handleMessage(message);
			}
		};
		
		mMusicStationAPI = new MusicStationAPI(getApplicationContext());		
		//Set ContentView
		setContentView(R.layout.layout_localfolder);
		
		//Init TitleBar
		initTitleBar();
		
		//Init content buttons
		initContent();
		
		/* Play control */
		initPlayCtrl();
		// Binding is asynchronous; mService stays null until mServiceConnection.onServiceConnected
		// runs, so code before that must cope with a null service.
		mToken = CommonResource.bindToAudioPlayerService(this, mServiceConnection);
		
		getMimeTypes();

		// Must run before checkSdCardExist, which tests the mSdCardPath chosen here.
		getLocalFolderPath();
		
		mState = STATE_BROWSE;
		
		Intent intent = getIntent();
		String action = intent.getAction();
		File browseto = new File("/");

		// If the root folder cannot be found or created, onCreate stops here and nothing is
		// listed.
		if(!checkSdCardExist(mSdCardPath)) return;
		
		browseto = new File(mSdCardPath);
		mState = STATE_BROWSE;
		
		// Determine the mode we are in: browse or multi select (intent)
		mWritableOnly = false;
		// Multi-select mode shows the select-all button in place of back and wires the delete and
		// add-to-playlist buttons, which exist only in this mode's action bar.
		if(action != null) {
			if(action.equals("com.zendavel.action.MULTI_SELECT")) {
				mState = STATE_MULTI_SELECT;
				titlebar.setRightBtnVisibility(View.VISIBLE);
				titlebar.setLeftBtnImg(this, R.drawable.navi_ico_select_all_off);
				titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
				mButtonDelete = (ImageButton)findViewById(R.id.imageButton_Delete);
				mButtonDelete.setOnClickListener(new ButtonDelete_OnClickListener());
				mButtonAddToPlaylist = (ImageButton)findViewById(R.id.imageButton_NowPlaying);
				mButtonAddToPlaylist.setOnClickListener(new ImageButtonAddToPlaylistOnClickListener());

			}else{
				// Any other non-null action shows the right button only once playback has been
				// started through filePlayback.
				if(startAudioPlayer == true){
					titlebar.setRightBtnVisibility(View.VISIBLE);
				}				
			}
		}
		
		// Browse mode hides the multi-select bar, shows the play control and allows long clicks
		// for the context menu; multi-select mode does the reverse and starts the selection
		// counter at 0.
		if(mState != STATE_MULTI_SELECT){
			animation = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
			mActionMultiselect.setAnimation(animation);
			mActionMultiselect.setVisibility(View.GONE);
			mMainMenuPlayCtrl.setVisibility(View.VISIBLE);
			getListView().setLongClickable(true);
		}else{
			((TextView) findViewById(R.id.textView_SelectCount)).setText("0");
			animation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
			mActionMultiselect.setAnimation(animation);
			mActionMultiselect.setVisibility(View.VISIBLE);
			mMainMenuPlayCtrl.setVisibility(View.GONE);
			getListView().setLongClickable(false);
		}
		
		// When the intent points at a file, its containing folder is listed instead of the root.
		File file = FileUtils.getFile(intent.getData());
		if(file != null) {
			File dir = FileUtils.getPathWithoutFilename(file);
			if(dir.isDirectory()) {
				browseto = dir;
			}
			
		}
			
		// Get title from intent
		String title = intent.getStringExtra("com.zendavel.extra.TITLE");
		if(title != null) {
			setTitle(title);
		}
		
		//Set up the initial state
		mStepsBack = 0;
		// Saved state wins over the intent so rotation keeps the folder, context item and
		// back-step count.
		if(icicle != null) {
			//restore the directory shown before
			browseto = new File(icicle.getString(BUNDLE_CURRENT_DIRECTORY));
			mContextFile = new File(icicle.getString(BUNDLE_CONTEXT_FILE));
			mContextText = icicle.getString(BUNDLE_CONTEXT_TEXT);
			mStepsBack = icicle.getInt(BUNDLE_STEPS_BACK);
		}
		setHeaderTitle(null);
		// Starts the first scan; onResume calls refreshList again, which flags this scanner as
		// cancelled before starting a new one.
		browseTo(browseto);
	}
	
	/**
	 * Dispatches DirectoryScanner messages: 500 carries the finished DirectoryContents, 502 an
	 * IconifiedText whose icon changed.
	 */
	private void handleMessage(Message message) {
		DebugLog.log("LocalFolderReceived message " + message.what);
		switch(message.what) {
			case 500:	// directory contents ready
				showDirectoryContents((DirectoryContents)message.obj);
				break;
			case 502:	// icon information changed
				notifyIconChanged((IconifiedText)message.obj);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Runs on the main thread when a scan finishes and builds a new adapter each time, so
	 * selection states and open slave menus from the previous listing are not carried over.
	 */
	private void showDirectoryContents(DirectoryContents entries) {
		// Clearing the reference marks the scan as finished, so the next refreshList has no
		// running scanner to flag.
		mDirectoryScanner = null;
		
		mListSdCard = entries.listSdCard;
		
		mListDir = entries.listDir;
		mListFile = entries.listFile;
		
		// Concatenation order is SD card entries, then folders, then files; the
		// position-to-audio-index arithmetic elsewhere relies on files coming after every
		// directory entry.
		directoryEntries.ensureCapacity(mListSdCard.size() + mListDir.size() + mListFile.size());
		addAllElements(directoryEntries, mListSdCard);
		addAllElements(directoryEntries, mListDir);		
		addAllElements(directoryEntries, mListFile);
		mDirectoryEntries = directoryEntries.toArray(new IconifiedText[0]);
		mIconifiedTextListAdapter = new IconifiedTextListAdapter(this
												, new ListItemActionNotifyListener()
												, new ListItemSlaveMenuVisibleListener()
												, new LocalFolderListItemOnClickListener());
		mIconifiedTextListAdapter.setListItems(directoryEntries);
		setListAdapter(mIconifiedTextListAdapter);
		
		// Check boxes and edit mode follow the activity's state, so a multi-select instance lists
		// every entry as selectable.
		if(mState == STATE_MULTI_SELECT){
			mIconifiedTextListAdapter.enableCheckBox(true);
			mIconifiedTextListAdapter.setEditModeTurnOn(true);
		}else{
			mIconifiedTextListAdapter.enableCheckBox(false);
			mIconifiedTextListAdapter.setEditModeTurnOn(false);
		}

		getListView().setTextFilterEnabled(true);
		
		// If the previous directory is among the new entries, the list scrolls to it.
		selectInList(mPreviousDirectory);
		
		setProgressBarIndeterminateVisibility(false);
		mEmptyText.setVisibility(View.VISIBLE);
		
		// Must come after setListAdapter, because getFileList reads the adapter; called earlier it
		// would see the previous or no adapter and produce a stale or empty audio list.
		audioFileList = getFileList(CommonResource.AUDIO_TYPE_LIST);
		mIconifiedTextListAdapter.setItemListArray(audioFileList);
	}
	
	/**
	 * Opens a second LocalFolder in multi-select mode on the current folder, passing the same MODE
	 * so the root path and title rules match.
	 */
	private void promptMultiSelect(){
		if(!checkSdCardExist(mSdCardPath)) return;
		final Intent intent = new Intent("com.zendavel.action.MULTI_SELECT");
		intent.setClass(this, LocalFolder.class);
		intent.setData(FileUtils.getUri(currentDirectory));
		intent.putExtra("com.zendavel.extra.TITLE",getString(R.string.str_multiselect_title));
		int mode = getIntent().getExtras().getInt("MODE");
		intent.putExtra("MODE", mode);
		this.startActivity(intent);
	}

	/**
	 * Returns false for a null path, true for an empty path without touching the disk, and
	 * otherwise tries to create a missing folder; only when creation fails and no folder exists
	 * does it clear the title, show a toast and return false.
	 */
	private boolean checkSdCardExist(String sdCardPath) {
		if (sdCardPath == null) return false;
		if (TextUtils.isEmpty(sdCardPath)) return true;
		File browseto = new File(sdCardPath);
		if(!browseto.exists()) {
			// try to create folder 
			if(!browseto.mkdirs()){
				// if no permission or disk is not readable
				if(!browseto.isDirectory()){
					// set title to none						
					setHeaderTitle(null);
					Toast.makeText(this, R.string.no_available_storage, Toast.LENGTH_SHORT).show();
					return false;
				}                                       
			}
		}
		return true;
	}
	
	/**
	 * Loads the MIME table from an XML resource; openFile, sendFile and the context menu look
	 * types up by file name in it.
	 */
	private void getMimeTypes() {
		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			DebugLog.log("LocalFolderPreselectedChannelsActivity: XmlPullParserException" + e);
			// A parse or read failure is rethrown unchecked, which ends onCreate with a crash
			// rather than continuing without MIME types.
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} catch (IOException e) {
			DebugLog.log("LocalFolderPreselectedChannelsActivity: IOException" + e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
	}

	/**
	 * Mode 5 browses the "FOLDER" extra, every other mode the fixed download folder from
	 * SystemConfig.
	 */
	private void getLocalFolderPath(){
		mListPathMode = getIntent().getExtras().getInt("MODE");
		DebugLog.log("mListPathMode: " + mListPathMode);
		
		switch (mListPathMode) {
			case PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER:
				mSdCardPath = getIntent().getExtras().getString("FOLDER");
				// A missing or empty "FOLDER" falls back to the system root directory.
				if(mSdCardPath == null || mSdCardPath.equals(""))
					mSdCardPath = Environment.getRootDirectory().getAbsolutePath();
				break;
			default:
				mSdCardPath = SystemConfig.DOWNLOAD_FOLDER_PATH;
				break;
		}
	}
	
	/**
	 * Stops at the first selected entry and returns true; with nothing selected it shows an error
	 * toast and returns false, so callers can return without a message of their own.
	 */
	private boolean checkSelection() {
		boolean has = false;
        for (IconifiedText data:mDirectoryEntries) {
            if (data.isSelected()) {
            	has = true;
            	return has;
            }
        }
        ToastErrorMessage.makeText(this, R.string.str_error_selection, Toast.LENGTH_SHORT);
		return has;
	}
	
	/**
	 * The title comes only from MODE and mState; the argument is not read. Only mode 0 in
	 * multi-select state shows the multi-select title.
	 */
	private void setHeaderTitle(String title) {
		int mode = getIntent().getExtras().getInt("MODE");
		switch(mode){
			case PATH_UPLOAD_FROM_DOWNLOAD_FOLDER:
				if (mState == STATE_MULTI_SELECT) {
					titlebar.setTitle(getResources().getString(R.string.str_menu_multi_select));
				} else {
					titlebar.setTitle( getResources().getString(R.string.str_local_folder) );
				}
				break;
			default:
				titlebar.setTitle( getResources().getString(R.string.str_local_folder));
		}
	}
	
	/**
	 * Directories become the current folder and trigger a rescan; a plain file is opened with an
	 * external viewer, and only in browse state.
	 */
	private void browseTo(final File aDirectory) {
		if (aDirectory.isDirectory()) {
			// Remembered so selectInList can highlight the folder just left.
			mPreviousDirectory = currentDirectory;
			currentDirectory = aDirectory;
			refreshList();
		} else {
			if(mState == STATE_BROWSE) {
				openFile(aDirectory);
			}
		}
	}
	
	/**
	 * Clears every list and detaches the adapter before starting a fresh DirectoryScanner for
	 * currentDirectory, so nothing from the old folder stays visible while the scan runs.
	 */
	private void refreshList() {
		if (mState == STATE_PICK_DIRECTORY) {
		}
		
		// An unfinished earlier scan is flagged via its cancel field, so two scans started in
		// quick succession, as onCreate and onResume do, do not both fill the lists.
		if (mDirectoryScanner != null) {
			mDirectoryScanner.cancel = true;
		}

		audioFileList = getFileList(CommonResource.AUDIO_TYPE_LIST);

		// showDirectoryContents appends into these lists, so they must be empty before the scan
		// result arrives.
		directoryEntries.clear();
		mListDir.clear();
		mListFile.clear();
		mListSdCard.clear();
		setProgressBarIndeterminateVisibility(true);
		mEmptyText.setVisibility(View.GONE);
		// With no adapter the list shows its empty view; mEmptyText stays hidden until the scan
		// result arrives.
		this.setListAdapter(null);
        /*initial resource ID*/
		ResourceId resourceID = new ResourceId();
		resourceID.iconSDCard = R.drawable.icon_sdcard;				
		resourceID.iconFolder = R.drawable.ico_folder;	
		resourceID.iconFile = R.drawable.icon_file;	
		// The scanner posts its result and icon updates to currentHandler; the resource ids pick
		// the icons it assigns.
		mDirectoryScanner = new DirectoryScanner(currentDirectory, LocalFolder.this, currentHandler, mMimeTypes, mSdCardPath, mWritableOnly, false, resourceID);
		mDirectoryScanner.start();


	}
	
	/**
	 * Redraws the list after the scanner reports an updated icon; ignored while no adapter is set.
	 */
	private void notifyIconChanged(IconifiedText icon) {
		if(getListAdapter() != null) {
			((IconifiedTextListAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Shows a toast for a missing file; otherwise sends ACTION_VIEW with the file's URI and its
	 * MIME type looked up by name.
	 */
	private void openFile(File aFile) {
		if (!aFile.exists()) {
			Toast.makeText(this, R.string.str_error_file_does_not_exists, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

		Uri data = FileUtils.getUri(aFile);
		String type = mMimeTypes.getMimeType(aFile.getName());
		intent.setDataAndType(data, type);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DebugLog.log("ActivityNotFoundException");
			DebugLog.log(e);
		}
	}
	
	/**
	 * Replaces the service queue with the single given file when its "FileType" equals the audio
	 * type; a null map shows the file-missing toast, and nothing happens while the service is
	 * unbound.
	 */
	private void filePlayback(HashMap<String, Object> audioFile){
		if(audioFile != null){
			if(audioFile.get("FileType").toString().equals(CommonResource.AUDIO_TYPE)){
				ArrayList <HashMap<String, Object>> fileList = new ArrayList <HashMap<String, Object>>();
				fileList.add(audioFile);
				if(mService != null){
					// Stopping first keeps the old track from playing on while the new one-item
					// queue is set up.
					mService.stop();
					mService.enqueue(CommonResource.rowsToAudioEntryList(fileList), 2);
					mService.play(CommonResource.rowToAudioEntry(fileList.get(0)));
					// Read by later instances in onCreate to decide whether the right title button
					// is shown.
					startAudioPlayer = true;
				}
			}
		}else{
			Toast.makeText(this, R.string.str_error_file_does_not_exists, Toast.LENGTH_SHORT).show();
		}	
	}
	
	/**
	 * Appends in source order; the order matters for position-based lookups.
	 */
	private void addAllElements(List<IconifiedText> addTo,
			List<IconifiedText> addFrom) {
		int size = addFrom.size();
		for (int i = 0; i < size; i++) {
			addTo.add(addFrom.get(i));
		}
	}

	/**
	 * Matches by name only, so the first entry with that name is selected.
	 */
	private void selectInList(File selectFile) {
		try {
			String filename = selectFile.getName();
			IconifiedTextListAdapter la
				=(IconifiedTextListAdapter)getListAdapter();
			int count = la.getCount();
			for (int i = 0; i < count; ++i) {
				IconifiedText it = (IconifiedText) la.getItem(i);
				if (it.getText().equals(filename)) {
					getListView().setSelection(i);
					return;
				}
			}
		} catch (NullPointerException e) {
			DebugLog.log("NullPointerException");
			DebugLog.log(e);
		}
		
	}
	
	/**
	 * Each return to the screen rescans the folder and refreshes the play control.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Set before init(), whose startPlayProgressUpdate only starts the progress loop while
		// this is true.
		mMainMenuPageOn = true;
		refreshList();
		init();
	}
	
	/**
	 * Clearing the flag makes the progress loop stop at its next tick.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMainMenuPageOn = false;
	}
	
	

	/**
	 * Saves exactly the four values onCreate restores from the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_CURRENT_DIRECTORY, currentDirectory.getAbsolutePath());
		outState.putString(BUNDLE_CONTEXT_FILE, mContextFile.getAbsolutePath());
		outState.putString(BUNDLE_CONTEXT_TEXT, mContextText);
		outState.putInt(BUNDLE_STEPS_BACK, mStepsBack);
	}
	
	/**
	 * Flags a running scan as cancelled, unbinds the audio service and releases the adapter; a
	 * failure while releasing is only logged.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDirectoryScanner!= null)
			mDirectoryScanner.cancel = true;
		mDirectoryScanner = null;
		// Uses the token from onCreate; the service connection stops receiving callbacks after
		// this.
		CommonResource.unbindFromAudioPlayerService(mToken);		
		if(mIconifiedTextListAdapter != null){
			try {
				mIconifiedTextListAdapter.finalize();
				mIconifiedTextListAdapter = null;
			} catch (Throwable e) {
				DebugLog.log(e);
			}		
		}
	}

	/**
	 * mStepsBack never goes below zero.
	 */
	private void upOneLevel() {
		if(mStepsBack>0) {
			mStepsBack--;
		}
		// At the file system root there is no parent and the listing stays as it is.
		if(currentDirectory.getParent() != null) {
			browseTo(currentDirectory.getParentFile());
		}
	}
	
	/**
	 * Jumping resets the back-step count, so back no longer walks up.
	 */
	private void jumpTo(File aDirectory) {
		mStepsBack = 0;
		browseTo(aDirectory);
	}
		
	/*
		Plays up to mPageSize/2 audio files starting at the given position;
		when the end of the list is reached, playback continues from the start of the list.
	*/	
	private void actionPlaybackAudio(HashMap<String, Object> audioFile, int audioFilePosition) {
		
		// Worked example with mPageSize 100 (50 files): 120 files from index 10 gives 10..59; 60
		// files from index 30 gives 30..59 then 0..19; 8 files from index 3 gives 3..7 then 0..2,
		// the whole list rotated.
		ArrayList <HashMap<String, Object>> listFile = new ArrayList <HashMap<String, Object>>();
		// First case: 50 files fit from the start position onward without wrapping.
		if((mPageSize/2+audioFilePosition) <= audioFileList.size()){
			for(int i=audioFilePosition; i<(audioFilePosition + mPageSize/2); i++){
				listFile.add(audioFileList.get(i));
			}
		
		}else{
			int playBackEndPosition;
			//If total audio file count is above mPageSize/2
			if(audioFileList.size() > mPageSize/2){
				// Files from the position to the end, then enough from the start to make up 50;
				// remainCount is below 50 here because the first check failed.
				int remainCount = (audioFileList.size() - audioFilePosition);
				playBackEndPosition = (mPageSize/2 - remainCount);	
			}else{
				// With 50 or fewer files the wrap stops just before the start position, so every
				// file appears once.
				playBackEndPosition = audioFilePosition;
			}
						
			for(int i=audioFilePosition; i<audioFileList.size(); i++){
				listFile.add(audioFileList.get(i));
			}
			for(int j=0; j<playBackEndPosition; j++){
				listFile.add(audioFileList.get(j));
			}
				
		}

		// The playback result is reported to resultHandler, whose code 4 refreshes the play
		// control.
		CommonResource.playbackSongList(this, listFile, resultHandler);	
	}

	
	/**
	 * Send is offered only for files; rename and delete for every entry. The selected-alternative
	 * intent built here is only logged.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) getListAdapter();
		
		if (adapter != null) {	
			IconifiedText it = (IconifiedText) adapter.getItem(info.position);

			menu.setHeaderTitle(it.getText());
			menu.setHeaderIcon(it.getIcon());

				File file = FileUtils.getFile(currentDirectory, it.getText());
				if(!file.isDirectory()) {
					menu.add(ContextMenu.NONE, MENU_SEND,   ContextMenu.NONE, R.string.str_send);
				}
				menu.add(ContextMenu.NONE, MENU_RENAME, ContextMenu.NONE, R.string.str_rename);
				menu.add(ContextMenu.NONE, MENU_DELETE, ContextMenu.NONE, R.string.str_delete);
			
				Uri data = Uri.fromFile(file);
				Intent intent = new Intent(null,data);

				String type = mMimeTypes.getMimeType(file.getName());
				intent.setDataAndType(data, type);
				intent.addCategory(Intent.CATEGORY_SELECTED_ALTERNATIVE);
				Log.v(TAG, "Data=" + data);
				Log.v(TAG, "Type=" + type);
		}
		
	}
	
	
	/**
	 * Stores the chosen entry's text, icon, file and audio-list map in fields, because the dialogs
	 * opened here read them later from their callbacks.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		IconifiedTextListAdapter adapter
			=(IconifiedTextListAdapter)getListAdapter();
			
		if (adapter == null) {
			return false;
		} else {
			IconifiedText ic = (IconifiedText) adapter.getItem(info.position);

			mContextText = ic.getText();	
			mContextIcon = ic.getIcon();
			
			mContextFile = FileUtils.getFile(currentDirectory, ic.getText());
			// audio file list does not contain the directories listed before the files
			int audioFileIndex = info.position - currentFolderDirectoryCount;
			// Out-of-range indexes, for example folder rows that give a negative index, yield
			// null, which makes updateCacheFileName skip the cover cache after a rename.
			mContextItemSelectedFile = (audioFileIndex >= 0 && audioFileIndex < audioFileList.size())
					? audioFileList.get(audioFileIndex) : null;
			
			switch (item.getItemId()) {
				case MENU_DELETE:
					showDialog(DIALOG_DELETE);
					return true;	
				case MENU_RENAME:
					showDialog(DIALOG_RENAME);
					return true;
				case MENU_SEND:
					sendFile(mContextFile);
					return true;
				case MENU_OPEN:
					openFile(mContextFile);
					return true;
				default:
					return false;
			}
						
		}
	}
	
	/**
	 * Files over 20,000,000 bytes are refused with a toast; otherwise the file is offered through
	 * the system chooser as a content URI built from a fixed authority plus the absolute path.
	 */
	private void sendFile(File file) {
		String title = file.getName();
		String content = "hh";
		DebugLog.log("LocalFolderTitle to send: " + title);
		DebugLog.log("LocalFolderContent to send: " + content);
		if(file.length() > 20000000L) {
			Toast.makeText(this, R.string.str_file_over_size, Toast.LENGTH_SHORT).show();
		} else {
			Intent i=new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.setType(mMimeTypes.getMimeType(file.getName()));
			i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.str_share_Title)+" - "+file.getName());  
			i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.str_share_Title)+" - "+file.getName());
			// The stream URI is the authority string followed directly by the absolute path, which
			// begins with a slash.
			i.putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse("content://com.zendavel.common.server.localfolder.filemanager"+file.getAbsolutePath()));
			i=Intent.createChooser(i, getString(R.string.str_send));
			try {
				startActivity(i);
				}catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.str_send_not_available, Toast.LENGTH_SHORT).show();
					DebugLog.log("ActivityNotFoundException");
					DebugLog.log(e);
				}  
		}
	}
	
	
	/**
	 * Only REQUEST_CODE_MULTI_SELECT with RESULT_OK and data triggers a rescan.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_MULTI_SELECT:
			if(resultCode==RESULT_OK && data != null){
				refreshList();				
			}
			break;
		default:
			break;
		} 
	}
	
	/**
	 * Managed dialogs are built once per id and reused; values that change between shows are set
	 * again in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater i;
		View layout;
		final EditText et;
		int count = 0;
		switch(id) {
			case DIALOG_NEW_FOLDER:
				i = LayoutInflater.from(this);
				layout = i.inflate(R.layout.component_dialog_new_folder, null);
				et = (EditText) layout.findViewById(R.id.EditText_FolderName);
				et.setText("");
				
				// The folder is created only on OK; createNewFolder ignores an empty name.
				dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.str_create_new_folder)
						.setView(layout)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								createNewFolder(et.getText().toString());
								}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create();

				break;
			case DIALOG_DELETE:
				dialog =  new AlertDialog.Builder(this)
						.setTitle(getString(R.string.str_really_delete,mContextText))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								deleteFileOrFolder(mContextFile);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.create();
				break;
			case DIALOG_RENAME:
				i = LayoutInflater.from(this);
				layout = i.inflate(R.layout.component_dialog_new_folder, null);
				final EditText et2 = (EditText) layout.findViewById(R.id.EditText_FolderName);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.str_menu_rename)
						.setView(layout)
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int which) {
								renameFileOrFolder(mContextFile,et2.getText().toString());
			            		}
			            })
			            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int which) {
			            	}
			            })
			            .create();
				break;
			// With one selected entry the title names it; otherwise it shows the count, including
			// the case of zero.
			case DIALOG_MULTI_DELETE:
				String countText  = null;
				for (IconifiedText data:mDirectoryEntries) {
					if (data.isSelected()) {
						countText = data.getText();
						count++;
					}
				}
				String message;
				if (count==1)
					message = getString(R.string.str_really_delete,countText);
				else
					message = getString(R.string.str_really_delete_multiselect,count);
				dialog =  new AlertDialog.Builder(this)
						.setTitle(message)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								deleteMultiFile();
								multiDelFlag = true;
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.create();
				break;
			default:
				dialog=super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Refreshes the reused dialogs: clears the new-folder name, sets the delete titles from the
	 * current context item or selection, and fills the rename field with the current name,
	 * labelled as folder or file.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_NEW_FOLDER:
				EditText et=(EditText)dialog.findViewById(R.id.EditText_FolderName);
				et.setText("");
				break;
			case DIALOG_DELETE:
				AlertDialog d=(AlertDialog)dialog;
				d.setTitle(getString(R.string.str_really_delete,mContextText));
				break;
			case DIALOG_MULTI_DELETE:
				String countText  = null;
				int count = 0;
				for (IconifiedText data:mDirectoryEntries) {
					if (data.isSelected()) {
						countText = data.getText();
						count++;
					}
				}
				
				String message;
				if (count==1)
					message = getString(R.string.str_really_delete,countText);
				else
					message = getString(R.string.str_really_delete_multiselect,count);
				AlertDialog m = (AlertDialog) dialog;
				m.setTitle(message);
				break;
			case DIALOG_RENAME:
				EditText et2= (EditText)dialog.findViewById(R.id.EditText_FolderName);
				et2.setText(mContextText);
				TextView tv = (TextView) dialog.findViewById(R.id.TextView_FolderName);
				if(mContextFile.isDirectory())
					tv.setText(R.string.str_folder_name);
				else
					tv.setText(R.string.str_file_name);
				((AlertDialog)dialog).setIcon(mContextIcon);
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Runs the recursive delete off the main thread; the result comes back in
	 * RecursiveDeleteTask.onPostExecute.
	 */
	private void deleteFileOrFolder(File file) {
		new RecursiveDeleteTask().execute(file);
	}	

	/**
	 * Collects every selected entry as a file in the current folder; passing a List makes the task
	 * delete each in turn and stop at the first failure.
	 */
	private void deleteMultiFile() {
		LinkedList<File> files = new LinkedList<File>(); 
        for (IconifiedText data:mDirectoryEntries) {
            if (data.isSelected()) {
            	File file = FileUtils.getFile( currentDirectory , data.getText() );            	
            	files.add(file);
            }
        }
         
       
        // multiDelFlag is set by the caller right after this returns; that still precedes
        // onPostExecute, which is posted later to the same main thread.
        new RecursiveDeleteTask().execute(files);
	}
	
	/**
	 * Collects the selected entries and hands them to RecursiveAddToPlaylistTask, which walks
	 * folders and queues every audio file it finds.
	 */
	private void addMultiFileToPlaylist(){
		LinkedList<File> files = new LinkedList<File>(); 
        for (IconifiedText data:mDirectoryEntries) {
            if (data.isSelected()) {
            	File file = FileUtils.getFile( currentDirectory , data.getText() );            	
            	files.add(file);
            }
        }
         
       
        new RecursiveAddToPlaylistTask().execute(files);
	}
	
	// Check the file name for renaming; keeps the old extension if none was given
	private void renameFileOrFolder(File file, String newFileName) {
		// A name with no '.' gets the old file's extension as FileUtils.getExtension returns it;
		// an empty or null name is passed on unchanged.
		if(newFileName!=null&&newFileName.length()>0&&newFileName.lastIndexOf('.')<0)
			newFileName += FileUtils.getExtension(file.getName());
		
		File newFile = FileUtils.getFile(currentDirectory, newFileName);
		// Captured before renaming, because afterwards the old path no longer exists and
		// isDirectory would return false.
		boolean isFile = !file.isDirectory();
		rename(file,newFile);
		// Only files carry a database row and cached covers. These are updated once the rename
		// itself has succeeded.
		if(isFile && newFile.exists() && !file.exists()){
			String oldName = file.getName();
			String newName = newFileName;
			// Moves the database row and the cover cache files to the new name so metadata and
			// covers are still found.
			updateFileInfoDB(newName, oldName);
			updateCacheFileName(mContextItemSelectedFile, newName, oldName);
		}
	}
	
	/**
	 * Cover cache files are named by the SHA-256 hex of convertCacheName(image path, file name)
	 * plus a size suffix; recomputing that name with the new file name and renaming each existing
	 * cache file keeps the covers reachable. Any failure is logged and the rest is skipped.
	 */
	private void updateCacheFileName(HashMap<String, Object> contextItemSelectedFile, String newFileName, String oldFileName) {
		// Returns without changes for folders or positions with no audio-list entry, whose map is
		// null.
		if ((contextItemSelectedFile == null) || (newFileName == null) || (oldFileName == null)) 
			return;

		try {	
			/* Rename audio cover small file. */
			String oldCacheNameSmall = CommonResource.convertCacheName((String)contextItemSelectedFile.get("ImagePath"), oldFileName) + "size=s";
			// The hash turns the combined string into the cache file name; small and large covers
			// differ only by the size suffix.
			oldCacheNameSmall  = QCL_HashUtil.computeSha256HexString(oldCacheNameSmall);
			String destPath = QCL_QNAPCommonResource.getAvailableCacheDirPath(getApplicationContext());
			File oldFile = FileUtils.getFile(destPath, oldCacheNameSmall);
			// Only covers already cached are renamed; missing ones are left to be fetched again.
			if(oldFile.exists()){
				String newCacheNameSmall = CommonResource.convertCacheName((String)contextItemSelectedFile.get("ImagePath"), newFileName) + "size=s";
				newCacheNameSmall = QCL_HashUtil.computeSha256HexString(newCacheNameSmall);
				File newFile = FileUtils.getFile(destPath, newCacheNameSmall);
				oldFile.renameTo(newFile);
			}
			
			/* Rename audio cover large file. */
			String oldCacheNameLarge = CommonResource.convertCacheName((String)contextItemSelectedFile.get("ImagePath"), oldFileName) + "size=l";
			oldCacheNameLarge = QCL_HashUtil.computeSha256HexString(oldCacheNameLarge);
			oldFile = FileUtils.getFile(destPath, oldCacheNameLarge);
			if(oldFile.exists()){
				String newCacheNameLarge = CommonResource.convertCacheName((String)contextItemSelectedFile.get("ImagePath"), newFileName) + "size=l";
				newCacheNameLarge = QCL_HashUtil.computeSha256HexString(newCacheNameLarge);
				
				File newFile = FileUtils.getFile(destPath, newCacheNameLarge);
				oldFile.renameTo(newFile);
			}
		}
		catch (Exception e) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Rescans only after a successful rename; on failure the message depends on whether the target
	 * path is an existing folder.
	 */
	private void rename(File oldFile, File newFile) {
		int toast;
		if(oldFile.renameTo(newFile)) {
			refreshList();
			toast = R.string.str_rename_successful;
		} else if(newFile.isDirectory()) {
			toast = R.string.str_error_renaming_folder;
		} else {
			toast = R.string.str_error_renaming_file;
		}
		Toast.makeText(this, toast,Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * createNewFolder
	 * 
	 * @param foldername	the name of the new folder
	 */
	private void createNewFolder(String foldername) {
		// An empty or null name does nothing and shows no message.
		if (!TextUtils.isEmpty(foldername)) {
			final File file = FileUtils.getFile(currentDirectory, foldername);
			// On success the new folder is opened right away; mStepsBack is not raised here.
			if(file.mkdirs()) {
				browseTo(file);
			} else {
				Toast.makeText(this, R.string.str_error_creating_new_folder, Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * In multi-select state a tap toggles the entry and updates the counter; otherwise it closes
	 * the slave menus of the other rows and enters folders. Taps on files do nothing here.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		IconifiedTextListAdapter adapter
			=(IconifiedTextListAdapter)getListAdapter();
		if(adapter != null) {
			IconifiedText it=(IconifiedText)adapter.getItem(position);
			/* In multi select mode toggle the selection; otherwise enter the clicked folder */
			if(mState == STATE_MULTI_SELECT){
				it.setSelected(!it.isSelected());
				adapter.notifyDataSetChanged();
				int count = 0;
				for (IconifiedText data:mDirectoryEntries) {

					if (data.isSelected()) {
						count++;
					}
						
				}
			
				((TextView) findViewById(R.id.textView_SelectCount)).setText(count+"");
				return;
			}
			// Only the visible child rows are touched; every child is cast to IconifiedTextView.
			if(l != null){
				for(int i=0; i<l.getChildCount(); i++){
					if(l.getChildAt(i) != v){
						((IconifiedTextView)l.getChildAt(i)).setSlaveMenuVisibility(false);		
					}

				}
			}
			
			String file=it.getText();
			String curdir = currentDirectory.getAbsolutePath();
			final File clickedFile=FileUtils.getFile(curdir,file);
			
			if (clickedFile != null) {
				// Entering a folder adds one back step so the back key returns here.
				if (clickedFile.isDirectory()){
					mStepsBack++;
					browseTo(clickedFile);
				}
			}
		}
	}

	/**
	 * Back walks up while mStepsBack is positive; at zero it falls through to the default
	 * handling. The title bar listeners call this with a null event.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK && mStepsBack>0){
			upOneLevel();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Builds the audio-file maps for the current folder from the adapter's items, not from the
	 * disk, so it returns an empty list while no adapter is set. It also recounts the directory
	 * entries that mark where files start in the list.
	 */
	public ArrayList<HashMap<String, Object>> getFileList(HashMap<String, String> filetype) {
		ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();
		String currentFolder;
		// currentDirectory is the empty path before the first browse, so the root folder stands in
		// for paths.
		if(currentDirectory.toString().equals("")){
			currentFolder = mSdCardPath;
		}else{
			currentFolder = currentDirectory.toString();
		}
		
		String name = "";
		String path ="";
		String extention = "";
		String type = "";
		int lastIndex = 0;
		String rootPath ="";
		int count = 0;
		long numberOfFile = 0;
		
		IconifiedTextListAdapter adapter =
				(	IconifiedTextListAdapter)getListAdapter();
			
		// Opens the file-info database once for the whole loop and closes it afterwards.
		if (adapter != null) {	
			count = adapter.getCount();
			currentFolderDirectoryCount  = 0;	//reset the directory count for the current folder
			
			FileInfoListDatabaseManager sqlFileInfo = new FileInfoListDatabaseManager(this, "qmusic_db",null, 2);
			for (int i=0; i<count; i++) {
				IconifiedText it = (IconifiedText) adapter.getItem(i);
				// Directories are counted, not listed; with 3 folders, list position 5 maps to
				// audioFileList index 2.
				if(it.isDirectory()){
					currentFolderDirectoryCount ++;
					continue;
				}
				name = it.getText();
				DebugLog.log("LocalFolderfile name: " + name);
				
				extention = "";
				// 46 is the '.' character. Worked examples: "Song.MP3" gives "mp3"; ".hidden" (dot
				// at 0) and "name." (dot last) give no extension and are skipped.
				lastIndex = name.lastIndexOf(46);
				if (lastIndex > 0 && lastIndex < (name.length()-1)) {
					extention = name.substring(lastIndex + 1).toLowerCase();
				}
				if(extention != null && extention.length() > 0){
					DebugLog.log("LocalFolderfile extention: " + extention);
					// Only extensions with a non-empty entry in the given type map count as audio.
					if(filetype.get(extention)!= null && filetype.get(extention).length() > 0){		
					    Cursor cursor = sqlFileInfo.queryByFileName(name);
				        if (cursor != null) {
				        	cursor.moveToFirst();
				        }						
						
						numberOfFile++;
						type = filetype.get(extention);
						path = currentFolder +"/" + name;
						rootPath = currentFolder;
						HashMap<String, Object> fileItem = new HashMap<String, Object>();
						fileItem.put("FileName", name);//name of file
						fileItem.put("Extension", extention);//extension of file
						fileItem.put("FileType", type);//type of file
						fileItem.put("Path", path);//path of file
						// The cover path comes from the first database row with this file name, or
						// empty when there is none.
						if((cursor!=null)&&(cursor.getCount()>0))
							fileItem.put("ImagePath",cursor.getString(cursor.getColumnIndex("ImagePath")));
						else
							fileItem.put("ImagePath","");
						
						fileItem.put("RootPath", rootPath);//root path of file
						fileItem.put("IsLocal", "true");
						fileItem.put("favorite", "invalid");
						fileList.add(fileItem);
						DebugLog.log("LocalFolderadd file to file list: " + name);

						if(cursor != null) cursor.close();
					}
				}
			}
			sqlFileInfo.close();		
			
		}
		
		return fileList;
	}		
	
	/**
	 * Left button goes back and right button toggles multi-select; onCreate re-targets both in
	 * multi-select mode.
	 */
	private void initTitleBar(){
		titlebar = (TitleBar) findViewById(R.id.include_title_bar);
		titlebar.setLeftBtnVisibility(View.VISIBLE);
		titlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
		titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
		titlebar.setRightBtnVisibility(View.VISIBLE);
		titlebar.setRightBtnImg(this, R.drawable.navi_ico_edit);
		titlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());		
	}
	
	/**
	 * Registers the activity for context menus and sets the empty view shown while no adapter or
	 * no entries are present.
	 */
	private void initContent(){
		mEmptyText = (TextView) findViewById(R.id.textView_Empty);
		getListView().setOnCreateContextMenuListener(this);
		getListView().setEmptyView(findViewById(R.id.linearLayout_Empty));
		getListView().setTextFilterEnabled(true);
		getListView().requestFocus();
		getListView().requestFocusFromTouch();	
		mActionMultiselect = (RelativeLayout)findViewById(R.id.relativeLayout_MultiSelect);		
	}
	
	/**
	 * Looks up the mini play control views once; init and the status handlers later only update
	 * them.
	 */
	private void initPlayCtrl(){
		/* Root of the play control */
		layoutPlayCtrl = (RelativeLayout)findViewById(R.id.include_localfolder_playctrl);		

		imageViewCurrentPlayAlbumThumb = (ImageView)layoutPlayCtrl.findViewById(R.id.imageView_CurrentAlbumImage);
		imageViewCurrentPlayAlbumThumb.setOnClickListener(new ImageViewCurrentPlayAlbumOnClickListener());		
		progressBar = (ProgressBar)layoutPlayCtrl.findViewById(R.id.progressBar_currentPlayPos);
		progressBar.setProgress(0);
		
		textViewPlayCtrlAlbum = (TextView)layoutPlayCtrl.findViewById(R.id.textView_Album);
		textViewPlayCtrlAlbum.setSelected(true);		
		textViewPlayCtrlArtist = (TextView)layoutPlayCtrl.findViewById(R.id.textView_Artist);
		textViewPlayCtrlDuration = (TextView)layoutPlayCtrl.findViewById(R.id.textView_Duration);
		imageButtonPlayCtrl = (ImageButton)layoutPlayCtrl.findViewById(R.id.imageButton_playcontrol);
		// A touch listener instead of a click listener, so the pressed image can follow the
		// finger.
		imageButtonPlayCtrl.setOnTouchListener(playCtrlEvent);
		mMainMenuPlayCtrl = (RelativeLayout) layoutPlayCtrl.findViewById(R.id.relativeLayout_MainMenu_PlayCtrl);			
		progressBar_Loading = (ProgressBar)layoutPlayCtrl.findViewById(R.id.progressBar_Loading);
		progressBar_Loading.setVisibility(View.GONE);
		mOverCurrentInfoView = layoutPlayCtrl.findViewById(R.id.view_OverCurrentInfo);
		mOverCurrentInfoView.setOnClickListener(new ImageViewCurrentPlayAlbumOnClickListener());	
	}

	/**
	 * Copies title, artist, play state and cover from the service into the play control, or shows
	 * placeholders while unbound. Called on resume, on connect and on status updates.
	 */
	private void init(){
		if(mService != null){
			/* Get MediaPlayer Info */
			textViewPlayCtrlAlbum.setText(mService.getTitleName().equals("")?mService.getFileName():mService.getTitleName());
			textViewPlayCtrlArtist.setText(mService.getArtistName());
			if(textViewPlayCtrlAlbum.getText().equals(""))textViewPlayCtrlAlbum.setText(R.string.str_title);
			if(textViewPlayCtrlArtist.getText().equals(""))textViewPlayCtrlArtist.setText(R.string.str_artist);
			/* Listen for player status changes and errors */
			mService.setOnPlayerStatusChangeListener(mAudioPlayerStatusListener);
			mService.setOnAudioErrorListener(mAudioErrorListener);		

			// Status 1 shows the pause image, any other the play image, matching
			// playbackStatusHandler.
			if(mService.getCurrentPlayerStatus() == 1){
				imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause);
			}else{
				imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
			}	
			/* Setup progressBar_loading visible */
			progressBar_Loading.setVisibility(View.GONE);			
			if(mService.getCurrentFile() == null){
				textViewPlayCtrlDuration.setText("00:00");
				progressBar.setProgress(0);
			} 			
		}else{
			textViewPlayCtrlAlbum.setText(getResources().getString(R.string.str_title));
			textViewPlayCtrlArtist.setText(getResources().getString(R.string.str_artist));
			textViewPlayCtrlDuration.setText("00:00");
		}	

		// Both run whether or not the service is bound; each checks for a null service itself.
		setCurrentSongAudioCover();		
		startPlayProgressUpdate();			
	}

	/**
	 * Milliseconds to zero-padded minutes and seconds; 125000 ms gives "02:05". Minutes are not
	 * capped, so 6000000 ms gives "100:00".
	 */
	private void setTextAudioDuration(int audioDuration){
			int audioDurationMinutes = audioDuration/1000/60;		
			int audioDurationSeconds = (audioDuration/1000)%60;
			textViewPlayCtrlDuration.setText((audioDurationMinutes>9?audioDurationMinutes:("0"+audioDurationMinutes))
					 +":"+(audioDurationSeconds>9?audioDurationSeconds:("0"+audioDurationSeconds)));
			
	}	

	/**
	 * Same mm:ss formatting as setTextAudioDuration; requires a bound service for the bar maximum.
	 */
	private void setCurrentPosition(int currentPosition){
		int currentMinutes = currentPosition/1000/60;
		int currentSeconds = (currentPosition/1000)%60;
		progressBar.setProgress(currentPosition);
		progressBar.setMax(mService.getDuration());
		
		textViewPlayCtrlDuration.setText((currentMinutes>9?currentMinutes:("0"+currentMinutes))
				 +":"+(currentSeconds>9?currentSeconds:("0"+currentSeconds)));		
	}

	

	/**
	 * Loads the current track's cover off the main thread using the same cache name used by
	 * updateCacheFileName's scheme.
	 */
	private class  setRemoteAudioCoverAsync extends AsyncTask<Void, Void, Bitmap>{
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap albumCover = null;
			try{
				String cacheName = CommonResource.convertCacheName(mService.getImagePath(), mService.getFileName());
				albumCover = mMusicStationAPI.getAudioCover(mService.getImagePath(),true, cacheName);
			}catch(OutOfMemoryError e){
				DebugLog.log(e);
			}catch(Exception e){
				DebugLog.log(e);
			}
			return albumCover;		
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// With no bitmap the current thumbnail stays.
			if(result !=null){
				imageViewCurrentPlayAlbumThumb.setImageBitmap(result);
				imageViewCurrentPlayAlbumThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}
	}	
	

	/**
	 * A remote cover is fetched only when a track is loaded and has a non-empty image path;
	 * otherwise the default song thumbnail is shown.
	 */
	private void setCurrentSongAudioCover(){
		if(mService != null && mService.getCurrentFile() != null && !mService.getImagePath().equals("")){
			new setRemoteAudioCoverAsync().execute();
		}else{
			setLocalAudioCover();
		}
	}
	
	private void setLocalAudioCover(){
		Drawable image = getResources().getDrawable(R.drawable.thumbnail_view_song);
		imageViewCurrentPlayAlbumThumb.setImageDrawable(image);	
		imageViewCurrentPlayAlbumThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}	
	
	
	/**
	 * Refreshes bar and time, then re-posts itself every second; the loop stops once the page is
	 * paused, the service is gone or the queue is empty.
	 */
	public void startPlayProgressUpdate(){
		if(mService != null && mMainMenuPageOn && mService.getQueue().size()>0){	
			int currentPosition = mService.getCurrentPosition();
			progressBar.setProgress(currentPosition);
			progressBar.setMax(mService.getDuration());
			int currentMinutes = currentPosition/1000/60; 		
			int currentSeconds = (currentPosition/1000)%60;
			textViewPlayCtrlDuration.setText((currentMinutes>9?currentMinutes:("0"+currentMinutes))
					 +":"+(currentSeconds>9?currentSeconds:("0"+currentSeconds)));
			// Each tick schedules the next through updateProgressRunnable, which calls back into
			// this method.
			handler.postDelayed(updateProgressRunnable, 1000);
		}
	}
	
	/**
	 * Moves the database row of a renamed file: inserts a fresh row with blanks when none exists,
	 * or copies every column under the new name, type and extension. Returns false only when an
	 * exception is thrown.
	 */
	private boolean updateFileInfoDB(String newFileName, String oldFileName) {
		boolean resultSuccess = false;
		try{
			FileInfoListDatabaseManager sqliteFilelist = new FileInfoListDatabaseManager(this, "qmusic_db", null, 2);
			Cursor cursor = sqliteFilelist.queryByFileName(oldFileName);
			// A null cursor leaves the database unchanged, yet the method still reports success.
			if (cursor != null) {
				cursor.moveToFirst();
				ContentValues values = new ContentValues(); 
				
				//file name need to be rename
				String name = newFileName;
				String extention = "";
				String type = "";	
				int lastIndex = 0;
				
				// Same extension rule as getFileList; a name outside the audio type map gets an
				// empty type.
				lastIndex = name.lastIndexOf(46);
				if (lastIndex > 0 && lastIndex < (name.length()-1)) {
					extention = name.substring(lastIndex + 1).toLowerCase();
				}
				if(!extention.equals("")){
					HashMap<String, String> fileType = CommonResource.AUDIO_TYPE_LIST;
					if(fileType.get(extention)!= null && fileType.get(extention).length() > 0){		
						type = fileType.get(extention);
					}
				}					
				
				int count = cursor.getCount();
				// No row for the old name means a new blank row is written for the new name.
				if (count==0) {					
					values.put("server_id", "");
					values.put("FileName", name);
					values.put("FileType", type);
					values.put("Extension", extention);
					values.put("LinkID", "");
					values.put("SongID", "");
					values.put("ImagePath", "");
					values.put("audio_playtime","");
					values.put("Title", "");
					values.put("Artist", "");
					values.put("Album", "");
					values.put("Tracknumber", "");
					values.put("Genre", "");
					values.put("Year", "");
					values.put("favorite", "");					
					
					sqliteFilelist.insert(values);
				}else{
					// Keeps the file's stored metadata so renaming does not lose title, artist and
					// cover.
					values.put("server_id", cursor.getString(cursor.getColumnIndex("server_id")));
					values.put("FileName", name);
					values.put("FileType", type);
					values.put("Extension", extention);		
					values.put("LinkID", cursor.getString(cursor.getColumnIndex("LinkID")));
					values.put("SongID", cursor.getString(cursor.getColumnIndex("SongID")));
					values.put("ImagePath", cursor.getString(cursor.getColumnIndex("ImagePath")));
					values.put("audio_playtime", cursor.getString(cursor.getColumnIndex("audio_playtime")));
					values.put("Title", cursor.getString(cursor.getColumnIndex("Title")));
					values.put("Artist", cursor.getString(cursor.getColumnIndex("Artist")));
					values.put("Album", cursor.getString(cursor.getColumnIndex("Album")));
					values.put("Tracknumber", cursor.getString(cursor.getColumnIndex("Tracknumber")));
					values.put("Genre", cursor.getString(cursor.getColumnIndex("Genre")));
					values.put("Year", cursor.getString(cursor.getColumnIndex("Year")));
					values.put("favorite", cursor.getString(cursor.getColumnIndex("favorite")));					
					
					// The row is found by the old name and rewritten with the new one.
					sqliteFilelist.update(values, oldFileName);
				}
				cursor.close();	
			}
			sqliteFilelist.close();			
			resultSuccess = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}		
		return resultSuccess;	
	}

	/**
	 * One step of the progress loop run by handler.
	 */
	Runnable updateProgressRunnable = new Runnable() {
		@Override
		public void run() {
			startPlayProgressUpdate();
		}
	};	

	/**
	 * Shows the pressed image during the touch and on release pauses or resumes through the
	 * service; returns false so other touch handling still runs.
	 */
	private View.OnTouchListener playCtrlEvent = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Status 2 gets the pressed pause image, any other status the pressed play image.
				if(mService != null && mService.getCurrentPlayerStatus() == 2){
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause_pressed);
				}else{
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play_pressed);
				}
				break;		
			case MotionEvent.ACTION_UP:
				if(mService != null){
					// && binds tighter than ||, so status 2 always resumes, while status 3 or 0
					// resumes only with a non-empty queue; anything else resets to the play image.
					if(mService.getCurrentPlayerStatus() == 1){
						mService.pause();
					}else if(mService.getCurrentPlayerStatus() == 2 ||
							(mService.getCurrentPlayerStatus() == 3
							|| mService.getCurrentPlayerStatus() == 0)
								&& mService.getQueue() != null && mService.getQueue().size() > 0){	
						try {
							mService.play();
						} catch (Exception e) {
							DebugLog.logE("Local folder play audio error");
							if(mService.getCurrentPlayerStatus() == 1){
								mService.stop();
							}
						} 
					}else{
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
					}
				}else{	
					Log.e("playCtrlEvent", "Audio service does not create");
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(mService != null && mService.getCurrentPlayerStatus() == 2){
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause_pressed);
				}else{
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play_pressed);
				}	
				break;
			}
			return false;
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioPlayerService.ServiceBinder serviceBinder = (AudioPlayerService.ServiceBinder) service;
			mService = serviceBinder.getService();
			// listen for player status changes and errors
			mService.setOnPlayerStatusChangeListener(mAudioPlayerStatusListener);
			mService.setOnAudioErrorListener(mAudioErrorListener);

			// init is called again here because onResume may already have run with a null service.
			init();

		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Later calls check mService for null before using it.
			mService = null;
		}
	};

	// receives errors from the audio player
	private AudioErrorListener mAudioErrorListener = new AudioErrorListener() {

		@Override
		public boolean onAudioError(int what, int extra) {
			// Returns false for every error.
			return false;
		}};

	// receives the current player status from the audio player
	private AudioPlayerStatusListener mAudioPlayerStatusListener = new AudioPlayerStatusListener() {

		@Override
		public void onPlayerStatusChanged(int mediaPlayerStatus) {
			// Posts the status to the main-thread handler; the message code is the player status.
			playbackStatusHandler.sendEmptyMessage(mediaPlayerStatus);
		}

		@Override
		public void notifyChange(int what) {
		}
	};
	
    /**
     * Opens the full audio player screen from the thumbnail or the overlay covering the track
     * info.
     */
    class ImageViewCurrentPlayAlbumOnClickListener implements View.OnClickListener{
    	@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(LocalFolder.this, AudioPlayer.class);
			startActivity(intent);
    	}
    }	
    
    
	/**
	 * Status 1 and 2 switch the button image, 3 resets progress, 4 disables the button and shows
	 * the loading spinner, 5 re-enables it and refreshes through init; other codes reset to the
	 * play image.
	 */
	private Handler playbackStatusHandler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			// Updates views only when handled on the main looper.
			if (Looper.myLooper() == Looper.getMainLooper()) {
			switch (message.what){
				case 1:
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause);
					break;
				case 2:
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
					break;
				case 3:
					progressBar.setProgress(0);
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
					progressBar_Loading.setVisibility(View.GONE);				
					break;
				case 4:
					imageButtonPlayCtrl.setEnabled(false);
					progressBar_Loading.setVisibility(View.VISIBLE);						
					break;
				case 5:
					imageButtonPlayCtrl.setEnabled(true);
					init();
					progressBar_Loading.setVisibility(View.GONE);				
					break;
				default:
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
					progressBar_Loading.setVisibility(View.GONE);				
					break;
				}
			}
		}
	};
	
	/**
	 * Result codes from playback and now-playing requests; only code 4 triggers a play-control
	 * refresh.
	 */
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch(message.what){
					
					case 4:
						uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_NOWPLAYING_LIST_UPDATE);
						break;
				}		
			}
		}
	};
	
	/**
	 * Every message code, known or not, calls init.
	 */
	private Handler uiInfoUpdataHandler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
			switch (message.what){	
				case UIINFOUPDATE_INIT:
				case UIINFOUPDATE_NOWPLAYING_LIST_UPDATE:
					init();
					break;
				default:
					init();
					break;					
			}		
			}
		}
	};	

	/**
	 * Linear search by file name; returns the first match or -1.
	 */
	private int getAudioFileIndex(String fileName){
		for(int i=0; i<audioFileList.size(); i++){
			if(fileName.equals(audioFileList.get(i).get("FileName"))) return i;
		}
		return -1;
	}

	/**
	 * Output modes 1, 2 and 3 block local playback with a matching toast and return false; every
	 * other mode returns true.
	 */
	private boolean isStreamingOutputMode(int mode){
		boolean startPlayback = false;
		if(mode == 1){
			Toast.makeText(this, R.string.str_music_files_in_the_download_foler_cannot_be_played_using_music_remote, Toast.LENGTH_SHORT).show();
		}else if(mode == 2 || mode == 3){
			Toast.makeText(this, R.string.music_files_in_the_download_foler_cannot_be_played_using_dlna_airplay, Toast.LENGTH_SHORT).show();
		}else{
			startPlayback = true;
		}
		
		return startPlayback;
	}
	
	
	/* Handles the play and add-to-now-playing actions of the list items. */		
	class ListItemActionNotifyListener implements IconifiedTextView.ActionNotifyListener{
		//Play/Stop audio
		public void actionExecuted(int actionType,int mItemPosition){
			// Reads the output mode from mService, so the service must already be bound.
			if(!isStreamingOutputMode(mService.getOutputMode())) return;
			switch(actionType){
				case 0:
					// Type 0 plays from this file; the index is the list position minus the
					// directory count.
					HashMap <String, Object> aFile = audioFileList.get(mItemPosition - currentFolderDirectoryCount);
					actionPlaybackAudio(aFile, mItemPosition - currentFolderDirectoryCount);					
					mIconifiedTextListAdapter.notifyDataSetChanged();
					break;
				// Type 1 appends this one file to the now-playing list instead of replacing
				// playback.
				case 1:
					//add to now playing list
						HashMap <String, Object> file = audioFileList.get(mItemPosition - currentFolderDirectoryCount);
						ArrayList <HashMap<String, Object>> arrayListData = new ArrayList <HashMap<String, Object>>();
						arrayListData.add(file);
						CommonResource.addSongListToNowPlaying(LocalFolder.this, arrayListData, resultHandler);
						mIconifiedTextListAdapter.notifyDataSetChanged();
					break;
			}
		}
	};

		/* Hides the slave menus of all other list items when one item shows its slave menu. */		
		class ListItemSlaveMenuVisibleListener implements IconifiedTextView.SlaveMenuVisibleListener{		
			/**
			 * Only one row at a time shows its slave menu; every other visible child row is
			 * closed.
			 */
			public void notifySlaveMenuVisible(IconifiedTextView itemView){
				ListView list = getListView();
				if(list != null){						
					for(int i=0; i<list.getChildCount(); i++){
						if(list.getChildAt(i) != itemView){
							((IconifiedTextView)list.getChildAt(i)).setSlaveMenuVisibility(false);		
						}
					}	
				}				
			}		
		};

	/* Handles clicks on list items: selection in multi select mode, otherwise
	 * entering a folder or playing the clicked audio file.
	 */
	class LocalFolderListItemOnClickListener implements IconifiedTextView.ListItemOnClickListener{

		/**
		 * Nothing happens until the adapter exists, the service is bound and the output mode
		 * allows local playback, which also blocks selection toggling in multi-select mode.
		 */
		@Override
		public void notifyItemOnClick(IconifiedTextView itemView) {			
			int count = 0;
			IconifiedTextListAdapter adapter
				= (IconifiedTextListAdapter) getListAdapter();
			if(adapter != null && mService != null && isStreamingOutputMode(mService.getOutputMode())){
				IconifiedText it = (IconifiedText)adapter.getItem(itemView.getPosition());
				if(mState == STATE_MULTI_SELECT){
					it.setSelected(!it.isSelected());
					adapter.notifyDataSetChanged();
					for (IconifiedText data:mDirectoryEntries) {
						if (data.isSelected())
							count++;
					}
					((TextView) findViewById(R.id.textView_SelectCount)).setText(count+"");
					// The select-all image is on only when every listed entry is selected.
					if(count == mDirectoryEntries.length)
						titlebar.setLeftBtnImg(LocalFolder.this, R.drawable.navi_ico_select_all_on);
					else
						titlebar.setLeftBtnImg(LocalFolder.this, R.drawable.navi_ico_select_all_off);
					return;
				}
				String file=it.getText();
				String curdir = currentDirectory.getAbsolutePath();
				final File clickedFile=FileUtils.getFile(curdir,file);
				
				if (clickedFile != null) {
					if (clickedFile.isDirectory()){
						mStepsBack++;
						browseTo(clickedFile);
					}else{
						// Files are found in audioFileList by name, not position, so non-audio
						// files do nothing.
						int audioIndex = getAudioFileIndex(file);
						if(audioIndex >= 0){
							HashMap <String, Object> aFile = audioFileList.get(audioIndex);
							actionPlaybackAudio(aFile, audioIndex);
							mIconifiedTextListAdapter.notifyDataSetChanged();
						}
					}
				}
					
			}
		}

		/**
		 * Empty; context menus come from the activity's list view.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, IconifiedTextView itemView) {
		}
			
	}	
	
	/*
	 * 
	 * Button action
	 * 
	 * */
	class ImageButtonAddToPlaylistOnClickListener implements View.OnClickListener{
    	@Override
		public void onClick(View view) {
    		// Nothing is queued without a selection or in an output mode that blocks local
    		// playback.
    		if(checkSelection()){
        		if(isStreamingOutputMode(mService.getOutputMode()))
        			addMultiFileToPlaylist();
    		}
    	}
    }


	/**
	 * In browse state acts as back; in multi-select it selects all, or deselects all when
	 * everything is already selected, then updates the counter and redraws.
	 */
	class TitlebarLeftBtnOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			try{
				if(mState == STATE_BROWSE){
					onKeyUp(KeyEvent.KEYCODE_BACK,null);
				}else if(mState == STATE_MULTI_SELECT){
					int count = 0;
					for (IconifiedText data:mDirectoryEntries) {
						if (data.isSelected())
							count++;
					}
					// Worked example: with 4 entries and 4 selected all become unselected; with 3
					// of 4 selected all become selected.
					if(count == mDirectoryEntries.length){
						for (IconifiedText data:mDirectoryEntries)
							data.setSelected(false);
						titlebar.setLeftBtnImg(LocalFolder.this, R.drawable.navi_ico_select_all_off);
					}
					else{
						for (IconifiedText data:mDirectoryEntries)
							data.setSelected(true);
						titlebar.setLeftBtnImg(LocalFolder.this, R.drawable.navi_ico_select_all_on);
					}
					count = 0;
					for (IconifiedText data:mDirectoryEntries) {
						if (data.isSelected())
							count++;
					}
					((TextView) findViewById(R.id.textView_SelectCount)).setText(count+"");
					IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)getListAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}catch(NullPointerException e){
				// If onKeyUp with the null event throws NullPointerException, the activity
				// finishes instead.
				finish();
			}
		}		
	}
	
	/**
	 * Outside multi-select opens a multi-select instance; inside acts as back, finishing on
	 * NullPointerException.
	 */
	class TitlebarRightBtnOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (mState != STATE_MULTI_SELECT) {
			  promptMultiSelect();
			} else {
			  try{
				onKeyUp(KeyEvent.KEYCODE_BACK,null);
			  }catch(NullPointerException e){
				finish();
			  }
			}
		}		
	}
	
	/**
	 * Asks for confirmation only when something is selected.
	 */
	class ButtonDelete_OnClickListener implements View.OnClickListener{
    	@Override
		public void onClick(View view) {
    		if(checkSelection()){
    			showDialog(DIALOG_MULTI_DELETE);
    		}
		}
	}	
	
	/**
	 * Same behaviour as the right title button.
	 */
	class ImageButtonEditOnClickListener implements View.OnClickListener{
    	@Override
		public void onClick(View view) {
			if (mState != STATE_MULTI_SELECT) {
				promptMultiSelect();
			} else {
			  try{
				onKeyUp(KeyEvent.KEYCODE_BACK,null);
			  }catch(NullPointerException e){
				finish();
			  }
			}
    	}
	}   
	/**
	 * Deletes files and folders off the main thread and removes each deleted name from the
	 * file-info database. Accepts one File or a List of files and stops at the first failure.
	 */
	private class  RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {
		private static final int success = 0;
		private static final int err_deleting_folder = 1;
		private static final int err_deleting_child_file = 2;
		private static final int err_deleting_file = 3;
		/**
		 * Set by the call whose delete failed, so error messages name the exact path.
		 */
		private File errorFile;
		
		private LocalFolder activity;
		
		RecursiveDeleteTask(){
			activity =
				LocalFolder.this;
		}

		/**
		 * Depth first: children go before their folder, because File.delete cannot remove a folder
		 * that still has contents.
		 */
		private int recursiveDelete(File file) {
			if(file.isDirectory()){
				if( file.listFiles() != null ){
					for (File c : file.listFiles()) {
						// A failure inside a subfolder keeps its own code; a failed plain child
						// returns err_deleting_child_file. Example: if X/a.mp3 cannot be deleted
						// the result is 2 with errorFile X/a.mp3.
						if (c.isDirectory()) {
							int result = recursiveDelete(c);
							if (result > 0)
								return result;
						} else {
							// A file also loses its database row; errorFile is set there.
							if(recursiveDelete(c) > 0) {
								return err_deleting_child_file;
							}
						}
					}
				}
			}
			
			// A failed delete reports err_deleting_file if the path is still a file, otherwise
			// err_deleting_folder.
			if(!file.delete()) {
				errorFile = file;
				return file.isFile() ? err_deleting_file : err_deleting_folder;
			} 
			// the file is deleted, so remove it from the database
			else {
		        // The row is removed by name alone, for folders too, so any row with that file
		        // name is removed.
		        FileInfoListDatabaseManager sqlFileInfo = new FileInfoListDatabaseManager(LocalFolder.this, "qmusic_db",null, 2);	  	       			
				file.getName();
				sqlFileInfo.deleteByFileName(file.getName());
				sqlFileInfo.close();			
			}
			return success;
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(activity,R.string.str_deleting_files, Toast.LENGTH_SHORT).show();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Object... params) {
			// A List comes from deleteMultiFile, a single File from deleteFileOrFolder.
			Object files = params[0];
			if(files instanceof List) {
				for(File file : (List<File>)files) {
					int result = recursiveDelete(file);
					if(result>0) {		
						return result;
					}
				}
			} else {
				return recursiveDelete((File)files);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch(result) {
			case success:
				// After a multi-delete the selection screen closes with RESULT_OK; a single delete
				// just rescans the folder.
				if(multiDelFlag){
					multiDelFlag = false;
					Intent docancel = getIntent();
					setResult(RESULT_OK, docancel);
					finish();
				}
				else{
					refreshList();
				}
				Toast.makeText(activity, R.string.str_file_deleted, Toast.LENGTH_SHORT).show();
				break;
			case err_deleting_folder:
				Toast.makeText(activity, getString(R.string.str_error_deleting_folder,errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
				break;
			case err_deleting_file:
				Toast.makeText(activity, getString(R.string.str_error_deleting_file,errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
				break;
			case err_deleting_child_file:
				Toast.makeText(activity, getString(R.string.str_error_deleting_child_file,errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}	
	
	/**
	 * Walks the given files and folders off the main thread and adds every audio file found to the
	 * now-playing list one by one. Every path returns success, so onPostExecute always finishes
	 * the activity.
	 */
	private class  RecursiveAddToPlaylistTask extends AsyncTask<Object, Void, Integer> {
		private static final int success = 0;
		private static final int err_deleting_folder = 1;
		private static final int err_deleting_child_file = 2;
		private static final int err_deleting_file = 3;
		private File errorFile;
		
		private LocalFolder activity;
		
		RecursiveAddToPlaylistTask(){
			activity =
				LocalFolder.this;
		}

		/**
		 * Folders are walked recursively; each non-folder entry is checked for an audio extension
		 * in addFileItemToPlaylist.
		 */
		private int recursiveAddToPlaylist(File file) {
			if(file.isDirectory()){
				if( file.listFiles() != null ){
					for (File c : file.listFiles()) {
						if (c.isDirectory()) {
							int result = recursiveAddToPlaylist(c);
							if (result > 0)
								return result;
						} else {
							addFileItemToPlaylist(c);
						}
					}
				}
			} else {
				if(!file.isDirectory()){
					addFileItemToPlaylist(file);						
				}
			}
			return success;
		}

		/**
		 * Builds the same map shape as getFileList, with paths from the File itself, and sends it
		 * as a one-item list; files without an audio extension are skipped.
		 */
		private int addFileItemToPlaylist(File fileItem){

			String name = "";
			String path ="";
			String extention = "";
			String type = "";
			int lastIndex = 0;
			String rootPath ="";
			
			lastIndex = 0;
			name = fileItem.getName();
			path = fileItem.getPath();
			rootPath = fileItem.getParent();				
			DebugLog.log("LocalFolderfile name: " + name);
			
			// Same extension rule as getFileList; 46 is the '.' character.
			lastIndex = name.lastIndexOf(46);
			if (lastIndex > 0 && lastIndex < (name.length()-1)) {
				extention = name.substring(lastIndex + 1).toLowerCase();
			}
			if(extention != null && extention.length() > 0){
				DebugLog.log("LocalFolderfile extention: " + extention);
				HashMap<String, String> fileType = CommonResource.AUDIO_TYPE_LIST;
				if(fileType.get(extention)!= null && fileType.get(extention).length() > 0){		
					type = fileType.get(extention);
					HashMap<String, Object> file = new HashMap<String, Object>();
					file.put("FileName", name);//name of file
					file.put("Extension", extention);//extension of file
					file.put("FileType", type);//type of file
					file.put("Path", path);//path of file
					file.put("RootPath", rootPath);//root path of file
					file.put("IsLocal", "true");
					file.put("favorite", "invalid");

				    // Opens and closes the database once per file to look up its cover path.
				    FileInfoListDatabaseManager sqlFileInfo = new FileInfoListDatabaseManager(LocalFolder.this, "qmusic_db",null, 2);
				    Cursor cursor = sqlFileInfo.queryByFileName(name);
				    if (cursor != null) {
				    	cursor.moveToFirst();
				    }
				    if((cursor!=null)&&(cursor.getCount()>0))
						file.put("ImagePath",cursor.getString(cursor.getColumnIndex("ImagePath")));
					else
						file.put("ImagePath","");
					if(cursor != null) cursor.close();
					sqlFileInfo.close();						
					
					ArrayList <HashMap<String, Object>> arrayListData = new ArrayList <HashMap<String, Object>>();
					arrayListData.add(file);
					CommonResource.addSongListToNowPlaying(LocalFolder.this, arrayListData, resultHandler);
					
				}
			}

			return success;
		}		
		
		@Override
		protected void onPreExecute() {

			Toast.makeText(activity,R.string.str_add_file_to_playlist, Toast.LENGTH_SHORT).show();
			// Disabled while the task runs so repeated taps cannot queue the same files twice;
			// re-enabled in onPostExecute.
			mButtonAddToPlaylist.setEnabled(false);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Object... params) {
			Object files = params[0];

			// addMultiFileToPlaylist always passes a List here.
			if(files instanceof List) {
				for(File file : (List<File>)files) {
					int result = recursiveAddToPlaylist(file);
					if(result>0) {		
						return result;
					}
				}
			} else {
				return recursiveAddToPlaylist((File)files);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On success the button is re-enabled and the multi-select screen closes with
			// RESULT_OK.
			switch(result) {
			case success:
				mButtonAddToPlaylist.setEnabled(true);
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
				Toast.makeText(activity, R.string.str_add_file_to_finished, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}    
}
