/*
 * Shows one page type's audio entries from the server in a list view and a grid view that share
 * one data list, chosen by the page case set through init(FragmentCase). Each load goes through an
 * OperationAsyncTask whose events all arrive in mOperationTaskCallback, which fills or appends
 * mFileList through setFileList, keeps paging counters in step and posts refresh messages to
 * mHandler. Scrolling to the end asks for the next page, a tap plays an entry or opens it, and a
 * long press or the edit menu switches to multi-pick with an action mode for bulk actions. Folder
 * pages keep a stack of path segments and a parallel stack of FolderInfo snapshots, so going up
 * restores the parent's list, page, sorting and scroll position without a request. Pages mark each
 * other stale through CommonResource refresh flags, and onStart reloads a page whose flag is set.
 */
package com.zendavel.qmusic.commonbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.MusicSortingType;
import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue.SortingDirection;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue.FragmentCase;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue.ActionCode;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.ViewHolder;
import com.zendavel.qmusic.folders.FolderInfo;
import com.zendavel.qmusic.folders.FoldersUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.qnapcomm.base.ui.widget.dialog.QBU_DialogManager;
import com.qnapcomm.base.ui.widget.listener.QBU_OnItemSingleClickListener;
import com.qnapcomm.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.util.QCL_AndroidVersion;
import com.qnapcomm.common.library.util.QCL_HelperUtil;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Shared list fragment for every music page case; subclasses or callers set the page case, can add
 * a task callback and an action mode callback, and inherit loading, paging, sorting, selection and
 * folder navigation.
 */
@SuppressLint("NewApi")
public class CommonFragment extends BaseCommonFragment implements
		BaseFragmentAdapter.OnDetailClickListener {

	private static final String TAG = "CommonListFragment - ";
	
	/**
	 * Message codes for mHandler: REFRESH reloads this page from page 1, REFRESH_ALL also reruns a
	 * search or reloads, then marks the other library pages stale.
	 */
	protected static final int REFRESH = 1;
	protected static final int REFRESH_ALL=2;

	protected View mRootView = null;
	protected AudioPlayerManager mPlayerManager = null;
	
	/**
	 * Optional hook that receives every task event after this fragment has done its own handling,
	 * so a subclass sees the list already updated.
	 */
	protected OperationTaskCallback mFragmentOperationTaskCallback = null;
	protected OperationTaskInitInfo mTaskInitInfo = null;
	/**
	 * The one task this fragment tracks; each do*Operation method overwrites it,
	 * doGetOperationTask starts nothing while it is RUNNING, and deinit and the back key cancel
	 * it.
	 */
	protected OperationAsyncTask mOperationTask = null; 
	/**
	 * Waiting-dialog handler; the task callback sends message 1 when a task prepares and message 2
	 * when it completes or is cancelled.
	 */
	protected Handler mLoadingHandler = null;
	protected FragmentCallback mFragmentCallback = null;
	/**
	 * Entry whose contents are listed on detail pages and inside folders; its link ID goes into
	 * detail, playlist and remove-songs requests and it fills the header title and cover.
	 */
	protected QCL_AudioEntry mSpecificDetailFileItem = null;
	protected QCL_Server mServer = null;
	/**
	 * Entry and row position captured by onDetailClick, read later by the buttons of
	 * onDetailClickListener.
	 */
	protected QCL_AudioEntry mDetailSelectedFileItem = null;
	/**
	 * Page case passed along with search requests as the searching page.
	 */
	protected CommonDefineValue.FragmentCase mPreviousFragmentCase = CommonDefineValue.FragmentCase.NONE;
	protected int mDetailSelectedFileItemPosition = 0;
	
	/**
	 * Guard for enterRefreshEvent; set when a refresh starts and cleared when the task completes,
	 * fails or is cancelled, so repeated refresh requests in between are ignored.
	 */
	protected boolean mEnterRefresh = false;
	private LinearLayout mListViewLayout = null;
	private RelativeLayout mNoticeTextViewLayout = null;
	private TextView mNumberofFiles = null;
	
	/**
	 * False until the first init(ViewGroup); after that, recreating the view rebinds the cached
	 * list instead of sending a new request.
	 */
	private boolean mInit = false;
	/**
	 * True while the running request is for the next page; onCompleted appends only when this is
	 * set and the returned page matches mCurrentPage.
	 */
	private boolean mGetMoreData = false;
	/**
	 * Set during multi-select when the player output mode is 1 and at least one selected entry has
	 * a file type other than "radio"; on playlist detail pages the download action stays hidden
	 * unless it is set.
	 */
	private boolean mSelectedItemsNoRadio = false; 
	/**
	 * Set when a next-page request comes back empty; both scroll paths stop asking for more pages
	 * until enterRefreshEvent clears it.
	 */
	private boolean mGetMoreEncounterError = false; 
	/**
	 * Total the server reported for this list, not the loaded size; setFileList raises it to the
	 * loaded size when the list is longer.
	 */
	private int mFileCount = 0;
	private int mSelectCount = 0;
	/**
	 * Last values from onScroll, used to decide when the end of the list is on screen.
	 */
	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 0;
	private int mListViewTotalItemCount = 0;
	/**
	 * One-based page of the newest request; it is incremented before a next-page request and
	 * rolled back when that page comes back empty.
	 */
	private int mCurrentPage = 1;
	private int mPageSize = 100;
	/**
	 * First visible row at the last idle scroll, restored after view type changes and on resume;
	 * -1 means start at the top.
	 */
	private int mResumePosition = -1;
	private String mCurrentPath = "";
	private ActionMode mActionMode = null;

	/**
	 * Current pick mode; its ordinal is handed to both adapters, and pickModeEvent toggles it.
	 */
	private PickMode mCurrentPickMode = PickMode.MODE_SINGLE_PICK;

	private ActionMode.Callback mFragmentActionModeCallback = null;

	/**
	 * Folder path as a stack of segments: onCreate puts "" as the root and each opened folder adds
	 * "/name", so ["", "/A", "/B"] concatenates to "/A/B".
	 */
	private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
	/**
	 * Snapshots of each parent folder's state, pushed when a folder is opened and popped when
	 * returning to it; it normally holds one entry fewer than the path stack.
	 */
	private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<FolderInfo>();
	/**
	 * Last search terms, kept so REFRESH_ALL can rerun the same search after a file operation.
	 */
	private String mlastQueryKeyword = "";
	private String mlastQueryType = "";

	/**
	 * Single callback given to every task this fragment starts; it turns results into list state
	 * and chooses the follow-up refresh.
	 */
	private OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback(){
		@Override
		public void onPreparing() {
			// Sent before forwarding so the waiting indicator is up before the hook runs.
			mLoadingHandler.sendEmptyMessage(1);
			if(mFragmentOperationTaskCallback != null){
				mFragmentOperationTaskCallback.onPreparing();
			}
		}

		@Override
		public void onCompleted(final OperationTaskResult result) {
			// A task can finish after the fragment is detached; returning here keeps the views and
			// resources from being touched then.
			if(isAdded() == false){
				return;
			}
			// An action result of 0 takes the success path; anything else clears the list and
			// marks this page for reload on the next onStart.
			if(result.getActionResult() == 0){	
				boolean updateFileList = true;
				// These actions return no list, so the shown list is left as it is and a refresh
				// message below reloads it instead.
				if(result.getActionCode() == ActionCode.DELETE_PLAYLIST ||
						result.getActionCode() == ActionCode.FILE_OPERATION ||
						result.getActionCode() == ActionCode.REMOVE_PLAYLIST_SONGS ){
					updateFileList = false;
				}
				
				if(updateFileList){
					QCL_AudioListInfo audioListInfo = result.getAudioListInfo();
					if(audioListInfo != null){
						boolean appendData = false;
						// A response carries paging only when both its page and page size are
						// positive; otherwise the else branch treats it as unpaged.
						int currentPage = audioListInfo.getCurPage();
						if(currentPage > 0 && audioListInfo.getPageSize() > 0){
							// Append only for a next-page request whose answer is the page just
							// asked for; for example mCurrentPage 2 with a returned page 2
							// appends, while a returned page 1 replaces the list.
							if(mGetMoreData && mCurrentPage == currentPage){
								appendData = true;
							}
							
							switch(result.getActionCode()){
								case GET_MUSIC_LIST:
								case GET_DETAIL_LIST:
								default:
									// A non-empty page with a positive total is shown, appended or
									// replacing per appendData, with the server's total.
									if(audioListInfo.getAudioEntryList().size() > 0 && audioListInfo.getTotalCounts() > 0){
										setFileList(audioListInfo.getAudioEntryList(), audioListInfo.getTotalCounts(), appendData);
									}else{
										// An empty later page rolls mCurrentPage back (3 becomes
										// 2), marks a next-page failure so scrolling stops asking,
										// and redisplays the list already loaded.
										if(mCurrentPage > 1){
											--mCurrentPage;
											if(mGetMoreData){
											    mGetMoreEncounterError = true;
											}
											setFileList(mFileList, mFileCount, false);
										}else{
											// An empty first page clears the list, which shows the
											// no-file notice.
											setFileList(null, 0, false);
										}
							        }
									break;							
							}
							
							// Rebuilds the folder path bar from the path stack; it does nothing on
							// other page cases.
							initPathViewComponents();
						}
						else{
							// Unpaged response on a later page: roll back the page and keep the
							// loaded list, as in the empty-page case above.
							if(mCurrentPage > 1){
								--mCurrentPage;
								if(mGetMoreData){
								    mGetMoreEncounterError = true;
								}
								setFileList(mFileList, mFileCount, false);
							}
							else{
						        // Unpaged response on the first page: show it whole if the server
						        // counted any entries, else show the notice.
						        if(audioListInfo.getTotalCounts() > 0){
							        setFileList(audioListInfo.getAudioEntryList(), audioListInfo.getTotalCounts(), false);
						        }else{
							        setFileList(null, 0, false);
						        }
							}
						}
					}
				}
				
				// Runs for every successful action, including those that left the list untouched,
				// so the waiting indicator always closes.
				mLoadingHandler.sendEmptyMessage(2);
				mEnterRefresh = false;
				
				// Follow-ups by action: detail pages refresh their header, a file operation posts
				// REFRESH_ALL so other pages learn of it, and playlist deletions post REFRESH to
				// reload this page.
				switch(result.getActionCode()){
					case GET_DETAIL_LIST:
					case GET_PLAYLIST_DETAIL:
							refreshSpecificDetailUI();
						break;
					case FILE_OPERATION:
							mHandler.sendEmptyMessage(REFRESH_ALL);
						break;
					case DELETE_PLAYLIST:
					case REMOVE_PLAYLIST_SONGS:	
						mHandler.sendEmptyMessage(REFRESH);
					default:
						break;
				}
			}else{
					// Failure leaves an empty list and sets this page's refresh flag, so the next
					// onStart retries the load.
					setFileList(null, 0, false);
					mLoadingHandler.sendEmptyMessage(2);
					mEnterRefresh = false;
					
					CommonResource.setPageRefreshFlag(mFragmentPageCase, true);
			}
			// The hook runs after the list and flags are updated, for successes and failures
			// alike.
			if(mFragmentOperationTaskCallback != null){
				mFragmentOperationTaskCallback.onCompleted(result);
			}
		}

		@Override
		public void onCancelled() {
			// Cancellation only closes the indicator and clears the refresh guard; the shown list
			// and page counter stay as they were.
			mLoadingHandler.sendEmptyMessage(2);
			mEnterRefresh = false;
			if(mFragmentOperationTaskCallback != null){
				mFragmentOperationTaskCallback.onCancelled();
			}
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(mActivity instanceof MainNavigationDrawerActivity){
			mServer = ((MainNavigationDrawerActivity)mActivity).getServer();
		}
		// View type persisted in the "filelist_manager_preferences" file; list view is used when
		// the key has never been written.
		mListViewType = mActivity.getSharedPreferences("filelist_manager_preferences", 0).getBoolean("is_list_view", true);
		
		mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
		mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
		// Waiting dialog created with an empty message and false as its third argument, with a key
		// listener that passes every key on.
		mLoadingHandler = QBU_DialogManager.getWaitingDialogHandler(mActivity, "", false, new LoadingHandlerKeyBackListener());
		
		// Guarantees the root segment, so the path stack has at least one entry and keyDownEvent
		// can tell the root (size 1) from a subfolder.
		if(mLinkedCurrentFolderPath.size() == 0){
			mLinkedCurrentFolderPath.add("");
		}
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        // The second argument is passed to CommonResource as given; a true result triggers the
        // same reload as the refresh menu item.
        if(CommonResource.getPageRefreshFlag(mFragmentPageCase, true)){
	        enterRefreshEvent.onClick(null);
        }
	}

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.fragment_basic_audio_list_manager;
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		return false;
	}

	@Override
	protected boolean init(ViewGroup containerView) {
		mRootView = (ViewGroup) containerView;
		
		// The path bar starts hidden here; initPathViewComponents fills its text views on folder
		// pages.
		View pathView = mRootView.findViewById(R.id.view_Path);
		if(pathView != null){
			pathView.setVisibility(View.GONE);
		}
		
		if(mInit == false){
			init();
		}else{
			initUI();
			setFileList(mFileList, mFileCount, false);
			refreshListAdapter();
		}
		
		return true;
	}


	@Override
	protected void deinit() {
		resultHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		
		if(mOperationTask != null){
			mOperationTask.cancel(true);
		}
		if(mActionMode != null){
			mActionMode.finish();
		}
	}

	@Override
	public String getActionBarTitleString() {
		return getActivity().getString(R.string.str_unknown);
	}

	@Override
	public String getActionBarSubtitleString() {
		return "";
	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig) {
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	protected void doPrepareOptionsMenu(Menu menu) {
		if(mActivity == null){
			return;
		}
		
		// The host is cast without a type check, so this path expects
		// MainNavigationDrawerActivity.
		if(((MainNavigationDrawerActivity)mActivity).isDrawersOpen()){
			((MainNavigationDrawerActivity)mActivity).hideAllMenuItems(menu);
		}else if(mActionMode == null){
			int[] menuIds = new int[]{
					R.id.action_view,
					R.id.action_edit,
					R.id.action_sorting,
					
					R.id.action_play_now,
					R.id.action_add_to_now_playing_playlist,
					R.id.action_download,
					R.id.action_playlist_settings,
			};
			
			boolean visible = false;
			// List actions need a loaded list with a positive total.
			if(mFileList != null && mFileCount > 0){
				visible = true;
			}
			for(int i=0; i<menuIds.length; ++i){
				MenuItem menuItem = menu.findItem(menuIds[i]);
				if(menuItem != null && menuItem.isVisible()){
					// Sorting is offered only with more than one entry, for example hidden at a
					// total of 1 and shown at 2.
					if(menuIds[i] == R.id.action_sorting){
						menuItem.setVisible(mFileCount > 1);
					}else{
						menuItem.setVisible(visible);
						if(menuIds[i] == R.id.action_view){
							// The icon shows the mode a tap would switch to: the module icon while
							// in list view, the list icon while in grid view.
							menuItem.setIcon(mListViewType ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean doOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.action_view:
					viewTypeChanged(!mListViewType);
					// After switching between list and grid, the saved first visible row is
					// reapplied so the position carries over.
					setAdapterViewSelection(mResumePosition, mListView.getCount());
				break;
			case R.id.action_sorting:
				showMusicSortingOptionMenu();
				break;
			case R.id.action_refresh:
				enterRefreshEvent.onClick(null);
				break;
			case R.id.action_download:
				doDownload(mFileList);
				break;
				
			case R.id.action_edit:
				// Edit only enters multi-pick; while an action mode is open the item does nothing.
				if(mActionMode == null){
					pickModeEvent.onClick(null);
				}
				break;
				
			case R.id.action_play_now:
				// Builds the play queue from the loaded list starting at index 0 and plays it from
				// the first entry.
				ArrayList<QCL_AudioEntry> nowPlayingList = CommonResource.getFileListToNowPlaying(mFileList, 0);
				doPlayingNow(nowPlayingList, 0);
				break;
			case R.id.action_add_to_now_playing_playlist:
				ArrayList<QCL_AudioEntry> fileList = new ArrayList<QCL_AudioEntry>();
				fileList = CommonResource.getFileListToNowPlaying(mFileList, 0); 
				doAddToNowPlayingList(fileList);
				break;
				
			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public boolean processBackPressed() {
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mFragmentCallback = (FragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
		}
	}
	
	/**
	 * Restores the saved scroll row on both views and refreshes the detail header, which also
	 * reloads its cover through the adapter.
	 */
	public void onResume(){
		super.onResume();
		setAdapterViewSelection(mResumePosition, mListView.getCount());
		refreshSpecificDetailUI();
	}

	@Override
	public void onDetailClick(View view, boolean isFolder, int position, QCL_AudioEntry fileItem, Drawable fileIcon, QCL_Server selServer, QCL_Session session) {
		mDetailSelectedFileItem = fileItem;
		mDetailSelectedFileItemPosition = position;
	}

	/**
	 * Back cancels any running task first, then goes up one folder when the stack is deeper than
	 * the root and reports the key as handled; at the root it returns false so the activity
	 * handles back.
	 */
	public boolean keyDownEvent(int keyCode, KeyEvent event){
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(mOperationTask != null){
				mOperationTask.cancel(true);
				mOperationTask = null;
			}
			// With an empty path stack the pick mode is reset to single before the stack check
			// below declines the key.
			if(mLinkedCurrentFolderPath.size() == 0){
				resetToSinglePickMode();
			}
			
			if(mLinkedCurrentFolderPath.size() > 1){
				// Example: path ["", "/A", "/B"] with snapshots [root, A] pops to ["", "/A"]; the
				// snapshot count 2 is not above 2, so both stay and setFolderListResumeInfo
				// restores and pops the A snapshot.
				mLinkedCurrentFolderPath.removeLast();
				if(mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()){
					mLinkedCurrentFolderInfoList.removeLast();
				}
				setFolderListResumeInfo();
			}else{
				handled = false;
			}
		}else{
			handled = false;
		}
		return handled;
	}
	
	public void setSpecificDetailFileItem(QCL_AudioEntry fileItem){
		mSpecificDetailFileItem = fileItem;
	}

	/**
	 * Applies a new column count only when it is positive and differs from the grid's current
	 * count, and re-lays the detail header, whose portrait or landscape layout depends on
	 * orientation.
	 */
	public void changeGridViewNumColumns(){
		int numColumns = getGridViewNumColumns();
		if(numColumns > 0){
			if(mGridView != null && mGridView.getNumColumns() != numColumns){
				mGridViewNumColumns = numColumns;
					mGridView.setNumColumns(numColumns);
			}
			initSpecificDetailHeaderUI();
		}
	}
	
	public void forceRefreshUI(){
		enterRefreshEvent.onClick(null);
	}
	
	protected void setFragmentActionModeCallback(ActionMode.Callback actionModeCallback){
		mFragmentActionModeCallback = actionModeCallback;
	}
	
	/**
	 * The page case chooses which request doGetOperationTask sends, the menus, the empty-list
	 * message and the tap behaviour, so it is set before the first load.
	 */
	protected void init(CommonDefineValue.FragmentCase fragmentCase){
		mFragmentPageCase = fragmentCase;
	}
	
	/**
	 * Clears the loaded list and total and restarts paging at page 1; views are not updated here.
	 */
	protected void resetInfo(){
		mFileList = null;
		mFileCount = 0;
		mCurrentPage = 1;
	}

	/**
	 * First-time setup: marks the fragment initialised, builds the views, then sends the
	 * first-page request.
	 */
	private void init(){
		mInit = true;
		initUI();
		doGetOperationTask(false);
	}

	/**
	 * Binds both adapter views, sizes the grid, selects which view shows for the stored view type,
	 * and starts in single-pick mode with header and path bar filled.
	 */
	protected void initUI(){
		mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
		mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);

		mGridViewNumColumns = getGridViewNumColumns();
		if(mGridViewNumColumns > 0){
			mGridView.setNumColumns(mGridViewNumColumns);
		}

		displayFilesByViewType();
		mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
		mListView.setFooterDividersEnabled(true);

		mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
		mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

		showSingleSelectMode();
		initSpecificDetailHeaderUI();
		initPathViewComponents();
	}
	
	/**
	 * Stores the terms for later reruns, then requests mCurrentPage at the fixed page size.
	 */
	protected void doSearchFileList(String queryKeyword, String queryType){
		mlastQueryKeyword = queryKeyword;
		mlastQueryType = queryType;
		doSearchFileListOperation(queryKeyword, queryType, mCurrentPage, mPageSize);
	}
	
	@SuppressWarnings("unused")
	private void initSpecificDetailHeaderUI(){
		if(mSpecificDetailFileItem != null){
			LinearLayout specificLayoutPortrait = (LinearLayout) mRootView.findViewById(R.id.view_DetailSpecificList);
			LinearLayout specificLayoutLandscape = (LinearLayout) mRootView.findViewById(R.id.view_DetailSpecificList_landscape);

			ImageView specificCover = (ImageView) mRootView.findViewById(R.id.view_SpecificCover);
			TextView specificType = (TextView) mRootView.findViewById(R.id.view_specific_type);
			TextView specificTitle = (TextView) mRootView.findViewById(R.id.view_specific_name); 
			TextView specificInfo = (TextView) mRootView.findViewById(R.id.view_specific_info);

			TextView specificTypeLandscape = (TextView) mRootView.findViewById(R.id.view_specific_type_landscape);
			TextView specificTitleLandscape = (TextView) mRootView.findViewById(R.id.view_specific_name_landscape); 
			TextView specificInfoLandscape = (TextView) mRootView.findViewById(R.id.view_specific_info_landscape);

			if(specificCover == null || specificType == null || specificTitle == null || specificInfo == null ){
				return;
			}

			// The type label follows the page case; other page cases keep whatever label the
			// layout has.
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

			specificCover.setImageDrawable(IconUtil.getIconFilterDrawable(mSpecificDetailFileItem, mActivity, 3));

			String title;
			// Title falls back to the entry name and then to the unknown string, so a blank title
			// and blank name show the unknown string.
			if(mSpecificDetailFileItem.getTitle().equals("")){
				title = mSpecificDetailFileItem.getName();
			}else{
				title = mSpecificDetailFileItem.getTitle();
			}
			if(title.equals("")){
				title = mActivity.getResources().getString(R.string.str_unknown);
			}
			specificTitle.setText(title);
			specificTitleLandscape.setText(title);

			String slaveInfo = "";
		    // Info reads as the total and the tracks string, for example "12 " plus that string
		    // when mFileCount is 12; "--" shows while no list is loaded.
		    if(mFileList != null && mFileList.size() >= 0){
			    slaveInfo = Integer.toString(mFileCount);
		    }else{
				slaveInfo = "--";
			}
			slaveInfo += " " + mActivity.getResources().getString(R.string.tracks);
			specificInfo.setText(slaveInfo);
			specificInfoLandscape.setText(slaveInfo);
			// Only normal or smaller screens switch between the two header layouts by orientation;
			// larger screens keep the layout's own visibility.
			if(QCL_ScreenUtil.getScreenLayoutSize(mActivity) <= Configuration.SCREENLAYOUT_SIZE_NORMAL){
				if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					specificLayoutPortrait.setVisibility(View.VISIBLE);
					specificLayoutLandscape.setVisibility(View.GONE);
				}else{
					specificLayoutPortrait.setVisibility(View.GONE);
					specificLayoutLandscape.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Updates title, track count and cover after a detail load or on resume; it runs only on the
	 * main thread and only while a specific entry is set.
	 */
	private void refreshSpecificDetailUI(){
		if(Looper.myLooper() == Looper.getMainLooper() && mSpecificDetailFileItem != null){
			TextView specificTitle = (TextView) mRootView.findViewById(R.id.view_specific_name);
			TextView specificTitleLandscape = (TextView) mRootView.findViewById(R.id.view_specific_name_landscape); 
			TextView specificInfo = (TextView) mRootView.findViewById(R.id.view_specific_info);
			TextView specificInfoLandscape = (TextView) mRootView.findViewById(R.id.view_specific_info_landscape);

			switch(mFragmentPageCase){
				case HOME_ALBUM_SPECIFIC_DETAIL:
				case HOME_ARTIST_SPECIFIC_DETAIL:
				case HOME_GENRE_SPECIFIC_DETAIL:
				case PLAYLIST_SPECIFIC_DETAIL:
					String title;
					
					if(mSpecificDetailFileItem.getTitle().equals("")){
						title = mSpecificDetailFileItem.getName();
					}else{
						title = mSpecificDetailFileItem.getTitle();
					}
					if(title.equals("")){
						title = mActivity.getResources().getString(R.string.str_unknown);
					}
					specificTitle.setText(title);
					specificTitleLandscape.setText(title);

					String slaveInfo = "";
				    if(mFileList != null && mFileList.size() >= 0){
					    slaveInfo = Integer.toString(mFileCount);
				    }else{
						slaveInfo = "--";
					}
					slaveInfo += " " + mActivity.getResources().getString(R.string.tracks);
					specificInfo.setText(slaveInfo);
					specificInfoLandscape.setText(slaveInfo);
					break;
				default:
					break;
			}

			// The cover is loaded through whichever adapter matches the visible view type, so the
			// image loader in use is the one already running for that view.
			BaseFragmentAdapter mFileListAdapter;
			if(mListViewType){
				mFileListAdapter = this.mFileListAdapter;
			}else{
				mFileListAdapter = this.mFileGridAdapter;
			}
			
			if(mFileListAdapter != null){
				ImageView specificCover = (ImageView) mRootView.findViewById(R.id.view_SpecificCover);
				mFileListAdapter.imageLoaderDisplayImage(mSpecificDetailFileItem, specificCover, false, 3);
			}
		}
	}

	/**
	 * Sends the load for the current page case unless a task is still RUNNING, in which case the
	 * call is dropped and the paging counters stay unchanged.
	 */
	private void doGetOperationTask(boolean getMoreData){
		if(mOperationTask == null || mOperationTask.getStatus() != AsyncTask.Status.RUNNING){
			DebugLog.log("CommonListFragment - doGetOperationTask getMoreData = " + getMoreData);
			
			// A fresh load restarts at page 1 and forgets the scroll position; a next-page load
			// advances first, for example page 2 becomes 3 and page 3 is requested.
			mGetMoreData = getMoreData;
			if(!mGetMoreData){
				mCurrentPage = 1;
				mResumePosition = -1;
			}else{
				++mCurrentPage;
			}
			
			boolean getMusicList = false;
			int listMode = 0;
			switch(mFragmentPageCase){
				// special path request handler - start
				case HOME_ALBUM_SPECIFIC_DETAIL:
				        // Detail pages request the specific entry's contents, each with its own
				        // list mode number and the current sort settings.
				        doGetMusicDetailListOperation(mSpecificDetailFileItem, 2, mCurrentPage, mPageSize, mSortType, mSortDirection);
					break;
				case HOME_ARTIST_SPECIFIC_DETAIL:
					doGetMusicDetailListOperation(mSpecificDetailFileItem, 1, mCurrentPage, mPageSize, mSortType, mSortDirection);
					break;
				case HOME_GENRE_SPECIFIC_DETAIL:
					doGetMusicDetailListOperation(mSpecificDetailFileItem, 3, mCurrentPage, mPageSize, mSortType, mSortDirection);
					break;
				case PLAYLIST_SPECIFIC_DETAIL:
					doGetPlaylistSpecificDetailOperation(mSpecificDetailFileItem, mCurrentPage, mPageSize, mSortType, mSortDirection);
					break;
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
				case FOLDER:
					listMode = 5;
					// At the folder root no snapshot exists and the plain music list is requested;
					// inside a folder the folder entry's contents are requested with mode 5.
					if(mLinkedCurrentFolderInfoList.size() == 0){
						getMusicList = true;
					}else{
						doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize, mSortType, mSortDirection);
					}
					break;
				case NOW_PLAYING:
					// The now-playing list is requested whole; the page numbers above do not reach
					// this request.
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
					
				case PLAYLIST:
					doGetPlaylistOperation(mCurrentPage, mPageSize, mSortType, mSortDirection);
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
			
			// All the page cases that only differ by list mode share one music-list request.
			if(getMusicList){
				doGetMusicListOperation(listMode, mCurrentPage, mPageSize, mSortType, mSortDirection);
			}
		}
	}

	private void doGetNowPlayingListOperation(){
		ActionCode actionCode = ActionCode.GET_NOW_PLAYING_LIST;
		OperationTaskParam taskParam = new OperationTaskParam.Builder().build();
		
		// The task is stored before it runs so later calls can test its status or cancel it.
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(new ActionCode[]{actionCode});
	}

	private void doGetPlaylistOperation(int currentPage, int pageSize, MusicSortingType sortType, SortingDirection sortDirection){
		ActionCode actionCode = ActionCode.GET_PLAYLIST;
		// Playlist listing always uses list type 10 together with paging and sorting.
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setListTypeMode(10).setCurrentPage(currentPage).setPageSize(pageSize).setSortingType(sortType).setSortingDirection(sortDirection).build();
		
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(new ActionCode[]{actionCode});
	}
	
	private void doGetMusicListOperation(int listTypeMode, int currentPage, int pageSize, MusicSortingType sortType, SortingDirection sortDirection){
		ActionCode actionCode = ActionCode.GET_MUSIC_LIST;
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setListTypeMode(listTypeMode).setCurrentPage(currentPage).setPageSize(pageSize).setSortingType(sortType).setSortingDirection(sortDirection).build();
		
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(new ActionCode[]{actionCode});
	}

	private void doGetMusicDetailListOperation(QCL_AudioEntry specificFileItem, int listTypeMode, int currentPage, int pageSize, MusicSortingType sortType, SortingDirection sortDirection){
		ActionCode actionCode = ActionCode.GET_DETAIL_LIST;
		// Without a specific entry the request goes out with an empty link ID.
		String linkID = "";
		if(specificFileItem != null){
			linkID = specificFileItem.getLinkID();
		}
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setListTypeMode(listTypeMode).setCurrentPage(currentPage).setPageSize(pageSize).setLinkID(linkID).setSortingType(sortType).setSortingDirection(sortDirection).build();
		
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(new ActionCode[]{actionCode});
	}

	private void doGetPlaylistSpecificDetailOperation(QCL_AudioEntry specificFileItem, int currentPage, int pageSize, MusicSortingType sortType, SortingDirection sortDirection){
		ActionCode actionCode = ActionCode.GET_PLAYLIST_DETAIL;
		String playlistLinkID = "";
		// List type stays 10 when checkAPPVersionSupport(mActivity, 0) returns 1; otherwise the
		// playlist's public value picks 9 for "1" and 8 for anything else.
		int listType = 10;
		if(specificFileItem != null){
			playlistLinkID = specificFileItem.getLinkID();
			if(CommonResource.checkAPPVersionSupport(mActivity, 0) != 1){
				if(specificFileItem.getPublicValue().equals("1")){
					listType = 9;
				}else{
					listType = 8;
				}
			}
		}
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setListTypeMode(listType).setCurrentPage(currentPage).setPageSize(pageSize).setLinkID(playlistLinkID).setSortingType(sortType).setSortingDirection(sortDirection).build();
		
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(new ActionCode[]{actionCode});
	}
	
	/**
	 * Chooses the delete action by page case; unsupported cases return without a request, and the
	 * now-playing case is handled locally without a task.
	 */
	private void doDeleteOperation(ArrayList<QCL_AudioEntry> fileItemList){
		int listType = 0;
		int operationMode = 0;
		
		ActionCode actionCode = ActionCode.NONE;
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
			case SEARCH:
				actionCode = ActionCode.FILE_OPERATION;
				// File pages delete with operation mode 1 only when
				// checkAPPVersionSupport(mActivity, 6) returns 1, and then mark the trash page
				// stale; otherwise the mode stays 0.
				if(CommonResource.checkAPPVersionSupport(mActivity, 6) == 1){
					operationMode = 1;
					CommonResource.setPageRefreshFlag(FragmentCase.TRASH_CAN, true);
				}
				break;
			case NOW_PLAYING:
				if(mPlayerManager != null){
					// A null list stops playback and empties the now-playing list, a non-null list
					// removes just those entries; the list is then reloaded with a new request.
					if(fileItemList != null){
						mPlayerManager.deleteNowPlayingListItems(fileItemList, resultHandler);
					}else{
						mPlayerManager.stop(mPlayerManager.getOutputMode());
						mPlayerManager.clearNowPlayingList();
					}
					doGetNowPlayingListOperation();
				}
				return;
				
			case PLAYLIST:
				listType = 10;
				actionCode = ActionCode.DELETE_PLAYLIST;
				// The first item's public value picks the list type the same way as in
				// doGetPlaylistSpecificDetailOperation, unless the version check returns 1.
				if(CommonResource.checkAPPVersionSupport(mActivity, 0) != 1){
					if(fileItemList.size() > 0){
							if(fileItemList.get(0).getPublicValue().equals("1")){
								listType = 9;
							}else{
								listType = 8;
							}			
					}
				}
				break;
			case TRASH_CAN:
				actionCode = ActionCode.FILE_OPERATION;
				if(CommonResource.checkAPPVersionSupport(mActivity, 6) == 1){
					// On the trash page the operation mode is 3 when the version check passes,
					// else 0.
					operationMode = 3;
				}
				break;
			default:
				return;
		}
		
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setListTypeMode(listType).setFileOperationMode(operationMode).setFileItemList(fileItemList).build();
		
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(new ActionCode[]{actionCode});
	}
	
	private void doAddToMyFavoriteOperation(ArrayList<QCL_AudioEntry> fileItemList){
		ActionCode actionCode = ActionCode.ADD_TO_MY_FAVORITE;
		// Only the selected entries are sent; the result comes back through the shared callback's
		// default path.
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setFileItemList(fileItemList).build();
		
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(new ActionCode[]{actionCode});
	}

	private void doSearchFileListOperation(String queryKeyword, String queryType, int currentPage, int pageSize){
		ActionCode actionCode = ActionCode.SEARCH_FILE_LIST;
		// Page and page size come from the caller, and the previous page case tells the task which
		// page the search started from.
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setCurrentPage(currentPage).setPageSize(pageSize).setQueryKeyword(queryKeyword).setQueryType(queryType).setSearchingFragmentCase(mPreviousFragmentCase).build();
		
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(new ActionCode[]{actionCode});
	}
	
	/**
	 * When checkAPPVersionSupport(mActivity, 9) returns 1 and only part of the list is loaded, the
	 * list is reloaded from page 1 with the new sort; otherwise the loaded entries are sorted by a
	 * local task.
	 */
	private void doSortingFileOperation(){
		if(CommonResource.checkAPPVersionSupport(mActivity, 9) == 1){
			if(mFileList != null){
				// Partial means at least one full page loaded but fewer than the total, for
				// example 100 of 350; 80 of 80 is sorted locally.
				if(mFileList.size() >= mPageSize && mFileList.size() != mFileCount){
					doGetOperationTask(false);
				}else{
					internalSorting();
				}
			}	
		}else{
			internalSorting();
		}
	}
	
	private void doRecoveryFileOperation(ArrayList<QCL_AudioEntry> fileItemList){
		// Recovery uses operation mode 2 and runs only when the version check passes; otherwise
		// nothing happens.
		if(CommonResource.checkAPPVersionSupport(mActivity, 6) == 1){
			ActionCode actionCode = ActionCode.FILE_OPERATION;
			int operationMode = 2;
			OperationTaskParam taskParam = new OperationTaskParam.Builder().setFileOperationMode(operationMode).setFileItemList(fileItemList).build();
			
			mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
			mOperationTask.execute(new ActionCode[]{actionCode});
		}
	}
	
	private void doMoveToPrivateCollectionOperation(ArrayList<QCL_AudioEntry> fileItemList){
		if(CommonResource.checkAPPVersionSupport(mActivity, 6) == 1){
			// The private collection page is marked stale before the move so it reloads when next
			// shown.
			CommonResource.setPageRefreshFlag(FragmentCase.PRIVATE_COLLECTION, true);
			ActionCode actionCode = ActionCode.FILE_OPERATION;
			int operationMode = 4;
			OperationTaskParam taskParam = new OperationTaskParam.Builder().setFileOperationMode(operationMode).setFileItemList(fileItemList).build();
			
			mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
			mOperationTask.execute(new ActionCode[]{actionCode});
		}
	}
	
	private void doMoveToPublicAreaOperation(ArrayList<QCL_AudioEntry> fileItemList){
		if(CommonResource.checkAPPVersionSupport(mActivity, 6) == 1){
			// Moving to the public area marks the songs page stale and uses operation mode 5.
			CommonResource.setPageRefreshFlag(FragmentCase.HOME_SONGS, true);
			ActionCode actionCode = ActionCode.FILE_OPERATION;
			int operationMode = 5;
			OperationTaskParam taskParam = new OperationTaskParam.Builder().setFileOperationMode(operationMode).setFileItemList(fileItemList).build();
			
			mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
			mOperationTask.execute(new ActionCode[]{actionCode});
		}
	}
	
	private void doRemovePlaylistSongsOperation(ArrayList<QCL_AudioEntry> fileItemList){
		ActionCode actionCode = ActionCode.REMOVE_PLAYLIST_SONGS;
		// Songs are removed from the playlist shown on this detail page, identified by its link
		// ID; an empty link ID is sent without a specific entry.
		String linkId = "";
		if(mSpecificDetailFileItem != null){
			linkId = mSpecificDetailFileItem.getLinkID();
		}
		OperationTaskParam taskParam = new OperationTaskParam.Builder().setLinkID(linkId).setFileItemList(fileItemList).build();
		
		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
		mOperationTask.execute(new ActionCode[]{actionCode});
	}

	/**
	 * Builds a single-choice dialog of sort types for the page case, pre-checks the current type
	 * and highlights the current direction; the two direction buttons apply the checked type with
	 * direction 1 or 0.
	 */
	private void showMusicSortingOptionMenu(){
		String[] sortingTypeNames = null;
		int[] sortingTypeValues = null;
		
		switch(mFragmentPageCase){
			case HOME_ALBUM:
				sortingTypeNames = mActivity.getResources().getStringArray(R.array.album_sorting_type_name_lists);
				sortingTypeValues = mActivity.getResources().getIntArray(R.array.album_sorting_type_value_lists);
				break;
			case HOME_ARTIST:
				sortingTypeNames = mActivity.getResources().getStringArray(R.array.artist_sorting_type_name_lists);
				sortingTypeValues = mActivity.getResources().getIntArray(R.array.artist_sorting_type_value_lists);
				break;
			case HOME_GENRE:
				sortingTypeNames = mActivity.getResources().getStringArray(R.array.genre_sorting_type_name_lists);
				sortingTypeValues = mActivity.getResources().getIntArray(R.array.genre_sorting_type_value_lists);
				break;
			case PLAYLIST:
				sortingTypeNames = mActivity.getResources().getStringArray(R.array.playlist_sorting_type_name_lists);
				sortingTypeValues = mActivity.getResources().getIntArray(R.array.playlist_sorting_type_value_lists);
				break;
			default:
				// Other pages use the first music arrays when checkAPPVersionSupport(mActivity, 9)
				// returns 1 and the page is not favourites, else the second arrays.
				if((CommonResource.checkAPPVersionSupport(mActivity, 9) == 1) && (mFragmentPageCase != CommonDefineValue.FragmentCase.MY_FAVORITE)){
					sortingTypeNames = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_lists);
					sortingTypeValues = mActivity.getResources().getIntArray(R.array.music_sorting_type_value_lists);
				}else{
					sortingTypeNames = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_lists_2);
					sortingTypeValues = mActivity.getResources().getIntArray(R.array.music_sorting_type_value_lists_2);
				}
				break;
		}
		
		if(sortingTypeNames == null || sortingTypeValues == null){
			return;
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				mActivity, android.R.layout.simple_list_item_single_choice,
				sortingTypeNames);
		
		if(arrayAdapter == null){
			return;
		}

		final LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(layoutInflater == null){
			return;
		}
		
		final View view = layoutInflater.inflate(
				R.layout.element_sorting_selection, null);
		
		if(view == null){
			return;
		}

		final ListView listView = (ListView) view.findViewById(R.id.list);
		
		if(listView == null){
			return;
		}
		
		// Current sort type as a row index and current direction as 0 or 1; both are kept to
		// detect whether the user changed anything.
		final int compareType = transferMusicSortingTypeToInt(mSortType);
		final int compareDirection = transferSortDirectionToInt(mSortDirection);
		listView.setAdapter(arrayAdapter);
		listView.setItemChecked(compareType, true);

		
		// Only the button for the current direction gets the highlight colour and icon; the other
		// keeps the layout's look.
		final int[] textIds = new int[]{R.id.descending_content, R.id.ascending_content};
		for(int i=0; i<textIds.length; ++i){
			TextView tv = (TextView) view.findViewById(textIds[i]);
			if(tv != null){
				int colorId = 0;
				int imageId = 0;
				switch(textIds[i]){
					case R.id.descending_content:
						if(compareDirection == 1){
							colorId = R.color.text_color_dialog_button_highlight;
							imageId = R.drawable.dlg_btn_descending_c;
						}
						break;
					case R.id.ascending_content:
						if(compareDirection == 0){
							colorId = R.color.text_color_dialog_button_highlight;
							imageId = R.drawable.dlg_btn_ascending_c;
						}
						break;
				}
				if(colorId != 0){
					tv.setTextColor(mActivity.getResources().getColor(colorId));
				}
				if(imageId != 0){
					tv.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
				}
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.sorting).setCancelable(true).setView(view);
		
		final AlertDialog sortingTypeDialog = builder.create();
		sortingTypeDialog.setCanceledOnTouchOutside(true);
		sortingTypeDialog.show();
		// Final copy so the button listeners can map the checked row to its sort value.
		final int[] viewSortingTypeValues = sortingTypeValues;
		view.findViewById(R.id.descending).setOnClickListener(
			new View.OnClickListener() {
		
				@Override
				public void onClick(View arg0) {
					sortingTypeDialog.dismiss();
					int selectedCompareType = -1;
					
					try {
						// With no checked row the position is -1 and the type stays -1, which maps
						// to DEFAULT sorting.
						if (listView.getCheckedItemPosition() >= 0) {
							selectedCompareType = viewSortingTypeValues[listView
									.getCheckedItemPosition()];
						}
					} catch (Exception ex) {
						DebugLog.log(ex);
					}
		
					musicSortingTypeChanged(compareType, compareDirection, selectedCompareType, 1);
				}
		});

		view.findViewById(R.id.ascending).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					sortingTypeDialog.dismiss();
					int selectedCompareType = -1;
					
					try {
						// A -1 position makes the array access throw; the catch logs it and
						// selectedCompareType stays -1, the same as the descending button.
						selectedCompareType = viewSortingTypeValues[listView
								.getCheckedItemPosition()];
					} catch (Exception ex) {
						DebugLog.log(ex);
					}
					musicSortingTypeChanged(compareType, compareDirection, selectedCompareType, 0);
				}
		});		
	}
	
	/**
	 * Nothing happens unless type or direction differs from the dialog's starting values, and a
	 * reload or local sort runs only while a list is loaded.
	 */
	private void musicSortingTypeChanged(int oldType, int oldDirection, int type, int direction){
		if(oldType != type || oldDirection != direction){
			mSortType = transferSortTypeIntToMusicSortingType(type);
			mSortDirection = transferSortDirectionIntToEmunValue(direction);
			if(mFileList != null){
				doSortingFileOperation();
			}
		}
	}
	
	/**
	 * Maps a selected value to a sort enum by indexing the page case's tag array and matching the
	 * tag; a negative or out-of-range value, or an unknown tag, gives DEFAULT.
	 */
	private MusicSortingType transferSortTypeIntToMusicSortingType(int sortType){
		String sortTypeString = "";
		MusicSortingType musicSortType = MusicSortingType.DEFAULT;

		if(sortType >=0){
			String[] sortingTypeNames = null;
			switch(mFragmentPageCase){
				case HOME_ALBUM:
					sortingTypeNames = mActivity.getResources().getStringArray(R.array.album_sorting_type_name_tag_lists);
					break;
				case HOME_ARTIST:
					sortingTypeNames = mActivity.getResources().getStringArray(R.array.artist_sorting_type_name_tag_lists);
					break;
				case HOME_GENRE:
					sortingTypeNames = mActivity.getResources().getStringArray(R.array.genre_sorting_type_name_tag_lists);
					break;
				case PLAYLIST:
					sortingTypeNames = mActivity.getResources().getStringArray(R.array.playlist_sorting_type_name_tag_lists);
					break;
				default:
					sortingTypeNames = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_tag_lists);
					break;
			}
			if(sortingTypeNames != null && sortType < sortingTypeNames.length){
				sortTypeString = sortingTypeNames[sortType];
			}
			// For example an index whose tag is "Year" gives YEAR, and "audio_playtime" gives
			// DURATION.
			if(sortTypeString.equals("Title")){
				musicSortType = MusicSortingType.TITLE;
			}else if(sortTypeString.equals("Album")){
				musicSortType = MusicSortingType.ALBUM;
			}else if(sortTypeString.equals("Artist")){
				musicSortType = MusicSortingType.ARTIST;
			}else if(sortTypeString.equals("Albumartist")){
				musicSortType = MusicSortingType.ALBUM_ARTIST;		
			}else if(sortTypeString.equals("audio_playtime")){
				musicSortType = MusicSortingType.DURATION;
			}else if(sortTypeString.equals("Genre")){
				musicSortType = MusicSortingType.GENRE;
			}else if(sortTypeString.equals("Disc")){
				musicSortType = MusicSortingType.DISC;
			}else if(sortTypeString.equals("Tracknumber")){
				musicSortType = MusicSortingType.TRACK;
			}else if(sortTypeString.equals("Year")){
				musicSortType = MusicSortingType.YEAR;		
			}else if(sortTypeString.equals("Extension")){
				musicSortType = MusicSortingType.FILE_TYPE;
			}else if(sortTypeString.equals("Rating")){
				musicSortType = MusicSortingType.RATING;
			}else{
				musicSortType = MusicSortingType.DEFAULT;
			}
		}
		
		return musicSortType;
	}
	
	/**
	 * Gives the dialog row for a sort enum: TITLE through RATING map to 0 through 10 and DEFAULT
	 * stays -1, so no row is checked.
	 */
	private int transferMusicSortingTypeToInt(MusicSortingType sortType){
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
		}

		// Pages with short sort menus clamp the index: on the album page any index above 0 becomes
		// 1, on artist, genre and playlist pages it becomes 0; for example ALBUM (2) on the artist
		// page checks row 0.
		switch(mFragmentPageCase){
			case HOME_ALBUM:
				if(sortTypeInt > 0){
					sortTypeInt = 1;
				}
				break;
			case HOME_ARTIST:
				if(sortTypeInt > 0){
					sortTypeInt = 0;
				}
				break;
			case HOME_GENRE:
				if(sortTypeInt > 0){
					sortTypeInt = 0;
				}
				break;
			case PLAYLIST:
				if(sortTypeInt > 0){
					sortTypeInt = 0;
				}
				break;
		}

		return sortTypeInt;
	}
	
	/**
	 * Any value other than 1 gives ASC, so the -1 of an unset direction also sorts ascending.
	 */
	private SortingDirection transferSortDirectionIntToEmunValue(int sortDirection){
		SortingDirection sortDirectionValue = SortingDirection.ASC;
		if(sortDirection == 0){
			sortDirectionValue = SortingDirection.ASC;
		}else if(sortDirection == 1){
			sortDirectionValue = SortingDirection.DESC;
		}
		return sortDirectionValue;
	}
	
	/**
	 * Returns -1 for a null direction, so neither direction button is highlighted.
	 */
	private int transferSortDirectionToInt(SortingDirection sortDirection){
		int sortDirectInt = -1;
		if(sortDirection == SortingDirection.ASC){
			sortDirectInt = 0;
		}else if(sortDirection == SortingDirection.DESC){
			sortDirectInt = 1;
		}
		return sortDirectInt;
	}

	private void openFileByOtherApp(ArrayList<QCL_AudioEntry> fileList, int position){
		// Requires a valid index; the play URL comes from the player manager and is sent as an
		// audio view intent for another app to open.
		if(fileList != null && fileList.size() > 0 && position < fileList.size()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			QCL_AudioEntry currentFile = (QCL_AudioEntry) fileList.get(position);
			String mediaUrl = mPlayerManager.getPlayUrl(currentFile);
			Uri data = Uri.parse(mediaUrl);
			DebugLog.log("http Link: " + mediaUrl);
			String type = "audio/*";
			intent.setDataAndType(data, type);		
			startActivity(intent);
		}
	}

	/**
	 * Central update of the shown list: stores the total, appends or replaces mFileList, refreshes
	 * counts, menus and long-press handling on the main thread, and always pushes the list into
	 * the adapters.
	 */
	private void setFileList(ArrayList<QCL_AudioEntry> fileList, int totalCount, boolean append){
		if(isAdded() == false){
			return;
		}
		
		// The total is stored before the detach check below would matter, and is later raised if
		// the loaded list is longer.
		mFileCount = totalCount;
		// Appending needs an existing list; with none yet the incoming page simply becomes the
		// list.
		if(append && (mFileList != null)){
			mFileList.addAll(fileList);
		}else{
			mFileList = fileList;
		}
		
		if(Looper.myLooper() == Looper.getMainLooper()){
			int fileListCount;
			if(mFileList != null){
				fileListCount = mFileList.size();
			}else{
				fileListCount = 0;
			}
			
			// For example a stored total of 90 with 100 loaded entries becomes 100, so the counter
			// never shows more loaded than total.
			if(fileListCount > mFileCount){
				mFileCount = fileListCount;
			}
			
			setNumberOfFilesText(fileListCount, mFileCount, false);
			
			// The options menu is rebuilt only outside action mode, since doPrepareOptionsMenu
			// leaves it alone during action mode anyway.
			if(mActionMode == null){
				updateActionbarIcon();
			}
			
			// Long press is turned off first; setting a long-click listener on an AdapterView
			// makes it long-clickable again, so the album, artist and genre pages end with long
			// press off and the rest with it on.
			mListView.setLongClickable(false);
			mGridView.setLongClickable(false);
			
			if(mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM ||
					mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ARTIST || 
					mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_GENRE){
				mListView.setOnItemLongClickListener(null);
				mGridView.setOnItemLongClickListener(null);
			}else{
				mListView.setOnItemLongClickListener(onItemLongClickListener);
				mGridView.setOnItemLongClickListener(onItemLongClickListener);
			}
			
			// The incoming list, not the merged one, decides between the list and the no-file
			// notice.
			if(fileList != null && fileList.size() > 0){
				initListView();
			}else{
				initNoFileNoticeView();
			}
		}
		
		updateFileListLayout();
	}

	/**
	 * Every page case maps to the items string, so the label is the same on all pages.
	 */
	private String getListName(){
		String listName = "";
		int stringResId = -1;
		switch(mFragmentPageCase){
			case HOME_ALBUM_SPECIFIC_DETAIL:
			case HOME_ARTIST_SPECIFIC_DETAIL:
			case HOME_SONGS:
			case HOME_GENRE_SPECIFIC_DETAIL:
			case PRIVATE_COLLECTION:
			case PLAYLIST_SPECIFIC_DETAIL:
			case QSYNC:
			case FREQUENTELY_PLAY:
			case RECENTLY_ADDED:
			case MY_FAVORITE:	
			case HOME_ARTIST:
			case HOME_ALBUM:
			case HOME_GENRE:
			case NOW_PLAYING:
			case FOLDER:
			case PLAYLIST:
			case TRASH_CAN:		
			case SEARCH:
			default:
				stringResId = R.string.items;
				break;
		}
		if(stringResId != -1){
			listName = mActivity.getResources().getString(stringResId);
		}
		return listName;
	}

	/**
	 * Shows loaded and total counts with the list name, for example "100/350" plus the items
	 * string, with the loading string added while a next page is on its way.
	 */
	private void setNumberOfFilesText(int currentDataCount, int totalCount, boolean loading){
		String resultOfFiles;
		switch(mFragmentPageCase){
			case HOME_ALBUM_SPECIFIC_DETAIL:
			case HOME_ARTIST_SPECIFIC_DETAIL:
			case HOME_SONGS:
			case HOME_GENRE_SPECIFIC_DETAIL:
			case PRIVATE_COLLECTION:
			case PLAYLIST_SPECIFIC_DETAIL:			
			case QSYNC:
			case FREQUENTELY_PLAY:
			case RECENTLY_ADDED:
			case MY_FAVORITE:	
			case HOME_ARTIST:
			case HOME_ALBUM:
			case HOME_GENRE:
			case NOW_PLAYING:
			case FOLDER:
			case PLAYLIST:
			case TRASH_CAN:	
			case SEARCH:
			default:
				resultOfFiles = currentDataCount + "/" + totalCount + " " + getListName();
				if(loading){
					resultOfFiles = currentDataCount + "/" + totalCount + " " + getListName() + " " + mActivity.getResources().getString(R.string.str_loading);
				}
				break;
		}
		mNumberofFiles.setText(resultOfFiles);
	}

	/**
	 * Creates both adapters the first time a non-null list arrives, both holding the same list and
	 * the current pick mode; afterwards hands them the list and notifies them.
	 */
	public void updateFileListLayout(){
		if(isAdded() == false){
			return;
		}

		if(Looper.myLooper() == Looper.getMainLooper() && mFileList != null){
			if(mFileListAdapter == null){
				mFileListAdapter = new BaseFragmentAdapter(
						mActivity,
						mServer, null,
						mFileList,
						R.layout.element_file_list_listview_item,
						new String[] {
								"ItemImage",
								"ItemTitle",
								"ItemText",
								"ItemSize",
								"listImage" },
								new int[] {
								R.id.ItemImage,
								R.id.ItemTitle,
								R.id.ItemText,
								R.id.ItemSize,
								R.id.listImage },
						mCurrentPickMode.ordinal());
				// Each adapter knows its view type and reports detail taps to this fragment
				// through onDetailClick.
				mFileListAdapter.setListViewType(true);
				mFileListAdapter.setOnDetailClickListener(this);
				
				mFileGridAdapter = new BaseFragmentAdapter(
						mActivity,
						mServer, null,
						mFileList,
						R.layout.element_file_list_gridview_item,
						new String[] {
								"ItemImage",
								"ItemTitle",
								"ItemText",
								"ItemSize",
								"listImage" },
								new int[] {
								R.id.ItemImage,
								R.id.ItemTitle,
								R.id.ItemText,
								R.id.ItemSize,
								R.id.listImage },
								mCurrentPickMode.ordinal());
				mFileGridAdapter.setListViewType(false);
				mFileGridAdapter.setOnDetailClickListener(this);
				
				mListView.setAdapter(mFileListAdapter);
				mGridView.setAdapter(mFileGridAdapter);
			}else{
				mFileListAdapter.setData(mFileList);
				mFileListAdapter.notifyDataSetChanged();
				mFileGridAdapter.setData(mFileList);
				mFileGridAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Selects the row in both views when it exists, otherwise the top; for example a saved row 40
	 * with only 30 rows goes to row 0.
	 */
	private void setAdapterViewSelection(int position, int numberOfViewDataItems){
		if(position != -1 && position < numberOfViewDataItems){
			mListView.setSelection(position);
			mGridView.setSelection(position);
		}else{
			mListView.setSelection(0);
			mGridView.setSelection(0);
		}
	}
	
	/**
	 * Re-attaches the existing adapters after the views were recreated, because the new views
	 * start without adapters.
	 */
	private void refreshListAdapter(){
		mListView.setAdapter(mFileListAdapter);
		mGridView.setAdapter(mFileGridAdapter);
	}
	
	/**
	 * Switches both views to multiple choice, routes taps to the check toggler, clears the
	 * adapters' selections and starts an action mode with the subclass callback or the default
	 * one.
	 */
	private void showMultiSelectMode() {
		if(mListView == null){
			mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
		}
		if(mGridView == null){
			mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
		}
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setLongClickable(false);
		mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
		mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		mGridView.setLongClickable(false);
		mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
		int selectCount = 0;
		if(mFileListAdapter != null){
			int count = mFileListAdapter.getCount();
			for (int i = 0; i < count; i++) {
				mFileListAdapter.setSelected(i, false);
			}
		}
		if(mFileGridAdapter != null){
			int count = mFileGridAdapter.getCount();
			for (int i = 0; i < count; i++) {
				mFileGridAdapter.setSelected(i, false);
			}
		}
		ActionMode.Callback callback = null;
		if(mFragmentActionModeCallback != null){
			callback = mFragmentActionModeCallback;
		}else{
			callback = new ActionModeCallback();
		}
		mActionMode = ((AppCompatActivity) mActivity)
				.startSupportActionMode(callback);
		// Starts the count at 0, which clears the action mode title.
		selectCountChanged(selectCount);
	}

	/**
	 * Ends any action mode and returns both views to no-choice mode with single-tap handling; long
	 * press is enabled except on the album, artist and genre pages.
	 */
	private void showSingleSelectMode(){
		if(mActionMode != null){
			mActionMode.finish();
		}
		try{
			if(mListView == null){
				mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
			}
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			// Re-setting the same adapter makes the view rebuild its rows after the choice mode
			// change.
			mListView.setAdapter(mListView.getAdapter());
			mListView.setOnItemClickListener(new QBU_OnItemSingleClickListener(singleEvent));
			if(mGridView == null){
		    	mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
		    }
			mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
			mGridView.setAdapter(mGridView.getAdapter());
			mGridView.setOnItemClickListener(new QBU_OnItemSingleClickListener(singleEvent));
			if(mFragmentPageCase != CommonDefineValue.FragmentCase.HOME_ALBUM &&
					mFragmentPageCase != CommonDefineValue.FragmentCase.HOME_ARTIST && 
					mFragmentPageCase != CommonDefineValue.FragmentCase.HOME_GENRE){
				mListView.setLongClickable(true);
				mGridView.setLongClickable(true);
			}else{
				mListView.setLongClickable(false);
				mGridView.setLongClickable(false);
			}
		}catch(Exception ex){
			DebugLog.log(ex);
		}
	}
	
	/**
	 * Stores the count only while an action mode exists; a count of 0 or less clears the title,
	 * and invalidate makes onPrepareActionMode run again to show or hide actions.
	 */
	protected void selectCountChanged(int selectCount) {
		if(mActionMode != null){
			mSelectCount = selectCount;
			mActionMode.setTitle(mSelectCount <= 0 ? null : String.valueOf(mSelectCount));
			mActionMode.invalidate();
		}
	}

	/**
	 * Shows the list, hides the notice and attaches the scroll listener, which is what triggers
	 * next-page loads.
	 */
	protected void initListView(){
		if(isAdded() == false){
			return;
		}
		
		if(mListViewLayout != null){
			mListViewLayout.setVisibility(View.VISIBLE);
		}
		if(mNoticeTextViewLayout != null){
			mNoticeTextViewLayout.setVisibility(View.INVISIBLE);
		}
		mListView.setOnScrollListener(onScrollEvent);
		mGridView.setOnScrollListener(onScrollEvent);
	}

	/**
	 * Shows the notice text chosen by page case, the folder message by default, and removes the
	 * scroll listener so an empty page asks for no more pages.
	 */
	private void initNoFileNoticeView(){
		if(isAdded() == false){
			return;
		}
		
		mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
		mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
		TextView noSuchTypeofFileTextView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);

		int noFileStringId = R.string.no_files_in_this_folder;
		switch(mFragmentPageCase){
			case HOME_SONGS:
				break;
			case HOME_ALBUM_SPECIFIC_DETAIL:
				break;
			case HOME_ARTIST_SPECIFIC_DETAIL:
				break;
			case HOME_GENRE_SPECIFIC_DETAIL:
				break;
			case PLAYLIST_SPECIFIC_DETAIL:
				noFileStringId = R.string.there_is_no_music_in_this_playlist;
				break;
			case FREQUENTELY_PLAY:
				break;
			case RECENTLY_ADDED:
				break;
			case HOME_ALBUM:
				break;
			case HOME_ARTIST:
				break;
			case HOME_GENRE:
				break;
			case NOW_PLAYING:
				noFileStringId = R.string.there_is_no_music_in_now_playing;
				break;
			case FOLDER:
				break;
			case PRIVATE_COLLECTION:
				noFileStringId = R.string.your_private_collection_does_not_contain_any_music;
				break;
			case QSYNC:
				noFileStringId = R.string.your_qsync_does_not_contain_any_music;
				break;
			case PLAYLIST:
				noFileStringId = R.string.no_playlist_available;
				break;
			case MY_FAVORITE:
				noFileStringId = R.string.you_can_add_your_favorite_music_to_my_favorites_by_clicking_the_rating_star_of_the_song_in_the_detailed_mode;
				break;
			case TRASH_CAN:
				noFileStringId = R.string.all_the_deleted_items_will_be_moved_here;
				break;	
			default:
				break;
		}
		noSuchTypeofFileTextView.setText(noFileStringId);
		if(mListViewLayout != null){
			mListViewLayout.setVisibility(View.INVISIBLE);
		}
		if(mNoticeTextViewLayout != null){
			mNoticeTextViewLayout.setVisibility(View.VISIBLE);
		}
		mListView.setOnScrollListener(null);
		mGridView.setOnScrollListener(null);
	}
	
	/**
	 * Collects checked rows from the adapter of the visible view by walking keys 0 to size minus
	 * 1, leaves multi-pick, then removes them from the now-playing list.
	 */
	private void removeNowPlayingListMultiFile() {
		BaseFragmentAdapter adapter;
		if(mListViewType){
			adapter = mFileListAdapter;
		}else{
			adapter = mFileGridAdapter;
		}
		Map<Integer, Boolean> checkedItems = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for (int i = 0; i < checkedItems.size(); i++) {
			if(checkedItems.get(i)){
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
			}
		}

		if (items.size() > 0) {
			resetToSinglePickMode();
			doDeleteOperation(items);
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}

	/**
	 * Asks before deleting one entry named in the title; only the positive button sends the
	 * delete, and the negative button does nothing.
	 */
	private void showDeleteFileDialog(final QCL_AudioEntry fileItem) {
		String title = getString(R.string.really_delete, fileItem.getName());

		QBU_DialogManager.showAlertDialog(mActivity, title, android.R.drawable.ic_dialog_alert,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<QCL_AudioEntry> deleteFileList =  new ArrayList<QCL_AudioEntry>();
						deleteFileList.add(fileItem);
						doDeleteOperation(deleteFileList);
					}
			},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
			}
			);
	}
	
	/**
	 * Counts checked rows and, on the playlist page, blocks the delete when any checked playlist
	 * has an owner other than the current user and the user name is not "admin".
	 */
	private void showDeleteMultiFileDialog() {
		BaseFragmentAdapter adapter;
		if(mListViewType){
			adapter = mFileListAdapter;
		}else{
			adapter = mFileGridAdapter;
		}
		final Map<Integer, Boolean> checkedItems = adapter.getSelected();
		
		boolean performAction = true;
		String noPerformActionTitle = "";
		int count = 0;
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i)) {
				count += 1;
				if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST) {
					String userID = CommonResource.getUserID();
					String userName = CommonResource.getUserName();
					QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
					String ownerID = fileItem.getOwner();
					if(ownerID != null && !ownerID.equals("") && !ownerID.equalsIgnoreCase(userID)){
						if(userName == null || !userName.equals("admin")){
							performAction = false;
							if(noPerformActionTitle.equals("")){
								// Names of blocked playlists build up as " A, B" for two
								// playlists, shown in brackets after the permission message.
								noPerformActionTitle += " " + fileItem.getFileName();
							}else{
								noPerformActionTitle += ", " + fileItem.getFileName();
							}
						}
					}
				}
			}
		}

		// With nothing checked no dialog appears.
		if (count == 0) {
			return;
		}
		if(!performAction){
			String title = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
			if(!noPerformActionTitle.equals("")){
				title += "\n(" + noPerformActionTitle + " )";
			}
			int iconResID = android.R.drawable.ic_dialog_alert;
			QBU_DialogManager.showAlertDialog2(mActivity, title, iconResID, null);
		}else{
			String title = null;
			// One checked row is named in the question; more rows show only their count.
			if (count == 1) {
				for (int i = 0; i < checkedItems.size(); i++) {
					if (checkedItems.get(i)) {
						QCL_FileItem fileItem = (QCL_FileItem) adapter.getItem(i);
						title = getString(R.string.really_delete, fileItem.getName());
						break;
					}
				}
			} else {
				title = getString(R.string.really_delete_multiselect, count);
			}
			// The adapter and selection map are captured now, so the confirm button deletes what
			// was checked when the dialog opened.
			final BaseFragmentAdapter selectedAdapter = adapter;
			QBU_DialogManager.showAlertDialog(mActivity, title, android.R.drawable.ic_dialog_alert,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteMultiFile(checkedItems, selectedAdapter);
						}
				},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
				}
				);
		}
	}
	
	/**
	 * Empty selection maps and empty adapters return early; otherwise the checked rows are deleted
	 * and the action mode is ended.
	 */
	private void deleteMultiFile(Map<Integer, Boolean> checkedItems, BaseFragmentAdapter adapter){
		if(checkedItems == null || checkedItems.size() <= 0){
			return;
		}
		if(adapter == null || adapter.getCount() <= 0){
			return;
		}
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for (int i = 0; i < checkedItems.size(); i++) {
			if(checkedItems.get(i)){
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
			}
		}

		if (items.size() > 0) {
			doDeleteOperation(items);
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}

	/**
	 * Like the other multi-file actions below, reads the checked rows of the visible view's
	 * adapter, acts only when at least one is checked, and then ends the action mode.
	 */
	private void playingNowMultiFile() {
		BaseFragmentAdapter adapter;
		if(mListViewType){
			adapter = mFileListAdapter;
		}else{
			adapter = mFileGridAdapter;
		}
		Map<Integer, Boolean> checkedItems = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>(); 
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i)) {
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
			}
		}
		if (items.size() > 0) {
			doPlayingNow(items, 0);
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}
	
	/**
	 * Adds the checked rows to the end of the now-playing list instead of replacing it.
	 */
	private void addToNowPlayingListMultiFile() {
		BaseFragmentAdapter adapter;
		if(mListViewType){
			adapter = mFileListAdapter;
		}else{
			adapter = mFileGridAdapter;
		}
		Map<Integer, Boolean> checkedItems = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i)) {
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
			}
		}
		if (items.size() > 0) {
			doAddToNowPlayingList(items);
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}
	
	/**
	 * Hands the checked rows to the player manager's download queue; its result messages go to
	 * resultHandler.
	 */
	private void downloadMultiFile() {
		BaseFragmentAdapter adapter;
		if(mListViewType){
			adapter = mFileListAdapter;
		}else{
			adapter = mFileGridAdapter;
		}
		Map<Integer, Boolean> checkedItems = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i)) {
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
			}
		}
		if (items.size() > 0) {
			doDownload(items);
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}
	
	/**
	 * Hands the checked rows to the player manager to add to a playlist, with resultHandler for
	 * its messages.
	 */
	private void addToPlaylistMultiFile() {
		BaseFragmentAdapter adapter;
		if(mListViewType){
			adapter = mFileListAdapter;
		}else{
			adapter = mFileGridAdapter;
		}
		Map<Integer, Boolean> checkedItems = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.get(i)) {
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
			}
		}
		if (items.size() > 0) {
			doSaveToPlaylist(items);
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}
	
	/**
	 * Works on a map and adapter passed in, rather than reading the visible view's adapter, and
	 * returns early when either is empty.
	 */
	@SuppressWarnings("unused")
	private void addToMyFavoriteMultiFile(Map<Integer, Boolean> checkedItems, BaseFragmentAdapter adapter){
		if(checkedItems == null || checkedItems.size() <= 0){
			return;
		}
		if(adapter == null || adapter.getCount() <= 0){
			return;
		}
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for (int i = 0; i < checkedItems.size(); i++) {
			if(checkedItems.get(i)){
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
			}
		}

		if (items.size() > 0) {
			doAddToMyFavoriteOperation(items);
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}
	
	/**
	 * Restores the checked rows through a file operation; nothing is sent when the version check
	 * in doRecoveryFileOperation fails.
	 */
	private void recoveryMultiFile(){
		BaseFragmentAdapter adapter;
		if(mListViewType){
			adapter = mFileListAdapter;
		}else{
			adapter = mFileGridAdapter;
		}
		Map<Integer, Boolean> checkedItems = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for (int i = 0; i < checkedItems.size(); i++) {
			if(checkedItems.get(i)){
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
			}
		}

		if (items.size() > 0) {
			doRecoveryFileOperation(items);
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}

	/**
	 * Moves the checked rows to the public area; the songs page is marked stale by the operation
	 * method.
	 */
	private void moveToPublicAreaMultiFile() {
		BaseFragmentAdapter adapter;
		if(mListViewType){
			adapter = mFileListAdapter;
		}else{
			adapter = mFileGridAdapter;
		}
		Map<Integer, Boolean> checkedItems = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for (int i = 0; i < checkedItems.size(); i++) {
			if(checkedItems.get(i)){
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
			}
		}

		if (items.size() > 0) {
			doMoveToPublicAreaOperation(items);
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}

	/**
	 * Moves the checked rows to the private collection; that page is marked stale by the operation
	 * method.
	 */
	private void moveToPrivateCollectionMultiFile() {
		BaseFragmentAdapter adapter;
		if(mListViewType){
			adapter = mFileListAdapter;
		}else{
			adapter = mFileGridAdapter;
		}
		Map<Integer, Boolean> checkedItems = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		for (int i = 0; i < checkedItems.size(); i++) {
			if(checkedItems.get(i)){
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
			}
		}

		if (items.size() > 0) {
			doMoveToPrivateCollectionOperation(items);
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}
	
	/**
	 * Removes the checked songs from the shown playlist unless the playlist belongs to another
	 * user and the current user name is not "admin", in which case a permission alert appears.
	 */
	private void removePlaylistSongsMultiFile(){
		BaseFragmentAdapter adapter;
		if(mListViewType){
			adapter = mFileListAdapter;
		}else{
			adapter = mFileGridAdapter;
		}
		Map<Integer, Boolean> checkedItems = adapter.getSelected();
		ArrayList<QCL_AudioEntry> items = new ArrayList<QCL_AudioEntry>();
		boolean performAction = true;
		for (int i = 0; i < checkedItems.size(); i++) {
			if(checkedItems.get(i)){
				QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
				items.add(fileItem);
				if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL) {
					String userID = CommonResource.getUserID();
					String userName = CommonResource.getUserName();
					// Ownership is read from the playlist being shown, so every checked song gives
					// the same answer.
					String ownerID = mSpecificDetailFileItem.getOwner();
					if(ownerID != null && !ownerID.equals("") && !ownerID.equalsIgnoreCase(userID)){
						if(userName == null || !userName.equals("admin")){
							performAction = false;
						}
					}
				}
			}
		}

		if (items.size() > 0) {
			if(!performAction){
				String title = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
				int iconResID = android.R.drawable.ic_dialog_alert;
				QBU_DialogManager.showAlertDialog2(mActivity, title, iconResID, null);
			}else{
				doRemovePlaylistSongsOperation(items);
				if(mActionMode != null){
					mActionMode.finish();
				}
			}
		}
		
	}
	
	/**
	 * On folder pages, joins the path segments into mCurrentPath, for example "", "/A", "/B" into
	 * "/A/B", with "/" at the root, then refreshes the path bar.
	 */
	private void initPathViewComponents(){
		if(mFragmentPageCase == CommonDefineValue.FragmentCase.FOLDER){
			String folderPath = "";
			for(String path : mLinkedCurrentFolderPath){
				folderPath += path;
			}
			if(folderPath.equals("")){
				folderPath = "/";
			}
			mCurrentPath = folderPath;
			
			String tmpFolderPath = "";
			for(FolderInfo info : mLinkedCurrentFolderInfoList){
				tmpFolderPath += info.getCurrentFolderName();
			}
			if(tmpFolderPath.equals("")){
			}
			
			setPath();
		}
	}
	
	/**
	 * Fills up to four path text views: slot 0 is always shown and slot i only while the stack has
	 * more than i segments, and each shown slot jumps to its folder when tapped.
	 */
	private void setPath(){
		final int[] pathTVIds = new int[]{R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
		for(int i=0; i<pathTVIds.length; ++i){
			TextView tv = (TextView) mRootView.findViewById(pathTVIds[i]);
			if(i == 0 || (mLinkedCurrentFolderPath.size() > 0 && i < mLinkedCurrentFolderPath.size())){
				tv.setVisibility(View.VISIBLE);
				// With four or more snapshots the four slots show the deepest four segments; for
				// example six segments show segments 2 to 5, and the root label is hidden.
				if(pathTVIds.length <= mLinkedCurrentFolderInfoList.size()){
					tv.setText(mLinkedCurrentFolderPath.get(mLinkedCurrentFolderPath.size()-pathTVIds.length+i).replaceFirst("/", ""));
					if(i == 0){
						tv.setVisibility(View.VISIBLE);
						mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
					}
				}else{
					// Otherwise slot 0 gives way to the root label and slot i shows segment i; for
					// example ["", "/A", "/B"] shows root, "A", "B" and hides slot 3.
					if(i == 0){
						tv.setText("/");
						tv.setVisibility(View.GONE);
						mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
						mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
					}else{
						String pathString = mLinkedCurrentFolderPath.get(i);
						// One folder name, compared without its leading slash and ignoring case,
						// is shown with a fixed label instead.
						if(pathString.replaceFirst("/", "").equalsIgnoreCase(".Qsync")){
							tv.setText("Qsync");
						}else{
							tv.setText(mLinkedCurrentFolderPath.get(i).replaceFirst("/", ""));
						}
					}
				}
				tv.setOnClickListener(pathEvent);
			}else{
				tv.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Sorts the loaded list and total through a task, so the sorted result comes back through the
	 * shared callback like any other list.
	 */
	private void internalSorting() {
		ActionCode actionCode = ActionCode.INTERNAL_SORTING_FILE;
		OperationTaskParam taskParam = new OperationTaskParam.Builder()
				.setSortingType(mSortType)
				.setSortingDirection(mSortDirection).setFileItemList(mFileList)
				.setFileListCounts(mFileCount).build();

		mOperationTask = new OperationAsyncTask(mTaskInitInfo, taskParam,
				mOperationTaskCallback);
		mOperationTask.execute(new ActionCode[] { actionCode });
	}

	/**
	 * Returns to single pick only when a list view and at least one loaded entry exist, and
	 * updates the adapter of the visible view with the new mode.
	 */
	public void resetToSinglePickMode() {
		if(mListView != null && mFileList != null && mFileList.size() >= 1){
			BaseFragmentAdapter mFileListAdapter;
			if(mListViewType){
				mFileListAdapter = this.mFileListAdapter;
			}else{
				mFileListAdapter = this.mFileGridAdapter;
			}
			if (mFileListAdapter != null) {
				mCurrentPickMode = PickMode.MODE_SINGLE_PICK;
				showSingleSelectMode();
				try {
					mFileListAdapter.setMode(mCurrentPickMode.ordinal());
					mFileListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}
	}
	
	/**
	 * Restores the parent folder from the newest snapshot after the caller has trimmed the path
	 * stack: page, folder entry, sort, total, list and scroll row, then pops that snapshot.
	 */
	private void setFolderListResumeInfo(){
		FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
		
		FolderInfo folderInfo;
		try {
			// With no snapshot getLast throws NoSuchElementException; the catch logs it and clears
			// the specific entry, leaving the list as it was.
			folderInfo = mLinkedCurrentFolderInfoList.getLast();
			mCurrentPage = folderInfo.getCurrentPage();
			mSpecificDetailFileItem = folderInfo.getCurrentFolderItem();
			mSortType = folderInfo.getSortType();
			mSortDirection = folderInfo.getSortDirection();
			mFileCount = folderInfo.getTotalSize();
			mLinkedCurrentFolderInfoList.removeLast();
			setFileList(folderInfo.getFileList() , mFileCount, false);
			initPathViewComponents();
			// The row count is read after setFileList has handed the restored list to the
			// adapters.
			setAdapterViewSelection(folderInfo.getResumePosition(), mListView.getCount());
			FoldersUtil.setCurrentFolderItem(mSpecificDetailFileItem);
		} catch (Exception e) {
			DebugLog.log(e);
			mSpecificDetailFileItem = null;
		}
	}

	private void doSaveToPlaylist(ArrayList<QCL_AudioEntry> fileList){
		if(mPlayerManager != null){
			mPlayerManager.addToPlaylist(mActivity, fileList, resultHandler, true);
		}
	}
	
	/**
	 * Rebuilds the options menu so doPrepareOptionsMenu can reflect the new list size.
	 */
	private void updateActionbarIcon(){
		if(QCL_AndroidVersion.isHoneycombOrLater()){
			mActivity.invalidateOptionsMenu();
		}else{
			((AppCompatActivity)mActivity).supportInvalidateOptionsMenu();
		}
	}
	
	private void doDownload(ArrayList<QCL_AudioEntry> fileList){
		if(mPlayerManager != null){
			mPlayerManager.addToDownload(mActivity, fileList, resultHandler, true);
		}
	}
	
	/**
	 * Replaces the current playback with the given list from startPosition; the mini player is
	 * shown only when the list has entries.
	 */
	private void doPlayingNow(ArrayList<QCL_AudioEntry> fileList, int startPosition){
		if(mPlayerManager != null){
			mPlayerManager.playbackFileList(mActivity, fileList, startPosition, null, true);
			if(fileList != null && fileList.size() > 0){
				mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
			}
		}
	}
	
	private void doAddToNowPlayingList(ArrayList<QCL_AudioEntry> fileList){
		if(mPlayerManager != null){
			mPlayerManager.addToNowPlayingList(mActivity, fileList, null, true);
			if(fileList != null && fileList.size() > 0){
				mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
			}
		}
	}
	
	/**
	 * Returns false without a specific entry or with an empty owner; true when the owner matches
	 * the user ID ignoring case or the user name is "admin"; for anyone else true only when the
	 * entry's editbyo value is "0".
	 */
	private boolean getPlaylistDetailItemOperationPermission(){
		boolean performAction = false;
		try{
			if(mSpecificDetailFileItem == null){
				performAction = false;
			}else{
				String userID = CommonResource.getUserID();
				String userName = CommonResource.getUserName();
				String ownerID = mSpecificDetailFileItem.getOwner();
				
				if(ownerID != null && !ownerID.equals("")){
					if(!ownerID.equalsIgnoreCase(userID) && (userName == null || !userName.equals("admin"))){
						String editbyo = mSpecificDetailFileItem.getEditbyo();
						if(editbyo != null && editbyo.equals("0")){
							performAction = true;
						}else{
							performAction = false;
						}
					}else{
						performAction = true;
					}
				}
			}
		}catch (Exception e){
			DebugLog.log(e);
		}
		return performAction;
	}

	/**
	 * Returning false for every key leaves key handling to the waiting dialog itself.
	 */
	private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return false;
		}
	}

	/**
	 * Default action mode for multi-pick, used unless a subclass supplied its own callback.
	 */
	protected class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final int itemId = item.getItemId();
			// Each action reads the current selection; select all toggles between all and none
			// instead of acting on the selection.
			switch(itemId){
				case R.id.action_remove_from_now_playing:
					removeNowPlayingListMultiFile();
					break;
				case R.id.action_download:
					downloadMultiFile();
					break;
					
				case R.id.action_add_to_playlist:
					addToPlaylistMultiFile();
					break;
				case R.id.action_delete:
					showDeleteMultiFileDialog();
					break;
				case R.id.action_select_all:
					multi_allEvent.onClick(null);
					break;
				case R.id.action_playing_now:
					playingNowMultiFile();
					break;
				case R.id.action_add_to_now_playing_list:
					addToNowPlayingListMultiFile();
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
			// All multi-select actions are inflated once; onPrepareActionMode decides which ones
			// are visible.
			mode.getMenuInflater().inflate(R.menu.filelist_manager_multi_select_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Only the action mode this fragment still tracks is cleaned up, so an older mode
			// ending late does not clear the state of a newer one.
			if(mActionMode == mode){
				int count;
				// The list adapter's count is used for both views, since both adapters hold the
				// same list.
				if(mFileListAdapter == null){
					count = 0;
				}else{
					count = mFileListAdapter.getCount();
				}
				for(int i=0; i<count; ++i){
					mListView.setItemChecked(i, false);
					mGridView.setItemChecked(i, false);
					mFileListAdapter.setSelected(i, false);
					mFileGridAdapter.setSelected(i, false);
				}
				
				// Leaving multi-pick by closing the action mode flips the pick mode back through
				// the same toggle the edit menu uses.
				if(mCurrentPickMode == PickMode.MODE_MULTI_PICK){
					pickModeEvent.onClick(null);
				}

				mActionMode = null;
				mSelectedItemsNoRadio = false;
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			final int[] itemIds = new int[]{
					R.id.action_select_all,
					R.id.action_delete,
					R.id.action_playing_now,
					R.id.action_add_to_now_playing_list,
					R.id.action_download,
					R.id.action_add_to_playlist,
					R.id.action_remove_from_now_playing,
					R.id.action_move_to_private_collection,
					R.id.action_move_to_public_area,
					R.id.action_recovery,
					R.id.action_remove_from_the_playlist,
			};
			
			for(int i=0; i<itemIds.length; ++i){
				MenuItem menuItem = menu.findItem(itemIds[i]);
				if(menuItem == null){
					continue;
				}
				if(itemIds[i] == R.id.action_select_all){
					continue;
				}
				boolean forceDisable = false;
				// With a server, a missing user home hides the two move actions and a missing
				// recycle bin hides delete and recovery; without a server, those four are hidden
				// when checkAPPVersionSupport(mActivity, 6) does not return 1.
				if(mServer != null){
					boolean hasHome = mServer.isUserHome();
					boolean hasRecycle = mServer.isRecycle();
					
					if(hasHome == false){
						if(itemIds[i] == R.id.action_move_to_private_collection || itemIds[i] == R.id.action_move_to_public_area){
							forceDisable = true;
						}
					}
					if(hasRecycle == false){
						if(itemIds[i] == R.id.action_delete || itemIds[i] == R.id.action_recovery){
							forceDisable = true;
						}
					}
				}else if(CommonResource.checkAPPVersionSupport(mActivity, 6) != 1){
					if(itemIds[i] == R.id.action_delete || itemIds[i] == R.id.action_move_to_private_collection || itemIds[i] == R.id.action_move_to_public_area || itemIds[i] == R.id.action_recovery){
						forceDisable = true;
					}	
				}
				
				// Page overrides apply last: playlists can always be deleted, playlist detail
				// hides download unless a non-radio entry is selected, and album, artist and genre
				// pages hide delete.
				if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST && itemIds[i] == R.id.action_delete){
					forceDisable = false;
				}else if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL && itemIds[i] == R.id.action_download){
					if(!mSelectedItemsNoRadio){
						forceDisable = true;
					}
				}else if(mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM ||
						mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ARTIST ||
						mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_GENRE){
					if(itemIds[i] == R.id.action_delete){
						forceDisable = true;
					}
				}
				
				if(forceDisable){
					menuItem.setVisible(false);
				}else{
					menuItem.setVisible((mSelectCount > 0) ? true : false);
				}
			}
			return true;
		}
	}

	/**
	 * Toggles between single and multi pick and updates the visible view's adapter; it does
	 * nothing while no entry is loaded.
	 */
	private View.OnClickListener pickModeEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mListView == null || mFileList == null || mFileList.size() < 1){
				return;
			}
			BaseFragmentAdapter adapter;
			if(mListViewType){
				adapter = mFileListAdapter;
			}else{
				adapter = mFileGridAdapter;
			}
			
			if (adapter != null) {
				switch (mCurrentPickMode) {
					case MODE_SINGLE_PICK:
						mCurrentPickMode = PickMode.MODE_MULTI_PICK;
						showMultiSelectMode();
						break;
					case MODE_MULTI_PICK:
						mCurrentPickMode = PickMode.MODE_SINGLE_PICK;
						showSingleSelectMode();
						break;
				}
				try {
					adapter.setMode(mCurrentPickMode.ordinal());
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}
	};

	/**
	 * Handles a tap in single-pick mode: plays a song list from the tapped row, opens the tapped
	 * album, artist, genre or playlist through the host, descends into a folder, or plays from the
	 * now-playing list.
	 */
	private OnItemClickListener singleEvent = new OnItemClickListener() {
		@Override		
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position >= 0 && mFileListAdapter != null
					&& position < mFileListAdapter.getCount() && mFileList != null && mFileList.size() >= 1) {
				if(position >= mFileList.size()){
					return;
				}
				QCL_AudioEntry fileItem = (QCL_AudioEntry) mFileList.get(position);
				if(fileItem == null){
					return;
				}
				
				// When SystemConfig.PLAYBACK_PLAYER equals 3 a song tap is handed to
				// openFileByOtherApp instead of the player, while navigation cases turn this off.
				boolean openFileByOtherApp = SystemConfig.PLAYBACK_PLAYER == 3 ? true: false;
				boolean showMiniPlayer = false;
				ArrayList<QCL_AudioEntry> nowPlayingList = null;
				switch (mFragmentPageCase){
					case HOME_ALBUM_SPECIFIC_DETAIL:
					case HOME_ARTIST_SPECIFIC_DETAIL:
					case HOME_GENRE_SPECIFIC_DETAIL:
					case PLAYLIST_SPECIFIC_DETAIL:	
					case HOME_SONGS:
					case PRIVATE_COLLECTION:
					case QSYNC:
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
						// Opening a child page is left to the host activity, which gets the entry
						// and this page case.
						mFragmentCallback.onFileItemClicked(fileItem, mFragmentPageCase, null);
						openFileByOtherApp = false;
						break;
						
					case FOLDER:
						if(fileItem.getFileType().equals("folder")){
							// Drops a snapshot left over from a deeper visit so the snapshot stack
							// stays one shorter than the path stack before pushing.
							if(mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()){
								mLinkedCurrentFolderInfoList.removeLast();
							}
							
							// Snapshot of the folder being left, copying its current folder entry,
							// page, list, scroll row, sort and total, so going back restores it
							// without a request.
							FolderInfo folderInfo = new FolderInfo();
							
							if(mLinkedCurrentFolderPath.size() > 0){
								folderInfo.setCurrentFolderName(mLinkedCurrentFolderPath.getLast());
							}
							folderInfo.setCurrentFolderItem(new QCL_AudioEntry(FoldersUtil.getCurrentFolderItem()));
							folderInfo.setCurrentPage(mCurrentPage);
							folderInfo.setPageSize(mPageSize);
							folderInfo.setFileList(mFileList);
							folderInfo.setResumePosition(mResumePosition);
							folderInfo.setSortType(mSortType);
							folderInfo.setSortDirection(mSortDirection);
							folderInfo.setTotalSize(mFileCount);
							
							mLinkedCurrentFolderInfoList.add(folderInfo);
							
							// The new folder starts at page 1 with default ascending sort, and its
							// contents are requested by the folder entry's link ID.
							mCurrentPage = 1;
							mGetMoreData = false;
							mLinkedCurrentFolderPath.add("/"+fileItem.getName());
							FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
							FoldersUtil.setCurrentFolderItem(new QCL_AudioEntry(fileItem));
							mSpecificDetailFileItem = fileItem;
							mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
							mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
							doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize, mSortType, mSortDirection);
							openFileByOtherApp = false;
						}else{
							if(!openFileByOtherApp){
								nowPlayingList = CommonResource.getFileListToNowPlaying(mFileList, mFileList.size(), position, true);
								int newPosition = position;
								// When the play list differs in size from the shown list, the
								// start position is found again by link ID; for example a song at
								// row 5 after two excluded rows becomes index 3.
								if(nowPlayingList != null && mFileList != null && 
										nowPlayingList.size() != mFileList.size() && 
										position < mFileList.size()){
									QCL_AudioEntry playbackFileItem = mFileList.get(position);
									for(int i=0; i<nowPlayingList.size(); ++i){
										if(playbackFileItem.getLinkID().equals(nowPlayingList.get(i).getLinkID())){
											newPosition = i;
											break;
										}
									}
								}
								mPlayerManager.playbackFileList(mActivity, nowPlayingList, newPosition, null, true);
								showMiniPlayer = true;
							}
						}
						break;
						
					case NOW_PLAYING:
						if(!openFileByOtherApp){
							mPlayerManager.playbackFileFromNowPlayingList(fileItem,null);
							showMiniPlayer = true;
						}
						break;
						
					default:
						break;
				}
				
				if(openFileByOtherApp){
					openFileByOtherApp(mFileList, position);
				}else if(showMiniPlayer && nowPlayingList != null && nowPlayingList.size() > 0){
					mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Reloads from page 1 unless a refresh is already running, clears the next-page failure, and
	 * scrolls to the top except on the now-playing page.
	 */
	protected View.OnClickListener enterRefreshEvent = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(!mEnterRefresh){
				mEnterRefresh = true;
				mGetMoreEncounterError = false;
				doGetOperationTask(false); 
				if(mFragmentPageCase != FragmentCase.NOW_PLAYING){
					setAdapterViewSelection(-1,-1);
				}		
			}
		}
	};

	/**
	 * If every row is selected it clears them all; otherwise it selects every non-folder row, then
	 * recounts and updates both views and the action mode title.
	 */
	private View.OnClickListener multi_allEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseFragmentAdapter adapter;
			if(mListViewType){
				adapter = mFileListAdapter;
			}else{
				adapter = mFileGridAdapter;
			}
			if (adapter != null) {
				boolean isCheckAll = true;
				int count = adapter.getCount();
				int selectCount = 0;
				// Check is all select in listView
				for (int i = 0; i < count; i++) {
					// An empty adapter counts as all selected, so nothing changes and the count
					// stays 0.
					if(!adapter.isSelected(i)){
						isCheckAll = false;
					}
				}

				if(isCheckAll == true){
					for(int i = 0; i < count; i++){
						adapter.setSelected(i, false);
					}
				}else{
					for(int i = 0; i < count; i++){
						QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(i);
						if(!fileItem.getFileType().equals("folder")){
							adapter.setSelected(i, true);
						}
					}
				}

				adapter.notifyDataSetChanged();
				for(int i=0; i<count; ++i){
					if(adapter.isSelected(i)){
						++selectCount;
					}
				}
				for(int i=0; i < count; i++){
					// Views are checked or unchecked for every row, folders included, while the
					// adapter selection skips folders.
					mListView.setItemChecked(i, !isCheckAll);
					mGridView.setItemChecked(i, !isCheckAll);
				}
				selectCountChanged(selectCount);
			}
		}
	};

	/**
	 * Multi-pick tap: folders only show a toast; other rows get the opposite of their current
	 * selection, then the whole selection is recounted.
	 */
	private OnItemClickListener onUpdateItemCheckedStatusEvent = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			BaseFragmentAdapter adapter;
			if(mListViewType){
				adapter = mFileListAdapter;
			}else{
				adapter = mFileGridAdapter;
			}
					
			QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(position);
			if(fileItem.getFileType().equals("folder")){
				QCL_HelperUtil.toastMessage(mActivity, mActivity.getResources().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);
				
			}else{
				ViewHolder mHolder = (ViewHolder) view.getTag();
				// toggle followed by setChecked leaves the box as the opposite of the adapter's
				// current selection for that row.
				mHolder.cBox.toggle();
				mHolder.cBox.setChecked(!adapter.isSelected(position) ? true : false);

				if (adapter != null) {
					int count = adapter.getCount();
					int selectCount = 0;
					mSelectedItemsNoRadio = false;
					adapter.setSelected(position, mHolder.cBox.isChecked());
					for(int i=0; i<count; ++i){
						if (adapter.isSelected(i)) {
							++selectCount;
							// With output mode 1, any selected entry whose type is not "radio"
							// sets mSelectedItemsNoRadio, which onPrepareActionMode reads.
							if(mPlayerManager != null && mPlayerManager.getOutputMode() == 1){
								QCL_AudioEntry item = (QCL_AudioEntry) adapter.getItem(i);
								if(item.getFileType().equals("radio") == false){
									mSelectedItemsNoRadio = true;
								}
							}
						}
					}
					mListView.setItemChecked(position, mHolder.cBox.isChecked());
					mGridView.setItemChecked(position, mHolder.cBox.isChecked());
					selectCountChanged(selectCount);
				}
			}
		}
	};

	/**
	 * Long press on a non-folder switches pick mode and toggles the pressed row, so it enters
	 * multi-pick with that row selected; the press is always consumed.
	 */
	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			BaseFragmentAdapter adapter;
			if(mListViewType){
				adapter = mFileListAdapter;
			}else{
				adapter = mFileGridAdapter;
			}
				
			QCL_AudioEntry fileItem = (QCL_AudioEntry) adapter.getItem(position);
			if(!fileItem.getFileType().equals("folder")){
				pickModeEvent.onClick(null);
				onUpdateItemCheckedStatusEvent.onItemClick(parent, view, position, id);
			}
			return true;
		}
	};

	private OnScrollListener onScrollEvent = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			BaseFragmentAdapter adapter;
			if(mListViewType){
				adapter = mFileListAdapter;
			}else{
				adapter = mFileGridAdapter;
			}

			if(adapter != null){
				// Image loading pauses during a fling and resumes in any other state.
				if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					adapter.getImageLoader().pause();
				} else {
					adapter.getImageLoader().resume();
				}
			}
			
			// At rest, when the last visible row reaches the second-to-last loaded row and the
			// server has more, the next page is asked for; for example rows 90 to 99 of 100 loaded
			// with 350 in total load page 2.
			if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
				int lastInScreen = mFirstVisibleItem + mVisibleItemCount;
				if((lastInScreen >= mListViewTotalItemCount - 1) && (mFileCount > 0) && (mFileCount > mListViewTotalItemCount)){
					if(!mGetMoreEncounterError){
						moreEvent.onClick(null);
					}
				}
				// Stores the first visible row on every idle scroll so view type changes and
				// resume return to it.
				mResumePosition = mFirstVisibleItem;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			mListViewTotalItemCount = totalItemCount;
			
			// On devices where QCL_BoxServerUtil.isTASDevice() is true the same end check runs on
			// every scroll event rather than at rest, and needs more than one loaded row.
			if(QCL_BoxServerUtil.isTASDevice()){
				int lastInScreen = mFirstVisibleItem + mVisibleItemCount;
				if((mListViewTotalItemCount > 1) && (lastInScreen >= mListViewTotalItemCount - 1) && (mFileCount > 0) && (mFileCount > mListViewTotalItemCount)){
					if(!mGetMoreEncounterError){
						moreEvent.onClick(null);
					}
				}
				mResumePosition = mFirstVisibleItem;
			}
		}
	};

	private View.OnClickListener moreEvent = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Shows the loading counter first, then asks for the next page; the request is skipped
			// if a task is still running.
			int i = mFileList != null ? mFileList.size() : 0;
			setNumberOfFilesText(i, mFileCount, true);
			doGetOperationTask(true);
		}
	};

	/**
	 * Jumps to the folder for the tapped path slot by popping path segments and surplus snapshots,
	 * then restores that folder from its snapshot; the root label counts as slot 0.
	 */
	private View.OnClickListener pathEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.RootPath){
				id = R.id.CurrentPath;
			}
			// Any tap on the path bar leaves multi-pick first.
			if(mCurrentPickMode != null){
				resetToSinglePickMode();
			}
			final int[] pathTVIds = new int[]{R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
			int i;
			for(i=0; i<pathTVIds.length; ++i){
				if(id == pathTVIds[i]){
					break;
				}
			}
			if(i < pathTVIds.length){
				int unremovedFolderListSize = mLinkedCurrentFolderPath.size();
				// With four or fewer segments, slot i keeps i+1 segments; for example ["", "/A",
				// "/B"] tapped at the root pops two and restores the root snapshot, and tapping
				// the last slot does nothing.
				if(pathTVIds.length >= unremovedFolderListSize){
					if(i+1 == mLinkedCurrentFolderPath.size()){
						return;
					}
					for(int j=i+1; j<unremovedFolderListSize; ++j){
	                     try {
	                         mLinkedCurrentFolderPath.removeLast();
	                         if(mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()){
	                        	 mLinkedCurrentFolderInfoList.removeLast();
	                         }
	                     } catch (NoSuchElementException e) {
	                         break;
	                     }
	                 }
				}else{
					// In a deep path the slots show the last four segments, so slot i pops 3 minus
					// i segments; slot 3 pops none and returns.
					for(int j=pathTVIds.length; j>i+1; --j){
	                     try {
	                         mLinkedCurrentFolderPath.removeLast();
	                         if(mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()){
	                        	 mLinkedCurrentFolderInfoList.removeLast();
	                         }
	                     } catch (NoSuchElementException e) {
	                         break;
	                     }
	                 }
					if(i+1 == pathTVIds.length){
						return;
					}
				}
				
				setFolderListResumeInfo();
			}
		}
	};
	
	// For current fragment set detail information.
	protected OnClickListener onDetailClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DebugLog.log("On FileInfo Button Clicked");
			int buttonId = (Integer)v.getTag();
			boolean operationPermission = true;
			// On playlist detail pages, removing songs needs
			// getPlaylistDetailItemOperationPermission; other pages allow it.
			if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL){
				operationPermission = getPlaylistDetailItemOperationPermission();
			}
			ArrayList<QCL_AudioEntry> seletedItemList = new ArrayList<QCL_AudioEntry>();			
			seletedItemList.add(mDetailSelectedFileItem);

			switch(buttonId){
				case 0:
					if(mFragmentPageCase == FragmentCase.NOW_PLAYING){
						mPlayerManager.playbackFileFromNowPlayingList(mDetailSelectedFileItem,null);
					}else{
						ArrayList<QCL_AudioEntry> nowPlayingList = null;
						int folderCount = 0;
						// On folder pages the play list drops folders and null entries, and the
						// start position is the recorded row minus the number of those dropped.
						if (mFragmentPageCase == CommonDefineValue.FragmentCase.FOLDER) {
							nowPlayingList = new ArrayList<QCL_AudioEntry>();
							if(mFileList!=null){
									for (QCL_AudioEntry fileItem : mFileList) {
										if (fileItem != null && !fileItem.getFileType().equals("folder")) {
											nowPlayingList.add(fileItem);
										} else {
											++folderCount;
										}
									}
							}
						} else {
							nowPlayingList = CommonResource.getFileListToNowPlaying(mFileList, mDetailSelectedFileItemPosition);	
						}
						doPlayingNow(nowPlayingList, mDetailSelectedFileItemPosition - folderCount);
					}
					break;
				case 1:
					doAddToNowPlayingList(seletedItemList);
					break;					
				case 3:
					doDownload(seletedItemList);
					break;
				case 4:
					doSaveToPlaylist(seletedItemList);
					break;
				// Button 8 asks before deleting, while button 9 deletes at once.
				case 8:
					showDeleteFileDialog(mDetailSelectedFileItem);
					break;
					
				case 9:
					doDeleteOperation(seletedItemList);
					break;
				case 10:
					doMoveToPublicAreaOperation(seletedItemList);
					break;
				case 11:
					doMoveToPrivateCollectionOperation(seletedItemList);
					break;
				case 12:
					doRecoveryFileOperation(seletedItemList);
					break;
				case 13:
					if(operationPermission){
						doRemovePlaylistSongsOperation(seletedItemList);
					}else{
						String title = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
						int iconResID = android.R.drawable.ic_dialog_alert;
						QBU_DialogManager.showAlertDialog2(mActivity, title, iconResID, null);
					}
					break;
			}
		}
	};

	/**
	 * Builds the detail fragment with the button ids that onDetailClickListener handles, passing
	 * false for ids 6 and 7, and gives it to the host activity to show.
	 */
	public DetailFragment createDefaultFileInfoFragment(QCL_Server selServer, QCL_AudioEntry fileItem){
		DetailFragment fragment = new DetailFragment((QCL_Server) selServer, mFragmentPageCase, fileItem, onDetailClickListener);
		fragment.addButton(0, true);
		fragment.addButton(1, true);
		fragment.addButton(3, true);
		fragment.addButton(4, true);
		fragment.addButton(6, false);
		fragment.addButton(7, false);
		fragment.addButton(8, true);
		fragment.addButton(11, true);
		mFragmentCallback.onDetailClicked(fragment);
		return fragment;
	}
	
	/**
	 * Shows player manager results as toasts: 26 for a selection error and 27 for the Wi-Fi only
	 * setting; it acts only on the main thread.
	 */
	private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	if (Looper.myLooper() == Looper.getMainLooper())  {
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
	
	/**
	 * Runs the refresh posted by the task callback after deletions or file operations, only on the
	 * main thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(Looper.myLooper() == Looper.getMainLooper()) {
				switch(msg.what) {
					case REFRESH:
						enterRefreshEvent.onClick(null);
						break;
					case REFRESH_ALL:
						// A search page reruns the last query instead of the normal page load.
						if(mFragmentPageCase == CommonDefineValue.FragmentCase.SEARCH){
							doSearchFileList(mlastQueryKeyword, mlastQueryType);
						}else{
							enterRefreshEvent.onClick(null);
						}
						
						// A file operation may change other library pages, so they are marked
						// stale; this page's own flag is cleared last because it has just
						// reloaded.
						CommonResource.setPageRefreshFlag(FragmentCase.PRIVATE_COLLECTION, true);
						CommonResource.setPageRefreshFlag(FragmentCase.QSYNC, true);
						CommonResource.setPageRefreshFlag(FragmentCase.HOME_SONGS, true);
						CommonResource.setPageRefreshFlag(FragmentCase.FREQUENTELY_PLAY, true);
						CommonResource.setPageRefreshFlag(FragmentCase.HOME_ARTIST, true);
						CommonResource.setPageRefreshFlag(FragmentCase.HOME_ALBUM, true);
						CommonResource.setPageRefreshFlag(FragmentCase.HOME_GENRE, true);
						CommonResource.setPageRefreshFlag(FragmentCase.FOLDER, true);
						CommonResource.setPageRefreshFlag(FragmentCase.MY_FAVORITE, true);	
						CommonResource.setPageRefreshFlag(FragmentCase.RECENTLY_ADDED, true);	
						CommonResource.setPageRefreshFlag(mFragmentPageCase, false);
						
						break;
					default:
						break;
				}
			}
		}
	};	
}
