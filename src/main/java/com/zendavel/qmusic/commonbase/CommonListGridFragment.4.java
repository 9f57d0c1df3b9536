package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.folders.FolderInfo;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetViewHolder;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderViewListener;
import com.qnapcomm.base.ui.widget.recycleview.QBU_RecycleView;
import com.qnapcomm.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Abstract base for the list and grid pages. It moves visible options-menu items into a bottom
 * sheet, loads more items as the user scrolls, handles pick and drag-sort modes, and keeps a
 * folder path stack for back navigation.
 */
public abstract class CommonListGridFragment extends QBU_BaseFragment{
    protected QBU_FolderView mFileListGridView = null;
    protected QBU_HeaderGridListViewV2 mFileHeaderGridListView = null;

    protected QCL_Server mServer = null;

    protected QCL_AudioEntry mSpecificDetailFileItem = null;
    protected ActionMode mActionMode = null;
    /**
     * Page size for loading more items. The folder view's trigger position is half of this, so 250
     * gives position 125.
     */
    protected int mPageSize = 250;

    // 0: grid, 1: list
    protected static int mDisplayMode;


    protected Activity mActivity = null;
    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;

    protected int mDetailSelectedFileItemPosition = 0;
    protected QCL_AudioEntry mDetailSelectedFileItem = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    protected int mFileCount = 0;
    protected ArrayList<QCL_AudioEntry> mDownloadFileList = new ArrayList<>();

    @Override
    protected void doConfigurationChanged(Configuration configuration) {
        if(mFileListGridView != null) {
            // The column count depends on orientation, so it is recomputed on every configuration
            // change.
            mFileListGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity, configuration.orientation == Configuration.ORIENTATION_LANDSCAPE));
        }
        initSpecificDetailHeaderUI();
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        if(mActivity != null) {
            // While a drawer is open, every item is hidden. The method returns before the bottom
            // sheet is rebuilt, so the previous sheet stays in place.
            if( ((MainNavigationDrawerActivity)mActivity).isDrawersOpen()){
                (( MainNavigationDrawerActivity)mActivity).hideAllMenuItems(menu);
                return;
            }

            // In action mode, the menu is left untouched and no bottom sheet is built.
            if(mActionMode == null) {
                if(mFileListGridView != null && mFileListGridView.isInDragSortMode()){
                    (( MainNavigationDrawerActivity)mActivity).hideAllMenuItems(menu);
                    return;
                }

                boolean bFilesExist = (mFileList != null && mFileCount > 0);
                MenuItem menuItem;
                ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> menuItems = new ArrayList<>();

                for (int i = 0; i < menu.size(); i++) {
                    menuItem = menu.getItem(i);

                    switch (menuItem.getItemId()) {
                        case R.id.action_sorting:
                            // Sorting is offered only when there is more than one item to order.
                            menuItem.setVisible(mFileCount > 1);
                            break;
                        case R.id.action_edit:
                        case R.id.action_download:
                        case R.id.action_play_now:
                        case R.id.action_add_to_now_playing_playlist:
                            menuItem.setVisible(bFilesExist);
                            break;

                        case R.id.action_custom_order:
                            boolean bInDragSortMode = false;
                            if(mFileListGridView != null) {
                                bInDragSortMode = mFileListGridView.isInDragSortMode();
                            }
                            // Custom order is offered only in list mode, with more than one item,
                            // when not already dragging, and never for smart playlist details.
                            menuItem.setVisible(mFileCount > 1 &&
                                    !bInDragSortMode && mDisplayMode != 0 &&
                                    mFragmentPageCase != CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL);
                            break;

                        case R.id.action_view:
                            if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL) {
                                menuItem.setVisible(false);
                            } else {
                                menuItem.setVisible(bFilesExist);
                                // The icon shows the mode the user will switch to. List mode shows
                                // the grid icon.
                                menuItem.setIcon(mDisplayMode == 1 ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
                            }
                            break;

                        default:
                            break;
                    }

                    // Visible items move into the bottom sheet and are hidden from the action bar.
                    if(menuItem.isVisible() && menuItem.getItemId() != R.id.media_route_menu_item
                            && menuItem.getItemId() != R.id.action_select_output_device
                            && menuItem.getItemId() != R.id.action_advance_text_search
                            && menuItem.getItemId() != R.id.action_custom_more){
                        menuItems.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(menuItem.getTitle().toString(), menuItem.getIcon(), menuItem));
                        if (menuItem.getItemId() != R.id.action_custom_more) {
                            menuItem.setVisible(false);
                        }
                    }
                }
                // The sheet is rebuilt on every menu preparation, so it holds exactly the items
                // hidden above. action_custom_more then shows it.
                mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(menuItems, mBottomSheetOnItemClickListener, 0, BottomSheetDataHolder.class);
            }
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                enterRefreshEvent.onClick(null);
                return true;
            case R.id.action_view:
                // Toggles 0 and 1: (0+1)%2 is 1 and (1+1)%2 is 0.
                viewTypeChanged((mDisplayMode + 1) % 2);
                return true;
            case R.id.action_sorting:
                showMusicSortingOptionMenu();
                return true;
            case R.id.action_custom_order:
                enableDragDragMode(!mFileListGridView.isInDragSortMode());
                return true;
            case R.id.action_custom_more:
                if(mBottomSheetDialogFragment != null && (getFragmentManager() != null)){
                    mBottomSheetDialogFragment.show(getFragmentManager(), "");
                }
                return true;
            case R.id.action_add_to_now_playing_playlist:
                ArrayList<QCL_AudioEntry> selectedList = new ArrayList<>();
                selectedList = CommonResource.getFileListToNowPlaying(mFileList, 0);
                doAddToNowPlayingList(selectedList);
                return true;
            case R.id.action_edit:
                // Already in action mode, so the item is consumed without entering pick mode
                // again.
                if(mActionMode != null){
                    return true;
                }
                // Position -1 and a null view are passed because no item was long-pressed here.
                pickModeEvent.onItemLongClick(-1, null);
                return true;
            case R.id.action_share:
                doReShare(mSpecificDetailFileItem);
                return true;
            case R.id.action_download:
                doDownload(mFileList);
                return true;
            case R.id.action_play_now:
                doPlayingNow(CommonResource.getFileListToNowPlaying(mFileList,0), 0);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Fast scroll is hidden while dragging and restored when drag mode ends.
     */
    public void enableDragDragMode(boolean isInDragMode){
        if(mFileListGridView != null) {
            mFileListGridView.setInDragSortMode(isInDragMode);
            mFileListGridView.setHideFastScroll(isInDragMode);
        }
        updateActionbarIcon();
    }

    private Map<Integer, Boolean> mIsSelected = new HashMap<>();
    private int mSelectCount = 0;
    private boolean mInit = false;
    private boolean mGetMoreEncounterError = false;

    @Override
    public boolean processBackPressed(){
        if ( mActionMode != null ){
            mActionMode.finish();
            return true;
        }
        if(mFileListGridView != null && mFileListGridView.isInDragSortMode()){
            enableDragDragMode(false);
            return true;
        }

        if(mOperationTask != null) {
            mOperationTask.cancel(true);
            mOperationTask = null;
        }

        if ( mLinkedCurrentFolderPath.size() > 1 ) {
            mLinkedCurrentFolderPath.removeLast();
            // The info list can be shorter than the path list, so it is trimmed only when it is
            // longer. This keeps the two stacks the same depth.
            if ( mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size() ){
                mLinkedCurrentFolderInfoList.removeLast();
            }
            setFolderListResumeInfo();
        }else{
            return false;
        }

        return true;
    }

    /**
     * mInit is set first. initUI must run before initListener, which attaches listeners to the
     * views it creates.
     */
    private void init(){
        mInit = true;
        initUI();
        doGetOperationTask(false);

        if ( getActivity() instanceof FragmentCallback ){
             mFragmentCallback = (FragmentCallback) getActivity();
        }

        initListener();

        try {
            FileExtraDataHolder.class.getDeclaredConstructor(View.class );
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // Rebuilds the options menu, and with it the bottom sheet, once the fragment is set up.
        getActivity().supportInvalidateOptionsMenu();
    }



    private void initListener(){
        // Advanced text search results use the header grid list view. The plain
        // ADVANCED_TEXT_SEARCH case gets no listeners. Every other page uses the folder view.
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
            mFileHeaderGridListView.setOnHeaderClickListener(headerClickListener);
            mFileHeaderGridListView.setOnItemClickListener(recycleViewItemClickEvent);
            mFileHeaderGridListView.setOnImageLoadingListener(new QBU_RecycleView.OnImageLoadingListener() {
                @Override
                public void onImageLoadingRequest(int index, ImageView imageView, Object obj) {
                    QCL_AudioEntry fileInfo = (QCL_AudioEntry) obj;
                    CommonResource.displayImage(mActivity, fileInfo, imageView, false, 1);
                }
            });

            mFileHeaderGridListView.setOnItemInfoClickListener(new QBU_RecycleView.OnItemInfoClickListener() {
                @Override
                public void OnItemInfoClick(int position, View itemView, Object obj) {
                    mDetailSelectedFileItem = (QCL_AudioEntry) obj;
                    mDetailSelectedFileItemPosition = position;
                    if ( mFragmentCallback != null ) {
                        createDetailFragment(mServer, mDetailSelectedFileItem);
                    }
                }
            });
        } else if (mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH) {
            // When the view reaches the trigger position (125 for a page size of 250), the next
            // page is requested. This starts loading before the user hits the end of the list.
            mFileListGridView.setSpecifyPos(mPageSize / 2);
            mFileListGridView.setOnItemClickListener(singleEvent);

            // Radio, TuneIn and share-center pages have no long-press pick mode.
            if(mFragmentPageCase != CommonDefineValue.FragmentCase.TUNEIN
                && mFragmentPageCase != CommonDefineValue.FragmentCase.MY_FAVORITE_RADIO
                && mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_SEARCH_TUNEIN_RESULT
                && mFragmentPageCase != CommonDefineValue.FragmentCase.SHARE_CENTER_SPECIFIC_DETAIL)
                mFileListGridView.setOnItemLongClickListener(pickModeEvent);

            mFileListGridView.setOnImageLoadingListener(new QBU_FolderViewListener.OnImageLoadingListener() {
                @Override
                public void onImageLoadingRequest(int position, ImageView imageView, Object obj) {
                    QCL_AudioEntry fileInfo = (QCL_AudioEntry) obj;
                    CommonResource.displayImage(mActivity, fileInfo, imageView, false, mDisplayMode == 0 ? 2 : 1);
                }
            });

            mFileListGridView.setOnItemSelectListener(new QBU_FolderViewListener.OnItemSelectListener(){
                @Override
                public void onItemSelect(int position, boolean isChecked, Object object) {
                    QCL_AudioEntry fileInfo = (QCL_AudioEntry)object;
                    // Folders and TuneIn menu or link entries cannot be selected. A toast is
                    // shown, and neither the selection map nor the count changes.
                    if(fileInfo.getType().equals("folder") ||
                            fileInfo.getType().equals("tuneinmenu") ||
                            fileInfo.getType().equals("tuneinlink") ){

                        CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);

                    }else {
                        // Every position must already have an entry in mIsSelected, or the Boolean
                        // unboxes null and throws. The count changes only on a real state change,
                        // so repeated events with the same state do not count twice.
                        if (mIsSelected.get(position) && !isChecked) {
                            mSelectCount--;
                        } else if (!mIsSelected.get(position) && isChecked) {
                            mSelectCount++;
                        }

                        mIsSelected.put(position, isChecked);
                        selectCountChanged(mSelectCount);
                    }
                }
            });



            mFileListGridView.setOnDataSpecialPosReachedListener(new QBU_FolderViewListener.OnDataSpecialPosReachedListener() {
                @Override
                public void OnDataSpecialPosReached(int position) {
                    int dataSize = mFileList != null? mFileList.size() : 0;
                    // More items are fetched only when the total count is known, exceeds the
                    // number already loaded, and the last load-more did not fail. After a failure,
                    // paging stays off until a refresh clears the flag.
                    if ( mFileCount > 0 && mFileCount > dataSize && mGetMoreEncounterError != true) {
                        moreEvent.onClick(null);
                    }
                }
            });

            mFileListGridView.setOnDragDropListener(new QBU_FolderViewListener.OnDragDropListener(){
                @Override
                public void OnDragDropFinish() {
                    // The flag is set before the new order is saved, and each swap clears it
                    // again. A saved custom order replaces any sort, so the sort resets to
                    // DEFAULT/ASC.
                    mAfterDragDrop = true;
                    DebugLog.log("0324 doSetPlaylistSpecificDetailNewOrderOperation");
                    doSetPlaylistSpecificDetailNewOrderOperation(mSpecificDetailFileItem, mFileList);
                    mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
                    mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
                }

                @Override
                public void OnDragDropSwapIdx(int source, int target) {
                    // Adjacent swaps move the dragged item and keep the others in order. For
                    // example, [A,B,C,D] with source 0 and target 2 becomes [B,C,A,D].
                    if(source < target) {
                        for(int i = source; i < target; i = i + 1) {
                            Collections.swap(mFileList, i, i + 1);
                        }
                    } else {
                        for(int i = source; i > target; i = i - 1) {
                            Collections.swap(mFileList, i, i - 1);
                        }
                    }
                    // The selection map is keyed by position, so it is stale after a reorder and
                    // must be reset.
                    initSelectedMap(false);
                    mAfterDragDrop = false;
                }
            });

            mFileListGridView.setOnItemInfoClickListener(new QBU_FolderViewListener.OnItemInfoClickListener(){
                @Override
                public void OnItemInfoClick(int position, View itemView, Object obj) {
                    mDetailSelectedFileItem = (QCL_AudioEntry)obj;
                    mDetailSelectedFileItemPosition = position;
                    if ( mFragmentCallback != null ){
                        // Radio and share-link entries open a bottom sheet instead of a detail
                        // fragment. Neither opens without a fragment callback.
                        if(mDetailSelectedFileItem.getFileType().equals("radio") || mDetailSelectedFileItem.getFileType().equals("sharelink")){
                            showDetailBottomSheetDialog(mDetailSelectedFileItem);
                        }else{
                            createDetailFragment(mServer, mDetailSelectedFileItem);
                        }
                    }
                }
            });

            //The customized popup text and sorting label text by different music sorting type.
            mFileListGridView.setOnFastScrollPopupTextListener(new QBU_FolderViewListener.OnFastScrollPopupTextListener(){
                @Override
                public String OnPopupText(int position, Object itemData) {
                    QCL_AudioEntry musicFile = (QCL_AudioEntry)itemData;
                    return CommonResource.getFastScrollPopupText(musicFile, mSortType);
                }
            });

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode){
            case 102:
                CommonResource.downloadFolderPermissionActivityResult( getContext(), getActivity(), new DownloadFolderPermissionListener() {
                    @Override
                    public void afterGetDownloadPermission(String downloadFolderPath) {
                        // Action 0: permission was asked before playing music.
                        if (mAskDownloadPermissionAction == 0) {
                            if (downloadFolderPath == null || downloadFolderPath.isEmpty()) {
                                CommonResource.resetAutoDownload(mActivity);
                            }
                            if (mPlayPermissionCallback != null) {
                                mPlayPermissionCallback.checkPermissionStatus(true);
                            }
                        } else {
                            if (downloadFolderPath != null && !downloadFolderPath.isEmpty()) {
                                doDownload(mDownloadFileList);
                            }
                        }
                        // Resetting to -1 keeps a later result from repeating this action.
                        mAskDownloadPermissionAction = -1;
                    }
                }, requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity, this, newConfig);
    }


    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<>();
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<>();

    protected OperationAsyncTask mOperationTask = null;
    protected FragmentCallback mFragmentCallback = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;



    private int mAskDownloadPermissionAction = -1;
    private PermissionCallback mPlayPermissionCallback = null;

    protected boolean mAfterDragDrop = false;

    public static class BottomSheetDataHolder extends QBU_BottomSheetViewHolder{

        public BottomSheetDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public BottomSheetDataHolder createNewHolder(View itemView) {
            return new BottomSheetDataHolder(itemView);
        }

        @Override
        public void extraDataBind(Object object) {
            super.extraDataBind(object);
            // Holders are recycled, so the separator is set explicitly in every branch. Only the
            // advanced-search item shows it, with a 5 dp top margin.
            getActionIconImageView().setVisibility(View.GONE);
            if ( object instanceof MenuItem) {
                if (((MenuItem) object).getItemId() == R.id.action_advance_search) {
                    getSeparateLineTextView().setVisibility(View.VISIBLE);
                    CommonResource.setMargins(getSeparateLineTextView(),-1, CommonResource.convertDpToPx(5, itemView.getContext()), -1, -1);
                } else {
                    getSeparateLineTextView().setVisibility(View.GONE);
                }
            }else{
                getSeparateLineTextView().setVisibility(View.GONE);
            }
        }
    }

    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A refresh clears the load-more error flag so paging can resume.
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            setAdapterViewSelection(-1, -1);
        }
    };
}
