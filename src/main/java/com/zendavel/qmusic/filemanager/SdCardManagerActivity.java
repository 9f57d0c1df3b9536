/*
 * Lets the user walk local storage, starting either from a list of storage volumes or from one
 * folder given by the launching intent. mStepsBack tracks the depth: 0 is the volume list, which
 * is built directly from QCL_StorageHelper paths, and each folder opened below it adds one. Folder
 * contents are scanned by a DirectoryScanner, which posts its result to currentHandler;
 * handleMessage then rebuilds directoryEntries and the list adapter. From depth 2 on, a confirm
 * button stores the current folder as the download folder and ends the activity. In multi-select
 * mode, selected rows can be deleted in the background, and the activity then returns RESULT_OK;
 * in other modes, long-press items offer send, rename and delete through managed dialogs.
 */
package com.zendavel.qmusic.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.common.sqldatabase.FileInfoListDatabaseManager;
import com.qnapcomm.common.library.util.QCL_HelperUtil;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.sdcard.QCL_StorageHelper;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.ToastErrorMessage;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import com.zendavel.qmusic.setting.ChooseDownloadFolderPathActivity;
import com.zendavel.qmusic.setting.SystemConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity runs in one of four mState values, but only STATE_BROWSE and STATE_MULTI_SELECT are
 * ever assigned; the MODE extra then chooses the start folder and the header text.
 */
public class SdCardManagerActivity extends ListActivity{
	private static final String TAG = "SdCardManagerActivity";
// Menu
	private static final int MENU_DISTRIBUTION_START					= 101;
	/**
	 * Item ids are offsets from Menu.FIRST; onContextItemSelected switches on the same constants
	 * that onCreateContextMenu adds.
	 */
	private static final int MENU_PREFERENCES							= Menu.FIRST + 3;
	private static final int MENU_NEW_FOLDER							= Menu.FIRST + 4;
	private static final int MENU_DELETE								= Menu.FIRST + 5;
	private static final int MENU_RENAME								= Menu.FIRST + 6;
	private static final int MENU_SEND									= Menu.FIRST + 7;
    private static final int MENU_OPEN									= Menu.FIRST + 8;
    private static final int MENU_MOVE									= Menu.FIRST + 9;
    private static final int MENU_COPY									= Menu.FIRST + 10;
    private static final int MENU_MORE									= Menu.FIRST + 11;
    private static final int MENU_INCLUDE_IN_MEDIA_SCAN					= Menu.FIRST + 12;
    private static final int MENU_EXCLUDE_FROM_MEDIA_SCAN				= Menu.FIRST + 13;
	private static final int MENU_SETTINGS								= Menu.FIRST + 14;
	private static final int MENU_MULTI_SELECT							= Menu.FIRST + 15;
// Dialog
	private static final int DIALOG_NEW_FOLDER							= 1;
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * refreshes its text before every showing.
	 */
	private static final int DIALOG_DELETE								= 2;
	private static final int DIALOG_RENAME								= 3;
	private static final int DIALOG_MULTI_DELETE						= 4;
	private static final int DIALOG_MULTI_ADDTOPLAYLIST					= 5;
 //Bundle   
 	private static final String BUNDLE_CONTEXT_TEXT						= "context_text";
 	/**
 	 * Keys written in onSaveInstanceState and read back in onCreate when the activity is
 	 * recreated.
 	 */
 	private static final String BUNDLE_CONTEXT_FILE						= "context_file";
 	private static final String BUNDLE_CURRENT_DIRECTORY				= "current_directory";
	private static final String BUNDLE_STEPS_BACK						= "steps_back";

	/**
	 * Values of the "MODE" intent extra, read by getLocalFolderPath, setHeaderTitle,
	 * promptMultiSelect and the row click handler.
	 */
	public final static int PATH_UPLOAD_FROM_DOWNLOAD_FOLDER			= 0x00;//upload from downloads and localfolder
	public final static int PATH_BROWSE_DOWNLOAD_FOLDER					= 0x01;//browse the downloads
	public final static int PATH_SYNC_FOLDER							= 0x02;//sync local folder for playback
	public final static int PATH_ROOT_FOLDER							= 0x03;//browse path from /
	public final static int PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER		= 0x04;
	public final static int PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER	= 0x05;//browse from the folder passed in "FOLDER"
	public final static int PATH_BROWSE_ALL_STORAGE						= 0x06;//browse all sdcard path

// Request code   
	private static final int REQUEST_CODE_MOVE				= 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult acts on
	 * REQUEST_CODE_MULTI_SELECT.
	 */
	private static final int REQUEST_CODE_COPY				= 2;
	private static final int REQUEST_CODE_MULTI_SELECT		= 3;
	private static final int REQUEST_CODE_MULTI_UPLOAD		= 4;

// for startActivity
	public static final String ACTION_LOCALFOLDER			= "localfolder";
	
	/**
	 * Shared by all instances; when true and the intent has an action other than multi-select,
	 * onCreate shows the title bar's right button.
	 */
	private static boolean startAudioPlayer = false;
	
	private Animation animation;
	
	private MimeTypes mMimeTypes;
	/**
	 * Depth below the volume list: 0 shows the volumes, a directory click adds 1 and back removes
	 * 1; the confirm button is shown only above 1.
	 */
	private int mStepsBack;
	/**
	 * Icon of the row picked from the context menu, shown on the rename dialog.
	 */
	private Drawable mContextIcon;
	/**
	 * Copied from the contents that showSdCardDirectoryContents receives.
	 */
	private boolean mNoMedia;

	/**
	 * Combined rows in the order volumes, folders, files; this exact list is handed to the
	 * adapter, and refreshList clears it before each scan.
	 */
	private ArrayList<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	/**
	 * These three lists are replaced by the scanner's lists on each result, so refreshList clears
	 * whichever lists the last result handed over.
	 */
	List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
	List<IconifiedText> mListFile = new ArrayList<IconifiedText>();
	List<IconifiedText> mListSdCard = new ArrayList<IconifiedText>();

	/**
	 * Starts as an empty path and is set only by browseTo; showing the volume list leaves it as it
	 * was.
	 */
	private File currentDirectory = new File("");
	/**
	 * Folder shown before the last browseTo; after a scan its row is selected again, so going up
	 * lands on the folder just left.
	 */
	private File mPreviousDirectory;
	/**
	 * Start folder chosen from MODE; when a volume is clicked at depth 0 it becomes that volume's
	 * path, and it is passed to each DirectoryScanner.
	 */
	private String mSdCardPath = "";

	/**
	 * Row last picked from the context menu, as a file under currentDirectory and as its display
	 * text; the delete and rename dialogs act on these later.
	 */
	private File mContextFile = new File("");
	private String mContextText;
	
	/**
	 * Scan in progress, or null once its result has been shown; refreshList and onDestroy set its
	 * cancel flag.
	 */
	private DirectoryScanner mDirectoryScanner;
	private boolean mWritableOnly;
	/**
	 * Drives the click, title and checkbox behaviour; set once in onCreate.
	 */
	private int mState;

	/**
	 * Set after a multi-delete is confirmed so that a successful RecursiveDeleteTask closes the
	 * activity with RESULT_OK instead of rescanning.
	 */
	private boolean multiDelFlag = false;

	/**
	 * Receives scanner messages on the UI thread and routes them to handleMessage.
	 */
	private Handler currentHandler;
	private IconifiedTextListAdapter mIconifiedTextListAdapter = null;
	/**
	 * Array copy of directoryEntries taken each time rows are shown; selection counts and
	 * multi-delete read it.
	 */
	private IconifiedText[] mDirectoryEntries;
	private TextView mEmptyText;
	
	private RelativeLayout mActionMultiselect;
	private Button mBtnConfirm = null;
	private ImageButton mButtonDelete;
	public TitleBar titlebar;
	
	/**
	 * The default is replaced by the MODE extra in getLocalFolderPath before it is read.
	 */
	private int mListPathMode = PATH_BROWSE_ALL_STORAGE;

	/**
	 * Possible values of mState.
	 */
	private static final int STATE_MULTI_SELECT 	= 4; 
	private static final int STATE_PICK_DIRECTORY 	= 3; 
	private static final int STATE_PICK_FILE 		= 2; 
	private static final int STATE_BROWSE 			= 1;
	
// Messages == (non-thread) message ID's  
	private static final int UIINFOUPDATE_INIT = 1;
	private static final int UIINFOUPDATE_NOWPLAYING_LIST_UPDATE = 2;
	/**
	 * Handled by mMessage, which shows the out-of-space toast.
	 */
	private static final int MESSAGE_DOWNLOAD_FOLDER_QUOTA_LIMIT = 0;

	/** Called when the activity is first created. */  
    @Override  
    protected void onCreate(Bundle icicle) {  

    	// The handler is created here, on the main thread, so scanner results posted to it run on
    	// the UI thread.
    	super.onCreate(icicle);  
    	currentHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				SdCardManagerActivity.this.handleMessage(message);
			}
		};

		// A window feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.layout_sd_card_folder);  
		// Both must run before the action checks below, which use titlebar and mActionMultiselect.
		initTitleBar();
		initContent();

		// Mime types must be loaded before any file is opened or sent; getLocalFolderPath
		// dereferences the intent's extras, so the launcher must supply a MODE extra.
		getMimeTypes();
		getLocalFolderPath();

		Intent intent = getIntent();  
		
		String action = intent.getAction();  

		// Starts at "/" and moves to mSdCardPath when that is set, creating the folder if it does
		// not exist; it is only used in the specific-folder mode below.
		File browseto = new File("/");

		if(TextUtils.isEmpty(mSdCardPath) == false){
			browseto = new File(mSdCardPath);

			if(browseto.exists() == false){
				browseto.mkdirs();
			}
		}
		mState = STATE_BROWSE;
		mWritableOnly = false;
		
		if(action != null){
		
			// The multi-select action turns on the select-all button, the delete button and
			// checkbox rows.
			if (action.equals("com.zendavel.action.MULTI_SELECT")) { 
				mState = STATE_MULTI_SELECT;
				titlebar.setRightBtnVisibility(View.VISIBLE);
				titlebar.setLeftBtnImg(this, R.drawable.navi_ico_select_all_off);
				titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
				mButtonDelete = (ImageButton)findViewById(R.id.imageButton_Delete);
				mButtonDelete.setOnClickListener(new ButtonDelete_OnClickListener());
			}  
			else{
				if(startAudioPlayer == true){
					titlebar.setRightBtnVisibility(View.VISIBLE);
				}
			}
		}
		
		// Outside multi-select the action bar and selection count are hidden; in both branches
		// long-press on the list is turned off.
		if(mState != STATE_MULTI_SELECT){
			animation = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
			mActionMultiselect.setAnimation(animation);
			mActionMultiselect.setVisibility(View.GONE);
			TextView txtSelectCount = (TextView) this.findViewById(R.id.textView_SelectCount);
			txtSelectCount.setVisibility(View.GONE);
			this.getListView().setLongClickable(false);
		}
		else{
			TextView txtSelectCount = (TextView) this.findViewById(R.id.textView_SelectCount);
			txtSelectCount.setText("0");
			animation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
			mActionMultiselect.setAnimation(animation);
			mActionMultiselect.setVisibility(View.VISIBLE);
			this.getListView().setLongClickable(false);
		}

		// Intent data naming a file moves the start folder to that file's parent directory, when
		// that parent is a directory.
		File file = FileUtils.getFile(intent.getData());  
		if (file != null) {  
			File dir = FileUtils.getPathWithoutFilename(file);  
			if (dir.isDirectory()) {  
				browseto = dir;  
			}  
		}  

		String title = intent.getStringExtra("com.zendavel.extra.TITLE");  
		if (title != null) {  
			setTitle(title);  
		}  

		mStepsBack = 0;  

		// A recreated activity reopens its saved folder and context row; the saved depth is
		// overwritten just below.
		if (icicle != null) {  
			browseto = new File(icicle.getString(BUNDLE_CURRENT_DIRECTORY));  
			mContextFile = new File(icicle.getString(BUNDLE_CONTEXT_FILE));  
			mContextText = icicle.getString(BUNDLE_CONTEXT_TEXT);  
			mStepsBack = icicle.getInt(BUNDLE_STEPS_BACK);  
		}
		
		// Only this mode opens a folder directly, counted as depth 1; every other mode starts on
		// the volume list at depth 0.
		if(mListPathMode == PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER){
			mStepsBack = 1;
			browseTo(browseto);
		}
		else{
			// The volume list is depth 0, whatever depth was saved.
			mStepsBack = 0;
			setHeaderTitle(getResources().getString(R.string.sd_card));

			Drawable folderIcon = getResources().getDrawable(R.drawable.ico_folder);
			// determineStorageOptions fills QCL_StorageHelper.mPaths; each path that exists
			// becomes a folder row.
			QCL_StorageHelper.determineStorageOptions(this);

			String[] currentSdCardPath = QCL_StorageHelper.mPaths;
			
			if(currentSdCardPath != null){
				
				List<IconifiedText> listDir = new ArrayList<IconifiedText>();
				List<IconifiedText> listFile = new ArrayList<IconifiedText>();
				List<IconifiedText> listSdCard = new ArrayList<IconifiedText>();
				
				for(String path: currentSdCardPath){
					   
					File currentFile = new File(path);
					
					if(currentFile.exists()){
						// The row keeps the volume's absolute path, which the click handler uses
						// at depth 0 instead of joining names.
						listDir.add(new IconifiedText(currentFile.getName(), "", folderIcon, new Date(currentFile.lastModified()), currentFile.isDirectory(), currentFile.getAbsolutePath()));  		
						DebugLog.log("currentFile.getName(): " + currentFile.getName());  
						DebugLog.log("currentFile.isDirectory(): " + currentFile.isDirectory());  
						DebugLog.log("currentFile.lastModified(): " + currentFile.lastModified());  					
					}
				}
				DebugLog.log("listDir.size(): " + listDir.size());  
				
				// The contents are assembled by hand, with empty file and volume lists, so no
				// scanner is involved at depth 0.
				DirectoryContents contents = new DirectoryContents();
		
				contents.listDir = listDir;			
				contents.listFile = listFile;
				contents.listSdCard = listSdCard;
				contents.noMedia = false;
		    	showSdCardDirectoryContents(contents);//Show down list
			}
		}
	}
	
	
	/**
	 * Message 500 carries the DirectoryContents of a finished scan and 502 the IconifiedText whose
	 * icon changed; other ids are ignored.
	 */
	private void handleMessage(Message message) {  
		DebugLog.log("SdCardManagerActivityReceived message " + message.what);  
		switch (message.what) {  
			case 500: // directory scanned
				showDirectoryContents((DirectoryContents) message.obj);  
				break;  
	       case 502: // icon changed
	            notifyIconChanged((IconifiedText) message.obj);  
	            break;  	
	       default:
	            break;
		}  
	} 
	/**
	 * Shows the volume list without checkboxes and hides the empty text and confirm button; it
	 * appends to directoryEntries, which upOneLevel clears first and which is still empty on the
	 * first call from onCreate.
	 */
	private void showSdCardDirectoryContents(DirectoryContents contents){		
		 mDirectoryScanner = null;

		 if(contents.listDir != null){
			 DebugLog.log("contents.listDir.size(): " + contents.listDir.size());  
		 }
		 mListSdCard = contents.listSdCard;
		 mListDir = contents.listDir;
		 mListFile = contents.listFile;
		 mNoMedia = contents.noMedia;
		 // Grows the list once to the total row count before the three appends.
		 directoryEntries.ensureCapacity(mListSdCard.size() + mListDir.size() + mListFile.size());
		 addAllElements(directoryEntries, mListSdCard);
		 addAllElements(directoryEntries, mListDir);
		 addAllElements(directoryEntries, mListFile);		 
		 mDirectoryEntries = directoryEntries.toArray(new IconifiedText[0]);	
		 
		 // A new adapter is built on every call, and the text filter state is passed in.
		 IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this, null, null, new LocalFolderListItemOnClickListener());  
		 itla.setListItems(directoryEntries, this.getListView().hasTextFilter());
		 setListAdapter(itla);  
		 this.getListView().setTextFilterEnabled(true);
		 setProgressBarIndeterminateVisibility(false);
		 mEmptyText.setVisibility(View.GONE);
		 mBtnConfirm.setVisibility(View.GONE);
	 }
	
	/**
	 * Shows a finished scan; the adapter gets checkboxes and edit mode only in multi-select.
	 */
	private void showDirectoryContents(DirectoryContents contents){
		 mDirectoryScanner = null;

		 mListSdCard = contents.listSdCard;
		 mListDir = contents.listDir;
		 mListFile = contents.listFile;		 
		 
		 directoryEntries.ensureCapacity(mListSdCard.size() + mListDir.size() + mListFile.size());

		 addAllElements(directoryEntries, mListSdCard);
		 addAllElements(directoryEntries, mListDir);
		 addAllElements(directoryEntries, mListFile);		 
		 
		 mDirectoryEntries = directoryEntries.toArray(new IconifiedText[0]);
	
		 mIconifiedTextListAdapter = new IconifiedTextListAdapter(this, null, null, new LocalFolderListItemOnClickListener());  
		 mIconifiedTextListAdapter.setListItems(directoryEntries);
		 setListAdapter(mIconifiedTextListAdapter);  	

		 if(mState == STATE_MULTI_SELECT){
			 mIconifiedTextListAdapter.enableCheckBox(true);
			 mIconifiedTextListAdapter.setEditModeTurnOn(true);
		 }
		 else{
			 mIconifiedTextListAdapter.enableCheckBox(false);
			 mIconifiedTextListAdapter.setEditModeTurnOn(false);
		 }
	
		 this.getListView().setTextFilterEnabled(true);
	
		 // Selects the row whose name matches the folder just left, when there is one.
		 if (mPreviousDirectory != null) {  
			selectInList(mPreviousDirectory);  
		}  
		 setProgressBarIndeterminateVisibility(false);  
		 mEmptyText.setVisibility(View.VISIBLE);
	 } 
	

	/**
	 * Asks for the multi-select action on the current folder with the same MODE; on RESULT_OK with
	 * data, onActivityResult rescans.
	 */
	private void promptMultiSelect(){
		
		Intent i = new Intent("com.zendavel.action.MULTI_SELECT");  
		i.setData(FileUtils.getUri(currentDirectory)); 
		i.putExtra("com.zendavel.extra.TITLE", getString(R.string.str_multiselect_title));
		
		int mode = this.getIntent().getExtras().getInt("MODE");
		i.putExtra("MODE", mode);
		
		startActivityForResult(i, REQUEST_CODE_MULTI_SELECT);
	}

	/**
	 * A parse or read failure is rethrown as RuntimeException, so the activity stops instead of
	 * running with no mMimeTypes.
	 */
	private void getMimeTypes(){  
		MimeTypeParser mtp = new MimeTypeParser();  
		XmlResourceParser in = this.getResources().getXml(R.xml.mimetypes);  
		try {  
			mMimeTypes = mtp.fromXmlResource(in);  
		} catch (XmlPullParserException e) {    
			DebugLog.log("SdCardManagerActivityPreselectedChannelsActivity: XmlPullParserException" + e);  
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");  
		} catch (IOException e) {  
			DebugLog.log("SdCardManagerActivityPreselectedChannelsActivity: IOException" + e);  
			throw new RuntimeException("PreselectedChannelsActivity: IOException");  
		}  
	}

	/**
	 * The specific-folder mode takes the "FOLDER" extra and falls back to the system root
	 * directory when it is null or empty; browse-all uses "" so that onCreate keeps "/"; all other
	 * modes use a fixed folder under external storage.
	 */
	private void getLocalFolderPath(){  
		mListPathMode = this.getIntent().getExtras().getInt("MODE");
		DebugLog.log("mListPathMode: " + mListPathMode); 
		switch (mListPathMode){
			case PATH_CHOOSE_DOWNLOAD_SPECIFIC_LOCAL_FOLDER:
			{
				mSdCardPath = this.getIntent().getExtras().getString("FOLDER");
				
				if(mSdCardPath == null || mSdCardPath.equals("")){
					mSdCardPath = Environment.getRootDirectory().getAbsolutePath();					
				}
				break;
			}
			case PATH_BROWSE_ALL_STORAGE:
			{
				mSdCardPath = "";
				break;
			}
			case PATH_UPLOAD_FROM_SPECIFIC_LOCAL_FOLDER:
			case PATH_UPLOAD_FROM_DOWNLOAD_FOLDER:
			default:
			{
				mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qmusic/localfolder/";				
				break;
			}
		}
	}
	
	/**
	 * Returns true at the first selected row; with no selection, including an empty list, it shows
	 * an error toast and returns false.
	 */
	private boolean checkSelection(){
		boolean ret = false;
		for(IconifiedText it : mDirectoryEntries){
			if(it.isSelected()){
				ret = true;
				break;
			}
		}
		if(ret == false){
			ToastErrorMessage.makeText(this, R.string.str_error_selection, Toast.LENGTH_SHORT);
		}		
		return ret;
	}
	
	/**
	 * Upload mode shows the multi-select or local-folder title and ignores defaultTitle; other
	 * modes show defaultTitle, or the sd_card string when it is null.
	 */
	private void setHeaderTitle(String defaultTitle){
		switch(this.getIntent().getExtras().getInt("MODE")){
			case PATH_UPLOAD_FROM_DOWNLOAD_FOLDER:{
				if (mState == STATE_MULTI_SELECT) {
					titlebar.setTitle(getResources().getString(R.string.str_menu_multi_select));
				}
				else{
					titlebar.setTitle(getResources().getString(R.string.str_local_folder));
				}
				break;
			}	
			case PATH_BROWSE_DOWNLOAD_FOLDER:{
				if(defaultTitle != null){
					titlebar.setTitle(defaultTitle);
				}
				else{
					titlebar.setTitle(getResources().getString(R.string.sd_card));
				}
				break;
			}
			default:{
				if(defaultTitle != null){
					titlebar.setTitle(defaultTitle);
				}
				else{
					titlebar.setTitle(getResources().getString(R.string.sd_card));
				}
				break;
			}
		}
	}
	
/*------------------------------------------------------------------------------*/
//For current directory 
	private void browseTo(final File aDirectory){    
		// A directory becomes current, its path becomes the title, and a rescan starts; a file is
		// opened only in STATE_BROWSE and is ignored in other states.
		if (aDirectory.isDirectory()) {  
			mPreviousDirectory = currentDirectory;  
			currentDirectory = aDirectory;  
			setHeaderTitle(currentDirectory.getAbsolutePath());
			refreshList();  
		}   	
		else {  
			if (mState == STATE_BROWSE) {  
				openFile(aDirectory);  
			}  
		}  
	}

	private void refreshList(){
		if(mState == STATE_PICK_DIRECTORY){
		}  
		// Flags the running scan to cancel before a new one starts over the same shared lists.
		if(mDirectoryScanner != null){
			mDirectoryScanner.cancel = true;  
		}  

		directoryEntries.clear();  
		mListDir.clear();  
		mListFile.clear();  
		mListSdCard.clear();  
		setProgressBarIndeterminateVisibility(true);  
		mEmptyText.setVisibility(View.GONE);
		// Removing the adapter leaves the list blank while the progress spinner runs.
		setListAdapter(null); 
		ResourceId resourceID = new ResourceId();
		resourceID.iconSDCard = R.drawable.icon_sdcard;
		resourceID.iconFolder = R.drawable.ico_folder;
		resourceID.iconFile = R.drawable.icon_file;
		// The scanner gets the folder, the handler for its result, mime types, start path, the
		// writable filter and the row icons.
		mDirectoryScanner = new DirectoryScanner(currentDirectory, this, currentHandler, mMimeTypes, mSdCardPath, mWritableOnly, true, resourceID);
		mDirectoryScanner.start();
	}

	/**
	 * Any icon change redraws the whole list.
	 */
	private void notifyIconChanged(IconifiedText it) {  
		if (this.getListAdapter() != null) {  
			((IconifiedTextListAdapter)this.getListAdapter()).notifyDataSetChanged();  
		}  
	} 
	/**
	 * A missing file only shows a toast; otherwise an ACTION_VIEW intent carries a type taken from
	 * the file name, and if no app handles that type the exception is only logged.
	 */
	private void openFile(File aFile){   
		if(!aFile.exists()){
			Toast.makeText(this, R.string.str_error_file_does_not_exists, Toast.LENGTH_SHORT).show();

		}else{
			
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);  
					Uri data = FileUtils.getUri(aFile);  
					String type = mMimeTypes.getMimeType(aFile.getName().toString());
					intent.setDataAndType(data, type);  
					
					try {
						startActivity(intent);  
					}
					catch(android.content.ActivityNotFoundException noIntentFound){
						// No activity can open this file type
						DebugLog.log("ActivityNotFoundException");  	
						DebugLog.log(noIntentFound);
					}
		}
	}  	

	/**
	 * Appends in order, keeping the volumes, folders, files order of directoryEntries.
	 */
	private void addAllElements(List<IconifiedText> addTo, List<IconifiedText> addFrom) {  
		int size = addFrom.size();  
		for (int i = 0; i < size; i++) {  
			addTo.add(addFrom.get(i));  
		}  
	}

	/**
	 * Selects the first row whose text equals the file's name; with no adapter, the
	 * NullPointerException is caught and logged.
	 */
	private void selectInList(File selectFile){  

		try{
			String filename = selectFile.getName();  
	
			IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) getListAdapter();  
			
			final int count = adapter.getCount();  
			for (int i = 0; i < count; i++) {  
				IconifiedText it = (IconifiedText) adapter.getItem(i);
				if (it.getText().equals(filename)) {     
					getListView().setSelection(i); 	
					break;  
				}  
			}  
			 
		}
		catch(NullPointerException npe){
			DebugLog.log("NullPointerException");  	
			DebugLog.log(npe);
		}
	}  
	 
/*------------------------------------------------------------------------------*/
//For Activity
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
		
	@Override  
	protected void onSaveInstanceState(Bundle outState) {  
		super.onSaveInstanceState(outState);  
		outState.putString(BUNDLE_CURRENT_DIRECTORY, currentDirectory.getAbsolutePath());  
		outState.putString(BUNDLE_CONTEXT_FILE, mContextFile.getAbsolutePath());  
		outState.putString(BUNDLE_CONTEXT_TEXT, mContextText);  
		outState.putInt(BUNDLE_STEPS_BACK, mStepsBack);  
	} 

	@Override  
	public void onDestroy() {  
		super.onDestroy();  
		if(mDirectoryScanner != null){
			mDirectoryScanner.cancel = true;  
		}  
		mDirectoryScanner = null; 
		if(mIconifiedTextListAdapter != null){
			try {
				mIconifiedTextListAdapter.finalize();
				mIconifiedTextListAdapter = null;
			} catch (Throwable e) {
				DebugLog.log(e);
			}
		}
	} 
/*------------------------------------------------------------------------------*/
	private void upOneLevel(){  
		if (mStepsBack > 0) {  
			mStepsBack = mStepsBack -  1;
		}  
		
		if(mStepsBack == 0){  
			directoryEntries.clear();  
			setListAdapter(null);
			setHeaderTitle(getResources().getString(R.string.sd_card));
			
			Drawable folderIcon = getResources().getDrawable(R.drawable.ico_folder);
			QCL_StorageHelper.determineStorageOptions(this);
			
			String[] currentSdCardPath = QCL_StorageHelper.mPaths;
			
			if(currentSdCardPath != null){
				
				List<IconifiedText> listDir = new ArrayList<IconifiedText>();
				List<IconifiedText> listFile = new ArrayList<IconifiedText>();
				List<IconifiedText> listSdCard = new ArrayList<IconifiedText>();
				
				for(String path: currentSdCardPath){
					   
					File currentFile = new File(path);
					
					if(currentFile.exists()){
						listDir.add(new IconifiedText(currentFile.getName(), "", folderIcon, new Date(currentFile.lastModified()), currentFile.isDirectory(), currentFile.getAbsolutePath()));  		
						DebugLog.log("currentFile.getName(): " + currentFile.getName());  
						DebugLog.log("currentFile.isDirectory(): " + currentFile.isDirectory());  
						DebugLog.log("currentFile.lastModified(): " + currentFile.lastModified());  					
					}
				}
				DebugLog.log("listDir.size(): " + listDir.size());  
				
				DirectoryContents contents = new DirectoryContents();
		
				contents.listDir = listDir;			
				contents.listFile = listFile;
				contents.listSdCard = listSdCard;
				contents.noMedia = false;
		    	showSdCardDirectoryContents(contents);//Show down list
			}
		}else{  
			// For example, going back from a folder inside a volume (depth 2) gives depth 1, which
			// hides the button and opens the volume root; pressing back again gives depth 0 and
			// the volume list.
			if(mStepsBack > 1){
				mBtnConfirm.setVisibility(View.VISIBLE);
			}
			else{
				mBtnConfirm.setVisibility(View.GONE);

			}
			if(currentDirectory.getParent() != null) {
				browseTo(currentDirectory.getParentFile());  
			}
		}  
	}  

	/**
	 * Resets the depth to 0 but, unlike upOneLevel, browses into the given folder.
	 */
	private void jumpTo(File aDirectory){  
		mStepsBack = 0;  
		browseTo(aDirectory);  
	}  
/*------------------------------------------------------------------------------*/
//For Context
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {  
		AdapterView.AdapterContextMenuInfo info;  
		try {  
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;  
		}   
		catch (ClassCastException e) {  
			Log.e(TAG, "bad menuInfo", e);  
			return;  
		}  

		IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) getListAdapter();  
		if (adapter != null) {  
			IconifiedText it = (IconifiedText) adapter.getItem(info.position);  

			menu.setHeaderTitle(it.getText());  
			menu.setHeaderIcon(it.getIcon());  
			
			File file = FileUtils.getFile(currentDirectory, it.getText());
			
			if(!file.isDirectory()){
				menu.add(0, MENU_SEND, 0, R.string.str_send);
			}
			menu.add(0, MENU_RENAME, 0, R.string.str_rename);
			menu.add(0, MENU_DELETE, 0, R.string.str_delete);
			
			Uri uri = Uri.fromFile(file);  
			final Intent intent = new Intent(null, uri);  
			String type = mMimeTypes.getMimeType(file.getName().toString());
			intent.setDataAndType(uri, type);  
			intent.addCategory(Intent.CATEGORY_SELECTED_ALTERNATIVE);  

			Log.v(TAG, "Data=" + uri);  
			Log.v(TAG, "Type=" + type);
		}  
	}  
	
	@Override  
	public boolean onContextItemSelected(MenuItem item) {  
		
		boolean done = false; 
		
		super.onContextItemSelected(item);  

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();  
		IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)getListAdapter();  
		if (adapter != null) {  
			IconifiedText ic = (IconifiedText)adapter.getItem(menuInfo.position);  
			mContextText = ic.getText();  
			mContextIcon = ic.getIcon();  
	        mContextFile = FileUtils.getFile(currentDirectory, ic.getText());

			switch(item.getItemId()) {  
				case MENU_OPEN:  
		            openFile(mContextFile);  
		            done = true;  
		            break;  
		    	case MENU_DELETE:  
		    		showDialog(DIALOG_DELETE);
		            done = true;
		            break;
		       case MENU_RENAME:  
		    		showDialog(DIALOG_RENAME);
		            done = true;
		            break;  
		       case MENU_SEND:  
		    	    sendFile(mContextFile);
		            done = true;
		            break;
	       }  
		}

		return done;  
	}

	/**
	 * Files larger than 20000000 bytes only get a toast; otherwise ACTION_SEND goes through a
	 * chooser, with a stream URI made of a fixed content URI prefix followed by the file's
	 * absolute path.
	 */
	private void sendFile(File file){ 

		String title = file.getName();
		String content = "hh";
	    DebugLog.log("SdCardManagerActivityTitle to send: " + title);
	    DebugLog.log("SdCardManagerActivityContent to send: " + content);
	    
	    if(file.length() > 20000000){
	    	Toast.makeText(this, R.string.str_file_over_size, Toast.LENGTH_SHORT).show();
	    }
	    else{
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
		    i.setType(mMimeTypes.getMimeType(file.getName().toString()));
			i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.str_share_Title) + " - " + file.getName());
			i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.str_share_Title) + " - " + file.getName());
		    i.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.zendavel.common.server.localfolder.filemanager" + file.getAbsolutePath())); 
		
		    i = Intent.createChooser(i, getString(R.string.str_send));
		    
		    try{
		    	startActivity(i);
		    }
		    catch(android.content.ActivityNotFoundException e){
		    	Toast.makeText(this, R.string.str_send_not_available, Toast.LENGTH_SHORT).show();
		    	DebugLog.log("ActivityNotFoundException");  	
				DebugLog.log(e);
		    }
	    }	
 	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		switch (requestCode) {  
			case REQUEST_CODE_MULTI_SELECT:  
				if (resultCode == RESULT_OK) {  
					if (data != null) {  
							refreshList();
					}  
				}  
				break;  
			default:  
				break;  
		}  
	}
	
	@Override  
	protected Dialog onCreateDialog(int id) {  
		final int dialogId = id;  
		String value;  
		Dialog dialog;  
		
		switch (dialogId) {  
			
			case DIALOG_DELETE:  
				dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.str_really_delete, mContextText))						
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the row stored by onContextItemSelected, not the row on
							// screen when the dialog opens.
							deleteFileOrFolder(mContextFile);
						}  
					})  
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {  
						}  
					})  .create();  
				break;  
			case DIALOG_MULTI_DELETE:  

				// The title is built from the selection at creation time; the delete button drops
				// the dialog first, so each showing is made for the selection it confirms. With
				// exactly one selected row it names that row; otherwise it shows the count.
				int count = 0;
				String name = null;
				for(IconifiedText it : mDirectoryEntries){
					if(it.isSelected()){
						count = count + 1;
						name = it.getText();
					}
				}
					if(count == 1){
						value = getString(R.string.str_really_delete, name);
					}

					else{
						
						value = getString(R.string.str_really_delete_multiselect, count);
					}

				dialog = new AlertDialog.Builder(this)  
					.setTitle(value)  
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {  
							// The flag is set after the task starts, but onPostExecute runs later
							// on this same UI thread, so it already sees the flag.
							deleteMultiFile();
							multiDelFlag = true;
						}  
					})  
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
					}  
				})  .create();  
				break; 
			case DIALOG_NEW_FOLDER:{
				// The new-folder and rename dialogs share one layout; the name field is read when
				// OK is pressed.
				final View textEntryView = LayoutInflater.from(this).inflate(R.layout.component_dialog_new_folder, null); 
				final EditText et = ((EditText) textEntryView.findViewById(R.id.EditText_FolderName));
				et.setText("");
				dialog = new AlertDialog.Builder(this)  
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.str_create_new_folder)  
						.setView(textEntryView)  
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int which) {  
								createNewFolder(et.getText().toString());  
							}  
						})  
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int which) {  
							}  
						})  .create();  
				break;
			}
			case DIALOG_RENAME:{
				final View textEntryView = LayoutInflater.from(this).inflate(R.layout.component_dialog_new_folder, null);
				final EditText et = ((EditText) textEntryView.findViewById(R.id.EditText_FolderName));
				dialog = new AlertDialog.Builder(this) 
						.setTitle(R.string.str_menu_rename)
						.setView(textEntryView)  
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int which) {  
								renameFileOrFolder(mContextFile, et.getText().toString());  
							}  
						})  
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int which) {  
							}  
						})  .create();  
				break;  
			}
			default:  
				dialog = super.onCreateDialog(dialogId);  
				break;  
		}  
		return dialog;  
	}  

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {  
		
		super.onPrepareDialog(id, dialog);  
		final int dialogId = id;  
		String value;  
		
		switch (dialogId) {  
		case DIALOG_NEW_FOLDER:{
			final EditText et = ((EditText) dialog.findViewById(R.id.EditText_FolderName));
			et.setText("");
		
			break;
		}
		case DIALOG_DELETE:  
			value = getString(R.string.str_really_delete, mContextText);  
			final AlertDialog alert = (AlertDialog) dialog;  
			alert.setTitle(value);  
			break;  
		case DIALOG_RENAME:{
			final EditText et = ((EditText) dialog.findViewById(R.id.EditText_FolderName));
			et.setText(mContextText);
			TextView tv = ((TextView) dialog.findViewById(R.id.TextView_FolderName));
			if(mContextFile.isDirectory()){
				tv.setText(R.string.str_folder_name);
			}
			else{
				tv.setText(R.string.str_file_name);
			}
			final AlertDialog alert2;
			alert2 = (AlertDialog) dialog;
			Drawable icon;
			icon = mContextIcon;
			alert2.setIcon(icon);
			break;
		}

		default:{
			break;  
		}
		}
	}  
	
	/**
	 * The delete runs on an AsyncTask thread; the result toast and the rescan come in
	 * onPostExecute.
	 */
	private void deleteFileOrFolder(File file) {  
		RecursiveDeleteTask recDelTask = new RecursiveDeleteTask();  
		recDelTask.execute(file);
	}  

	/**
	 * Collects the selected rows as files under currentDirectory and passes the whole list as one
	 * parameter, which doInBackground detects as a List.
	 */
	private void deleteMultiFile() {  
		List<File> files = new LinkedList<File>();  
		for(IconifiedText it : mDirectoryEntries){
			if(it.isSelected()){
				File file = FileUtils.getFile(currentDirectory, it.getText());  
				files.add(file);
			}
		}
		RecursiveDeleteTask recDelTask = new RecursiveDeleteTask();  
		recDelTask.execute(files);
	} 
	
	/**
	 * A non-empty name without a dot gets whatever FileUtils.getExtension returns for the old name
	 * appended; a name with a dot is used as typed.
	 */
	private void renameFileOrFolder(File file, String newFileName) {  
		if (newFileName != null && newFileName.length() > 0) {  
			int index = newFileName.lastIndexOf('.');  
			if (index < 0) {  
				newFileName = newFileName + FileUtils.getExtension(file.getName());  
			}  
		}  
		File newFile = FileUtils.getFile(currentDirectory, newFileName);  
		rename(file, newFile);  
	}  

	/**
	 * On success the list is rescanned; on failure the message depends on whether dest is a
	 * directory; a toast is shown in both cases.
	 */
	private void rename(File src, File dest) {  
		int text = R.string.str_rename_successful;  
		if (src.renameTo(dest)) {  
			refreshList();  
		} else {  
			if (dest.isDirectory()) {  
				text = R.string.str_error_renaming_folder;  
			} else {  
				text = R.string.str_error_renaming_file;  
			}  
		}  
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();  
	}  
	
	/**
	 * Deletes a file, a folder tree or a list of them off the UI thread and reports one result
	 * code; errorFile holds the path that failed.
	 */
	private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {  
		private static final int success = 0;  
		private static final int err_deleting_folder = 1;  
		private static final int err_deleting_child_file = 2;  
		private static final int err_deleting_file = 3;  
		private File errorFile;  
		private SdCardManagerActivity activity = SdCardManagerActivity.this;  
		@Override  
		protected void onPreExecute() {  
			Toast.makeText(activity, R.string.str_deleting_files, Toast.LENGTH_SHORT).show();  
		}  
		@Override  
		protected Integer doInBackground(Object... params) {  
			// With a list, items are deleted in order and the first failure ends the run with its
			// code, leaving later items in place.
			Object arg = params[0];  
			int ret;  
			if (arg instanceof List<?>) {  
				List<?> files = (List<?>) arg;  
				Iterator<?> iterator = files.iterator();  
				while (iterator.hasNext()) {  
					File file = (File) iterator.next();  
					ret = recursiveDelete(file);  
					if (ret != success) return ret;  
				}  
				ret = success;  
			} else {  
				File toDeleteFile = (File) arg;  
				ret = recursiveDelete(toDeleteFile);  
			}  
			return ret;  
		}  
		@Override  
		protected void onPostExecute(Integer result) {  
			// Success in multi-select ends the activity with RESULT_OK and the original intent;
			// otherwise it rescans. Each error shows a toast with errorFile's path.
			switch (result) {  
				case success:
					if(multiDelFlag == true){
						multiDelFlag = false;
						Intent i = getIntent();  
						setResult(RESULT_OK, i);  						
						finish();
					}		
					else{
						refreshList();  
					}
					Toast.makeText(activity, R.string.str_file_deleted, Toast.LENGTH_SHORT).show();  
					break;  
				case err_deleting_file:   
					Toast.makeText(   
							activity,   
					        getString(R.string.str_error_deleting_file, errorFile.getAbsolutePath()),   
					        Toast.LENGTH_SHORT)   
					        .show();   
					break;           
				case err_deleting_child_file:  
					Toast.makeText(activity, getString(R.string.str_error_deleting_child_file, errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();  
					break;  
				case err_deleting_folder:  
					Toast.makeText(activity, getString(R.string.str_error_deleting_folder, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();  
					break;  
			}  
		} 
		/**
		 * Depth first: every child is deleted before the folder itself. A subfolder's failure code
		 * is passed up unchanged, while a failed child file is reported as
		 * err_deleting_child_file.
		 */
		private int recursiveDelete(File file) {  
			if (file.isDirectory()) {  
				File[] files = file.listFiles();
				if(files != null){
					for (File childFile : files) {  
						if (childFile.isDirectory()) {  
							int ret = recursiveDelete(childFile);  
							if (ret > 0) return ret;  
						} 
						else {  
							// A file goes the same way as the folder's own delete below, which
							// also removes its database row; errorFile is set there.
							if (recursiveDelete(childFile) > 0) {  
								return err_deleting_child_file;  
							}  
						}  
					}  
				}
			}  
			// The file still exists after a failed delete, so isFile tells a file from a folder.
			if (!file.delete()) {  
				errorFile = file;  
				if (file.isFile())  
					return err_deleting_file;  
				else  
					return err_deleting_folder;  
			} 
			else  
			{
				// After each successful delete a database manager is opened, asked to delete by
				// the bare file name rather than the full path, and closed.
				FileInfoListDatabaseManager sqlFileInfo = new FileInfoListDatabaseManager(SdCardManagerActivity.this, "qmusic_db", null, 2);
				
				sqlFileInfo.deleteByFileName(file.getName());
				sqlFileInfo.close();
			}
			return success;  
		}  
		
	}
	
	/**
	 * An empty name does nothing; if mkdirs succeeds the new folder is opened, though the depth
	 * count is left unchanged.
	 */
	private void createNewFolder(String newItem) {  
		if (!TextUtils.isEmpty(newItem)) {  
			File newFolder = FileUtils.getFile(currentDirectory, newItem);  
			if (newFolder.mkdirs()) {  
				browseTo(newFolder);  
			} else {  
				Toast.makeText(this, R.string.str_error_creating_new_folder, Toast.LENGTH_SHORT).show();  
			}  
		}  
	} 

	@Override  
	public boolean onKeyUp(int keyCode, KeyEvent event) {  
		boolean done = false;  
		if(keyCode == KeyEvent.KEYCODE_BACK) {  
			if (mStepsBack > 0) {  
				upOneLevel();  
				done = true;  
			}  
		}  
		if (!done) {  
			done = super.onKeyUp(keyCode, event);  
		}  
		return done;  
	} 
	/**
	 * The left button starts as back and the right edit button starts hidden; onCreate may show
	 * the right button or make the left one select all.
	 */
	private void initTitleBar(){
		titlebar = (TitleBar) findViewById(R.id.include_title_bar);
		titlebar.setLeftBtnVisibility(View.VISIBLE);
		titlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
		
		titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());
		

		titlebar.setRightBtnVisibility(View.INVISIBLE);
		titlebar.setRightBtnImg(this, R.drawable.navi_ico_edit);
		
		titlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());
	}
	class TitlebarLeftBtnOnClickListener implements View.OnClickListener {
		
		/**
		 * In browse state this acts as back; if that throws NullPointerException, the activity
		 * finishes.
		 */
		public void onClick(View view){
			try{
				if(mState == STATE_BROWSE){
					onKeyUp(KeyEvent.KEYCODE_BACK, null);
				}
				else if(mState == STATE_MULTI_SELECT){
					int selectCount = 0;
					
					for(IconifiedText it : mDirectoryEntries){
						if(it.isSelected()){
							selectCount = selectCount + 1;
						}
					}
					
					// If every row is selected, all are cleared; otherwise all are selected. For
					// example, with 3 of 5 selected it selects all 5 and shows 5. An empty list
					// counts as all selected.
					if(selectCount == mDirectoryEntries.length){
						for(IconifiedText it : mDirectoryEntries){
							it.setSelected(false);
						}
						titlebar.setLeftBtnImg(SdCardManagerActivity.this, R.drawable.navi_ico_select_all_off);
					}
					else{
						for(IconifiedText it : mDirectoryEntries){
							it.setSelected(true);
						}
						titlebar.setLeftBtnImg(SdCardManagerActivity.this, R.drawable.navi_ico_select_all_on);
					}
					
					selectCount = 0;
					for(IconifiedText it : mDirectoryEntries){
						if(it.isSelected()){
							selectCount = selectCount + 1;
						}
					}
					
					TextView txtSelectCount = (TextView) findViewById(R.id.textView_SelectCount);
					txtSelectCount.setText(new StringBuilder().append(selectCount).toString());
				
					IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) getListAdapter();  
					
					if (adapter != null) {  
						adapter.notifyDataSetChanged();  
					}  	
				}
			}
			catch(NullPointerException e)
			{
				finish();
			}
		}
	}
	/**
	 * Outside multi-select it starts a multi-select session; inside one it acts as back, finishing
	 * on NullPointerException.
	 */
	class TitlebarRightBtnOnClickListener implements View.OnClickListener {
		
		public void onClick(View view){
			if (mState != STATE_MULTI_SELECT) { 
				promptMultiSelect();
			}
			else{ 
				try{
					onKeyUp(KeyEvent.KEYCODE_BACK, null);
				}
				catch(NullPointerException e)
				{
					finish();
				}
			} 
		}
	}
	class ButtonDelete_OnClickListener implements View.OnClickListener {
		
		public void onClick(View view){
			
			// Only offers the delete when checkSelection finds a selected row.
			if (checkSelection()) {  
				removeDialog(DIALOG_MULTI_DELETE);
				showDialog(DIALOG_MULTI_DELETE);  
			}  
		}
	}
	
	/**
	 * Behaves the same way as the title bar's right button.
	 */
	class ImageButtonEditOnClickListener implements View.OnClickListener {
		
		public void onClick(View view){
			if (mState != STATE_MULTI_SELECT) { 
				promptMultiSelect();
			}
			else{
				try{
					onKeyUp(KeyEvent.KEYCODE_BACK, null);
				}
				catch(NullPointerException e)
				{
					finish();
				}
			}
		}
	}
	
	/**
	 * Registers the context menu and empty view; the confirm button saves the current folder only
	 * when its used size passes the download folder quota check, and otherwise posts the quota
	 * message.
	 */
	private void initContent(){
		mEmptyText = (TextView)findViewById(R.id.textView_Empty);
		this.getListView().setOnCreateContextMenuListener(this);  
		this.getListView().setEmptyView(findViewById(R.id.linearLayout_Empty));  
		this.getListView().setTextFilterEnabled(true);
		this.getListView().requestFocus();
		this.getListView().requestFocusFromTouch();
		
		mActionMultiselect = ((RelativeLayout)findViewById(R.id.relativeLayout_MultiSelect));
		mActionMultiselect.setVisibility(View.GONE);
		mBtnConfirm = (Button)findViewById(R.id.button_Confirm);
		mBtnConfirm.setVisibility(View.GONE);
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (CommonResource.checkFolderUsedSizeLessThanDownloadFolderQuota(SdCardManagerActivity.this, 0, new QCL_File(SdCardManagerActivity.this, currentDirectory.getPath())))
				{					
					setAsDownloadDirectory();
				}
				else{
					mMessage.sendEmptyMessage(MESSAGE_DOWNLOAD_FOLDER_QUOTA_LIMIT);
				}
			}
		});
	}
	
	/**
	 * The path is stored with a trailing "/" both in shared preferences, written synchronously by
	 * commit, and in SystemConfig; the activity then returns RESULT_OK and closes.
	 */
	private void setAsDownloadDirectory() {
		File directory = currentDirectory;

		DebugLog.log("Download folder directory: "+ directory.getPath());
		SharedPreferences preferences = SdCardManagerActivity.this.getSharedPreferences("qmusic_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
	    editor.putString("download_folder_path", directory.getPath() + "/");
		editor.commit();
		SystemConfig.DOWNLOAD_FOLDER_PATH = directory.getPath() + "/";

		setResult(RESULT_OK);
	    finish();
	}
	
	
	/**
	 * Acts only when running on the main looper; the quota message shows an out-of-space toast.
	 */
	private Handler mMessage=new Handler()
	{
		public void handleMessage (Message msg)
		// Handle message for UI change
		{
	        if (Looper.myLooper() == Looper.getMainLooper()) {
	            switch (msg.what) {
					case MESSAGE_DOWNLOAD_FOLDER_QUOTA_LIMIT:
						Toast.makeText(SdCardManagerActivity.this, R.string.out_of_space, Toast.LENGTH_SHORT).show();
						break;
					default:
	            }
	        }	
        }
	};
	
	
	class LocalFolderListItemOnClickListener implements IconifiedTextView.ListItemOnClickListener{

		/**
		 * At depth 0 the row's stored absolute path is used and becomes mSdCardPath; deeper down,
		 * the name is joined to currentDirectory. Only a directory raises the depth, so the
		 * confirm button appears from the second level inside a volume.
		 */
		public void notifyItemOnClick(IconifiedTextView view) {
			IconifiedTextListAdapter adapter = (IconifiedTextListAdapter)getListAdapter();  
			
			if (adapter != null) {  
				IconifiedText text = (IconifiedText) adapter.getItem(view.getPosition());
				String name = text.getText();
				String curdir = currentDirectory.getAbsolutePath();
				if (name != null) {  
					File file;
					if(mStepsBack == 0){
						file = FileUtils.getFile("/", text.getAbsolutePath());  
					}
					else{
						file = FileUtils.getFile(curdir, name);  
					}
					if(file != null){
						DebugLog.log("file.getAbsolutePath(): " + file.getAbsolutePath());  	
						DebugLog.log("file.getPath(): " + file.getPath());  	
						
						if(mStepsBack == 0){
							mSdCardPath = file.getAbsolutePath();
						}
						
						if (file.isDirectory()) {
							mStepsBack = mStepsBack + 1; 
						}
						
						if(mStepsBack > 1){
							mBtnConfirm.setVisibility(View.VISIBLE);
						}
						else{
							mBtnConfirm.setVisibility(View.GONE);
						}
						
						boolean isSpecialProcess = false;
						
						// On KitKat or later a path is handled separately when it is not writable
						// or when it names a card whose digits are not all 0.
						if(QCL_HelperUtil.isKitKatOrLater()){

							if(QCL_StorageHelper.canWrite(SdCardManagerActivity.this, file.getAbsolutePath()) == false){
								isSpecialProcess = true;
							}	
							else if(file.getAbsolutePath().contains("sdcard")){
				                // Every non-digit in the whole path is stripped, so the number is
				                // all its digits run together. For example "/storage/sdcard1"
				                // gives "1" and is special, "/storage/sdcard0" gives "0" and is
				                // not, and "/mnt/sdcard" gives "" and is not. The number is above 0
				                // when any digit is not 0, however many digits there are.
				                Pattern p = Pattern.compile("[^0-9]");
				                String sdcardNumber = p.matcher(file.getAbsolutePath()).replaceAll("").trim(); 
				                if(sdcardNumber != null && sdcardNumber.equals("") == false && sdcardNumber.matches(".*[1-9].*")){ 
				                	isSpecialProcess = true;
								}
							}		
						}
						// The hand-off happens only at depth 1 after the increment, as when a
						// volume is picked from the depth-0 list; that path and MODE go to
						// ChooseDownloadFolderPathActivity, and this activity finishes.
						if(isSpecialProcess && mStepsBack == 1){
							Intent i = new Intent();
			    		       
							i.setClass(SdCardManagerActivity.this, ChooseDownloadFolderPathActivity.class);
							
							int mode = SdCardManagerActivity.this.getIntent().getExtras().getInt("MODE");
							i.putExtra("MODE", mode);
							i.putExtra("FOLDER", file.getAbsolutePath());
							startActivity(i);
							finish();
						}
						else{
							browseTo(file);
						}
					}
				}
			}  
		}

		/**
		 * Row-level context menus add nothing here.
		 */
		public void onCreateContextMenu(ContextMenu menu, View view,
				IconifiedTextView item) {
		}
	}
}
