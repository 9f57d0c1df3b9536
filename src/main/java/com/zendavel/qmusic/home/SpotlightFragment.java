/*
 * Shows a home screen of server audio entries. On first attach it fetches a random list through an
 * OperationAsyncTask and shows it in a sliding thumbnail gallery on phones or a folder grid on
 * tablets. Every request shares mOperationTaskCallback: random list results are stored through
 * setFileList, and results of any other action code are played, after a storage and
 * download-folder check when auto download is on. Tapping an item requests its detail list, and
 * the bottom bar buttons request other lists. mFileList, mFileCount, mCurrentPage and mGetMoreData
 * are shared by the request methods and the callback, and they outlive view recreation, so init
 * can rebuild the UI without fetching again.
 */
package com.zendavel.qmusic.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskCallback;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.commonbase.OperationTaskResult;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.uicomponent.SlideThumbnailGallery;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderViewListener;
import com.qnapcomm.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Implements the grid adapter's file-info click listener, but its handler is empty, so those
 * clicks have no effect here.
 */
public class SpotlightFragment extends QBU_BaseFragment implements SpotlightGridViewAdapter.OnFileInfoClickListener
{
    /**
     * Rebuilt on every doPrepareOptionsMenu from the menu items that are visible at that moment,
     * and shown only by the custom more action.
     */
    private com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
    /**
     * Host activity captured in onCreate; most methods use this field rather than calling
     * getActivity() again.
     */
    private Activity mActivity=null;
    private com.qnapcomm.base.ui.widget.folderview.QBU_FolderView mGridView=null;
    private View mRootView=null;
    private LinearLayout mListViewLayout=null;
    private LinearLayout mSpotlightBottomBarPortraitLayout=null;
    private LinearLayout mSpotlightBottomBarLandscapeLayout=null;
    private RelativeLayout mNoticeTextViewLayout=null;
    private ImageView mBackgroundImageView=null;
    /**
     * Set by init() before the first fetch, so later init(root) calls take the rebuild path and
     * reuse mFileList.
     */
    private boolean mInit = false;
    /**
     * Records whether the pending random list request was meant to add a further page; onCompleted
     * reads it to choose between appending and replacing.
     */
    private boolean mGetMoreData = false;
    /**
     * Total reported by the server for the current list, which can be larger than mFileList.size()
     * when only some pages are loaded.
     */
    private int mFileCount = 0;
    /**
     * One-based page counter; a fresh load or an item tap resets it to 1, and each more-data
     * request advances it.
     */
    private int mCurrentPage = 1;
    /**
     * Page size for detail, favorite, recently added and bottom bar requests; the initial random
     * list uses DEFAULT_RANDOM_LIST_SIZE instead.
     */
    private int mPageSize = 100;
    private static final int DEFAULT_RANDOM_LIST_SIZE = 20;
    private AudioPlayerManager mPlayerManager = null;
    /**
     * Most recently started task. Only doGetOperationTask checks whether it is still running, and
     * onDestroy cancels it.
     */
    private OperationAsyncTask mOperationTask = null;
    private QCL_Server mServer=null;
    private OperationTaskInitInfo mTaskInitInfo=null;
    /**
     * Entry tapped last; its link ID is sent with the detail list request.
     */
    private QCL_AudioEntry mSpecificDetailFileItem=null;
    private SlideThumbnailGallery mSlideThumbnailGallery=null;
    private SpotlightThumbnailListAdapter mThumbListAdapter=null;
    /**
     * Entries currently shown; the same reference is handed to the thumbnail adapter and rebuilt
     * into the grid.
     */
    private ArrayList<QCL_AudioEntry> mFileList=null;
    /**
     * Play action parked while the user picks a download folder; onActivityResult or
     * mChooseFolderCallback resumes it.
     */
    private PermissionCallback mPlayPermissionCallback=null;

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The server comes from the launching intent's "server" extra when present, otherwise from
        // the navigation drawer activity; if neither applies mServer stays null.
        if(mActivity.getIntent().hasExtra("server")){
            mServer = mActivity.getIntent().getParcelableExtra("server");
        }else {
            if(mActivity instanceof MainNavigationDrawerActivity) {
                MainNavigationDrawerActivity mainActivity = (MainNavigationDrawerActivity)mActivity;
                mServer = mainActivity.getServer();
            }
        }
        // The task info and the player manager are both built from mServer, so the server must be
        // resolved before these two lines.
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);
        setHasOptionsMenu(true);
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_spotlight;
    }

    @Override
    protected boolean init(ViewGroup root) {
        mRootView = root;
        if(!mInit) {
            init();
        }else{
            initUI();
            // Passes false so the kept list replaces the current one instead of being appended
            // onto itself.
            setFileList(mFileList, mFileCount,false);
            refreshListAdapter();
        }
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    public String getActionBarTitleString()
    {
        return mActivity.getString(R.string.str_home);
    }

    @Override
    public String getActionBarSubtitleString()
    {
        String str = "";
        return str;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        // The gallery may not have been looked up yet when the configuration changes, so it is
        // found lazily before its visibility is read.
        if(mSlideThumbnailGallery==null){
            mSlideThumbnailGallery = (SlideThumbnailGallery) mRootView.findViewById(R.id.include_SlideThumbnail);
        }
        if(mSlideThumbnailGallery.getVisibility()== View.VISIBLE) {
            if(mThumbListAdapter!=null){
                // Refreshing the adapter lets the visible thumbnails lay out again for the new
                // configuration.
                mThumbListAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu is adjusted right after inflation, before doPrepareOptionsMenu moves
        // items into the bottom sheet.
        inflater.inflate(R.menu.home_spotlight_menu, menu);
        //show or hide the search items depending on what the server supports
        checkVersionForSearchInMenu(menu);

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        if(mActivity==null){
            return;
        }
        ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> bottomSheetList = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Each visible item other than the media route, output device, advanced text search
            // and custom more items becomes a bottom sheet entry and is hidden from the action
            // bar, so it is reached only through the more action. For example, a visible refresh
            // item becomes a sheet entry while custom more stays on the bar.
            if (item.isVisible()&&(item.getItemId() != R.id.media_route_menu_item) && (item.getItemId() != R.id.action_select_output_device)
                    && (item.getItemId() != R.id.action_advance_text_search)&&(item.getItemId() != R.id.action_custom_more)) {
                QBU_BottomSheetDialogFragment.QBU_BottomSheetItem qbu_bottomSheetItem = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(), item.getIcon(), item);
                bottomSheetList.add(qbu_bottomSheetItem);
                if (item.getItemId() != R.id.action_custom_more)
                    item.setVisible(false);
            }
        }
        // A new sheet is built on every prepare, so it always matches the items hidden in this
        // pass.
        mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(bottomSheetList, mBottomSheetOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);
    }

    /**
     * The sheet hands back the original MenuItem as obj; the fragment tries it first and passes it
     * to the activity only when doOptionsItemSelected returns false.
     */
    private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {

        @Override
        public void onItemClickListener(int action, Drawable drawable, View bindView, int position, Object obj) {
            if (!doOptionsItemSelected((MenuItem) obj)) {
                mActivity.onOptionsItemSelected((MenuItem) obj);
            }
        }
    };

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        switch (item.getItemId())
        {
            case R.id.action_custom_more:
                // The sheet exists only after the menu has been prepared, and showing it needs a
                // fragment manager, hence both null checks.
                if((mBottomSheetDialogFragment!=null)&&(getFragmentManager()!=null)){
                    mBottomSheetDialogFragment.show(getFragmentManager(), "");
                }
                break;
            case R.id.action_refresh:
            {
                // Refresh takes the same path as enterRefreshEvent: a fresh page-1 random list
                // that replaces the current one.
                enterRefreshEvent.onClick(null);
            }
            break;
            default:
                selected = false;
                break;
        }
        return selected;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy()
	{
        super.onDestroy();
        //Stop the running operation task
        if (mOperationTask !=null)
        	mOperationTask.cancel(true);
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
        // Download-folder permission UI is adjusted for the new configuration by CommonResource.
        CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity, this, newConfig);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 102 is handled; the result goes to CommonResource, whose listener then
        // resumes any parked play.
        switch(requestCode){
            case 102:
                CommonResource.downloadFolderPermissionActivityResult(getContext(), getActivity(), new DownloadFolderPermissionListener(){
                    @Override
                    public void afterGetDownloadPermission(String selectedPath) {
                        // A null or empty path means no folder was chosen, so auto download is
                        // turned off, the same as in mChooseFolderCallback.
                        if(selectedPath == null || selectedPath.isEmpty()) {
                            CommonResource.resetAutoDownload(mActivity);
                        }
                        if(mPlayPermissionCallback!=null){
                            // Play continues with true whether or not a folder was chosen.
                            mPlayPermissionCallback.checkPermissionStatus(true);
                        }
                    }
                },requestCode,resultCode,data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFileInfoClick(View view, boolean zype1, int type2, QCL_AudioEntry selectedEntry, Drawable imageViewDrawable, QCL_Server server, QCL_Session curSession) {
    }

    /**
     * Shared by every request this fragment starts. It shows a progress dialog before the task
     * runs and routes the result by action code once it finishes.
     */
    private final OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback()
	{
        // Filled in through onShowDialog, so onCompleted can dismiss the exact dialog that was
        // shown.
        private Dialog mProgressDialog = null;
        private QBU_DialogBuilderBase.OnDialogInstCallback mOperationProgressCallback = new QBU_DialogBuilderBase.OnDialogInstCallback()
        {
            @Override
            public void onShowDialog(Dialog dialog) {
                mProgressDialog = dialog;
            }
        };
        @Override
        public void onPreparing()
        {
            QBU_DialogManagerV2.showColorfulProgressDialog(mActivity,mOperationProgressCallback);
        }

        @Override
        public void onCompleted(OperationTaskResult currentTaskResult)
        {
            // All work is skipped once the fragment is detached, because string lookups and
            // setFileList need the host.
            if (!isAdded())
                return;

            final int actionResult = currentTaskResult.getActionResult();

            // An action result of 0 is taken as success; any other value keeps or clears the
            // current list below.
            if (actionResult == 0)
            {
	            QCL_AudioListInfo currentListInfo = currentTaskResult.getAudioListInfo();
	            // Only random list results are stored for display; results of every other action
	            // code are played.
	            if (currentTaskResult.getActionCode() == OperationTaskDefineValue.ActionCode.GET_RANDOM_LIST)
	            {
	            	if (currentListInfo != null)
                    {
                        int currectPageMode = currentListInfo.getCurPage();
                        boolean isAppendDataMode;
                        // Appends only when a more-data request is pending and the server's page
                        // equals the requested one. For example, mCurrentPage 2 with a returned
                        // page 2 appends, while a returned page 1 replaces the list.
                        if( mGetMoreData == true && mCurrentPage == currectPageMode ) {
                            isAppendDataMode = true;
                        } else {
                            isAppendDataMode = false;
                        }

                        // The server's total count becomes mFileCount, independent of how many
                        // entries arrived on this page.
                        setFileList(currentListInfo.getAudioEntryList(),currentListInfo.getTotalCounts(),isAppendDataMode);
                    }
	            }
	            else
	            {
	            	// A non-empty list from a song, playlist, music or detail request starts
	            	// playback right away.
	            	if (currentListInfo != null && currentListInfo.getAudioEntryList().isEmpty() == false)
	            	{
                        playbackFileList(currentListInfo.getAudioEntryList());
	            	}
	            	else
                    {
                        // An empty music or random song result and an empty playlist result each
                        // toast a different message; an empty detail list shows nothing.
                        if(currentTaskResult.getActionCode() == OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST||currentTaskResult.getActionCode() == OperationTaskDefineValue.ActionCode.GET_RANDOM_SONG_LIST)
                        {
                            String errorMsg = mActivity.getString(R.string.noAll);
                            CommonResource.toastMessage(mActivity,errorMsg,Toast.LENGTH_LONG);
                        }
                        else if(currentTaskResult.getActionCode() == OperationTaskDefineValue.ActionCode.GET_RANDOM_PLAYLIST_SONGS)
                        {
                            String errorMsg = mActivity.getString(R.string.no_playlist_available);
                            CommonResource.toastMessage(mActivity,errorMsg,Toast.LENGTH_LONG);
                        }
                    }
	            }

	            
            }
			else
			{
                // On failure keep showing the list that is already loaded
                if(mFileList!=null&&(mFileList.size()>0)){
                    // Keeps the loaded list, falling back to its size when mFileCount is 0; for
                    // example, 20 entries with mFileCount 0 are kept with a count of 20.
                    setFileList(mFileList,(mFileCount!=0)?mFileCount:mFileList.size(),false);
                }else {
                    // With nothing loaded, the empty call switches the screen to the no-file
                    // notice.
                    setFileList(null, 0, false);
                }
			}
	        // Dismissed on both the success and failure paths once the result has been handled.
	        if (mProgressDialog!=null && mProgressDialog.isShowing()){
	        	mProgressDialog.dismiss();
	        }
        }

		@Override
		public void onCancelled() {
			// Cancellation closes the dialog through the dialog manager singleton instead of
			// through mProgressDialog.
			QBU_DialogMgr.getInstance().closeDialog();
		}
	};

    private void init()
    {
        // Set before the fetch starts, so a view recreation during the request takes the rebuild
        // path.
        mInit = true;
        initUI();
        doGetOperationTask(false);

    }

    private void initUI(){
        // All views are looked up from the current root, so this must run again after every view
        // recreation.
        mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        mSpotlightBottomBarPortraitLayout = mRootView.findViewById(R.id.spotlight_bottom_bar_portrait);
        mSpotlightBottomBarLandscapeLayout = mRootView.findViewById(R.id.spotlight_bottom_bar_landscape);
        mBackgroundImageView = (ImageView) mRootView.findViewById(R.id.bg_blur_img);
        mGridView = (QBU_FolderView) mRootView.findViewById(R.id.MediaCenterGridView);
        mSlideThumbnailGallery = (SlideThumbnailGallery) mRootView.findViewById(R.id.include_SlideThumbnail);
        // Phones get the thumbnail gallery and tablets the grid, with the column count chosen by
        // orientation.
        if(!QCL_AndroidDevice.isTablet(mActivity)) {
            mSlideThumbnailGallery.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        }else{
            mSlideThumbnailGallery.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            // View type 1 is the type that updateFileListLayout passes to addItem for every entry.
            mGridView.registerCustomViewType(1,0,R.layout.spotlight_grid_file_item, GridExtraDataHolder.class);
            mGridView.setOnItemClickListener(singleEvent);

            mGridView.setOnImageLoadingListener(new QBU_FolderViewListener.OnImageLoadingListener() {
                @Override
                public void onImageLoadingRequest(int position, ImageView imageView, Object obj) {
                    QCL_AudioEntry entry = (QCL_AudioEntry) obj;
                    // Each grid cell's image is loaded by CommonResource from the bound entry.
                    CommonResource.displayImage(mActivity, entry, imageView, false, 2);
                }
            });
            mGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity,(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)?true:false));
            mListViewLayout.setBackgroundColor(getResources().getColor(R.color.grid_mode_background_color));
        }
        // Repeats the visibility choice and attaches the gallery click listener, which is only
        // wired when the gallery is visible.
        showSingleSelectMode();
        initSpotlightBottomBar();
    }

    private void initSpotlightBottomBar(){
        // Only one bar is visible for the current orientation, but both get listeners, so either
        // one dispatches to spotlightButtonEvent.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSpotlightBottomBarPortraitLayout.setVisibility(View.VISIBLE);
            mSpotlightBottomBarLandscapeLayout.setVisibility(View.GONE);
        } else {
            mSpotlightBottomBarPortraitLayout.setVisibility(View.GONE);
            mSpotlightBottomBarLandscapeLayout.setVisibility(View.VISIBLE);
        }
        mSpotlightBottomBarPortraitLayout.findViewById(R.id.randomSong).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarPortraitLayout.findViewById(R.id.randomList).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarPortraitLayout.findViewById(R.id.myFavorite).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarPortraitLayout.findViewById(R.id.recentlyAdded).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarLandscapeLayout.findViewById(R.id.randomSong_landscape).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarLandscapeLayout.findViewById(R.id.randomList_landscape).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarLandscapeLayout.findViewById(R.id.myFavorite_landscape).setOnClickListener(spotlightButtonEvent);
        mSpotlightBottomBarLandscapeLayout.findViewById(R.id.recentlyAdded_landscape).setOnClickListener(spotlightButtonEvent);
    }

    private void doGetOperationTask(boolean isGetMoreData)
    {
        // Ignores the call while the previous task is still running, leaving mGetMoreData and
        // mCurrentPage untouched.
        if(mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        DebugLog.log("doGetOperationTask getMoreData = " + isGetMoreData);

        mGetMoreData = isGetMoreData;

        // A fresh load resets the page to 1 and a more-data load advances it; two more-data calls
        // after a fresh load leave mCurrentPage at 3, which onCompleted compares with the returned
        // page.
        if( mGetMoreData == false ) {
            mCurrentPage = 1;
        } else {
            mCurrentPage++;
        }
        // The initial list uses DEFAULT_RANDOM_LIST_SIZE (20), not mPageSize.
        doGetRandomListOperation(DEFAULT_RANDOM_LIST_SIZE);
    }

    private void doGetRandomListOperation(int pageSize){
        // Only the page size is sent; the result is the one action code that onCompleted stores
        // instead of playing.
        OperationTaskParam actionParam = new OperationTaskParam.Builder()
                .setPageSize(pageSize)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, actionParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_RANDOM_LIST);
    }
    private void doGetRandomSongListOperation(int pageSize){
        // The random song result is played when non-empty, or toasts a message when empty.
        OperationTaskParam actionParam = new OperationTaskParam.Builder()
                .setPageSize(pageSize)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, actionParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_RANDOM_SONG_LIST);
    }
    private void doGetRandomPlaylistSongsOperation(int pageSize){
        // The random playlist result is played when non-empty, or toasts its own message when
        // empty.
        OperationTaskParam actionParam = new OperationTaskParam.Builder()
                .setPageSize(pageSize)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, actionParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_RANDOM_PLAYLIST_SONGS);
    }
    private void doGetMyFavoriteSongsOperation(int pageSize){
        // Sends list type mode 7 with the current page; the result takes the music list branch of
        // onCompleted and is played.
        OperationTaskParam actionParam = new OperationTaskParam.Builder()
                .setListTypeMode(7)
                .setCurrentPage(mCurrentPage)
                .setPageSize(pageSize).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, actionParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST);
    }
    private void doGetRecentlyAddedSongsOperation(int pageSize){
        // Same as the favorite request except for list type mode 6.
        OperationTaskParam actionParam = new OperationTaskParam.Builder()
                .setListTypeMode(6)
                .setCurrentPage(mCurrentPage)
                .setPageSize(pageSize).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, actionParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST);
    }
    private void doGetMusicDetailListOperation(int listType, int currentPage, int pageSize) {

        // The link ID stays empty when no entry has been tapped; otherwise it comes from
        // mSpecificDetailFileItem.
        String linkId = "";
        if (mSpecificDetailFileItem != null) {
            linkId = mSpecificDetailFileItem.getLinkID();
        }
        OperationTaskParam actionParam = new OperationTaskParam.Builder()
                .setListTypeMode(listType)
                .setCurrentPage(currentPage)
                .setPageSize(pageSize)
                .setLinkID(linkId)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, actionParam, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_DETAIL_LIST);
    }

    private View.OnClickListener enterRefreshEvent = new View.OnClickListener()
	{
        @Override
		public void onClick(View v) {
			// Always a fresh load, so the result replaces the current list.
			doGetOperationTask(false);
		}
	};
    private void onItemClick(final int position)
	{
        // Rejects negative positions, positions past the list and an empty or null list.
        if (position < 0 || mFileList == null || mFileList.size() < 1 || position >= mFileList.size())
        	return;

        // The position is also checked against the visible adapter's count, so a position outside
        // that adapter is dropped.
        if(mGridView.getVisibility() == View.VISIBLE)
        {
            if(mGridView.getAdapter()!=null && position>=mGridView.getAdapter().getItemCount()){
                return;
            }
        }
        else
        {
            if(mThumbListAdapter!=null&& position>=mThumbListAdapter.getCount()){
                return;
            }
        }

        QCL_AudioEntry selectedEntry = mFileList.get(position);
        if(selectedEntry!=null){
            // A tap restarts paging and records the entry whose link ID the detail request sends.
            mCurrentPage = 1;
            mSpecificDetailFileItem = selectedEntry;
            int listType= 0;
            // File type "album" maps to list type 2, "artist" to 1 and anything else, including
            // null, to 0. For example, "Artist" (case ignored) requests list type 1 at page 1 with
            // mPageSize 100.
            String fileType = selectedEntry.getFileType();
            if(fileType != null) {
                if(fileType.equalsIgnoreCase("album") == true) {
                    listType = 2;
                } else if (fileType.equalsIgnoreCase("artist") == true) {
                    listType = 1;
                    doGetMusicDetailListOperation(listType,mCurrentPage, mPageSize);
                    return;
                }
            }
            doGetMusicDetailListOperation(listType,mCurrentPage, mPageSize);
        }
	}

    private AdapterView.OnItemClickListener slideSingleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The gallery's adapter position indexes mFileList directly.
            SpotlightFragment.this.onItemClick(position);
        }
    };

    private QBU_FolderViewListener.OnItemClickListener singleEvent = new QBU_FolderViewListener.OnItemClickListener() {
        @Override
        public int onItemClick(int action, Object bindObject) {
            // The folder view passes the clicked position as action; this listener always returns
            // 0.
            SpotlightFragment.this.onItemClick(action);

            return 0;
        }
    };

    private QBW_ChooseFolderWithPermission.IChooseFolderCallback mChooseFolderCallback = new QBW_ChooseFolderWithPermission.IChooseFolderCallback() {
        @Override
        public void onChooseFolderResult(String path, View.OnClickListener defaultBtnClick) {
            if(path == null || path.isEmpty()){ //if user select cancel in file picker dialog, then we should change the setting to not auto download.
                CommonResource.resetAutoDownload(mActivity);
            }
            // Resumes the play that was parked in checkPermissionStatusBeforePlay.
            if(mPlayPermissionCallback!=null){
                mPlayPermissionCallback.checkPermissionStatus(true);
            }
        }
    };
    
    private void playbackFileList(final ArrayList<QCL_AudioEntry> dataList)
	{
        // The list is converted to a now-playing list starting at index 0; the actual play waits
        // for the permission check.
        final ArrayList finalNowPlayingSongList=CommonResource.getFileListToNowPlaying(dataList,0);
        checkPermissionStatusBeforePlay(new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean isPermissionGranted) {
                mPlayerManager.playbackFileList(mActivity, finalNowPlayingSongList, 0,null,true);
            }
        });
        // The mini player is shown as soon as the list is non-empty, even if the permission
        // callback has not run yet.
        if(finalNowPlayingSongList!=null&&(finalNowPlayingSongList.size() > 0)) {
            mPlayerManager.setMiniPlayerVisibility(mActivity,View.VISIBLE);
        }
	}

    //if user don't have download folder permission, user have to select a download folder before he play a file and we force user have storage permission.
    private void checkPermissionStatusBeforePlay(PermissionCallback result){
        // With auto download on, storage permission is checked first. If it is granted but there
        // is no download folder, the play callback is parked and nothing plays yet; if it is
        // denied, auto download is reset and play continues.
        if (SystemConfig.AUTO_DOWNLOAD) {
            CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean isPermissionGranted) {
                    if(isPermissionGranted) {
                        if(!CommonResource.hasDownloadFolderPermission(SpotlightFragment.this, mActivity, mChooseFolderCallback)) {
                            mPlayPermissionCallback = result;
                            return;
                        }
                    }else {
                        CommonResource.resetAutoDownload(mActivity);
                    }
                    if(result!=null){
                        // Reports true even when storage permission was denied, because playback
                        // does not depend on it once auto download is off.
                        result.checkPermissionStatus(true);
                    }
                }
            });
        }else {
            //auto download is off, so no folder permission is needed to play
            result.checkPermissionStatus(true);
        }

    }


    private void showSingleSelectMode()
	{
		// Any failure in the lookups or visibility changes is logged and swallowed.
		try
		{
        	// The views are looked up lazily because this can run before the fields are set.
        	if (this.mGridView == null)
        	{
        		mGridView = (QBU_FolderView) mRootView.findViewById(R.id.MediaCenterGridView);
        	}

			if (this.mSlideThumbnailGallery == null)
			{
				mSlideThumbnailGallery = ((SlideThumbnailGallery) mRootView.findViewById(R.id.include_SlideThumbnail));
			}

            if(!QCL_AndroidDevice.isTablet(mActivity)){
                this.mGridView.setVisibility(View.GONE);

                this.mSlideThumbnailGallery.setVisibility(View.VISIBLE);
            }else{
                this.mGridView.setVisibility(View.VISIBLE);
                this.mSlideThumbnailGallery.setVisibility(View.GONE);
            }
        	
	        if(this.mGridView.getVisibility()==View.VISIBLE)
	        {
	        	this.mGridView.setLongClickable(false);
	        }
	        
	        if(this.mSlideThumbnailGallery.getVisibility()==View.VISIBLE)
	        {
				this.mSlideThumbnailGallery.setLongClickable(false);
				this.mSlideThumbnailGallery.setOnItemClickListener(this.slideSingleEvent);
	        }
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}
	}

    private void checkVersionForSearchInMenu(Menu menu){

        // Advanced text search is shown only when the music station API reports support for it.
        if(CommonResource.getMusicStationAPI().canAdvTextSearch() == true) {
            MenuItem advTextSearch = menu.findItem(R.id.action_advance_text_search);
            if (advTextSearch != null) {
                advTextSearch.setVisible(true);
            }
        }
        // When the version check for argument 12 does not return 1, advanced search is hidden and
        // plain search is shown instead.
        int canSearchSupport = CommonResource.checkAPPVersionSupport(getContext(),12);
        if(canSearchSupport!=1) {
            MenuItem advTextSearch = menu.findItem(R.id.action_advance_search);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            if(advTextSearch!=null) {
                advTextSearch.setVisible(false);
            }
            if(searchItem!=null){
                searchItem.setVisible(true);
            }
        }
    }

    private void setFileList(ArrayList<QCL_AudioEntry> dataList,int totalCount,boolean isAppendDataMode){
        // A detached fragment keeps its old list and count.
        if (!isAdded())
            return;
        mFileCount = totalCount;
    	// Append adds the page onto the existing list; otherwise the reference is replaced. For
    	// example, 20 held entries plus an appended page of 20 give 40 entries, while mFileCount
    	// takes the server total.
    	if (isAppendDataMode == true && mFileList != null)
        {
        	mFileList.addAll(dataList);
        }
        else 
        {
        	mFileList = dataList;
        }

        final Activity activity = mActivity;
        // View work runs only on the main thread; off it, only the fields change, and
        // updateFileListLayout likewise skips its work.
        if((Looper.myLooper() == Looper.getMainLooper())) {
            // Invalidating the menu runs doPrepareOptionsMenu again, which rebuilds the bottom
            // sheet.
            activity.invalidateOptionsMenu();
            mGridView.setLongClickable(false);

            // Whether the list or the notice is shown depends on the incoming dataList, not on the
            // merged mFileList.
            if(dataList != null && dataList.size() > 0)
            {
                initListView(); //Display Grid View or List View
            }
            else
            {
                initNoFileNoticeView();
            }
        }
        updateFileListLayout();
    }
    
    private void updateFileListLayout()
    {

        if (!isAdded())
            return;

        if((Looper.myLooper() == Looper.getMainLooper())&&(mFileList != null)) {
            // The grid is cleared and refilled with every entry as view type 1, and null titles
            // become empty strings.
            if (mGridView.getVisibility() == View.VISIBLE) {
                mGridView.dropItemList();
                for (int i = 0; i < mFileList.size(); i++) {
                    QCL_AudioEntry fileData = mFileList.get(i);
                    String folderTitle = fileData.getTitle();
                    if (folderTitle == null)
                        folderTitle = "";
                    mGridView.addItem(1, folderTitle, false, false, fileData, false);
                }
                mGridView.notifyDataSetChanged();
            }
            if (mSlideThumbnailGallery.getVisibility() == View.VISIBLE) {
                // The thumbnail adapter is created once and attached; after that it only receives
                // the new list and background view.
                if(mThumbListAdapter==null) {
                    mThumbListAdapter = new SpotlightThumbnailListAdapter(mActivity, mFileList, mBackgroundImageView);
                    mSlideThumbnailGallery.setAdapter(mActivity, mThumbListAdapter);
                    mSlideThumbnailGallery.setTextViewSlaveItemVisibility(View.VISIBLE);
                }else{
                    mThumbListAdapter.setMainLayoutBgImageView(mBackgroundImageView);
                    mThumbListAdapter.setArrayListData(mFileList);
                }
                // The gallery's title labels follow the adapter's selected position and are
                // updated only when that position falls inside the list.
                int selectedPosition = mThumbListAdapter.getItemSelectedPostion();
                if(mFileList!=null && selectedPosition >= 0 && selectedPosition < mFileList.size()){
                    QCL_AudioEntry fileData = mFileList.get(selectedPosition);
                    if(fileData!=null) {
                        mSlideThumbnailGallery.setMainItemName(fileData.getTitle());
                        mSlideThumbnailGallery.setSlaveItemName(fileData);
                    }
                }
            }
        }
    }

    private void refreshListAdapter(){
        // After a view recreation the fields may still point at the old views, so null ones are
        // looked up from the current root.
        if (this.mGridView == null)
        {
            mGridView = (QBU_FolderView) mRootView.findViewById(R.id.MediaCenterGridView);
        }

        if (this.mSlideThumbnailGallery == null)
        {
            mSlideThumbnailGallery = ((SlideThumbnailGallery) mRootView.findViewById(R.id.include_SlideThumbnail));
        }
        if(this.mSlideThumbnailGallery.getVisibility()==View.VISIBLE) {
            // Reattaches the existing thumbnail adapter to the newly inflated gallery so the kept
            // list is shown.
            mSlideThumbnailGallery.setAdapter(mActivity, mThumbListAdapter);
        }
    }

    protected void initListView()
	{
        if (!isAdded())
            return;
        if(mListViewLayout!=null) {
            mListViewLayout.setVisibility(View.VISIBLE);
        }
        if(mNoticeTextViewLayout!=null) {
            // INVISIBLE hides the notice while keeping its space in the layout.
            mNoticeTextViewLayout.setVisibility(View.INVISIBLE);
        }
	}
    
    private void initNoFileNoticeView()
    {
        if (!isAdded())
            return;
        // The layouts are looked up again from the current root before the notice text is set.
        mListViewLayout=(LinearLayout)mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout=(RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        TextView noSuchTypeofFileTextView=(TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        noSuchTypeofFileTextView.setText(R.string.no_files_in_this_folder);
        if(mListViewLayout!=null) {
            mListViewLayout.setVisibility(View.INVISIBLE);
        }
        if(mNoticeTextViewLayout!=null) {
            mNoticeTextViewLayout.setVisibility(View.VISIBLE);
        }
    }

    private final View.OnClickListener spotlightButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Portrait and landscape ids map to the same request, and every button uses mPageSize.
            switch (view.getId()){
                case R.id.randomList:
                case R.id.randomList_landscape:
                    doGetRandomPlaylistSongsOperation(mPageSize);
                    break;
                case R.id.randomSong:
                case R.id.randomSong_landscape:
                    doGetRandomSongListOperation(mPageSize);
                    break;
                case R.id.myFavorite:
                case R.id.myFavorite_landscape:
                    doGetMyFavoriteSongsOperation(mPageSize);
                    break;
                case R.id.recentlyAdded:
                case R.id.recentlyAdded_landscape:
                    doGetRecentlyAddedSongsOperation(mPageSize);
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * Grid cell holder that binds an entry's title and adjusts the image padding for tablets and
     * artist entries.
     */
    public static class GridExtraDataHolder extends com.qnapcomm.base.ui.widget.folderview.QBU_FolderView.FileHolder {
        private TextView mTitle;
        public GridExtraDataHolder(View view){
            super(view);
            mTitle = (TextView)view.findViewById(R.id.ItemTitle);
        }

        @Override
        public void extraDataBind(Object obj) {
            if(obj instanceof QCL_AudioEntry){
                String title = null;
                QCL_AudioEntry fileData = (QCL_AudioEntry)obj;
                // A null or empty title falls back to the entry name, and the result then goes
                // through StringUtil.cvtEmptyString.
                if (fileData.getTitle() == null || fileData.getTitle().equals(""))
                    title = fileData.getName();
                else
                    title = fileData.getTitle();
                title = StringUtil.cvtEmptyString(itemView.getContext(),title);
                if(mTitle!=null) {
                    mTitle.setText(title);
                }
                // Padding of the qbu_recycle_view_layout_space dimension is applied around the
                // image's parent on tablets or for artist entries.
                if(QCL_AndroidDevice.isTablet(itemView.getContext())||(fileData.getFileType().equals("artist"))) {
                    int dimension = (int) itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
                    ((View) mItemGraph.getParent()).setPadding(dimension, dimension, dimension, dimension);
                }
            }
        }

    }
}
