/*
 * Shows one paged list of music entries in a ListView or a GridView that share the same mFileList;
 * mFragmentPageCase picks which list. It covers songs, albums, artists, genres, folders,
 * playlists, now playing, favorites, trash and others. doGetOperationTask picks a list mode or
 * detail request for the page case and runs an OperationAsyncTask. Its result comes back through
 * mOperationTaskCallback into setFileList, which merges pages, updates the count text and empty
 * notice, and feeds both adapters. Scrolling near the end asks for the next page. In the FOLDER
 * case, a stack of path segments and saved FolderInfo snapshots lets the back key and path taps
 * restore earlier levels without a new request. A tap plays or opens an item, while the edit
 * action or a long press starts a multi-pick ActionMode whose menu acts on the adapter's selection
 * map.
 */
package com.zendavel.qmusic.commonbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.qnapcomm.base.ui.widget.dialog.QBU_DialogManager;
import com.qnapcomm.common.library.util.QCL_AndroidVersion;
import com.qnapcomm.common.library.util.QCL_HelperUtil;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.downloadfoldermanager.ViewHolder;
import com.zendavel.qmusic.folders.FolderInfo;
import com.zendavel.qmusic.folders.FoldersUtil;
import com.zendavel.qmusic.main.BaseMainActivity;
import com.zendavel.qmusic.setting.SystemConfig;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The OnDetailClickListener role lets both adapters report the row whose detail button was
 * pressed; OnPopupMenuItemClickListener later acts on the entry and position stored here.
 */
@SuppressLint({ "NewApi"})
public class CommonListFragment extends BaseFragment implements BaseFragmentAdapter.OnDetailClickListener{
	// Message code for mHandler, whose handler reruns enterRefreshEvent; completed
	// delete-playlist, file and playlist-removal tasks post it so the list reloads from page 1.
	protected static final int REFRESH = 1;
	private final static String TAG ="CommonListFragment - ";
	protected View mRootView = null;
	protected AudioPlayerManager mPlayerManager = null;
	// Optional hook set by a subclass; mOperationTaskCallback forwards each preparing, completed
	// and cancelled event to it after doing its own handling.
	protected OperationTaskCallback mFragmentOperationTaskCallback = null;
	protected OperationTaskInitInfo mTaskInitInfo = null;
	// The last task started by any do... method. doGetOperationTask and onFragmentPageClicked skip
	// a new load while it is RUNNING, and the back key cancels it.
	protected OperationAsyncTask mOperationTask = null;
	protected Handler mLoadingHandler = null;
	protected FragmentCallback mFragmentCallback = null;
	// The album, artist, genre, playlist or current folder whose contents this page lists. Detail
	// requests send its link ID, and the header reads its title, name and cover. In the FOLDER
	// case it changes on each folder entered or restored.
	protected QCL_AudioEntry mSpecificDetailFileItem = null;
	protected QCL_Server mServer = null;
	// Entry and row position reported by onDetailClick; every popup action reads these two fields,
	// so they must be set before the popup menu is shown.
	protected QCL_AudioEntry mPopupMenuSelectedFileItem = null;
	protected int mPopupMenuSelectedFileItemPosition = 0;
	private LinearLayout mListViewLayout = null;
	private RelativeLayout mNoticeTextViewLayout = null;
	private TextView mNumberofFiles = null;
	// Set by the first onStart. Later onStart calls rebuild the views from the kept mFileList
	// instead of requesting it again.
	private boolean mInit = false;
	// True while the pending load is a next-page request. onCompleted appends the result only when
	// this is set and the returned page equals mCurrentPage; otherwise the list is replaced.
	private boolean mGetMoreData = false;
	// Set during item checking when the player output mode is 1 and any selected entry's file type
	// is not "radio". onPrepareActionMode shows the download action on a playlist detail page only
	// when this is true.
	private boolean mSelectedItemsNoRadio = false;
	// Total count reported with the list. It can exceed mFileList.size() while pages remain, and
	// setFileList raises it to the loaded size when the reported total is smaller.
	private int mFileCount = 0;
	private int mSelectCount = 0;
	// The next three fields are copied from the latest onScroll. When scrolling stops,
	// onScrollStateChanged uses them to decide whether to fetch the next page.
	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 0;
	private int mListViewTotalItemCount = 0;
	// One-based page of the last request. It is reset to 1 for a fresh load or folder entry,
	// incremented for more data, and restored from a FolderInfo snapshot on back navigation.
	private int mCurrentPage = 1;
	private int mPageSize = 100;
	// First visible row saved when scrolling stops, or -1 for none. onResume restores it, each
	// folder snapshot stores it, and setAdapterViewSelection falls back to row 0 when it is -1 or
	// out of range.
	private int mResumePosition = -1;
	// Joined folder path such as "/a/b", or "/" at the root. Only initPathViewComponents sets it,
	// and only in the FOLDER case; the back key and path taps read it.
	private String mCurrentPath = "";
	private ActionMode mActionMode = null;	
	private PickMode mCurrentPickMode = PickMode.MODE_SINGLE_PICK;
	// Callback a subclass may supply for the multi-pick ActionMode; when it is null,
	// showMultiSelectMode uses a new ActionModeCallback.
	private ActionMode.Callback mFragmentActionModeCallback = null;
	// Folder stacks for the FOLDER case. Each entry into a folder pushes a "/name" segment here
	// and pushes a FolderInfo snapshot of the level being left below. The info list holds as many
	// items as the path list, or one more after a back step. Example: entering a then b gives
	// paths [/a, /b] and snapshots [root, a]; back leaves paths [/a] and keeps [root, a], whose
	// last item restores a.
	private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
	private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<FolderInfo>();
	// Reads the server from the host when the host is a BaseActionBarActivity; otherwise mServer
	// stays null and the task info and player manager are built with null. It then builds the
	// objects that later loads and callbacks rely on.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mActivity instanceof BaseActionBarActivity){
			mServer = ((BaseActionBarActivity) mActivity).getServer();
		}
		// The same preference file and "is_list_view" key are read again in onFragmentPageClicked;
		// list layout is the default when nothing is stored.
		SharedPreferences prefs = mActivity.getSharedPreferences("filelist_manager_preferences", Activity.MODE_PRIVATE);
		mListViewType = prefs.getBoolean("is_list_view", true);
		mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
		mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
		// The handler that mOperationTaskCallback messages with 1 when a task starts and 2 when it
		// ends or is cancelled.
		mLoadingHandler = QBU_DialogManager.getWaitingDialogHandler(mActivity,
        		mActivity.getResources().getString(R.string.loading), false, new LoadingHandlerKeyBackListener());
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		mRootView = inflater.inflate(R.layout.fragement_audio_list_manager, container, false);
		// The path bar starts hidden; setPath only changes the text views inside it.
		mRootView.findViewById(R.id.view_Path).setVisibility(View.GONE);
		return mRootView;
	}	
	// The first start builds the views and requests page 1. A later start keeps the loaded data
	// and rebinds the new views to it, passing mFileCount as the total so the count text keeps the
	// server's figure.
	@Override
	public void onStart(){
		super.onStart();
    	if(!mInit){
    		init();
    	}
    	else{
			initUI();
			setFileList(mFileList, mFileCount, false);
			refreshListAdapter();
    	}
	}		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		 // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mFragmentCallback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCallback");
        }		
	}	
	// Scrolls back to the row saved when scrolling last stopped, or to the top if that row no
	// longer exists, then refreshes the detail header from the current list.
	@Override
	public void onResume(){
		super.onResume();
		setAdapterViewSelection(mResumePosition, mListView.getCount());
		refreshSpecificDetailUI();
	}
	
	@Override
	public void onDetailClick(View view, boolean isFolder, int position,
			QCL_AudioEntry fileItem, Drawable fileIcon, QCL_Server selServer, QCL_Session session) {
		mPopupMenuSelectedFileItem = fileItem;
		mPopupMenuSelectedFileItemPosition = position;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);		
	}
	// The mActivity casts assume a BaseMainActivity host. While a drawer is open every item is
	// hidden. Otherwise, outside action mode, the list actions are shown only for a non-null list
	// with a positive count, and sorting only when more than one entry exists. Only items already
	// visible are changed, so anything the host hid stays hidden. Example: mFileCount 1 shows play
	// and download but hides sorting.
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(mActivity!=null){
			if(((BaseMainActivity)mActivity).isDrawersOpen()) {
				((BaseActionBarActivity)mActivity).hideAllMenuItems(menu);
			}else{
				if(mActionMode == null){
					boolean setVisible;
					int menuList[] = {
							 R.id.action_view,R.id.action_edit,
							 R.id.action_sorting, R.id.action_play_now, R.id.action_add_to_now_playing_playlist, R.id.action_download,
							 R.id.action_playlist_settings
					};
					if(mFileList == null || (mFileCount <= 0))
						setVisible = false;
					else
						setVisible = true;
			   		for(int i=0;i<menuList.length;i++){
			   			MenuItem menuItem = menu.findItem(menuList[i]);
			   			if(menuItem != null){
			   				if(menuItem.isVisible()){
			   					if(menuList[i] == R.id.action_sorting){
			   						if(mFileCount>1){
			   							menuItem.setVisible(true);
			   						}else
			   							menuItem.setVisible(false);
			   					}
			   					else{
									menuItem.setVisible(setVisible);
			   						if(menuList[i] == R.id.action_view){
			   							// The icon shows the layout a tap would switch to: grid
			   							// while in list mode, list while in grid mode.
			   							if(mListViewType){
											menuItem.setIcon(R.drawable.ic_action_view_as_grid);
			   							}else{
											menuItem.setIcon(R.drawable.ic_action_view_as_list);
			   							}
			   						}
			   					}

			   				}
			   			}
			   		}		   			
			   	}
			}
			super.onPrepareOptionsMenu(menu);
		}
	}
	// Each action runs on the full mFileList rather than a selection. The result of super is
	// returned whichever branch ran.
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()){
			
			case R.id.action_view:				
				// viewTypeChanged comes from BaseFragment; the selection is then reapplied so the
				// newly shown view opens at the saved row.
				viewTypeChanged(!mListViewType);
				setAdapterViewSelection(mResumePosition, mListView.getCount());
				break;
			case R.id.action_sorting:
				showMusicSortingOptionMenu();
				break;
			case R.id.action_refresh:
				// The refresh path also resets sorting to default ascending before reloading page
				// 1.
				enterRefreshEvent.onClick(null);
				break;
			case R.id.action_download:
				doDownload(mFileList);
				break;							
			case R.id.action_edit:
				// Entering pick mode only when no action mode is active keeps this from toggling
				// an open multi-pick session back to single.
				if(mActionMode == null)
					pickModeEvent.onClick(null);
				break;
			case R.id.action_play_now:
				// Play Now builds the queue from the whole list with position 0 and starts
				// playback at index 0.
				ArrayList<QCL_AudioEntry> nowPlayingList = CommonResource.getFileListToNowPlaying(mFileList, 0);
				doPlayingNow(nowPlayingList, 0);				
				break;
			case R.id.action_add_to_now_playing_playlist:				
				ArrayList<QCL_AudioEntry> fileList = new ArrayList<QCL_AudioEntry>();
				fileList = CommonResource.getFileListToNowPlaying(mFileList, 0);
				doAddToNowPlayingList(fileList);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setPopupMenuItemListener(new OnPopupMenuItemClickListener());
	}	
	@Override
	public void onDestroyView() {		
		// Dropping pending messages stops queued toasts or REFRESH reloads from touching views
		// that are being destroyed.
		resultHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}
	
	// Rereads the stored list or grid choice, then reloads page 1 unless a load is already
	// RUNNING; a finished or pending task does not block it.
	public void onFragmentPageClicked(){
	    SharedPreferences prefs = mActivity.getSharedPreferences("filelist_manager_preferences", Activity.MODE_PRIVATE);
	    mListViewType = prefs.getBoolean("is_list_view", true);
		if(mOperationTask != null){
			if(mOperationTask.getStatus() != AsyncTask.Status.RUNNING){
				doGetOperationTask(false);
			}
		}else{
			doGetOperationTask(false);
		}		
	}
	
	// Back-key handler the host calls. It returns true only when a folder level was popped and
	// restored. Otherwise it returns false so the host can handle the key, though it has already
	// cancelled any running task.
	public boolean keyDownEvent(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mOperationTask != null) {
				mOperationTask.cancel(true);
				mOperationTask = null;
			}

            // Below the root, multi-pick is dropped first so the restored level opens in
            // single-pick mode.
            if(!mCurrentPath.equals("/") && !mCurrentPath.equals(""))
				resetToSinglePickMode();
			
			// Pops the current segment and drops the extra snapshot only when more than one
			// snapshot beyond the new depth remains. Example: paths [/a, /b], snapshots [root, a]
			// pops to [/a], keeps [root, a], and restores a from the last snapshot.
			if (mLinkedCurrentFolderPath.size() > 0) {
				mLinkedCurrentFolderPath.removeLast();

				if(mLinkedCurrentFolderInfoList.size() > (mLinkedCurrentFolderPath.size() + 1)){
					mLinkedCurrentFolderInfoList.removeLast();
				}
				setFolderListResumeInfo();
				return true;
			}
		}
		return false;	    
	}
	// Must be set before the first load for album, artist, genre and playlist detail pages, since
	// doGetOperationTask passes it straight into the detail request.
	public void setSpecificDetailFileItem(QCL_AudioEntry fileItem){
		mSpecificDetailFileItem = fileItem;
	}
	// Applies a new column count only when it is positive and differs from the grid's current one,
	// then redraws the detail header, whose portrait or landscape block also depends on
	// orientation.
	public void changeGridViewNumColumns(){
		int mNumColumns = getGridViewNumColumns();
		if (mNumColumns > 0) {
			if (mGridView != null && mGridView.getNumColumns() != mNumColumns) {
				mGridViewNumColumns = mNumColumns;
				mGridView.setNumColumns(mGridViewNumColumns);
			}
			initSpecificDetailHeaderUI();
		}
	}
	// Same as the refresh action: resets sort to default ascending and reloads from page 1.
	public void forceRefreshUI(){
		enterRefreshEvent.onClick(null);
	}
	protected void setFragmentActionModeCallback(ActionMode.Callback fragmentActionModeCallback){
		mFragmentActionModeCallback = fragmentActionModeCallback;
	}

	// Sets the page case that picks the request, the menus, the empty notice text and the click
	// behaviour; call it before onStart runs its first load.
	protected void init(CommonDefineValue.FragmentCase fragmentCase){
		mFragmentPageCase = fragmentCase;
	}
	// Clears the list and count and rewinds paging to page 1; the adapters keep their data until
	// the next setFileList.
	protected void resetInfo(){
		mFileList = null;
		mFileCount = 0;
		mCurrentPage = 1;
	}
	private void init(){
		mInit = true;
		initUI();
		doGetOperationTask(false);
	}
	// Looks up both views, applies the grid column count only when positive, and installs
	// single-pick listeners. It runs on every onStart, so it must tolerate a freshly inflated root
	// view.
	protected void initUI(){
		mListView = (ListView)mRootView.findViewById(R.id.MediaCenterListView);
		mGridView = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
		mGridViewNumColumns = getGridViewNumColumns();
		if(mGridViewNumColumns > 0)
			mGridView.setNumColumns(mGridViewNumColumns);

		displayFilesByViewType();
		mNumberofFiles = (TextView)mRootView.findViewById(R.id.FileNumbers);		
		mListView.setFooterDividersEnabled(true);
		mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
		mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
		showSingleSelectMode();
		initSpecificDetailHeaderUI();
		initPathViewComponents();
	}
    // Searches using mCurrentPage as it stands, which doSearchFileList does not reset, and the
    // fixed page size of 100.
    protected void doSearchFileList(String queryKeyword, String queryType){
    	doSearchFileListOperation(queryKeyword, queryType, mCurrentPage, mPageSize);
    }
    // Fills the detail header with the type label, cover, title and track count. Nothing happens
    // unless a specific item is set and the portrait views exist. The portrait or landscape block
    // is toggled only on screens of normal size or smaller; larger screens keep the layout's own
    // visibility.
    private void initSpecificDetailHeaderUI(){
    	if(mSpecificDetailFileItem != null){							
			LinearLayout specificLayoutPortrait = (LinearLayout)mRootView.findViewById(R.id.view_DetailSpecificList);
			LinearLayout specificLayoutLandscape = (LinearLayout)mRootView.findViewById(R.id.view_DetailSpecificList_landscape);
			ImageView specificCover = (ImageView)mRootView.findViewById(R.id.view_SpecificCover);
			TextView specificType = (TextView)mRootView.findViewById(R.id.view_specific_type);
			TextView specificTitle = (TextView)mRootView.findViewById(R.id.view_specific_name);
			TextView specificInfo = (TextView)mRootView.findViewById(R.id.view_specific_info);
			TextView specificTypeLandscape = (TextView)mRootView.findViewById(R.id.view_specific_type_landscape);
			TextView specificTitleLandscape = (TextView)mRootView.findViewById(R.id.view_specific_name_landscape);
			TextView specificInfoLandscape = (TextView)mRootView.findViewById(R.id.view_specific_info_landscape);
			if(specificCover != null && specificType != null && specificTitle != null && specificInfo != null){										
				switch(mFragmentPageCase){
				case HOME_ALBUM_SPECIFIC_DETAIL:
					specificType.setText(R.string.str_album);
					specificTypeLandscape.setText(R.string.str_album);
					break;
				case HOME_ARTIST_SPECIFIC_DETAIL:
					specificType.setText(R.string.str_artist);
					specificTypeLandscape.setText(R.string.str_artist);
					break;
				case HOME_GENRE_SPECIFIC_DETAIL:
					specificType.setText(R.string.str_genre);
					specificTypeLandscape.setText(R.string.str_genre);
					break;
				case PLAYLIST_SPECIFIC_DETAIL:
					specificType.setText(R.string.playlist);
					specificTypeLandscape.setText(R.string.playlist);
					break;
				default:
					break;
				}							
				specificCover.setImageDrawable(
						IconUtil.getIconFilterDrawable(mSpecificDetailFileItem, mActivity, 3));						
				// Title fallback: the entry's title, then its name when the title is empty, then
				// the unknown string when both are empty.
				String title = "";
				if (mSpecificDetailFileItem .getTitle().equals("")) {
					title = mSpecificDetailFileItem .getName();
				} else {
					title = mSpecificDetailFileItem .getTitle();
				}												
				if(title.equals(""))
					title = mActivity.getResources().getString(R.string.str_unknown);				

				specificTitle.setText(title);
				specificTitleLandscape.setText(title);
				String slaveInfo = "";
				// The count comes from mFileCount, the server total, not from the loaded size.
				// Example: 250 with 100 loaded shows "250 " plus the tracks string; a null list
				// shows "--".
				if(mFileList != null && mFileList.size() >= 0){
					slaveInfo = Integer.toString(mFileCount);
				}
				else{
					slaveInfo = "--";
				}							
				slaveInfo += " " + mActivity.getResources().getString(R.string.tracks);
				specificInfo.setText(slaveInfo);
				specificInfoLandscape.setText(slaveInfo);
				if(QCL_ScreenUtil.getScreenLayoutSize(mActivity) <= Configuration.SCREENLAYOUT_SIZE_NORMAL){					
					if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						specificLayoutPortrait.setVisibility(View.VISIBLE);
						specificLayoutLandscape.setVisibility(View.GONE);
					}
					else{
						specificLayoutPortrait.setVisibility(View.GONE);
						specificLayoutLandscape.setVisibility(View.VISIBLE);
					}
				}							
			}
		}
    }	
    // Main-thread only. It updates the header title and track count for the four detail page
    // cases, then reloads the cover through the active adapter's image loader. It runs on resume
    // and after detail and playlist-detail loads.
    private void refreshSpecificDetailUI(){
    	if(Looper.myLooper() == Looper.getMainLooper()){
    		if(mSpecificDetailFileItem != null){
    			TextView specificTitle = (TextView)mRootView.findViewById(R.id.view_specific_name);
    			TextView specificTitleLandscape = (TextView)mRootView.findViewById(R.id.view_specific_name_landscape);
    			TextView specificInfo = (TextView)mRootView.findViewById(R.id.view_specific_info);
    			TextView specificInfoLandscape = (TextView)mRootView.findViewById(R.id.view_specific_info_landscape);
				String title;
				String slaveInfo;
    			switch(mFragmentPageCase){
				case HOME_ALBUM_SPECIFIC_DETAIL:
				case HOME_ARTIST_SPECIFIC_DETAIL:
				case HOME_GENRE_SPECIFIC_DETAIL:
				case PLAYLIST_SPECIFIC_DETAIL:
					if (mSpecificDetailFileItem.getTitle().equals("")) {
						title = mSpecificDetailFileItem.getName();
					} else {
						title = mSpecificDetailFileItem.getTitle();
					}
					if(title.equals(""))
						title = mActivity.getResources().getString(R.string.str_unknown);
	    			specificTitle.setText(title);
	    			specificTitleLandscape.setText(title);
	    			if(mFileList != null && mFileList.size() >= 0){
	    				slaveInfo = Integer.toString(mFileCount);
	    			}
	    			else{
	    				slaveInfo = "--";
	    			}							
	    			slaveInfo += " " + mActivity.getResources().getString(R.string.tracks);
	    			specificInfo.setText(slaveInfo);
	    			specificInfoLandscape.setText(slaveInfo);
					break;
				default:
					break;
    			}																																				
    			// The local variable picks the adapter for the current layout, so the cover comes
    			// from the loader of the view on screen.
    			BaseFragmentAdapter mFileListAdapter = null;
    			if(mListViewType){
    	    		mFileListAdapter = this.mFileListAdapter;
    	    	}
    	    	else{
    	    		mFileListAdapter = this.mFileGridAdapter;
    	    	}
    			if(mFileListAdapter != null){
					ImageView specificCover = (ImageView)mRootView.findViewById(R.id.view_SpecificCover);
					mFileListAdapter.imageLoaderDisplayImage(mSpecificDetailFileItem, specificCover, false, 3);
    			}    			
    		}
    	}
    }

	// Central loader; it returns at once while the last task is RUNNING. A fresh load sets page 1
	// and clears the resume row, and a next-page load increments mCurrentPage. It then dispatches
	// on mFragmentPageCase, and the cases that set getMusicList share the single list request at
	// the end. Example: HOME_ALBUM after page 2 with getMoreData true asks GET_MUSIC_LIST for list
	// mode 2, page 3, size 100, using the current sort.
	private void doGetOperationTask(boolean getMoreData) {
		if(mOperationTask != null){
			if(mOperationTask.getStatus() == AsyncTask.Status.RUNNING)
				return;
		}
		DebugLog.log(TAG + "doGetOperationTask getMoreData = " + getMoreData);
		mGetMoreData = getMoreData;
		if (!mGetMoreData) {
			mCurrentPage = 1;
			mResumePosition = -1;
		}
		else {
			mCurrentPage = mCurrentPage + 1;
		}
		boolean getMusicList = false;
		int listMode = 0;
		switch(mFragmentPageCase){
		case HOME_SONGS:
			listMode = 4;
			getMusicList = true;
			break;
		case HOME_ALBUM:
			listMode = 2;
			getMusicList = true;		
			break;
		case HOME_ARTIST:
			listMode = 1;
			getMusicList = true;
			break;
		case HOME_GENRE:
			listMode = 3;
			getMusicList = true;
			break;			
		case HOME_ALBUM_SPECIFIC_DETAIL:
			doGetMusicDetailListOperation(mSpecificDetailFileItem, 2, mCurrentPage, mPageSize,
					mSortType, mSortDirection);
			break;
		case HOME_ARTIST_SPECIFIC_DETAIL:
			doGetMusicDetailListOperation(mSpecificDetailFileItem, 1, mCurrentPage, mPageSize,
					mSortType, mSortDirection);
			break;
		case HOME_GENRE_SPECIFIC_DETAIL:
			doGetMusicDetailListOperation(mSpecificDetailFileItem, 3, mCurrentPage, mPageSize,
					mSortType, mSortDirection);
			break;
		// In the FOLDER case, an empty snapshot stack means the root, which is loaded as a plain
		// list. Inside a folder, the same mode 5 goes through the detail request with the folder
		// entry's link ID.
		case FOLDER:
			listMode = 5;
			if(mLinkedCurrentFolderInfoList.size()==0){
				getMusicList = true;
			}else{
				doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize,
						mSortType, mSortDirection);
			}
			break;			
		// Now playing is read synchronously from the player manager, so no task starts and
		// mGetMoreData has no effect here.
		case NOW_PLAYING:
			doGetNowPlayingListOperation();
			break;
		case PRIVATE_COLLECTION:
			listMode = 13;
			getMusicList = true;		
			break;
		case QSYNC:
			listMode = 14;
			getMusicList = true;		
			break;
		// Playlists and playlist details are requested without page number or size, so scrolling
		// cannot append to them through page matching.
		case PLAYLIST:
			doGetPlaylistOperation(mSortType, mSortDirection);
			break;
		case PLAYLIST_SPECIFIC_DETAIL:
			doGetPlaylistSpecificDetailOperation(mSpecificDetailFileItem, mSortType, mSortDirection);
			break;
		case MY_FAVORITE:
			listMode = 7;
			getMusicList = true;
			break;
		case RECENTLY_ADDED:
			listMode = 6;
			getMusicList = true;
			break;
		case FREQUENTELY_PLAY:
			listMode = 11;
			getMusicList = true;
			break;
		case TRASH_CAN:
			listMode = 12;
			getMusicList = true;
			break;
		default:
			break;
		}
		if(getMusicList){
			doGetMusicListOperation(listMode, mCurrentPage, mPageSize, mSortType, mSortDirection);
		}
	}

	// Shows the player manager's queue as the whole list; a null queue gives count 0 and the empty
	// notice.
	private void doGetNowPlayingListOperation(){
		if(mPlayerManager != null){
			ArrayList<QCL_AudioEntry> nowPlayingList = mPlayerManager.getNowPlayingList();
			setFileList(nowPlayingList, (nowPlayingList != null ? nowPlayingList.size() : 0), false);
		}
	}
	private void doGetPlaylistOperation(QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setListTypeMode(10).
				setSortingType(sortingType).setSortingDirection(sortingDirection).build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_PLAYLIST);
	}
	// Builds the paged list request and runs it. The result returns through
	// mOperationTaskCallback.onCompleted, which appends or replaces according to mGetMoreData and
	// the returned page.
	private void doGetMusicListOperation(int listTypeMode, int currentPage, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setListTypeMode(listTypeMode).
				setCurrentPage(currentPage).setPageSize(pageSize).setSortingType(sortingType).setSortingDirection(sortingDirection).build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST);
	}
	// A null entry sends an empty link ID instead of failing.
	private void doGetMusicDetailListOperation(QCL_AudioEntry specificFileItem, int listTypeMode, int currentPage, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
		String linkID = "";
		if(specificFileItem != null)
			linkID = specificFileItem.getLinkID();
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setListTypeMode(listTypeMode).
				setCurrentPage(currentPage).setPageSize(pageSize).setLinkID(linkID).setSortingType(sortingType).setSortingDirection(sortingDirection).build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_DETAIL_LIST);
	}	
	// List type 10 is used unless CommonResource.checkAPPVersionSupport with 0 returns something
	// other than 1. In that case the entry's public value picks 9 for "1" and 8 for anything else.
	// A null entry keeps 10 and an empty link ID.
	private void doGetPlaylistSpecificDetailOperation(QCL_AudioEntry specificFileItem, 
			QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
		String playlistLinkID = "";
		int listType = 10;
		if(specificFileItem != null){
			playlistLinkID = specificFileItem.getLinkID();
			if(CommonResource.checkAPPVersionSupport(mActivity, 0)!= 1){
				if(specificFileItem.getPublicValue().equals("1"))
					listType = 9;
				else
					listType = 8;
			}
		}
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setListTypeMode(listType).
				setLinkID(playlistLinkID).setSortingType(sortingType).setSortingDirection(sortingDirection).build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL);
	}
	// Picks the delete action from the page case. Library pages send FILE_OPERATION in mode 0, or
	// mode 1 when the version check with 6 returns 1; that path also flags the trash page for
	// refresh. Playlists send DELETE_PLAYLIST, and the trash page sends FILE_OPERATION in mode 3
	// under the same check. Now playing is handled locally, and any other page case returns
	// without doing anything.
	private void doDeleteOperation(ArrayList<QCL_AudioEntry> fileItemList) {
		int listType = 0;
		int operationMode = 0;
		OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.NONE;
		switch(mFragmentPageCase){
		case HOME_SONGS:
		case HOME_ALBUM_SPECIFIC_DETAIL:
		case HOME_ARTIST_SPECIFIC_DETAIL:
		case HOME_GENRE_SPECIFIC_DETAIL:
		case FOLDER:	
		case PRIVATE_COLLECTION:	
		case QSYNC:		
		case MY_FAVORITE:
		case RECENTLY_ADDED:
		case FREQUENTELY_PLAY:		
			actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
			if(CommonResource.checkAPPVersionSupport(mActivity, 6) == 1){
				operationMode = 1;
				CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.TRASH_CAN, true);
			}
			break;
		case NOW_PLAYING:			
			// Now playing is changed directly through the player manager: a list removes those
			// entries, while null stops playback and clears the queue. The list is then reread at
			// once and no task starts.
			if(mPlayerManager != null){
				if(fileItemList != null){
					mPlayerManager.deleteNowPlayingListItems(fileItemList, resultHandler);
				}
				else{
					mPlayerManager.stop(mPlayerManager.getOutputMode());
					mPlayerManager.clearNowPlayingList();
				}
				doGetNowPlayingListOperation();
			}
			return;
		case PLAYLIST:
			listType = 10;
			actionCode = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
			// The PLAYLIST list type comes from the first entry's public value only, so this path
			// expects a non-null list; an empty list keeps type 10.
			if(CommonResource.checkAPPVersionSupport(mActivity, 0)!= 1){
				if(fileItemList.size() > 0){
					if(fileItemList.get(0).getPublicValue().equals("1"))
						listType = 9;
					else
						listType = 8;
				}
			}				
			break;
		case TRASH_CAN:
			actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
			if(CommonResource.checkAPPVersionSupport(mActivity, 6) == 1){
				operationMode = 3;
			}
			break;
		default:
			return;
		}	
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setListTypeMode(listType).
				setFileOperationMode(operationMode).setFileItemList(fileItemList).build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(actionCode);
	}
	private void doAddToMyFavoriteOperation(ArrayList<QCL_AudioEntry> fileItemList) {
		OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.ADD_TO_MY_FAVORITE;
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setFileItemList(fileItemList).build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(actionCode);
	}
	private void doSearchFileListOperation(String queryKeyword, String queryType, int currentPage, int pageSize) {
		OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.SEARCH_FILE_LIST;
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setCurrentPage(currentPage).setPageSize(pageSize).
				setQueryKeyword(queryKeyword).setQueryType(queryType).build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(actionCode);
	}
	// When the version check with 9 returns 1 and the list is only partly loaded, sorting reloads
	// from page 1 so the server applies the new order; otherwise the loaded entries are sorted by
	// a local task. Example: 100 of 250 loaded reloads; 80 of 80 sorts locally. With the check
	// passing and a null list, nothing runs.
	private void doSortingFileOperation() {
		if(CommonResource.checkAPPVersionSupport(mActivity, 9) == 1){
			if(mFileList != null){
				if(mFileList.size() >= mPageSize && mFileList.size() != mFileCount)
					doGetOperationTask(false);
				else{
					internalSorting();
				}
			}
		}else{
			internalSorting();
		}

	}
	// Recovery sends FILE_OPERATION mode 2 and flags the songs, private collection and sync pages
	// for refresh. When the version check with 6 does not return 1, nothing happens and no message
	// is shown.
	private void doRecoveryFileOperation(ArrayList<QCL_AudioEntry> fileItemList) {
		if(CommonResource.checkAPPVersionSupport(mActivity, 6) == 1){
			CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_SONGS, true);
			CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION, true);
			CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.QSYNC, true);
			OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
			int operationMode = 2;
			OperationTaskParam taskParam = new OperationTaskParam.Builder().setFileOperationMode(operationMode).setFileItemList(fileItemList).build();
			mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
			mOperationTask.execute(actionCode);
		}
	}

	// Sends FILE_OPERATION mode 4 and flags only the private collection page for refresh; it does
	// nothing unless the version check with 6 returns 1.
	private void doMoveToPrivateCollectionOperation(ArrayList<QCL_AudioEntry> fileItemList) {
		if(CommonResource.checkAPPVersionSupport(mActivity, 6) == 1){
			CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION, true);
			OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
			int operationMode = 4;
			OperationTaskParam taskParam = new OperationTaskParam.Builder().setFileOperationMode(operationMode).setFileItemList(fileItemList).build();
			mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
			mOperationTask.execute(actionCode);
		}
	}

	// Sends FILE_OPERATION mode 5 and flags only the songs page for refresh; it does nothing
	// unless the version check with 6 returns 1.
	private void doMoveToPublicAreaOperation(ArrayList<QCL_AudioEntry> fileItemList) {
		if(CommonResource.checkAPPVersionSupport(mActivity, 6) == 1){
			CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_SONGS, true);
			OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
			int operationMode = 5;
			OperationTaskParam taskParam = new OperationTaskParam.Builder().setFileOperationMode(operationMode).setFileItemList(fileItemList).build();
			mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
			mOperationTask.execute(actionCode);
		}
	}

	// Removes the entries from the playlist named by mSpecificDetailFileItem's link ID, or an
	// empty ID when no item is set; the completed task posts REFRESH.
	private void doRemovePlaylistSongsOperation(ArrayList<QCL_AudioEntry> fileItemList) {
		OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS;
		String specificDetailFileItemID = "";
		if(mSpecificDetailFileItem != null)
			specificDetailFileItemID = mSpecificDetailFileItem.getLinkID();
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setLinkID(specificDetailFileItemID).setFileItemList(fileItemList).build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(actionCode);
	}
	// Builds the sort dialog. Album, artist, genre and playlist pages have their own option
	// arrays. Other pages use the first music set only when the version check with 9 returns 1 and
	// the page is not MY_FAVORITE, and otherwise the second set. The current type and direction
	// are preselected, and the two direction buttons close the dialog and apply the checked row.
	private void showMusicSortingOptionMenu(){		
		String optionNameLists[];
		int optionValueLists[];
		switch(mFragmentPageCase){
			case HOME_ALBUM:
				optionNameLists = mActivity.getResources().getStringArray(R.array.album_sorting_type_name_lists);
				optionValueLists = mActivity.getResources().getIntArray(R.array.album_sorting_type_value_lists);
				break;
			case HOME_ARTIST:
				optionNameLists = mActivity.getResources().getStringArray(R.array.artist_sorting_type_name_lists);
				optionValueLists = mActivity.getResources().getIntArray(R.array.artist_sorting_type_value_lists);
				break;
			case HOME_GENRE:
				optionNameLists = mActivity.getResources().getStringArray(R.array.genre_sorting_type_name_lists);
				optionValueLists = mActivity.getResources().getIntArray(R.array.genre_sorting_type_value_lists);
				break;
			case PLAYLIST:
				optionNameLists = mActivity.getResources().getStringArray(R.array.playlist_sorting_type_name_lists);
				optionValueLists = mActivity.getResources().getIntArray(R.array.playlist_sorting_type_value_lists);
				break;
			default:
				if(CommonResource.checkAPPVersionSupport(mActivity, 9) == 1
						&&mFragmentPageCase !=CommonDefineValue.FragmentCase.MY_FAVORITE){
					optionNameLists = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_lists);
					optionValueLists = mActivity.getResources().getIntArray(R.array.music_sorting_type_value_lists);
				}else{
					optionNameLists = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_lists_2);
					optionValueLists = mActivity.getResources().getIntArray(R.array.music_sorting_type_value_lists_2);
				}
				break;
		}

		if(optionNameLists == null || optionValueLists == null)
			return;

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_single_choice, optionNameLists);
        if(arrayAdapter == null)
        	return;
        LayoutInflater layoutInflater = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater == null)
        	return;
        View view = layoutInflater.inflate(R.layout.element_sorting_selection, null);
        if(view == null)
        	return;
        final ListView listView = (ListView)view.findViewById(R.id.list);
        if(listView == null)
        	return;
        
        // Both values come from the current sort. A DEFAULT type gives -1, so no row starts
        // checked; an unknown direction also gives -1, so neither button is highlighted.
        int compareType = transferMusicSortingTypeToInt(mSortType);
        int compareDirection = transferSortDirectionToInt(mSortDirection);
        
        listView.setAdapter(arrayAdapter);
        listView.setItemChecked(compareType, true);
        
    	// Only the button matching the current direction gets the highlight colour and icon:
    	// descending for 1, ascending for 0.
    	int[] contentsImage = {R.id.descending_content, R.id.ascending_content};
		TextView tv = null;
		int textColor = 0;
		int imageSource = 0;

        for(int i=0; i<contentsImage.length; i++){
			tv = (TextView)view.findViewById(contentsImage[i]);
			
			if(tv == null)
				continue;
			
    		textColor = 0;
    		imageSource = 0;
			switch(contentsImage[i]){
				case R.id.descending_content:
					if(compareDirection == 1){					
						textColor = R.color.text_color_dialog_button_highlight;
						imageSource = R.drawable.dlg_btn_descending_c;
					}
					break;
				case R.id.ascending_content:
					if(compareDirection == 0){
						textColor = R.color.text_color_dialog_button_highlight;
						imageSource = R.drawable.dlg_btn_ascending_c;
					}
					break;
    			default:
    				break;
			}
			if(textColor != 0)
				tv.setTextColor(mActivity.getResources().getColor(textColor));
			if(imageSource != 0)
				tv.setCompoundDrawablesWithIntrinsicBounds(imageSource, 0, 0, 0);
        }
		// Final copies for the button listeners; the old type and direction are compared in
		// musicSortingTypeChanged to skip a re-sort when nothing changed.
		final int[] viewSortingTypeValues = optionValueLists;
		final int viewCompareType	= compareType;
		final int viewCompareDirection = compareDirection;
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.sorting)
		.setCancelable(true).setView(view);
		final AlertDialog sortingTypeDialog = builder.create();
		sortingTypeDialog.setCanceledOnTouchOutside(true);
        view.findViewById(R.id.descending).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
            	sortingTypeDialog.dismiss();
            	int selectCompareType = -1;
				// The checked row indexes optionValueLists to get the sort value; with no row
				// checked, the value stays -1, which later maps to DEFAULT.
				try {
					if(listView.getCheckedItemPosition()>=0)
						selectCompareType = viewSortingTypeValues[listView.getCheckedItemPosition()];
				} catch (Exception e) {
					DebugLog.log(e);
				}
            	musicSortingTypeChanged(viewCompareType, viewCompareDirection, selectCompareType, 1);				
			}
        	
        });
        view.findViewById(R.id.ascending).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
            	sortingTypeDialog.dismiss();
            	int selectCompareType = -1;
				try {
					selectCompareType = viewSortingTypeValues[listView.getCheckedItemPosition()];
				} catch (Exception e) {
					DebugLog.log(e);
				}
            	musicSortingTypeChanged(viewCompareType, viewCompareDirection, selectCompareType, 0);				
			}
        	
        });
        
        sortingTypeDialog.show();			
	}
	// Applies a new sort only when the type or direction differs from what the dialog opened with.
	// It then re-sorts only if a list is loaded; otherwise the new sort waits for the next load.
	private void musicSortingTypeChanged(int oldType, int oldDirection, int type, int direction)
	{
		if(oldType != type || oldDirection != direction){		
			mSortType = transferSortTypeIntToMusicSortingType(type);	
			mSortDirection = transferSortDirectionIntToEmunValue(direction);	
			if(mFileList != null){
				doSortingFileOperation();
			}
		}
	}
	// Maps an option value to a sorting type by looking up that index in the page's tag array and
	// matching the tag text. Example: index 3 whose tag reads "Year" gives YEAR. A negative index,
	// an index past the array or an unmatched tag gives DEFAULT.
	private QtsMusicStationDefineValue.MusicSortingType transferSortTypeIntToMusicSortingType(int sortType) {
		String sortTypeString = "";
		String sortTypeNameTagLists[] = {};
		QtsMusicStationDefineValue.MusicSortingType musicSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
		if(sortType >= 0){
			switch(mFragmentPageCase){
			case HOME_ALBUM:
				sortTypeNameTagLists = mActivity.getResources().getStringArray(R.array.album_sorting_type_name_tag_lists);
				break;
			case HOME_ARTIST:
				sortTypeNameTagLists = mActivity.getResources().getStringArray(R.array.artist_sorting_type_name_tag_lists);
				break;
			case HOME_GENRE:
				sortTypeNameTagLists = mActivity.getResources().getStringArray(R.array.genre_sorting_type_name_tag_lists);
				break;
			case PLAYLIST:
				sortTypeNameTagLists = mActivity.getResources().getStringArray(R.array.playlist_sorting_type_name_tag_lists);
				break;
			default:
				sortTypeNameTagLists = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_tag_lists);
				break;
			}
			if(sortTypeNameTagLists != null){
				if(sortType < sortTypeNameTagLists.length)
					sortTypeString = sortTypeNameTagLists[sortType];
			}

			if(sortTypeString.equals("Title"))															
				musicSortType = MusicSortingType.TITLE;
			else if(sortTypeString.equals("Album"))															
				musicSortType = MusicSortingType.ALBUM;
			else if(sortTypeString.equals("Artist"))																
				musicSortType = MusicSortingType.ARTIST;
			else if(sortTypeString.equals("Albumartist"))																
				musicSortType = MusicSortingType.ALBUM_ARTIST;
			else if(sortTypeString.equals("audio_playtime"))																
				musicSortType = MusicSortingType.DURATION;
			else if(sortTypeString.equals("Genre"))																
				musicSortType = MusicSortingType.GENRE;
			else if(sortTypeString.equals("Disc"))																
				musicSortType = MusicSortingType.DISC;
			else if(sortTypeString.equals("Tracknumber"))																
				musicSortType = MusicSortingType.TRACK;
			else if(sortTypeString.equals("Year"))																
				musicSortType = MusicSortingType.YEAR;			
			else if(sortTypeString.equals("Extension"))																
				musicSortType = MusicSortingType.FILE_TYPE;
			else if(sortTypeString.equals("Rating"))
				musicSortType = MusicSortingType.RATING;
			else
				musicSortType = MusicSortingType.DEFAULT;
		}
		
		return musicSortType;
	}
	// Maps a sort type to the dialog row to check, using the full order TITLE 0 through RATING 10.
	// Album pages collapse any value above 0 to row 1, and artist, genre and playlist pages
	// collapse it to row 0. Example: YEAR on HOME_ARTIST gives 0, ALBUM on HOME_ALBUM gives 1.
	// DEFAULT stays -1 on every page.
	private int transferMusicSortingTypeToInt(QtsMusicStationDefineValue.MusicSortingType sortType) {
		int sortTypeInt = -1;
		switch(sortType){
		case TITLE:
			sortTypeInt = 0;
			break;
		case ALBUM:
			sortTypeInt = 1;
			break;
		case ARTIST:
			sortTypeInt = 2;
			break;
		case ALBUM_ARTIST:
			sortTypeInt = 3;
			break;
		case DURATION:
			sortTypeInt = 4;
			break;
		case GENRE:
			sortTypeInt = 5;
			break;
		case DISC:
			sortTypeInt = 6;
			break;
		case TRACK:
			sortTypeInt = 7;
			break;
		case YEAR:
			sortTypeInt = 8;
			break;
		case FILE_TYPE:
			sortTypeInt = 9;
			break;
		case RATING:
			sortTypeInt = 10;
			break;
		default:
			break;
		}
		switch (mFragmentPageCase) {
			case HOME_ALBUM:
				if (sortTypeInt > 0) {
					sortTypeInt = 1;
				}
				break;
			case HOME_ARTIST:
				if (sortTypeInt > 0) {
					sortTypeInt = 0;
				}
				break;
			case HOME_GENRE:
				if (sortTypeInt > 0) {
					sortTypeInt = 0;
				}
				break;
			case PLAYLIST:
				if (sortTypeInt > 0) {
					sortTypeInt = 0;
				}
				break;
			default:
				;
		}

		return sortTypeInt;
	}	
	// 0 gives ASC and 1 gives DESC; any other value, including -1, falls back to ASC.
	private QtsMusicStationDefineValue.SortingDirection transferSortDirectionIntToEmunValue(int sortDirection) {
		QtsMusicStationDefineValue.SortingDirection sortDirectionValue = QtsMusicStationDefineValue.SortingDirection.ASC;
		if(sortDirection == 0){
			sortDirectionValue = QtsMusicStationDefineValue.SortingDirection.ASC;
		}else if(sortDirection == 1){
			sortDirectionValue = QtsMusicStationDefineValue.SortingDirection.DESC;
		}
		return sortDirectionValue;
	}	
	// Inverse of the method above; a direction that is neither ASC nor DESC, including null, gives
	// -1.
	private int transferSortDirectionToInt(QtsMusicStationDefineValue.SortingDirection sortDirection) {
		int sortDirectInt = -1;
		if(sortDirection == QtsMusicStationDefineValue.SortingDirection.ASC){
			sortDirectInt = 0;
		}else if(sortDirection == QtsMusicStationDefineValue.SortingDirection.DESC){
			sortDirectInt = 1;
		}
		return sortDirectInt;
	}

	private void openFileByOtherApp(ArrayList<QCL_AudioEntry> fileList, final int position) {
        if(fileList != null && fileList.size() > 0 && position < fileList.size()){
        	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        	QCL_AudioEntry currentFile = fileList.get(position);	    	
	    	String mediaUrl = mPlayerManager.getPlayUrl(currentFile);
	    	Uri data = Uri.parse(mediaUrl);
	    	DebugLog.log("http Link: " + mediaUrl);
	    	String type = "audio/*";
	    	intent.setDataAndType(data, type);
	       	startActivity(intent);
        }
	}	
	// Replaces or appends the list and stores the server total. On the main thread it updates the
	// count text, menu, long-press listener and list-or-notice view. Example: 100 loaded, page 2
	// adds 100 and the total is 250, so the text reads "200/250" followed by the items string.
	private void setFileList(ArrayList<QCL_AudioEntry> fileList, int totalCount, boolean append){
		mFileCount = totalCount;
		if(append && mFileList != null){
			mFileList.addAll(fileList);
		}
		else{
			mFileList = fileList;
		}
		if(Looper.myLooper() == Looper.getMainLooper()) {
			int fileListCount = 0;
			if(mFileList != null){
				fileListCount = mFileList.size();
			}
			// A total smaller than the loaded size is raised to it, so the count text never shows
			// more loaded than total.
			if(fileListCount > mFileCount){
				mFileCount = fileListCount;
			}
			setNumberOfFilesText(fileListCount, mFileCount, false);	
			// The options menu is refreshed only outside action mode, so its visibility rules see
			// the new count.
			if(mActionMode == null)
				updateActionbarIcon();
			mListView.setLongClickable(false);
			mGridView.setLongClickable(false);
			// Album, artist and genre lists get no long-press listener, so they cannot enter
			// multi-pick by long press.
			if (mFragmentPageCase != CommonDefineValue.FragmentCase.HOME_ALBUM && mFragmentPageCase != CommonDefineValue.FragmentCase.HOME_ARTIST && mFragmentPageCase != CommonDefineValue.FragmentCase.HOME_GENRE){
				mListView.setOnItemLongClickListener(onItemLongClickListener);
				mGridView.setOnItemLongClickListener(onItemLongClickListener);
			} 
			else{
				mListView.setOnItemLongClickListener(null);
				mGridView.setOnItemLongClickListener(null);
			}

			// The empty notice is chosen from the merged list, not from the incoming batch.
			if(mFileList != null && mFileList.size() > 0) {
				initListView();
			}
			else {
				initNoFileNoticeView();
			}
		}
		// Called on any thread; updateFileListLayout checks for the main thread itself before
		// touching the adapters.
		updateFileListLayout();

	}

	private String getListName(){
		String listName = "";
		int id = R.string.items;
		if(id != -1){
			listName = mActivity.getResources().getString(id);
		}
		return listName;
	}	
	
	// Format is "loaded/total name", plus the loading string while a next page is requested.
	// Example: "100/250" followed by the items string and the loading string.
	private void setNumberOfFilesText(int currentDataCount, int totalCount, boolean loading){
		String resultOfFiles;
		resultOfFiles = currentDataCount + "/" + totalCount + " " + getListName();
		if(loading){
			resultOfFiles = currentDataCount + "/" + totalCount + " " + getListName() + " " + mActivity.getResources().getString(R.string.str_loading);			
		}
		mNumberofFiles.setText(resultOfFiles);
	}
	// The first non-null list builds both adapters in the current pick mode and binds them. Later
	// lists are handed to both adapters with a change notice. A null list leaves the adapters as
	// they were, while setFileList shows the empty notice over them.
	private void updateFileListLayout(){
		if(Looper.myLooper() == Looper.getMainLooper()) {
			if(mFileList != null){
				if(mFileListAdapter == null){
					mFileListAdapter = new BaseFragmentAdapter(mActivity, mServer, 
							null, mFileList, R.layout.element_file_list_listview_item,
							new String[]{"ItemImage", "ItemTitle", "ItemText", "ItemSize"
							, "listImage"}, new int[]{R.id.ItemImage, R.id.ItemTitle, R.id.ItemText
							, R.id.ItemSize, R.id.listImage}, mCurrentPickMode.ordinal());						
					mFileListAdapter.setListViewType(true);
					mFileListAdapter.setOnDetailClickListener(this);					
					mFileGridAdapter = new BaseFragmentAdapter(mActivity, mServer, 
							null, mFileList, R.layout.element_file_list_gridview_item,
							new String[]{"ItemImage", "ItemTitle", "ItemText", "ItemSize"
							, "listImage"}, new int[]{R.id.ItemImage, R.id.ItemTitle, R.id.ItemText
							, R.id.ItemSize, R.id.listImage}, mCurrentPickMode.ordinal());
					mFileGridAdapter.setListViewType(false);
					mFileGridAdapter.setOnDetailClickListener(this);
					mListView.setAdapter(mFileListAdapter);
					mGridView.setAdapter(mFileGridAdapter);
				}
				else{
					mFileListAdapter.setData(mFileList);
					mFileListAdapter.notifyDataSetChanged();
					mFileGridAdapter.setData(mFileList);
					mFileGridAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	// Selects the same row in both views. Example: position 40 with only 30 rows, or position -1,
	// goes to row 0.
	private void setAdapterViewSelection(int position, int numberOfViewDataItems){
		if (position != -1 && position < numberOfViewDataItems) {
			mListView.setSelection(position);
			mGridView.setSelection(position);
		} else {
			mListView.setSelection(0);
			mGridView.setSelection(0);
		}		
	}
	// Rebinds the new list and grid views to the adapters kept from before, for onStart after the
	// view was recreated.
	private void refreshListAdapter(){		
		mListView.setAdapter(mFileListAdapter);		
		mGridView.setAdapter(mFileGridAdapter);
	}	
	// Switches both views to multiple choice with the checkbox-toggling click handler. It clears
	// every stored selection in both adapters and starts the support ActionMode, and the zero
	// count then clears the mode title.
	private void showMultiSelectMode() {
		if (mListView == null) {
			mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
		}
		if (mGridView == null) {
			mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
		}
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setLongClickable(false);
		mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);

		mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		mGridView.setLongClickable(false);
		mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);

		int selectCount = 0;
		if (mFileListAdapter != null) {
			int count = mFileListAdapter.getCount();
			for (int index = 0; index < count; index++) {
				mFileListAdapter.setSelected(index, false);
			}

		}
		if (mFileGridAdapter != null) {
			int count = mFileGridAdapter.getCount();
			for (int index = 0; index < count; index++) {
				mFileGridAdapter.setSelected(index, false);
			}

		}

		// Start the contextual action bar with the fragment's callback, or the default one
		ActionMode.Callback callback = null;
		if (mFragmentActionModeCallback != null) {
			callback = mFragmentActionModeCallback;
		}
		else {
			callback = new ActionModeCallback();
		}
		// The host activity must be an AppCompatActivity for the contextual bar.
		mActionMode = ((AppCompatActivity) mActivity).startSupportActionMode(callback);
		selectCountChanged(selectCount);
	}	
	// Finishing the ActionMode triggers ActionModeCallback.onDestroyActionMode, which toggles back
	// through pickModeEvent only while the pick mode is still multi. pickModeEvent and
	// resetToSinglePickMode therefore set single mode before calling this method. Exceptions are
	// logged, not thrown.
	private void showSingleSelectMode() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
		try {
			if(mListView == null){
				mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
			}
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			// Setting the same adapter again makes each view rebuild its rows for the new choice
			// mode.
			mListView.setAdapter(mListView.getAdapter());
			mListView.setOnItemClickListener(singleEvent);

			if(mGridView == null){
				mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
			}
			mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
			mGridView.setAdapter(mGridView.getAdapter());
			mGridView.setOnItemClickListener(singleEvent);
			
			if (mFragmentPageCase != CommonDefineValue.FragmentCase.HOME_ALBUM && mFragmentPageCase != CommonDefineValue.FragmentCase.HOME_ARTIST && mFragmentPageCase != CommonDefineValue.FragmentCase.HOME_GENRE) {
				mListView.setLongClickable(true);
				mGridView.setLongClickable(true);
			} else {
				mListView.setLongClickable(false);
				mGridView.setLongClickable(false);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}		
	}	

	// Ignored when no ActionMode exists. The count becomes the mode title, or none when zero.
	// invalidate reruns onPrepareActionMode, which hides every action except select-all while
	// nothing is selected.
	protected void selectCountChanged(int updateSelectCount){
		if (mActionMode != null) {
			mSelectCount = updateSelectCount;
			mActionMode.setTitle(mSelectCount <= 0 ? null : String.valueOf(mSelectCount));
			mActionMode.invalidate();
		}
	}
	// Shows the list and hides the notice. The scroll listener attached here is what triggers
	// next-page loads, so an empty list has none.
	protected void initListView(){
		if(mListViewLayout != null){
			mListViewLayout.setVisibility(View.VISIBLE);
		}
		if(mNoticeTextViewLayout != null){
			mNoticeTextViewLayout.setVisibility(View.INVISIBLE);
		}
		mListView.setOnScrollListener(onScrollEvent);
		mGridView.setOnScrollListener(onScrollEvent);		
	}
	
	// Chooses the empty-page text by page case, with a folder message as the default, and shows it
	// in place of the list. It detaches the scroll listeners so no next-page request fires.
	private void initNoFileNoticeView(){
		mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
		mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
		TextView noSuchTypeofFileTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
		int stringId;
		switch(mFragmentPageCase){
		case NOW_PLAYING:
			stringId = R.string.there_is_no_music_in_now_playing;
			break;
		case PRIVATE_COLLECTION:
			stringId = R.string.your_private_collection_does_not_contain_any_music;
			break;
		case QSYNC:
			stringId = R.string.your_qsync_does_not_contain_any_music;
			break;
		case PLAYLIST:
			stringId = R.string.no_playlist_available;
			break;
		case PLAYLIST_SPECIFIC_DETAIL:
			stringId = R.string.there_is_no_music_in_this_playlist;
			break;
		case MY_FAVORITE:
			stringId = R.string.you_can_add_your_favorite_music_to_my_favorites_by_clicking_the_rating_star_of_the_song_in_the_detailed_mode;
			break;	
		case TRASH_CAN:
			stringId = R.string.all_the_deleted_items_will_be_moved_here;
			break;				
		default:
			stringId = R.string.no_files_in_this_folder;
			break;
		}
		noSuchTypeofFileTextView.setText(stringId);
		
		if(mListViewLayout != null){
			mListViewLayout.setVisibility(View.INVISIBLE);
		}
		if(mNoticeTextViewLayout != null){
			mNoticeTextViewLayout.setVisibility(View.VISIBLE);
		}
		mListView.setOnScrollListener(null);
		mGridView.setOnScrollListener(null);
	}
	// Default multi-pick callback. It inflates the multi-select menu, runs the action for the
	// tapped item, hides actions by page, server and selection count, and clears all selection
	// state when the mode ends.
	public class ActionModeCallback implements ActionMode.Callback {
		protected ActionModeCallback() {
			
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			switch(item.getItemId()){
			case R.id.action_select_all:
				multi_allEvent.onClick(null);				
				break;
			case R.id.action_delete:
				showDeleteMultiFileDialog();
				break;
			case R.id.action_playing_now:
				playingNowMultiFile();
				break;
			case R.id.action_add_to_now_playing_list:
				addToNowPlayingListMultiFile();
				break;
			case R.id.action_download:
				downloadMultiFile();
				break;
			case R.id.action_add_to_playlist:
				addToPlaylistMultiFile();
				break;				
			case R.id.action_remove_from_now_playing:
				removeNowPlayingListMultiFile();
				break;
			case R.id.action_move_to_private_collection:
				moveToPrivateCollectionMultiFile();
				break;
			case R.id.action_remove_from_the_playlist:
				removePlaylistSongsMultiFile();
				break;
			case R.id.action_move_to_public_area:
				moveToPublicAreaMultiFile();
				break;
			case R.id.action_recovery:
				recoveryMultiFile();
				break;
			default:
				return false;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.filelist_manager_multi_select_menu, menu);
			return true;
		}

		/**
		 * Acts only for the mode this fragment started. Row count comes from the list adapter, and
		 * checks and selections in both views and both adapters are cleared for that many rows.
		 * The pick mode returns to single if still multi, and the mode and radio flag are reset.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {			
			if (mActionMode == mode) {
				int count = 0;				
				if(mFileListAdapter == null)
					count = 0;
				else
					count = mFileListAdapter.getCount();
				for(int i = 0;i < count; i++){
					mListView.setItemChecked(i, false);
					mGridView.setItemChecked(i, false);
					mFileListAdapter.setSelected(i, false);
					mFileGridAdapter.setSelected(i, false);					
				}
				if(mCurrentPickMode == PickMode.MODE_MULTI_PICK){
					pickModeEvent.onClick(null);
				}
				mActionMode = null;
				mSelectedItemsNoRadio = false;
			}			
		}

		/**
		 * Select-all is left as it is. With a server, move actions need a user home and delete or
		 * recovery need a recycle bin. Without one, those four need the version check with 6 to
		 * return 1. Delete is allowed on playlists but never on album, artist or genre pages, and
		 * playlist-detail download needs mSelectedItemsNoRadio. Anything not disabled shows only
		 * when at least one entry is selected.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int[] menuList = {R.id.action_select_all, R.id.action_delete, R.id.action_playing_now,R.id.action_add_to_now_playing_list,R.id.action_download,
					R.id.action_add_to_playlist,R.id.action_remove_from_now_playing, R.id.action_move_to_private_collection, R.id.action_move_to_public_area, R.id.action_recovery,
					R.id.action_remove_from_the_playlist};
			for(int i = 0; i < menuList.length; i ++){
				MenuItem menuItem = menu.findItem(menuList[i]);
				if(menuItem != null){
					if(menuList[i] == R.id.action_select_all){
						continue;
					}
					boolean forceDisable = false;
					if(mServer != null){
						boolean isMyHome = mServer.isUserHome();
						boolean isRecycle = mServer.isRecycle();

						if(!isMyHome && (menuList[i] == R.id.action_move_to_private_collection || menuList[i] == R.id.action_move_to_public_area))
							forceDisable = true;
						if(!isRecycle && (menuList[i] == R.id.action_delete || menuList[i] == R.id.action_recovery)){
							forceDisable = true;
						}
					}else{
						if (CommonResource.checkAPPVersionSupport(mActivity, 6) != 1 &&
								(menuList[i] == R.id.action_delete || menuList[i] == R.id.action_move_to_private_collection
										|| menuList[i] == R.id.action_move_to_public_area
										|| menuList[i] == R.id.action_recovery))
							forceDisable = true;
					}
					if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST && menuList[i] == R.id.action_delete)
						forceDisable = false;
					if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL && menuList[i] == R.id.action_download && !mSelectedItemsNoRadio)
						forceDisable = true;

					if((mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM
							|| mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ARTIST
							|| mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_GENRE)
							&& menuList[i] == R.id.action_delete)
						forceDisable = true;


					if (forceDisable)
						menuItem.setVisible(false);
					else
						menuItem.setVisible(mSelectCount <= 0 ? false : true);
				}
			}
			return true;
		}
	}
	
	// Every multi-file action below follows the same pattern: read the selection map of the
	// adapter on screen, collect the selected entries, run the action, and close the ActionMode.
	// Each stops when nothing is selected.
	private void removeNowPlayingListMultiFile(){
		BaseFragmentAdapter adapter = null;
    	if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}
		// The map is read with keys 0 through size-1, and each key indexes the adapter, so it must
		// hold a Boolean for every such key.
		Map<Integer,Boolean> checkedMap = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for(int j=0; j<checkedMap.size(); j++){
            if(checkedMap.get(j)){
                QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
                items.add(fileItem);
            }
		}
		if(items.size() > 0){
			// doDeleteOperation decides by page case; on NOW_PLAYING this removes the entries from
			// the queue through the player manager.
			doDeleteOperation(items);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}
	// Confirms before deleting a single entry from the popup menu; the cancel button does nothing.
	private void showDeleteFileDialog(final QCL_AudioEntry fileItem){
		String str_really_delete_dir = getString(R.string.really_delete, fileItem.getName());		
		QBU_DialogManager.showAlertDialog(
				mActivity,
				str_really_delete_dir,
				android.R.drawable.ic_dialog_alert,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<QCL_AudioEntry> deleteFileList = new ArrayList<QCL_AudioEntry>();
						deleteFileList.add(fileItem);
						doDeleteOperation(deleteFileList);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}
	// Counts the selected entries. On the playlist page, a selected playlist whose non-empty owner
	// differs from the user ID, ignoring case, blocks the action unless the user name is "admin",
	// and blocked names are listed. A permission alert replaces the confirmation when anything is
	// blocked. A single entry is named in the prompt, and several are counted.
	private void showDeleteMultiFileDialog() {
		boolean performOperation = true;
		String noPerformActionTitle = "";
    	BaseFragmentAdapter adapter = null;
    	if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}
		final Map<Integer,Boolean> checkedMap = adapter.getSelected();
		int totalSelectedCount = 0;
		for(int i = 0; i < checkedMap.size(); i++){
			if(checkedMap.get(i)){
				totalSelectedCount++;
				if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST){
					String userID = CommonResource.getUserID();
					String userName = CommonResource.getUserName();															
					QCL_AudioEntry fileItem =  (QCL_AudioEntry)adapter.getItem(i);
					String ownerID = fileItem.getOwner();
					if((ownerID != null && !ownerID.equals(""))
							&& (!ownerID.equalsIgnoreCase(userID))){
						if(userName == null || !userName .equals("admin")){
							performOperation = false;
							if(noPerformActionTitle.equals("")){
								noPerformActionTitle += " " + fileItem.getFileName();
							}else
								noPerformActionTitle += ", " + fileItem.getFileName();
						}
					}
				}
			}
		}		
		if(totalSelectedCount != 0){
			if(!performOperation){	
				String title = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
				if(!noPerformActionTitle.equals(""))
					title += "\n" + "(" + noPerformActionTitle + " " + ")";
				int iconResID = android.R.drawable.ic_dialog_alert;
				QBU_DialogManager.showAlertDialog2(
						mActivity,
						title,
						iconResID,
						null);
				return;
			}
			else{
				String str_really_delete_dir = null;
				if(totalSelectedCount == 1){
					for(int i = 0; i < checkedMap.size(); i++){
						if(checkedMap.get(i)){
							QCL_FileItem fileItem =  (QCL_FileItem)adapter.getItem(i);
							str_really_delete_dir = getString(R.string.really_delete, fileItem.getName());
							break;
						}
					}
				}
				else{
					str_really_delete_dir = getString(R.string.really_delete_multiselect, totalSelectedCount);
				}
				
				// The map and adapter are captured now so the confirmed delete uses the selection
				// the prompt was built from.
				final BaseFragmentAdapter selectedAdapter = adapter;
				QBU_DialogManager.showAlertDialog(
						mActivity,
						str_really_delete_dir,
						android.R.drawable.ic_dialog_alert,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteMultiFile(checkedMap, selectedAdapter);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
			}
		}
	}	
	// Like the actions above, but takes the map and adapter from the dialog and also checks for
	// null or empty input first.
	private void deleteMultiFile(Map<Integer,Boolean> checkedMap, BaseFragmentAdapter adapter) {
    	if(checkedMap != null && checkedMap.size() > 0 && adapter != null && adapter.getCount() > 0){
    		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
    		for(int j=0; j<checkedMap.size(); j++){
    			if(checkedMap.get(j)){
    				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
    				items.add(fileItem);
    			}
    		}
    		if(items.size()>0){
    			doDeleteOperation(items);
				if (mActionMode != null) {
					mActionMode.finish();
				}
    		}
    	}
	}	
	// Replaces playback with the selected entries, starting at the first.
	private void playingNowMultiFile(){
		BaseFragmentAdapter adapter = null;
    	if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}
		Map<Integer,Boolean> checkedMap = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for(int j=0; j<checkedMap.size(); j++){
            if(checkedMap.get(j)){
                QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
                items.add(fileItem);
            }
		}
		if(items.size()>0){
			doPlayingNow(items, 0);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}
	private void addToNowPlayingListMultiFile(){
		BaseFragmentAdapter adapter = null;
    	if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}
		Map<Integer,Boolean> checkedMap = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for(int j=0; j<checkedMap.size(); j++){
            if(checkedMap.get(j)){
                QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
                items.add(fileItem);
            }
		}
		if(items.size()>0){
			doAddToNowPlayingList(items);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}
	private void downloadMultiFile(){
		BaseFragmentAdapter adapter = null;
    	if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}
		Map<Integer,Boolean> checkedMap = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for(int j=0; j<checkedMap.size(); j++){
            if(checkedMap.get(j)){
                QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
                items.add(fileItem);
            }
		}
		if(items.size()>0){
			doDownload(items);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}
	private void addToPlaylistMultiFile(){
		BaseFragmentAdapter adapter = null;
    	if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}
		Map<Integer,Boolean> checkedMap = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for(int j=0; j<checkedMap.size(); j++){
            if(checkedMap.get(j)){
                QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
                items.add(fileItem);
            }
		}
		if(items.size()>0){
			doSaveToPlaylist(items);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}
	// Sends the selected entries to the favorites task and closes the ActionMode when at least one
	// was collected.
	private void addToMyFavoriteMultiFile(Map<Integer,Boolean> checkedMap, BaseFragmentAdapter adapter) {
    	if(checkedMap != null && checkedMap.size() > 0 && adapter != null && adapter.getCount() > 0){
    		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
    		for(int j=0; j<checkedMap.size(); j++){
    			if(checkedMap.get(j)){
    				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
    				items.add(fileItem);
    			}
    		}
    		if(items.size()>0){
    			doAddToMyFavoriteOperation(items);
				if (mActionMode != null) {
					mActionMode.finish();
				}
    		}
    	}
	}
	private void recoveryMultiFile(){
		BaseFragmentAdapter adapter = null;
		if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}
		Map<Integer,Boolean> checkedMap = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for(int j=0; j<checkedMap.size(); j++){
            if(checkedMap.get(j)){
                QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
                items.add(fileItem);
            }
		}
		if(items.size()>0){
			doRecoveryFileOperation(items);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}
	private void moveToPublicAreaMultiFile(){
		BaseFragmentAdapter adapter = null;
		if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}
		Map<Integer,Boolean> checkedMap = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for(int j=0; j<checkedMap.size(); j++){
            if(checkedMap.get(j)){
                QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
                items.add(fileItem);
            }
		}
		if(items.size()>0){
			doMoveToPublicAreaOperation(items);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}
	private void moveToPrivateCollectionMultiFile(){
		BaseFragmentAdapter adapter = null;
		if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}
		Map<Integer,Boolean> checkedMap = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for(int j=0; j<checkedMap.size(); j++){
            if(checkedMap.get(j)){
                QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
                items.add(fileItem);
            }
		}
		if(items.size()>0){
			doMoveToPrivateCollectionOperation(items);
			if (mActionMode != null) {
				mActionMode.finish();
			}
		}
	}
	// On playlist detail pages the permission test uses the playlist's owner, not each song's. Any
	// selection is blocked for a non-owner unless the user name is "admin", and the mode then
	// stays open behind the alert.
	private void removePlaylistSongsMultiFile(){
		BaseFragmentAdapter adapter = null;
		if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}
		Map<Integer,Boolean> checkedMap = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		boolean performOperation = true;
		for(int j=0; j<checkedMap.size(); j++){
            if(checkedMap.get(j)){
                QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(j);
                items.add(fileItem);
				if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL){
					String userID = CommonResource.getUserID();
					String userName = CommonResource.getUserName();
					String ownerID = mSpecificDetailFileItem.getOwner();
					if((ownerID != null && !ownerID.equals(""))
							&& (!ownerID.equalsIgnoreCase(userID))){
						if(userName == null || !userName .equals("admin")){
							performOperation = false;
						}
					}
				}
              }
		}
		if(items.size()>0){
			if(!performOperation){	
				String title = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
				int iconResID = android.R.drawable.ic_dialog_alert;
				QBU_DialogManager.showAlertDialog2(
						mActivity,
						title,
						iconResID,
						null);
			}else{
				doRemovePlaylistSongsOperation(items);
				if (mActionMode != null) {
					mActionMode.finish();
				}
			}
		}
	}

	// Returns true when the playlist has a non-empty owner and the user owns it, is "admin", or
	// its editbyo value is "0". A null item, an empty or null owner, or an exception gives false.
	private boolean getPlaylistDetailItemOperationPermission(){
		boolean isDownloadMenuShow = false;
		try {
			if(mSpecificDetailFileItem == null){
        		isDownloadMenuShow = false;
			}else{
				String userID = CommonResource.getUserID();
				String userName = CommonResource.getUserName();
				String ownerID = mSpecificDetailFileItem.getOwner();
				if(ownerID != null && !ownerID .equals("")){
					if(ownerID.equalsIgnoreCase(userID) || (userName != null && userName .equals("admin"))){
		        		isDownloadMenuShow = true;												
					}else{
						String editbyo = mSpecificDetailFileItem.getEditbyo();
						if(editbyo != null && editbyo.equals("0")){
			        		isDownloadMenuShow = true;												
						}
						else{
			        		isDownloadMenuShow = false;
						}
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return isDownloadMenuShow;
	}	
	// Runs the popup action on mPopupMenuSelectedFileItem. On playlist detail pages it first
	// computes the edit permission, which gates removing songs and marks the entry before the
	// detail screen opens.
	private class OnPopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener { 
        @Override 
        public boolean onMenuItemClick(MenuItem item) {
        	boolean operationPermission = true;
        	if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL){
				operationPermission = getPlaylistDetailItemOperationPermission();
        	}
            switch (item.getItemId()) {
            case R.id.play_action:
            	if(mFragmentPageCase == CommonDefineValue.FragmentCase.NOW_PLAYING){
            		mPlayerManager.playbackFileFromNowPlayingList(mPopupMenuSelectedFileItem, null);
            	}
            	else{
	            	ArrayList<QCL_AudioEntry> nowPlayingList = null;
            		int folderCount = 0;
	            	// In folders the queue skips folder entries, and the start index subtracts the
	            	// number skipped. Example: [folderA, folderB, song1, song2] with song2 at 3
	            	// gives queue [song1, song2] and start 1.
	            	if(mFragmentPageCase == CommonDefineValue.FragmentCase.FOLDER){
		        		if (mFileList != null ) {
		            		nowPlayingList = new ArrayList<QCL_AudioEntry>();
		                    for (QCL_AudioEntry fileItem : mFileList) {
		                        if(fileItem != null && !fileItem.getFileType().equals("folder"))
		                        	nowPlayingList.add(fileItem);
		                        else
		                        	folderCount++;
		                    }            		
	            		}
	            	}
	            	else
	            		nowPlayingList = CommonResource.getFileListToNowPlaying(mFileList, mPopupMenuSelectedFileItemPosition);            	
	            	doPlayingNow(nowPlayingList,mPopupMenuSelectedFileItemPosition-folderCount);
            	}
                return true;
            case R.id.add_to_now_playing_list_action:
	        	ArrayList<QCL_AudioEntry> fileList = new ArrayList<QCL_AudioEntry>();
	        	fileList.add(mPopupMenuSelectedFileItem);
				doAddToNowPlayingList(fileList);
                return true;
            case R.id.download_action:
                ArrayList<QCL_AudioEntry> arrayListFile = new ArrayList<QCL_AudioEntry>();
                arrayListFile.add(mPopupMenuSelectedFileItem);
                doDownload(arrayListFile);
    		    return true;
            case R.id.add_to_playlist_action:                
                ArrayList<QCL_AudioEntry> arrayListData = new ArrayList<QCL_AudioEntry>();
                arrayListData.add(mPopupMenuSelectedFileItem);
                doSaveToPlaylist(arrayListData);
                return true;
            case R.id.detail_info_action:
				// Without permission, the entry's editbyo is set to "1" before it goes to the
				// host, so the detail screen receives the restricted value.
				if(!operationPermission){
					mPopupMenuSelectedFileItem.setEditbyo("1");
				}
				mFragmentCallback.onPopupMenuItemClick(item,mPopupMenuSelectedFileItem);
                return true;
            case R.id.delete_action:
				showDeleteFileDialog(mPopupMenuSelectedFileItem);
                return true;
            case R.id.remove_from_now_playing_action:                
                ArrayList<QCL_AudioEntry> deleteList = new ArrayList<QCL_AudioEntry>();
                deleteList.add(mPopupMenuSelectedFileItem);
                doDeleteOperation(deleteList);
                return true;
            case R.id.move_to_private_collection_action:                
                ArrayList<QCL_AudioEntry> moveToPrivateCollectionList = new ArrayList<QCL_AudioEntry>();
                moveToPrivateCollectionList.add(mPopupMenuSelectedFileItem);
                doMoveToPrivateCollectionOperation(moveToPrivateCollectionList);
                return true;         
            case R.id.remove_from_the_playlist_action:                
                ArrayList<QCL_AudioEntry> songList = new ArrayList<QCL_AudioEntry>();
                songList.add(mPopupMenuSelectedFileItem);
                if (operationPermission == true)
                	doRemovePlaylistSongsOperation(songList);
				else{
					String title = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
					int iconResID = android.R.drawable.ic_dialog_alert;
					QBU_DialogManager.showAlertDialog2(
							mActivity,
							title,
							iconResID,
							null);
				}
                return true;           
            case R.id.move_to_public_area_action:                
                ArrayList<QCL_AudioEntry> moveList = new ArrayList<QCL_AudioEntry>();
                moveList.add(mPopupMenuSelectedFileItem);
                doMoveToPublicAreaOperation(moveList);
                return true;  
            case R.id.recovery_action:                
                ArrayList<QCL_AudioEntry> recoverList = new ArrayList<QCL_AudioEntry>();
                recoverList.add(mPopupMenuSelectedFileItem);
                doRecoveryFileOperation(recoverList);
                return true;
            default: 
                return false; 
            }		
        }
	}
	/***********************************************************
	 * Other UI Event Listener
	 * **********************************************************/
	private View.OnClickListener pickModeEvent = new View.OnClickListener() {
		
		// Toggles between single and multi-pick and tells the adapter the new mode. It is ignored
		// when there is no list view, no entries or no adapter for the current layout.
		@Override
		public void onClick(View v) {
	    	if(mListView == null || mFileList == null || mFileList.size() < 1)
	    		return;

	    	BaseFragmentAdapter adapter = null;
	    	if(mListViewType){
	    		adapter = mFileListAdapter;
	    	}
	    	else{
	    		adapter = mFileGridAdapter;
	    	}	    	
	    	if (adapter == null)
		    	return;		
			switch (mCurrentPickMode){
			case MODE_SINGLE_PICK:
				mCurrentPickMode = PickMode.MODE_MULTI_PICK;
				showMultiSelectMode();
				break;
			case MODE_MULTI_PICK:
				mCurrentPickMode = PickMode.MODE_SINGLE_PICK;
				showSingleSelectMode();
				break;
			default:
				break;
			}
			try{
				adapter.setMode(mCurrentPickMode.ordinal());
				adapter.notifyDataSetChanged();
			}
			catch(Exception e){
				DebugLog.log(e);
			}
		}
	};
	
	// Single-pick tap handler. It checks the position against both the list adapter and mFileList,
	// then plays, opens or descends by page case. The external player setting makes playback cases
	// open the file in another app instead.
	private AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(position < 0)
				return;			
	    	if(mFileListAdapter == null || position >= mFileListAdapter.getCount())
	    		return;			
			if(mFileList == null || mFileList.size() < 1)
				return;
			if(position >= mFileList.size())
				return;
			QCL_AudioEntry fileItem = mFileList.get(position);
	    	if(fileItem == null)
	    		return;	    	
			// Player type 4 hands the file to an external app
			boolean openFileByOtherApp = (SystemConfig.PLAYBACK_PLAYER == 4);
			boolean showMiniPlayer = false;
			ArrayList<QCL_AudioEntry> nowPlayingList = null;
			// Library and detail pages build a queue from the tapped position and start at that
			// position; collection pages go to the host, which opens their detail.
			switch(mFragmentPageCase){
			case HOME_SONGS:
			case HOME_ALBUM_SPECIFIC_DETAIL:
			case HOME_ARTIST_SPECIFIC_DETAIL:
			case HOME_GENRE_SPECIFIC_DETAIL:					
			case PRIVATE_COLLECTION:
			case QSYNC:
			case PLAYLIST_SPECIFIC_DETAIL:
			case MY_FAVORITE:				
			case RECENTLY_ADDED:		
			case FREQUENTELY_PLAY:
			case TRASH_CAN:
			case SEARCH:		
	        	nowPlayingList = CommonResource.getFileListToNowPlaying(mFileList, position);
				if(!openFileByOtherApp){
					mPlayerManager.playbackFileList(mActivity, nowPlayingList, position, null, true);
					showMiniPlayer = true;
				}
				break;
			case HOME_ALBUM:
			case HOME_ARTIST:
			case HOME_GENRE:							
			case PLAYLIST:
				mFragmentCallback.onFileItemClicked(fileItem ,mFragmentPageCase, null);
				return;
			case FOLDER:
				if (fileItem.getFileType().equals("folder")){
					// A snapshot left from a back step is dropped before the new one is pushed,
					// keeping one snapshot per level above the one being entered.
					if(mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()){
						mLinkedCurrentFolderInfoList.removeLast();
					}
					// Saves this level's list, page, scroll row and sort so back navigation can
					// restore it without a request. The folder is then opened on page 1 with
					// default ascending sort.
					FolderInfo folderInfo = new FolderInfo();
					if (mLinkedCurrentFolderPath.size() > 0) {
						folderInfo.setCurrentFolderName(mLinkedCurrentFolderPath.getLast());
					}
					folderInfo.setCurrentFolderItem(FoldersUtil.getCurrentFolderItem());
					folderInfo.setCurrentPage(mCurrentPage);
					folderInfo.setPageSize(mPageSize);
					folderInfo.setFileList(mFileList);
					folderInfo.setResumePosition(mResumePosition);
					folderInfo.setSortType(mSortType);
					folderInfo.setSortDirection(mSortDirection);
					mLinkedCurrentFolderInfoList.add(folderInfo);
					mCurrentPage = 1;
					mGetMoreData = false;
					mLinkedCurrentFolderPath.add("/" + fileItem.getName());
					FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
					FoldersUtil.setCurrentFolderItem(fileItem);
					mSpecificDetailFileItem = fileItem;
					mSortType = MusicSortingType.DEFAULT;
					mSortDirection = SortingDirection.ASC;
					doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize, mSortType, mSortDirection);
					return;
				}
				else{
					if(!openFileByOtherApp){
			        	// When the queue's size differs from the list's, the tapped entry is found
			        	// in it by link ID. Example: [folderA, song1, song2] with song2 tapped at
			        	// 2 and queue [song1, song2] plays from index 1.
			        	nowPlayingList = CommonResource.getFileListToNowPlaying(mFileList, mFileList.size(), position, true);
			        	int playPosition = position;
			        	if(nowPlayingList != null &&
			        	   mFileList != null &&
						   nowPlayingList.size() != mFileList.size()){
			        		if(position < mFileList.size()) {
								QCL_AudioEntry playbackFileItem = mFileList.get(position);
								for (int j = 0; j < nowPlayingList.size(); j++) {
									if (playbackFileItem.getLinkID().equals(nowPlayingList.get(j).getLinkID())) {
										playPosition = j;
										break;
									}
								}
							}
			        	}
						mPlayerManager.playbackFileList(mActivity, nowPlayingList, playPosition, null, true);
						showMiniPlayer = true;
					}
				}
                break;
			case NOW_PLAYING:
				if(!openFileByOtherApp){
					mPlayerManager.playbackFileFromNowPlayingList(fileItem, null);
					showMiniPlayer = true;
				}
				break;
			default:
				break;
			}
			
			// External opening uses mFileList and the tapped row, not the queue.
			if(openFileByOtherApp)
				openFileByOtherApp(mFileList, position);
			else{
				// The mini player is shown only for a non-empty queue built here. The now-playing
				// case leaves nowPlayingList null, so this step does not show it.
				if(showMiniPlayer){
					if(nowPlayingList != null){
						if(nowPlayingList.size() > 0){
							mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
						}
					}
				}
			}
        }
    };
    
	// Resets sort to default ascending, reloads page 1 and scrolls to the top; the -1 arguments
	// always select row 0.
	protected View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
			mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
			doGetOperationTask(false);
			setAdapterViewSelection(-1, -1);
		}               
    };
    // Select-all toggle: if every row is selected it clears them all, otherwise it selects every
    // non-folder entry. Both views' check states are then set to match and the count is updated.
    // Example: three songs, none selected, gives 3; tapping again clears to 0.
    private View.OnClickListener multi_allEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	BaseFragmentAdapter adapter = null;
	    	if(mListViewType){
	    		adapter = mFileListAdapter;
	    	}
	    	else{
	    		adapter = mFileGridAdapter;
	    	}	    	
			if(adapter != null){
				boolean allSelected = true;
				int count = adapter.getCount();
				for(int index = 0; index < count; index++){
					if(!adapter.isSelected(index))
						allSelected = false;
				}
				if(allSelected){
					for(int index = 0; index < count; index++){
						adapter.setSelected(index, false);
					}
				}
				else{
					for(int index = 0; index < count; index++){
						QCL_AudioEntry data = (QCL_AudioEntry) adapter.getItem(index);
						if(!data.getFileType().equals("folder"))
							adapter.setSelected(index, true);
					}
				}
				adapter.notifyDataSetChanged();				
				int selectCount = 0;			
				for(int index = 0; index < count; index++){
					if(adapter.isSelected(index))
						selectCount++;
				}
				for(int index = 0; index < count; index++){
					mListView.setItemChecked(index, !allSelected);								
					mGridView.setItemChecked(index, !allSelected);
				}
				selectCountChanged(selectCount);
			}
		}
	};
	// Multi-pick tap handler. Folders are refused with a toast. Otherwise the tapped row's
	// selection flips, the total is recounted and the radio flag recomputed, and both views' check
	// states follow the checkbox.
	private AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	BaseFragmentAdapter adapter = null;
	    	if(mListViewType){
	    		adapter = mFileListAdapter;
	    	}
	    	else{
	    		adapter = mFileGridAdapter;
	    	}	    	
			QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(position);
			if(fileItem.getFileType().equals("folder")){
				QCL_HelperUtil.toastMessage(mActivity, mActivity.getResources().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);
				return;
			}
			final ViewHolder mHolder = (ViewHolder) view.getTag();
            // The toggle is overridden by the setChecked that follows, so the box ends as the
            // inverse of the stored selection.
            mHolder.cBox.toggle();
            mHolder.cBox.setChecked(!adapter.isSelected(position));
			if(adapter != null){
				int count = adapter.getCount();
				int selectCount = 0;		
				mSelectedItemsNoRadio = false;
				adapter.setSelected(position, mHolder.cBox.isChecked());
				for(int index = 0; index < count; index++){
					if(adapter.isSelected(index)){
						selectCount++;
						if(mPlayerManager != null && mPlayerManager.getOutputMode() == 1){
							QCL_AudioEntry item = (QCL_AudioEntry)adapter.getItem(index);
							if(!item.getFileType().equals("radio"))
								mSelectedItemsNoRadio = true;
						}						
					}
				}
				mListView.setItemChecked(position, mHolder.cBox.isChecked());								
				mGridView.setItemChecked(position, mHolder.cBox.isChecked());
				selectCountChanged(selectCount);
			}			
		}
    };
    // Long press on a non-folder row switches pick mode and selects that row. Folders are consumed
    // without effect. The toggle enters multi-pick because a long press normally arrives in
    // single-pick mode.
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	    	BaseFragmentAdapter adapter = null;
	    	if(mListViewType){
	    		adapter = mFileListAdapter;
	    	}
	    	else{
	    		adapter = mFileGridAdapter;
	    	}	    	
			QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(position);
			if(fileItem.getFileType().equals("folder")){
				return true;
			}
			pickModeEvent.onClick(null);
			onUpdateItemCheckedStatusEvent.onItemClick(parent, view, position, id);
			return true;
		}
	};
	// Pauses the adapter's image loader during a fling and resumes it otherwise. When scrolling
	// stops, it stores the first visible row and may request the next page.
	private AbsListView.OnScrollListener onScrollEvent = new AbsListView.OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
	    	BaseFragmentAdapter adapter = null;
	    	if(mListViewType){
	    		adapter = mFileListAdapter;
	    	}
	    	else{
	    		adapter = mFileGridAdapter;
	    	}
	    	if(adapter != null){
				if (SCROLL_STATE_FLING == scrollState) {
					adapter.getImageLoader().pause();
				}
				else{
					adapter.getImageLoader().resume();
				}
			}
	    	if(scrollState == SCROLL_STATE_IDLE){
	    		int checkPosition = mFirstVisibleItem + mVisibleItemCount;
	    		// Fetches more when the rows shown reach the last or second-last row and the
	    		// server total exceeds the rows held. Example: rows 90 to 99 of 100 with 250
	    		// total.
	    		if ((checkPosition >= mListViewTotalItemCount - 1) && mFileCount > 0 && mFileCount > mListViewTotalItemCount) {
	    			moreEvent.onClick(null);
	    		}
	    		mResumePosition = mFirstVisibleItem;
	    	}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			mListViewTotalItemCount = totalItemCount;
		}
	};
	// Shows the loading suffix on the count text, then requests the next page; doGetOperationTask
	// ignores it while a load is RUNNING.
	private View.OnClickListener moreEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int fileListCount = 0;
			if(mFileList != null)
				fileListCount = mFileList.size();
			setNumberOfFilesText(fileListCount, mFileCount, true);			
			doGetOperationTask(true);			
		}
	};	
	// Path tap handler. It pops folder levels down to the tapped segment and restores that level's
	// snapshot, and tapping the current segment does nothing. Up to four segments are shown.
	// Example: "/a/b" tapping "a" pops one level, and the root tap pops two. For deeper paths the
	// slots hold the last four segments, so slot i pops 3 - i levels.
	private View.OnClickListener pathEvent = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.RootPath)
				id = R.id.CurrentPath;
			if(mCurrentPickMode != null)
				resetToSinglePickMode();
			String tempCurrentPath = new String(mCurrentPath);	
			if(tempCurrentPath == null || tempCurrentPath.length() <= 0){
				tempCurrentPath = "/";
			}
			String paths[] = tempCurrentPath.split("/");
			int pathTVIds[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};				
			int i;
			for(i=0; i<pathTVIds.length; i++){
				if(id == pathTVIds[i])
					break;
			}
			if(i < pathTVIds.length){
				if(pathTVIds.length >= paths.length){
					if((i+1) == paths.length){
						return;
					}else{
						for(int j=i+1; j<paths.length;j++){
							try {
								mLinkedCurrentFolderPath.removeLast();
								// Here a snapshot is dropped only while more than i+1 remain, so
								// the last one left is the tapped level's.
								if(mLinkedCurrentFolderInfoList.size()> (i+1)){
									mLinkedCurrentFolderInfoList.removeLast();
								}
							}catch(NoSuchElementException e){
								break;
							}
						}
						setFolderListResumeInfo();
					}
				}else{
					for(int j=pathTVIds.length; j>(i+1); j--){
						try {
							mLinkedCurrentFolderPath.removeLast();

							if(mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size() + 1) {
								mLinkedCurrentFolderInfoList.removeLast();
							}
						}catch(NoSuchElementException e){
							break;
						}
					}
					if((i+1) == pathTVIds .length){
						return;
					}else{
                        setFolderListResumeInfo();
					}
				}
			}
		}
	};
	// Toast handler passed to the player manager's playlist, download and now-playing delete
	// calls. It shows the selection-error or Wi-Fi-only message for codes 26 and 27 and ignores
	// other codes.
	private Handler resultHandler = new Handler() {  
        @Override
        public void handleMessage(Message msg) {
        	if(Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
					case 26:
						Toast.makeText(mActivity, R.string.str_error_selection, Toast.LENGTH_SHORT).show();
						break;
					case 27:
						Toast.makeText(mActivity, R.string.str_you_have_set_to_wifi_only, Toast.LENGTH_SHORT).show();
						break;
				}
        	} 
        }  
 	};
	// Restores the level whose snapshot is last on the stack: page, folder entry, sort, list and
	// scroll row, without a request. If the stack is empty or the snapshot is incomplete, the
	// exception is logged and the folder entry cleared.
	private void setFolderListResumeInfo(){
		FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
		try{
			FolderInfo folderInfo = mLinkedCurrentFolderInfoList.getLast();
			mCurrentPage = folderInfo.getCurrentPage();
			mSpecificDetailFileItem = (QCL_AudioEntry)folderInfo.getCurrentFolderItem();
			mSortType = folderInfo.getSortType();
			mSortDirection = folderInfo.getSortDirection();
			setFileList(folderInfo.getFileList(), folderInfo.getFileList().size(), false);
			initPathViewComponents();
			setAdapterViewSelection(folderInfo.getResumePosition(), mListView.getCount());
		}catch(Exception e){
			DebugLog.log(e);
			mSpecificDetailFileItem = null;
		}
	}
    // Runs REFRESH messages on the main thread only; other codes are ignored.
    private final Handler mHandler = new Handler()  
    {  
      @Override
      public void handleMessage(Message msg)  
      {  
    	  if(Looper.myLooper() == Looper.getMainLooper()) {
			  switch (msg.what) {
				  case REFRESH:
					  enterRefreshEvent.onClick(null);
					  break;
			  }
    	  }
    	  
      }  
    };
	// Routes task events to the loading handler, the list and the subclass hook.
	private OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback(){
		@Override
		public void onPreparing() {
			mLoadingHandler.sendEmptyMessage(1);
			if(mFragmentOperationTaskCallback != null)
				mFragmentOperationTaskCallback.onPreparing();
		}
		@Override
		public void onCompleted(OperationTaskResult taskResult) {
			// A zero result takes the update path; any other value empties the list. Example: with
			// mGetMoreData true and mCurrentPage 3, a returned page 3 is appended and page 1
			// replaces.
			if(taskResult.getActionResult() == 0){
				boolean needUpdateFileList = true;
				// Delete-playlist, file and playlist-removal results carry no list to show, so
				// instead of updating here they post REFRESH and reload from page 1.
				if((taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST) ||
				   (taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.FILE_OPERATION) ||
				   (taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS))
					needUpdateFileList = false;
				if(needUpdateFileList == true){
					QCL_AudioListInfo audioListInfo = taskResult.getAudioListInfo();
					if (audioListInfo != null) {
						boolean appendData = false;
						int page = audioListInfo.getCurPage();
						if (mGetMoreData && (mCurrentPage == page)) {
							appendData = true;
						}
						setFileList(audioListInfo.getAudioEntryList(), audioListInfo.getTotalCounts(), appendData);
						initPathViewComponents();
					}
				}
				mLoadingHandler.sendEmptyMessage(2);	
				switch(taskResult.getActionCode()){
				case SEARCH_FILE_LIST:
					break;			
				case ADD_TO_MY_FAVORITE:
					break;
				case GET_MUSIC_LIST:
					break;
				case DELETE_PLAYLIST:
				case FILE_OPERATION:
				case REMOVE_PLAYLIST_SONGS:
					mHandler.sendEmptyMessage(REFRESH);
					break;
				case GET_DETAIL_LIST:
				case GET_PLAYLIST_DETAIL:
					refreshSpecificDetailUI();
					break;
				default:
					break;
				}			
			}
			else{
				setFileList(null, 0, false);
				mLoadingHandler.sendEmptyMessage(2);	
			}
			if(mFragmentOperationTaskCallback != null)
				mFragmentOperationTaskCallback.onCompleted(taskResult);
		}
		@Override
		public void onCancelled() {
			mLoadingHandler.sendEmptyMessage(2);	
			if(mFragmentOperationTaskCallback != null)
				mFragmentOperationTaskCallback.onCancelled();
		}
	};
	// Returns false so key presses are left to the waiting dialog's own handling.
	private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return false;
		}

	}
	// Hands the entries to the player manager's playlist flow, with resultHandler receiving its
	// toast codes; nothing happens without a player manager.
	private void doSaveToPlaylist(final ArrayList<QCL_AudioEntry> fileList) {
		if(mPlayerManager != null)
			mPlayerManager.addToPlaylist(mActivity, fileList, resultHandler, true);		
	}
	// Rebuilds the options menu so onPrepareOptionsMenu reapplies its visibility rules; the
	// framework call is used on newer platforms and the support call otherwise.
	private void updateActionbarIcon(){
		if(QCL_AndroidVersion.isHoneycombOrLater()){
			mActivity.invalidateOptionsMenu();
		}else
			((AppCompatActivity)mActivity).supportInvalidateOptionsMenu();
	}
	private void doDownload(final ArrayList<QCL_AudioEntry> fileList) {
		if(mPlayerManager != null)
			mPlayerManager.addToDownload(mActivity, fileList, resultHandler, true);	
	}
	// Replaces playback with the list from startPosition and shows the mini player only when the
	// list is non-empty.
	private void doPlayingNow(ArrayList<QCL_AudioEntry> fileList, int startPosition) {
		if(mPlayerManager != null){
			mPlayerManager.playbackFileList(mActivity, fileList, startPosition, null, true);
			if(fileList != null){
				if(fileList.size() > 0){
					mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
				}
			}
		}
	}
	// Appends to the queue without a result handler and shows the mini player only when entries
	// were given.
	private void doAddToNowPlayingList(ArrayList<QCL_AudioEntry> fileItemList) {
		if(mPlayerManager != null){
			mPlayerManager.addToNowPlayingList(mActivity, fileItemList, null, true);
			if(fileItemList != null) {
				if (fileItemList.size() > 0) {
					mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
				}
			}
		}
	}

	// Forces single-pick mode for navigation. It does nothing when there is no list view, no
	// entries or no adapter. The mode is set to single before showSingleSelectMode finishes the
	// ActionMode, so the ActionMode callback does not toggle it back.
	private void resetToSinglePickMode(){
    	if(mListView == null || mFileList == null || mFileList.size() < 1)
    		return;

    	BaseFragmentAdapter adapter = null;
    	if(mListViewType){
    		adapter = mFileListAdapter;
    	}
    	else{
    		adapter = mFileGridAdapter;
    	}	    	
    	if (adapter == null)
    		return;		
    	mCurrentPickMode = PickMode.MODE_SINGLE_PICK;
    	showSingleSelectMode();
		try{
			adapter.setMode(mCurrentPickMode.ordinal());
			adapter.notifyDataSetChanged();
		}
		catch(Exception e){
			DebugLog.log(e);
		}
	}

	// Sorts the loaded entries with the current sort through a task; the result returns through
	// onCompleted like a list load.
	private void internalSorting() {
		OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.INTERNAL_SORTING_FILE;
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setSortingType(mSortType).
				setSortingDirection(mSortDirection).setFileItemList(mFileList).setFileListCounts(mFileCount).build();
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(actionCode);
	}

	// FOLDER case only: joins the path stack into mCurrentPath, using "/" at the root, and redraws
	// the path bar.
	private void initPathViewComponents() {
		if(mFragmentPageCase == CommonDefineValue.FragmentCase.FOLDER){
			String folderPath = "";
			for(String path: mLinkedCurrentFolderPath){
				folderPath += path;
			}
			if(folderPath .equals(""))
				folderPath = "/";
			mCurrentPath = folderPath;

			String tmpFolderPath = "";
			for(FolderInfo info: mLinkedCurrentFolderInfoList){
				tmpFolderPath += info.getCurrentFolderName();
			}
			if(tmpFolderPath .equals("")){
			}
			setPath();
		}
	}

	// Splitting "/" gives no segments, so the root shows only the root button; "/a/b" fills slots
	// 1 and 2 and hides slot 3. Past four segments, the slots show the last four and the root
	// button is hidden. A segment equal, ignoring case, to the dotted name in the check is shown
	// without its leading dot.
	private void setPath(){
		int pathTVIds[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
		String tempCurrentPath = new String(mCurrentPath);
		if(tempCurrentPath == null || tempCurrentPath.length() <= 0){
			tempCurrentPath = "/";
		}
		DebugLog.log("tempCurrentPath = " + tempCurrentPath);
		String paths[] = tempCurrentPath.split("/");
		for(int i=0; i<pathTVIds.length; i++){			
			TextView tv = (TextView)mRootView.findViewById(pathTVIds[i]);
			if(i == 0 || (paths.length > 0 && i < paths.length)){
				tv.setVisibility(View.VISIBLE);
				if(pathTVIds.length < paths.length){
					tv.setText(paths[paths.length - pathTVIds.length + i]);
					if (i == 0) {
						tv.setVisibility(View.VISIBLE);
						mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
					}
				} else {
					if(i == 0){					
						tv.setText("/");
						tv.setVisibility(View.GONE);
						mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
						mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
					}
					else{
						if(paths[i].equalsIgnoreCase(".Qsync")){
							paths[i] = "Qsync";
						}
						tv.setText(paths[i]);
					}
				}
				tv.setOnClickListener(pathEvent);
			}
			else{
				tv.setVisibility(View.INVISIBLE);
			}
		}
	}
}
