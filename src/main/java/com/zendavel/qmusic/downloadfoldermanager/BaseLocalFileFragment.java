/*
 * Shows the audio files and groups found in the local download folder as a list or grid, and
 * drives multi-select actions on them: play, queue, add to playlist, delete, rename and manual
 * reordering. A subclass supplies the data loader, menus, sort options and item-click handling.
 * `updateMediaList` starts an `UpdateMediaListTask`, which calls `loadDataInBackground` off the UI
 * thread and passes the result to `setFileList`. `setFileList` then rebuilds the folder view rows
 * from `mFileList`. Selection state is kept in `mIsSelected` and `mSelectCount`, keyed by row
 * position, and is valid only while `mFileList` is unchanged. The options menu and the action-mode
 * menu both move most visible items into a bottom sheet that opens from the `action_custom_more`
 * item.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.search.LocalSearchFragment;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderViewListener;
import com.qnapcomm.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.qnapcomm.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.sdcard.QCL_File;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for the local download-folder screens. The hosting activity must implement
 * `FragmentCallback`, which `onAttach` enforces, and it is also cast to `QBU_Toolbar` and
 * `AppCompatActivity` when action mode starts or ends. Subclasses fill in the abstract hooks and
 * may set `mFragmentPageCase`, `isSupportDragDrop` and the external sort fields to change menus,
 * sorting and preference keys.
 */
public abstract class BaseLocalFileFragment extends QBU_BaseFragment {

    /**
     * Key in the "filelist_manager_preferences" file that stores the last display mode. The same
     * key is read in `onCreate` and `updateViewType`, and written in `viewTypeChanged`, so every
     * screen using this base shares one list-or-grid choice.
     */
    protected static final String PREFERENCE_DISPLAY_MODE = "is_list_view_in_folder_view";
    protected Activity mActivity = null;
    protected FragmentCallback mFragmentCallback = null;
    protected AudioPlayerManager mPlayerManager = null;
    protected DownloadedAudioDatabaseManager mAudioFileManager = null;
    protected ActionMode mActionMode = null;
    protected View mRootView = null;
    protected QBU_FolderView mFileListGridView = null;

    protected LinearLayout mListViewLayout = null;
    protected RelativeLayout mNoFileLayout = null;

    protected TextView mFileNumberTV = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    /**
     * Row position to selected flag. It is filled with false for every row of `mFileList` by
     * `initSelectedMap`, and is read by position in `loadMultiSelectedList`,
     * `onSelectAllButtonClcik` and `updateFileListGridViewDate`, so positions must match the
     * current `mFileList` order.
     */
    protected Map<Integer, Boolean> mIsSelected = new HashMap<>();
    /**
     * Display mode shared with the folder view. Mode 0 pairs with the grid layout and grid
     * background, and mode 1 with the list layout. The view action toggles it with `(mode + 1) %
     * 2`, so 0 becomes 1 and 1 becomes 0.
     */
    protected int mDisplayMode = 0;
    protected String mDownloadFolderPath = null;
    /**
     * Entry whose info button was tapped last, with its position on the next line. Rename and the
     * group-delete path of `doDeleteGroupList` act on this entry rather than on the action-mode
     * selection, so it must be set before either runs.
     */
    protected QCL_AudioEntry mDetailSelectedFileItem = null;
    protected int mDetailSelectedFileItemPosition = 0;
    /**
     * Only one load runs at a time: `updateMediaList` cancels this task before replacing it, and
     * `deinit` and `processBackPressed` cancel and clear it.
     */
    protected UpdateMediaListTask mUpdateMediaListTask = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    /**
     * Files waiting to be deleted once download-folder permission is granted; `onActivityResult`
     * passes them to the delete dialog or to `doDeleteGroupList`.
     */
    protected ArrayList<QCL_AudioEntry> mDeleteFileList = new ArrayList<>();
    protected int mBtnId = -1;
    /**
     * A non-null keyword marks the fragment as a search result page: the action bar title and
     * subtitle return null, and the empty view shows the no-results text instead of the
     * empty-folder text.
     */
    protected String mSearchKeyword = null;
    protected LocalSearchFragment.Callback mSearchCallback = null;
    /**
     * External sort type and direction; the type is mapped by `convertExtSortType` for fast-scroll
     * labels when the page case is `EXTERNAL_SONG`.
     */
    protected int mExtSortType = 0;
    protected int mExtSortDirection = 0;
    /**
     * Rebuilt on every menu preparation, in both normal and action mode, so it always holds the
     * overflow items of the menu that was prepared last; `action_custom_more` shows it.
     */
    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
    /**
     * Set on the first `init` so the one-time menu refresh there is not repeated when the view is
     * rebuilt.
     */
    private boolean mInit = false;
    /**
     * Number of rows currently flagged true in `mIsSelected`. It controls the action-mode title
     * and whether the selection actions are visible.
     */
    private int mSelectCount = 0;
    /**
     * Pending action to resume after the download-folder permission flow. 1 means a multi-select
     * delete was postponed; -1 means nothing is pending. The chooser callback and
     * `onActivityResult` reset it.
     */
    private int mAskDownloadPermissionAction = -1;
    /**
     * Selection captured when a delete had to wait for folder permission, replayed into
     * `showDeleteFileDialog` after `onActivityResult` succeeds.
     */
    private ArrayList<QCL_AudioEntry> mSelGroupList = new ArrayList<>();
    private ArrayList<QCL_AudioEntry> mSelFileList = new ArrayList<>();
    /**
     * When true, sorting is not saved to preferences, the sort type is forced to DEFAULT/ASC on
     * load, and the custom order action can appear in mode 1.
     */
    public boolean isSupportDragDrop = false;


    /**
     * Handles taps in the normal-mode bottom sheet by sending the wrapped `MenuItem` through the
     * same `doOptionsItemSelected` path as a toolbar tap.
     */
    private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
        @Override
        public void onItemClickListener(int position, Drawable drawable, View view, int menuId, Object object) {
            MenuItem menu = (MenuItem) object;
            if (!doOptionsItemSelected(menu)) {
                //fall back to the activity's option item handling
                mActivity.onOptionsItemSelected(menu);
            }
        }
    };

    /**
     * Any result from the folder chooser clears the pending permission action, so a later
     * `onActivityResult` does not replay an old delete.
     */
    private QBW_ChooseFolderWithPermission.IChooseFolderCallback mChooseFolderCallback = new QBW_ChooseFolderWithPermission.IChooseFolderCallback() {
        @Override
        public void onChooseFolderResult(String downloadFolderUri, View.OnClickListener customListener) {
            mAskDownloadPermissionAction = -1;
        }
    };

    /**
     * Loads artwork for a row from a copy of the bound entry. The last argument is 2 when the view
     * is in mode 0 and 1 otherwise.
     */
    protected QBU_FolderViewListener.OnImageLoadingListener mImageLoadingEvent = new QBU_FolderViewListener.OnImageLoadingListener() {
        @Override
        public void onImageLoadingRequest(int type, ImageView imageView, Object object) {
            QCL_AudioEntry qCLAudioEntry = (QCL_AudioEntry) object;
            CommonResource.displayImage(mActivity, new QCL_AudioEntry(qCLAudioEntry), imageView, false, mFileListGridView.getCurrentViewMode() == 0 ? 2 : 1);
        }
    };

    /**
     * Ignores clicks whose position is outside either the adapter or `mFileList`, which can differ
     * while a reload is in flight. Valid rows go to the subclass's `onSingleItemClicked`. The
     * return value is always 0.
     */
    private QBU_FolderViewListener.OnItemClickListener mItemClickEvent = new QBU_FolderViewListener.OnItemClickListener() {
        @Override
        public int onItemClick(int viewtype, Object object) {
            if (viewtype < 0
                    || mFileListGridView.getAdapter() == null
                    || viewtype >= mFileListGridView.getAdapter().getItemCount()
                    || mFileList == null
                    || mFileList.size() < 1
                    || viewtype >= mFileList.size()) {
                return 0;
            }
            final QCL_AudioEntry item = mFileList.get(viewtype);
            if (item == null) {
                return 0;
            }
            onSingleItemClicked(item, viewtype);
            return 0;
        }
    };
    /**
     * Enters multi-select mode, and is also reused by the Edit action with position -1 and a null
     * entry. Long-pressing a folder or button row does nothing. Otherwise the selection is reset,
     * the pressed row (if any) is marked, and action mode starts with the toolbar hidden.
     */
    private QBU_FolderViewListener.OnItemLongClickListener mItemLongClickEvent = new QBU_FolderViewListener.OnItemLongClickListener() {

        @Override
        public void onItemLongClick(int viewtype, Object object) {
            // Reset before anything else so a new action mode always starts from an all-false map
            // with a count of 0.
            initSelectedMap();
            QCL_AudioEntry qCLAudioEntry = (QCL_AudioEntry) object;
            if (qCLAudioEntry != null) {
                String fileType = qCLAudioEntry.getFileType();
                if (fileType.equals("folder") || fileType.equals("button")) {
                    return;
                }
            }
            // Position -1 comes from the Edit action; it starts action mode with nothing selected,
            // so the count stays 0 and the selection actions stay hidden.
            if (viewtype >= 0) {
                mIsSelected.put(viewtype, true);
                mSelectCount++;
            }
            // `mActionMode` is still null at this point, so `selectCountChanged` returns without
            // storing or showing the count.
            selectCountChanged(mSelectCount);

            mFileListGridView.setActionMode(true);
            mFileListGridView.enableTouchDrag(true);
            // The returned mode is kept so `onDestroyActionMode` can tell the current mode from a
            // stale one and `finishActionMode` can close it.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            ((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.GONE);
        }
    };

    /**
     * Keeps `mSelectCount` in step with checkbox changes. Folder rows are refused with a toast and
     * stay unselected.
     */
    private QBU_FolderViewListener.OnItemSelectListener mItemSelectEvent = new QBU_FolderViewListener.OnItemSelectListener() {
        @Override
        public void onItemSelect(int viewType, boolean selected, Object object) {
            QCL_AudioEntry qCLAudioEntry = (QCL_AudioEntry) object;
            if (qCLAudioEntry.getType().equals("folder")) {
                CommonResource.toastMessage(mActivity, mActivity.getString(R.string.cannot_select_folder), 0);
                return;
            }
            // The count moves only on a real change. For example, a row already true that receives
            // `selected=true` leaves the count as it is; a row going from true to false decrements
            // it.
            if (mIsSelected.get(viewType) && !selected) {
                mSelectCount--;
            } else if (!mIsSelected.get(viewType) && selected) {
                mSelectCount++;
            }
            mIsSelected.put(viewType, selected);
            selectCountChanged(mSelectCount);

        }
    };

    /**
     * item detail clicked event listener.
     */
    private QBU_FolderViewListener.OnItemInfoClickListener mItemInfoClickEvent = new QBU_FolderViewListener.OnItemInfoClickListener() {
        // Remembers the entry and its position for later rename or delete, then asks the host to
        // show the detail page that the subclass builds.
        @Override
        public void OnItemInfoClick(int position, View view, Object object) {
            if (mFragmentCallback != null) {
                mDetailSelectedFileItem = (QCL_AudioEntry) object;
                mDetailSelectedFileItemPosition = position;
                DetailFragment detailFragment = createDetailFragment(mDetailSelectedFileItem);
                mFragmentCallback.onDetailClicked(detailFragment);
            }
        }
    };

    /**
     * Callback for the multi-select action bar. Its menu comes from `getActionModeMenuId()`, its
     * taps go to `onActionModeItemClicked`, and on destruction it restores selection, drag state
     * and the toolbar.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Taps in the action-mode bottom sheet are routed to the same handler as action-bar taps,
        // using the current `mActionMode`.
        private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetActionModeOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
            @Override
            public void onItemClickListener(int position, Drawable drawable, View view, int menuId, Object object) {
                MenuItem menu = (MenuItem) object;
                onActionItemClicked(mActionMode, menu);
            }
        };

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(getActionModeMenuId(), menu);
            return true;
        }

        // Runs on every `invalidate()`, including each `selectCountChanged` call. The selection
        // actions show only when at least one row is selected, then the overflow sheet is rebuilt.
        // For example, with visible items [A, B, more, C], A stays in the bar, B and C move into
        // the sheet, and `action_custom_more` is never moved.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> mListData = new ArrayList<>();
            int itemCount = 0;
            for (int idx = 0; idx < menu.size(); idx++) {
                MenuItem menuItem = menu.getItem(idx);
                switch (menuItem.getItemId()) {
                    case R.id.action_add_to_now_playing_list:
                    case R.id.action_add_to_playlist:
                    case R.id.action_custom_more:
                    case R.id.action_delete:
                    case R.id.action_playing_now:
                    case R.id.action_remove_from_the_playlist:
                        menuItem.setVisible(mSelectCount > 0);
                        break;
                    default:
                        break;
                }
                //every visible item after the first one moves into the bottom sheet
                if (++itemCount >= 2 && menuItem.isVisible() && menuItem.getItemId() != R.id.action_custom_more) {
                    mListData.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(menuItem.getTitle().toString(), menuItem.getIcon(), menuItem));
                    if (menuItem.getItemId() != R.id.action_custom_more) {
                        menuItem.setVisible(false);
                    }
                }
            }
            // Replaced on each preparation so the sheet lists exactly the items hidden by this
            // pass.
            mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(mListData, mBottomSheetActionModeOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return onActionModeItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ignores destruction of a mode that is no longer current, so an older mode cannot
            // clear the state of a newer one.
            if (mActionMode != mode) {
                return;
            }
            initSelectedMap();
            mFileListGridView.setActionMode(false);
            mFileListGridView.enableTouchDrag(false);
            mActionMode = null;
            ((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.VISIBLE);
            // Rebuilds the normal options menu that was suppressed while action mode was active.
            mActivity.invalidateOptionsMenu();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement `FragmentCallback`, because detail pages and refreshes after
        // delete go through it; otherwise the fragment fails fast at attach.
        try {
            mFragmentCallback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `mActivity` must be assigned before the preference reads and before
        // `initSortTypeDirection`, which all use it.
        mActivity = getActivity();
        SharedPreferences setting = mActivity.getSharedPreferences("filelist_manager_preferences", Activity.MODE_PRIVATE);
        mDisplayMode = setting.getInt(PREFERENCE_DISPLAY_MODE, 0);
        mPlayerManager = AudioPlayerManager.initialize(mActivity, null);
        mAudioFileManager = new DownloadedAudioDatabaseManager(mActivity.getApplicationContext());
        // Loads the saved sort for the current page case; `isSupportDragDrop` and
        // `mFragmentPageCase` must already hold their final values here.
        initSortTypeDirection();

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mPlayerManager != null) {
                ArrayList<QCL_AudioEntry> nowPlayingList = mPlayerManager.getNowPlayingList();
                // Hides the mini player when nothing is queued, for example after all queued songs
                // were deleted from this folder.
                if (nowPlayingList == null || nowPlayingList.size() <= 0) {
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.GONE);
                }
            }
            //Refresh menu
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }, 150);
        } catch (NullPointerException e) {
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_base_local_file;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        initUI();
        initListener();
        if (!mInit) {
            mInit = true;
            try {
                FileListManagerFragment.FileExtraDataHolder.class.getDeclaredConstructor(View.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            getActivity().invalidateOptionsMenu();
        }
        updateMediaList(false);
        return false;
    }

    @Override
    protected void deinit() {
        finishActionMode();
        if (mUpdateMediaListTask != null) {
            mUpdateMediaListTask.cancel(true);
        }
        mUpdateMediaListTask = null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        // Search result pages return null so the search screen's own bar title is not replaced.
        if (mSearchKeyword != null) {
            return null;
        }
        return mActivity.getString(R.string.qbu_download_folder);
    }

    @Override
    public String getActionBarSubtitleString() {
        if (mSearchKeyword != null) {
            return null;
        }
        return "";
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        if (mFileListGridView != null) {
            // Column count is re-read from resources because it can differ per orientation or
            // screen size.
            mFileListGridView.setColumnCount(getResources().getInteger(R.integer.qbu_folder_view_grid_span_count));
        }
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filelist_manager_menu, menu);
    }

    /**
     * Whether Edit (multi-select) is offered for a list of listCount rows.
     */
    protected boolean canEdit(int listCount) {
        // Subclasses can override this; by default Edit is offered as soon as one row exists.
        return listCount > 0;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // While action mode is active, the action-mode menu owns the bar, so the normal menu is
        // left untouched.
        if (mActivity == null || mActionMode != null) {
            return;
        }
        // Drag-sort mode hides every item so that only dragging and back (see
        // `processBackPressed`) remain available.
        if (mFileListGridView != null && mFileListGridView.isInDragSortMode()) {
            if (menu != null && menu.size() > 0) {
                for (int idx = 0; idx < menu.size(); idx++) {
                    MenuItem menuItem = menu.getItem(idx);
                    menuItem.setVisible(false);
                }
            }
            return;
        }

        // `existingMusicFile` gates the view toggle and every item without its own case, so an
        // empty folder shows almost nothing.
        int fileListSize = mFileList == null ? 0 : mFileList.size();
        boolean existingMusicFile = fileListSize > 0 && mFileList != null;
        ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> mListData = new ArrayList<>();
        MenuItem rearrangeSongAction = null;
        MenuItem sortSongAction = null;
        for (int idx = 0; idx < menu.size(); idx++) {
            MenuItem menuItem = menu.getItem(idx);
            switch (menuItem.getItemId()) {
                case R.id.action_custom_order:
                    rearrangeSongAction = menuItem;
                    // Custom order needs drag support, mode 1 (list) and at least two rows; for
                    // example, one row in list mode keeps it hidden.
                    if (isSupportDragDrop && mDisplayMode != 0) {
                        rearrangeSongAction.setVisible(fileListSize > 1);
                    } else {
                        rearrangeSongAction.setVisible(false);
                    }
                    break;
                case R.id.action_refresh:
                    break;
                case R.id.action_sorting:
                    sortSongAction = menuItem;
                    sortSongAction.setVisible(fileListSize > 1);
                    break;
                case R.id.action_view:
                    menuItem.setVisible(existingMusicFile);
                    menuItem.setIcon(mDisplayMode == 1 ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
                    break;
                case R.id.action_edit:
                    menuItem.setVisible(canEdit(fileListSize));
                    break;
                default:
                    menuItem.setVisible(existingMusicFile);
                    break;
            }
            // Every visible item except media route, output device, search and the more button
            // moves into the bottom sheet and is hidden from the bar. This leaves only those four
            // on the toolbar, with the rest reached through `action_custom_more`.
            if (menuItem.isVisible() && menuItem.getItemId() != R.id.media_route_menu_item && menuItem.getItemId() != R.id.action_select_output_device && menuItem.getItemId() != R.id.action_search && menuItem.getItemId() != R.id.action_custom_more) {
                mListData.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(menuItem.getTitle().toString(), menuItem.getIcon(), menuItem));
                if (menuItem.getItemId() != R.id.action_custom_more) {
                    menuItem.setVisible(false);
                }
            }
        }
        // Built after the loop so the sheet holds exactly the items hidden in this pass.
        mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(mListData, mBottomSheetOnItemClickListener, 0, CommonListGridFragment.BottomSheetDataHolder.class);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Always returns true, so every item, including ids not listed here, counts as handled and
        // the bottom sheet listener never falls back to the activity.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                //Check the storage permission first
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean granted) {
                        // The list reloads with a progress dialog whether or not the storage
                        // permission was granted.
                        updateMediaList(true);
                    }
                });
                break;
            case R.id.action_edit:
                if (mActionMode == null) {
                    // Reuses the long-click path with position -1 to enter action mode with no row
                    // selected.
                    mItemLongClickEvent.onItemLongClick(-1, null);
                }
                break;
            case R.id.action_view:
                // Toggles between the two modes and saves the choice, for example 1 becomes 0.
                int displayMode = (mDisplayMode + 1) % 2;
                viewTypeChanged(displayMode);
                break;
            case R.id.action_search:
                if (mActivity instanceof DownloadFolderManagerActivity) {
                    LocalSearchFragment searchFragment = new LocalSearchFragment();
                    ((DownloadFolderManagerActivity) mActivity).addFragmentToMainContainer(searchFragment, true);
                }
                break;
            case R.id.action_sorting:
                showSortingOptionMenu();
                break;
            case R.id.action_custom_order:
                // Toggles drag-sort mode; the menu refresh inside hides all actions while
                // dragging.
                enableDragDragMode(!mFileListGridView.isInDragSortMode());
                break;
            case R.id.action_custom_more:
                if (mBottomSheetDialogFragment != null && getFragmentManager() != null) {
                    mBottomSheetDialogFragment.show(getFragmentManager(),"");
                }
            default:
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 102:
                // Result of the download-folder permission request. When a folder URI comes back,
                // the postponed action is replayed: a pending multi-select delete (action 1)
                // first, otherwise a choice by page case and `mBtnId`. The pending action is
                // cleared afterwards in every case, including a null or empty URI.
                CommonResource.downloadFolderPermissionActivityResult(getContext(), getActivity(), new DownloadFolderPermissionListener() {
                    @Override
                    public void afterGetDownloadPermission(String donwloadFolderUri) {
                        if (donwloadFolderUri != null && !donwloadFolderUri.isEmpty()) {
                            if (mAskDownloadPermissionAction == 1) {
                                // Replays the selection stored when the delete was postponed in
                                // `onActionModeItemClicked`.
                                showDeleteFileDialog(mSelGroupList, mSelFileList);
                            } else {
                                switch (mFragmentPageCase) {
                                    case LOCAL_SONG:
                                    case EXTERNAL_SONG:
                                        switch (mBtnId) {
                                            case 8:
                                                showDeleteFileDialog(mDeleteFileList);
                                                break;
                                            case 7:
                                                showRenameFileDialog(true);
                                                break;
                                        }
                                        break;
                                    case LOCAL_GENRE:
                                    case LOCAL_ARTIST:
                                    case LOCAL_ALBUM:
                                        switch (mBtnId) {
                                            case 8:
                                                // Group pages delete the pending files under the
                                                // group entry from the detail selection, via
                                                // `doDeleteGroupList`.
                                                doDeleteGroupList(mDeleteFileList);
                                                break;
                                        }
                                        break;
                                }
                            }
                        }
                        mAskDownloadPermissionAction = -1;
                    }
                }, requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Switches drag-sort mode on or off. The fast scroller is hidden while dragging, and the menu
     * refresh makes `doPrepareOptionsMenu` hide or restore the actions.
     */
    public void enableDragDragMode(boolean enableDrag) {
        try {
            if (mFileListGridView != null) {
                mFileListGridView.setInDragSortMode(enableDrag);
                mFileListGridView.setHideFastScroll(enableDrag);
            }
            mActivity.invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean processBackPressed() {
        //Drag Mode BackPressed
        if (mFileListGridView != null && mFileListGridView.isInDragSortMode()){
            enableDragDragMode(false);
            return true;
        }

        // Otherwise any running load is cancelled, and false lets the host continue with normal
        // back handling.
        if (mUpdateMediaListTask != null) {
            mUpdateMediaListTask.cancel(true);
            mUpdateMediaListTask = null;
        }
        return false;
    }

    /**
     * Syncs with the shared display-mode preference, for example after another screen changed it,
     * and redraws only when the stored mode differs from the current one.
     */
    public void updateViewType() {
        if (null != mActivity) {
            SharedPreferences setting = mActivity.getSharedPreferences("filelist_manager_preferences", Activity.MODE_PRIVATE);
            int displayMode = setting.getInt(PREFERENCE_DISPLAY_MODE, 0);

            if (displayMode != mDisplayMode) {
                viewTypeChanged(displayMode);
            }
        }
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public void setSearchKeyword(String searchKeyword) {
        mSearchKeyword = searchKeyword;
    }

    public void setSearchCallback(LocalSearchFragment.Callback callback) {
        mSearchCallback = callback;
    }

    /**
     * Always starts a fresh load of the current download path. An earlier task is cancelled first,
     * so only the newest result reaches `setFileList`.
     */
    public void updateMediaList(boolean enableProgress) {
        if (mUpdateMediaListTask != null) {
            mUpdateMediaListTask.cancel(true);
        }
        String downloadPath = FileListManagerUtil.getDownloadPath(mActivity);
        mUpdateMediaListTask = new UpdateMediaListTask(downloadPath);
        mUpdateMediaListTask.enableLoadingDialog(enableProgress);
        mUpdateMediaListTask.execute();
    }

    /**
     * Saves the mode synchronously with `commit()` before redrawing, so `updateViewType` on
     * another screen reads the new value.
     */
    protected void viewTypeChanged(int mode) {
        mDisplayMode = mode;
        SharedPreferences settings = mActivity.getSharedPreferences("filelist_manager_preferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putInt(PREFERENCE_DISPLAY_MODE, mDisplayMode);
        prefsEditor.commit();
        displayFilesByViewType(mDisplayMode);
    }

    /**
     * Applies the mode to the folder view, picks the matching background (grid color for mode 0),
     * and refreshes the menu so the view icon and custom order visibility follow the mode.
     */
    protected void displayFilesByViewType(int displayMode) {
        mFileListGridView.setDisPlayMode(displayMode);
        if (mRootView != null) {
            if (displayMode == 0) {
                mRootView.setBackgroundColor(getResources().getColor(R.color.grid_mode_background_color));
            } else {
                mRootView.setBackgroundColor(getResources().getColor(R.color.general_background_color));
            }
        }
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Rebuilds all rows from `mFileList`, which `setFileList` has just assigned. Folders are added
     * with view type 0 and buttons with type 1, neither selectable. Other entries are added as
     * selectable type 1 rows with a display name from `StringUtil.cvtEmptyString` and their
     * current flag from `mIsSelected`, so a selection survives a redraw.
     */
    protected void updateFileListGridViewDate(ArrayList<QCL_AudioEntry> fileList) {
        if (fileList == null) return;
        mFileListGridView.dropItemList();
        for (int i = 0; i < mFileList.size(); i++) {
            QCL_AudioEntry file = mFileList.get(i);
            switch (file.getType()) {
                case "folder":
                    mFileListGridView.addItem(0, file.getName(), false, false, file);
                    break;
                case "button":
                    mFileListGridView.addItem(1, file.getName(), false, false, file);
                    break;
                default:
                    String titleName = file.getName();
                    titleName = StringUtil.cvtEmptyString(mActivity, titleName, mFragmentPageCase);
                    mFileListGridView.addItem(1, titleName, true, true, file, mIsSelected != null && mIsSelected.containsKey(i) ? mIsSelected.get(i) : false);
                    break;
            }
        }
        mFileListGridView.notifyDataSetChanged();
    }

    /**
     * Shown when playback is refused because the player is not in output mode 0 or 4.
     */
    protected void actionInhibitToastMessage() {
        String message = String.format(mActivity.getString(R.string.music_files_in_the_download_foler_cannot_be_played_using_multizone));
        CommonResource.toastMessage(mActivity, message, 0);
    }

    /**
     * Handles action-bar and bottom-sheet taps in multi-select mode. The selection is read into
     * local lists at the moment the action runs, not before; the play, queue and delete actions
     * read it only after the storage permission check reports granted. It returns false only for
     * ids it does not handle.
     */
    protected boolean onActionModeItemClicked(final ActionMode mode, MenuItem item) {
        final ArrayList<QCL_AudioEntry> selGroupList = new ArrayList<>();
        final ArrayList<QCL_AudioEntry> selFileList = new ArrayList<>();
        switch (item.getItemId()) {
            case R.id.action_add_to_playlist:
                loadMultiSelectedList(selGroupList, selFileList);
                openChoicePlaylistFragment(selFileList);
                break;
            case R.id.action_playing_now:
                //Check the storage permission first
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean granted) {
                        if (granted) {
                            loadMultiSelectedList(selGroupList, selFileList);
                            doPlayAudioList(selFileList);
                        }
                    }
                });
                break;
            case R.id.action_add_to_now_playing_list:
                //Check the storage permission first
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean granted) {
                        if (granted) {
                            loadMultiSelectedList(selGroupList, selFileList);
                            doAddToNowPlaying(selFileList);
                        }
                    }
                });
                break;
            case R.id.action_delete:
                //Check the storage permission first
                CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean granted) {
                        if (granted) {
                            loadMultiSelectedList(selGroupList, selFileList);
                            // Delete needs download-folder permission as well. Without it, the
                            // selection is stored with pending action 1 so `onActivityResult` can
                            // reopen the delete dialog after the user grants access.
                            if (CommonResource.hasDownloadFolderPermission(BaseLocalFileFragment.this, mActivity, mChooseFolderCallback)) {
                                showDeleteFileDialog(selGroupList, selFileList);
                            } else {
                                mAskDownloadPermissionAction = 1;
                                mSelGroupList = selGroupList;
                                mSelFileList = selFileList;
                                return;
                            }
                        }
                    }
                });
                break;
            case R.id.action_select_all:
                onSelectAllButtonClcik();
                break;
            case R.id.action_custom_more:
                if (mBottomSheetDialogFragment != null && getFragmentManager() != null) {
                    mBottomSheetDialogFragment.show(getFragmentManager(),"");
                }
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns a new list of copied entries, so changes made by the player do not affect the rows
     * shown here.
     */
    protected ArrayList<QCL_AudioEntry> createNowPlayingList(ArrayList<QCL_AudioEntry> allSelectedFiles) {
        ArrayList<QCL_AudioEntry> nowPlayingList = new ArrayList<QCL_AudioEntry>();
        for (int i = 0; i < allSelectedFiles.size(); i++) {
            QCL_AudioEntry file = new QCL_AudioEntry(allSelectedFiles.get(i));
            nowPlayingList.add(file);
        }
        return nowPlayingList;
    }

    protected void doPlayAudioList(ArrayList<QCL_AudioEntry> list) {
        if (list == null || list.isEmpty()) return;
        // Only output modes 0 and 4 may play these files; in any other mode a toast is shown and
        // action mode stays open.
        if (mPlayerManager.getOutputMode() == 0 || mPlayerManager.getOutputMode() == 4) {
            mPlayerManager.playbackFileList(mActivity, list, 0, null, true);
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            finishActionMode();
        } else {
            actionInhibitToastMessage();
        }
    }

    protected void doAddToNowPlaying(ArrayList<QCL_AudioEntry> list) {
        if (list == null || list.isEmpty()) return;
        if (mPlayerManager.getOutputMode() == 0 || mPlayerManager.getOutputMode() == 4) {
            mPlayerManager.addToNowPlayingList(mActivity, list, null, true);
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            finishActionMode();
        } else {
            actionInhibitToastMessage();
        }
    }

    protected void doDeleteGroupList(ArrayList<QCL_AudioEntry> selectedList) {
        // Treats the detail-selected entry as the single group, so the confirmation message names
        // that group's title rather than a file.
        ArrayList<QCL_AudioEntry> groupList = new ArrayList<QCL_AudioEntry>();
        groupList.add(mDetailSelectedFileItem);
        showDeleteFileDialog(groupList, selectedList);
    }

    /**
     * Runs on the `AsyncTask` worker thread and must not touch views. It returns the entries for
     * `path`, or null or an empty list, which both show the empty view.
     */
    protected abstract ArrayList<QCL_AudioEntry> loadDataInBackground(String path);

    protected abstract int getSortingTypeNamesId();

    protected abstract int getSortingTypeValuesId();

    protected abstract void onSingleItemClicked(QCL_AudioEntry item, int position);

    protected abstract int getActionModeMenuId();

    protected abstract DetailFragment createDetailFragment(QCL_AudioEntry qclAudioEntry);

    protected abstract QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType();

    /**
     * Called after a drag ends, once every entry's order has been renumbered, to persist the new
     * order.
     */
    protected abstract boolean changeSongOrderInBackground();

    /**
     * Opens the sorting dialog using the subclass's name and value arrays, preselecting the
     * current type and direction as ints. The original values are captured as finals so
     * `sortingTypeChanged` can tell whether anything changed.
     */
    protected void showSortingOptionMenu() {
        String[] types = mActivity.getResources().getStringArray(getSortingTypeNamesId());
        int[] ids = mActivity.getResources().getIntArray(getSortingTypeValuesId());
        if (types == null || ids == null) return;
        final int defaultSortDirection = SortValueConverter.cvtSortDirectionToInt(mSortDirection);
        final int defaultSortType = SortValueConverter.cvtMusicSortingTypeToInt(mSortType, mFragmentPageCase);

        QBU_DialogManagerV2.showSortingDialog(mActivity, types, defaultSortType, defaultSortDirection, new QBU_SortingDialogOnClickListener() {
            @Override
            public void onDirectionButtonClick(String what, int newSortType, int newSortDirection) {
                sortingTypeChanged(defaultSortType, defaultSortDirection, newSortType, newSortDirection);
            }
        },!isSupportDragDrop);
    }

    /**
     * Applies a new sort chosen in the dialog and does nothing when both values are unchanged. For
     * example, an old (0, 0) and a new (0, 1) flips the direction only. The choice is saved per
     * page case under keys built from the case's string form, unless drag-drop is supported.
     */
    protected void sortingTypeChanged(int oldSortingType, int oldSortingDirection, int newSortintType, int newSortintDirection) {
        if (oldSortingType == newSortintType && oldSortingDirection == newSortintDirection) {
            return;
        }
        mSortType = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, newSortintType, mFragmentPageCase);
        mSortDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(newSortintDirection);

        if (!isSupportDragDrop) {
            SharedPreferences settings = mActivity.getSharedPreferences("qmusic_preferences", Activity.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.putInt("SortTypePref-fragment-case:" + mFragmentPageCase, newSortintType);
            prefsEditor.putInt("SortOrderPref-fragment-case:" + mFragmentPageCase, newSortintDirection);
            prefsEditor.commit();
        }

        // The reload runs asynchronously with a progress dialog, while the current rows are
        // redrawn right away from the existing `mFileList` in the meantime.
        if (mFileList != null) {
            updateMediaList(true);
            updateFileListGridViewDate(mFileList);
        }
    }

    /**
     * Adds each row flagged true to `fileList`, in list order. The loop stops at the shorter of
     * the map and `mFileList`, so a map left from an older list cannot index past the end.
     */
    protected void loadMultiSelectedList(ArrayList<QCL_AudioEntry> groupList, ArrayList<QCL_AudioEntry> fileList) {
        Map<Integer, Boolean> isSelected = mIsSelected;
        for (int i = 0; i < isSelected.size() && i < mFileList.size(); i++)
            if (isSelected.get(i)) {
                fileList.add(mFileList.get(i));
            }
    }

    /**
     * Finds the views, applies the saved display mode and registers the list and grid row holders.
     * It then checks the download folder and shows a toast when the availability check returns 1
     * or 3 (no storage, with the app label) or 4 (folder missing).
     */
    private void initUI() {
        mFileListGridView = (QBU_FolderView) mRootView.findViewById(R.id.folderview_media_list);
        mFileListGridView.setColumnCount(getResources().getInteger(R.integer.qbu_folder_view_grid_span_count));
        mFileListGridView.setFastScrollMode(true, 0);
        mFileNumberTV = (TextView) mRootView.findViewById(R.id.tv_file_number);
        mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.layout_media_list);
        mNoFileLayout = (RelativeLayout) mRootView.findViewById(R.id.layout_no_file);

        viewTypeChanged(mDisplayMode);
        mFileListGridView.registerCustomViewType(1, 1, R.layout.common_list_file_item, FileExtraDataHolder.class);
        mFileListGridView.registerCustomViewType(1, 0, R.layout.common_grid_file_item, GridFileExtraDataHolder.class);
        mDownloadFolderPath = FileListManagerUtil.getDownloadPath(mActivity);
        // A trailing slash is removed before the emptiness check, for example "a/b/" becomes
        // "a/b"; a path that is empty after trimming skips the storage check.
        String showPath = new String(mDownloadFolderPath);
        if (showPath.length() > 0 && showPath.charAt(showPath.length() - 1) == '/') {
            showPath = showPath.substring(0, showPath.length() - 1);
        }
        if (TextUtils.isEmpty(showPath)) {
            return;
        }
        int reason = FileListManagerUtil.checkDownloadFolderAvailableSize(getContext(), 0L);
        int res = getContext().getApplicationInfo().labelRes;
        String appName = getContext().getString(res);
        if (reason == 1 || reason == 3) {
            CommonResource.toastMessage(getContext(), getContext().getString(R.string.no_available_storage, appName), 0);
        } else if (reason == 4) {
            CommonResource.toastMessage(getContext(), getContext().getString(R.string.folder_does_not_exist), 0);
        }
    }

    private void initListener() {
        mFileListGridView.setOnItemClickListener(mItemClickEvent);
        mFileListGridView.setOnItemLongClickListener(mItemLongClickEvent);
        mFileListGridView.setOnImageLoadingListener(mImageLoadingEvent);
        mFileListGridView.setOnItemSelectListener(mItemSelectEvent);
        mFileListGridView.setOnItemInfoClickListener(mItemInfoClickEvent);

        // Keeps `mFileList` in the same order as the rows while the user drags, then saves that
        // order when the drag ends.
        mFileListGridView.setOnDragDropListener(new QBU_FolderViewListener.OnDragDropListener() {
            @Override
            public void OnDragDropFinish() {
                // Renumbers every entry to its new index as a string ("0", "1", …) before
                // persisting.
                if (mFileList != null) {
                    int i = 0;
                    for (QCL_AudioEntry audioEntry:mFileList) {
                        audioEntry.setOrder(Integer.toString(i++));

                    }
                }

                changeSongOrderInBackground();

                // After a manual reorder the list no longer follows a named sort, so the in-memory
                // sort returns to DEFAULT/ASC.
                mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
                mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
            }

            @Override
            public void OnDragDropSwapIdx(int src, int dest) {
                // Moves one entry with adjacent swaps. For example, src 1 and dest 4 swaps (1,2),
                // (2,3) and (3,4), so the item lands at 4 and entries 2 to 4 shift up by one.
                if (src < dest){
                    for (int i = src;i < dest;i ++){
                        Collections.swap(mFileList, i, i+1);
                    }
                }else {
                    for (int i = src;i > dest;i --){
                        Collections.swap(mFileList, i, i -1);
                    }
                }

            }
        });

        mFileListGridView.setOnFastScrollPopupTextListener(new QBU_FolderViewListener.OnFastScrollPopupTextListener() {
            @Override
            public String OnPopupText(int selectItem, Object listItem) {
                // The fast-scroll letter follows the active sort; external song pages use their
                // own mapped sort type.
                return CommonResource.getFastScrollPopupText((QCL_AudioEntry) listItem, mFragmentPageCase.equals(CommonDefineValue.FragmentCase.EXTERNAL_SONG) ? convertExtSortType() : mSortType);
            }
        });
    }

    /**
     * Marks every current row unselected and resets the count. When `mFileList` is null, the map
     * stays empty and the method returns early.
     */
    private void initSelectedMap() {
        mIsSelected.clear();
        if (mFileList == null) return;
        for (int i = 0; i < mFileList.size(); i++) {
            mIsSelected.put(i, false);
        }
        mSelectCount = 0;
    }

    /**
     * Maps the external sort int to a sort type: 0 is FILE_NAME, 3 is FILE_TYPE, and any other
     * value is TITLE.
     */
    private QtsMusicStationDefineValue.MusicSortingType convertExtSortType() {
        switch (mExtSortType) {
            case 0:
                return QtsMusicStationDefineValue.MusicSortingType.FILE_NAME;
            case 3:
                return QtsMusicStationDefineValue.MusicSortingType.FILE_TYPE;
            default:
                return QtsMusicStationDefineValue.MusicSortingType.TITLE;
        }
    }

    /**
     * Reads the saved sort for this page case, falling back to the subclass default type (clamped
     * to 0 if it has no int form) and ascending order. Drag-drop pages then override the result
     * with DEFAULT/ASC so the custom order is shown.
     */
    protected void initSortTypeDirection() {
        SharedPreferences setting = mActivity.getSharedPreferences("qmusic_preferences", Activity.MODE_PRIVATE);

        int sortOrderIntValue = SortValueConverter.cvtSortDirectionToInt(QtsMusicStationDefineValue.SortingDirection.ASC);
        int sortTypeIntValue = SortValueConverter.cvtMusicSortingTypeToInt(getDefaultSortingType(), mFragmentPageCase);
        if (sortTypeIntValue < 0) {
            sortTypeIntValue = 0;
        }
        sortOrderIntValue = setting.getInt("SortOrderPref-fragment-case:" + mFragmentPageCase, sortOrderIntValue);
        sortTypeIntValue = setting.getInt("SortTypePref-fragment-case:" + mFragmentPageCase, sortTypeIntValue);

        mSortDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(sortOrderIntValue);
        mSortType = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, sortTypeIntValue, mFragmentPageCase);
        if (isSupportDragDrop) {
            mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
            mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
        }
    }

    /**
     * Stores the new list and, when it is non-empty, updates the item count, shows the list and
     * redraws the rows. A null or empty list only replaces the field; the empty view is shown by
     * the caller.
     */
    protected void setFileList(ArrayList<QCL_AudioEntry> fileList) {
        mFileList = fileList;
        DebugLog.log("fileList.size() :" + (fileList == null ? 0 : fileList.size()));
        if (fileList != null && fileList.size() > 0) {
            // Button rows are not counted. For example, 5 entries including one button show "4"
            // followed by the items text.
            int fileNumber = fileList.size();
            for (QCL_AudioEntry item : fileList) {
                if (item.getType().equals("button")) {
                    fileNumber--;
                }
            }
            String number = fileNumber + mActivity.getString(R.string.items);
            mFileNumberTV.setText(number);
            mFileNumberTV.setPadding(0, 10, 0, 0);

            if (mFileList == null || mFileList.size() <= 0) {
                showNoFileView();
            } else {
                showListView();
                // Selection is reset only outside action mode; during action mode the existing
                // flags are kept for the reloaded positions.
                if (mActionMode == null) {
                    initSelectedMap();
                }
            }
            DebugLog.log("files: " + number);
            updateFileListGridViewDate(fileList);
        }
    }

    protected void showNoFileView() {
        DebugLog.log("show no file notice");
        TextView noFileNotice = (TextView) mRootView.findViewById(R.id.tv_no_file);
        noFileNotice.setText(mSearchKeyword != null ? R.string.no_results_found : R.string.no_files_in_this_folder);
        if (mListViewLayout != null) {
            mListViewLayout.setVisibility(View.INVISIBLE);
        }
        if (mNoFileLayout != null) {
            mNoFileLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void showDeleteFileDialog(ArrayList<QCL_AudioEntry> deleteList) {
        showDeleteFileDialog(null, deleteList);
    }

    /**
     * Asks for confirmation before deleting `deleteList`, and does nothing if that list is null or
     * empty. With no groups, the message names the single file or gives the file count; with
     * groups, it names the single group's title or gives the group count. Confirming starts the
     * delete task and closes action mode.
     */
    protected void showDeleteFileDialog(final ArrayList<QCL_AudioEntry> selGroupList, final ArrayList<QCL_AudioEntry> deleteList) {
        if (deleteList == null || deleteList.isEmpty()) return;
        String title = mActivity.getString(R.string.delete);
        String message = "";
        if (selGroupList == null || selGroupList.isEmpty()) {
            if (deleteList.size() == 1) {
                message = mActivity.getString(R.string.really_delete, StringUtil.cvtEmptyString(mActivity, deleteList.get(0).getName()));
            } else {
                message = mActivity.getString(R.string.really_delete_multiselect, deleteList.size());
            }
        } else {
            if (selGroupList.size() == 1) {
                message = mActivity.getString(R.string.really_delete, StringUtil.cvtEmptyString(mActivity, selGroupList.get(0).getTitle()));
            } else {
                message = mActivity.getString(R.string.really_delete_multiselect, selGroupList.size());
            }
        }
        QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert,
                true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMultiFile(deleteList);

                        finishActionMode();
                    }
                }, null, null, true, true);

    }

    /**
     * Renames the detail-selected file keeping its extension. The text box starts with the name
     * minus its suffix, for example "song.mp3" with extension "mp3" shows "song". When
     * `existInDownloadStationDB` is true, the stored record is renamed after the file.
     */
    protected void showRenameFileDialog(boolean existInDownloadStationDB) {
        String title = mActivity.getString(R.string.rename);

        final EditText fileNameEt = new EditText(mActivity);
        fileNameEt.setHint(R.string.title);
        fileNameEt.setHintTextColor(getResources().getColor(R.color.color_text_secondary_effect));
        fileNameEt.setInputType(1);
        fileNameEt.setImeOptions(6);
        fileNameEt.setTextColor(getResources().getColor(R.color.general_text_color));
        CommonResource.setCursorColor(fileNameEt, mActivity.getResources().getColor(R.color.general_text_color));
        fileNameEt.getBackground().setColorFilter(getResources().getColor(R.color.general_text_color), PorterDuff.Mode.SRC_ATOP);
        String fileSuffix = "." + mDetailSelectedFileItem.getExtention();
        String entryName = mDetailSelectedFileItem.getName();

        String fileName = entryName.substring(0, entryName.length() - fileSuffix.length());
        if (fileName != null) {
            fileNameEt.setText(fileName);
            fileNameEt.setSelection(fileName.length());
        }

        try {
            QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                    .setTitle(title)
                    .setCustomView(fileNameEt)
                    .setCancelable(false)
                    .setPositiveBtnStringResId(R.string.ok)
                    .setPositiveBtnClickListener(null)
                    .setNegativeBtnStringResId(R.string.cancel)
                    .setShowPositiveBtn(true)
                    .setShowNegativeBtn(true)
                    .showAndGetDialog(new QBU_DialogBuilderBase.OnDialogInstCallback() {
                        @Override
                        public void onShowDialog(Dialog dialog) {
                            final Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                            // Replacing the button's own listener stops the dialog from closing
                            // automatically on OK, so an empty name, a name clash or a failed
                            // rename leaves it open with a toast.
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String newFileName = fileNameEt.getText().toString();
                                    if (newFileName.isEmpty()) {
                                        String mdg = mActivity.getString(R.string.filename_can_not_be_empty);
                                        CommonResource.toastMessage(mActivity, mdg, 1);
                                    } else {
                                        String oldFileName = mDetailSelectedFileItem.getName();
                                        String fileSuffix = "." + mDetailSelectedFileItem.getExtention();
                                        newFileName = newFileName + fileSuffix;
                                        // An unchanged name just closes the dialog without
                                        // touching the disk.
                                        if (oldFileName.equals(newFileName)) {
                                            dialog.dismiss();
                                        } else {
                                            String filePath = mDetailSelectedFileItem.getPath();

                                            QCL_File newFile = FileListManagerUtil.getFile(v.getContext(), filePath, newFileName);
                                            if(newFile != null && newFile.exists()) {
                                                String mdg = mActivity.getString(R.string.str_file_exists);
                                                CommonResource.toastMessage(mActivity, mdg, 1);
                                            }else {
                                                QCL_File oldFile = new QCL_File(mActivity.getApplicationContext(), filePath, mDetailSelectedFileItem.getName());
                                                // The disk rename happens first; the database is
                                                // updated only after it succeeds, and both must
                                                // succeed before the list reloads and the dialog
                                                // closes.
                                                boolean result = oldFile.exists() && oldFile.renameTo(newFile);
                                                boolean updateDB = true;
                                                if (result && existInDownloadStationDB) {
                                                    updateDB = mAudioFileManager.renameAudioFile(filePath, oldFileName, newFileName);
                                                }
                                                if (result && updateDB) {
                                                    updateMediaList(false);
                                                    dialog.dismiss();
                                                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_rename_successful), 0);
                                                } else {
                                                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.error_renaming_file), 0);
                                                }
                                            }
                                        }
                                    }
                                }
                            });

                            // The keyboard is requested 200 ms later, after the dialog window has
                            // been shown.
                            fileNameEt.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    inputMethodManager.showSoftInput(fileNameEt, 0);
                                }
                            }, 200);

                            // Pressing Done on the keyboard runs the same checks as tapping OK.
                            fileNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        if (positiveButton != null) {
                                            positiveButton.performClick();
                                        }
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Deletion runs on a background task; a null or empty list starts nothing.
     */
    protected void deleteMultiFile(ArrayList<QCL_AudioEntry> deleteList) {
        if (deleteList != null && deleteList.size() > 0) {
            new DeleteFileTask(deleteList).execute();
        }
    }

    /**
     * Opens the playlist chooser with the selected files when hosted by
     * `DownloadFolderManagerActivity`; action mode closes afterwards in either case, but not when
     * the list is empty.
     */
    protected void openChoicePlaylistFragment(ArrayList<QCL_AudioEntry> saveList) {
        if (saveList == null || saveList.isEmpty()) return;
        if (mActivity instanceof DownloadFolderManagerActivity) {
            ChoiceLocalPlaylistFragmnet choicePlaylistFragmnet = new ChoiceLocalPlaylistFragmnet();
            choicePlaylistFragmnet.setSaveList(saveList);

            ((DownloadFolderManagerActivity) mActivity).addFragmentToMainContainer(choicePlaylistFragmnet, true);
        }
        finishActionMode();
    }

    private void showListView() {
        DebugLog.log("show listview");
        if (mListViewLayout != null) {
            mListViewLayout.setVisibility(View.VISIBLE);
        }
        if (mNoFileLayout != null) {
            mNoFileLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Loads entries for one path off the UI thread and applies them on the UI thread, with an
     * optional progress dialog that is closed on both normal completion and cancellation.
     */
    private class UpdateMediaListTask extends AsyncTask<String, Integer, ArrayList<QCL_AudioEntry>> {
        public static final int SUCCESS = 0;
        private String path;
        private boolean isShowLoadingDialog = false;

        private ArrayList<QCL_AudioEntry> taskFileList = null;

        public UpdateMediaListTask(String p) {
            this.path = p;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isShowLoadingDialog) {
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
            }
        }

        @Override
        protected ArrayList<QCL_AudioEntry> doInBackground(String... strings) {
            taskFileList = loadDataInBackground(path);
            return taskFileList;
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_AudioEntry> aVoid) {
            super.onPostExecute(aVoid);
            // A cancelled load leaves the current list and menu as they are. Otherwise the result
            // is applied, the search tab title gets its count (0 for an empty result), and the
            // menu is refreshed unless action mode is open.
            if (!isCancelled()) {
                setFileList(aVoid);
                int tabTitleCount = 0;
                if (aVoid == null || aVoid.isEmpty()) {
                    showNoFileView();
                } else {
                    tabTitleCount = aVoid.size();
                }
                if (mSearchCallback != null) {
                    mSearchCallback.updateTabTitle(mFragmentPageCase, tabTitleCount);
                }
                if (mActionMode == null) {
                    mActivity.invalidateOptionsMenu();
                }
            }
            if (isShowLoadingDialog) {
                QBU_DialogMgr.getInstance().closeDialog();
            }
        }

        @Override
        protected void onCancelled(ArrayList<QCL_AudioEntry> qclAudioEntries) {
            super.onCancelled(qclAudioEntries);
            if (isShowLoadingDialog) {
                QBU_DialogMgr.getInstance().closeDialog();
            }
        }

        public void enableLoadingDialog(boolean enable) {
            isShowLoadingDialog = enable;
        }
    }

    /**
     * Deletes each listed file on a worker thread, then removes the successfully deleted entries
     * from the database and playlists. The result code is the error from the last failing file, or
     * `SUCCESS` when none failed.
     */
    private class DeleteFileTask extends AsyncTask<Void, Void, Integer> {
        private final int SUCCESS = 0;
        private final int ERR_DELETING_FOLDER = 1;
        private final int ERR_DELETING_CHILD_FILE = 2;
        private final int ERR_DELETING_FILE = 3;
        private QCL_File errorFile;
        private ArrayList<QCL_AudioEntry> deleteList;

        public DeleteFileTask(ArrayList<QCL_AudioEntry> deleteList) {
            this.deleteList = deleteList;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int res = SUCCESS;
            if (deleteList != null) {
                ArrayList<QCL_AudioEntry> dbList = new ArrayList<>();
                for (QCL_AudioEntry item : deleteList) {
                    QCL_File file = FileListManagerUtil.getFile(mActivity.getApplicationContext(), item.getPath(), item.getName());
                    // Every entry, deleted or not, is marked with transfer status 11 and reported
                    // to the download status manager as cancelled.
                    int deleteRes = deleteFile(file);
                    if(deleteRes == SUCCESS) {
                        dbList.add(item);
                    } else {
                        res = deleteRes;
                    }
                    item.setTransferStatus(11);
                    TaskResult taskResult = new TaskResult();
                    taskResult.setError(TaskResult.ReturnCode.CANCELED);
                    DownloadStatusManager.getInstance().onDownloadStatusUpdated(null, taskResult, item);
                }
                // Only entries whose file was removed are dropped from the songs table and
                // playlist items.
                if (!dbList.isEmpty() && mAudioFileManager != null) {
                    mAudioFileManager.deleteSongByIds(dbList);
                    mAudioFileManager.removePlaylistItemsByIds(dbList);
                }

            } else {
                res = ERR_DELETING_FILE;
            }
            return res;
        }

        /**
         * A null file counts as success. A failed delete records the file for the error message
         * and reports file or folder depending on whether it is still a regular file; any
         * exception is reported as a file error.
         */
        private int deleteFile(QCL_File file) {
            try {
                if (file != null && !file.delete()) {
                    errorFile = file;
                    if (file.isFile()) {
                        return ERR_DELETING_FILE;
                    } else {
                        return ERR_DELETING_FOLDER;
                    }
                }
                return SUCCESS;
            } catch (Exception e) {
                DebugLog.log(e.toString());
                return ERR_DELETING_FILE;
            }
        }

        @Override
        protected void onPreExecute() {
            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.deleting_files), 0);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            switch (integer) {
                case SUCCESS:
                    // On success the external song page reloads itself, while other pages ask the
                    // host to refresh the visible fragment. The deleted entries are then removed
                    // from the now-playing list.
                    if (BaseLocalFileFragment.this instanceof ExternalSongFragment) {
                        updateMediaList(true);
                    } else if (mFragmentCallback != null) {
                        mFragmentCallback.refreshVisiableFrament();
                    }
                    refreshNowPlayingList(deleteList);
                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.deleteDone), 0);
                    break;
                case ERR_DELETING_FOLDER:
                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.error_deleting_folder, errorFile.getAbsolutePath()), 1);
                    break;
                case ERR_DELETING_CHILD_FILE:
                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.error_deleting_child_file, errorFile.getAbsolutePath()), 0);
                    break;
                case ERR_DELETING_FILE:
                    CommonResource.toastMessage(mActivity, mActivity.getString(R.string.error_deleting_file), 1);
                    break;
            }
        }

    }

    /**
     * Stores the count and shows it as the action-mode title (no title at 0), then invalidates the
     * menu so the selection actions follow the count. Outside action mode it does nothing, not
     * even storing the count.
     */
    private void selectCountChanged(int selCount) {
        if (mActionMode == null) return;
        mSelectCount = selCount;
        mActionMode.setTitle(selCount <= 0 ? null : String.valueOf(selCount));
        mActionMode.invalidate();
    }

    /**
     * Toggles select-all. If every selectable row (not a folder or button) is already selected,
     * all flags are cleared and the count stays 0; otherwise every selectable row is set and
     * counted. For example, 3 files and 1 folder with 2 files selected leads to 3 selected and a
     * count of 3.
     */
    private void onSelectAllButtonClcik() {
        if (mFileList == null || mFileList.size() <= 0) return;
        final int fileCount = mFileList.size();
        boolean isSelectedAll = true;
        mSelectCount = 0;
        for (int i = 0; i < fileCount; i++) {
            QCL_AudioEntry file = mFileList.get(i);
            if (!mIsSelected.get(i) && !file.getType().equals("folder") && !file.getType().equals("button")) {
                isSelectedAll = false;
            }
        }

        if (isSelectedAll) {
            mFileListGridView.selectAll(false);

            for (int i = 0; i < fileCount; i++) {
                mIsSelected.put(i, false);
            }
        } else {
            mFileListGridView.selectAll(true);
            for (int i = 0; i < fileCount; i++) {
                QCL_AudioEntry entry = mFileList.get(i);
                String fileType = entry.getFileType();
                if(fileType.equals("folder") || fileType.equals("button")) {
                    continue;
                }
                mIsSelected.put(i, true);
                mSelectCount++;
            }
        }
        selectCountChanged(mSelectCount);
    }

    /**
     * Removes deleted entries from the player's queue so it never keeps entries whose files are
     * gone.
     */
    private void refreshNowPlayingList(ArrayList<QCL_AudioEntry> list) {
        if (list != null && !list.isEmpty() && mPlayerManager != null) {
            mPlayerManager.deleteNowPlayingListItems(list, null);
        }
    }

    /**
     * Row holder for the list layout, also the base of the grid holder. It binds the title and an
     * extra info line whose content depends on the entry type.
     */
    public static class FileExtraDataHolder extends QBU_FolderView.FileHolder {
        TextView fileExtraData = null;

        QCL_AudioEntry fileItem = null;

        private View mImageLayout = null, mDescriptionLayout = null;

        public FileExtraDataHolder(View itemView) {
            super(itemView);
            fileExtraData = itemView.findViewById(R.id.qbu_base_item_media_extra_info);

            mImageLayout = itemView.findViewById(R.id.qbu_base_file_item_img_layout);
            mDescriptionLayout = itemView.findViewById(R.id.qbu_base_file_item_description_layout);

            if (fileExtraData != null) {
                fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
            }

            if (mTittle != null) {
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }

            if (mImageLayout != null && mDescriptionLayout != null) {
                mImageLayout.setVisibility(View.VISIBLE);

                // Clears the left padding of the description block while keeping the other three
                // sides, once the image area is made visible.
                mDescriptionLayout.setPadding(0, mDescriptionLayout.getPaddingTop(), mDescriptionLayout.getPaddingRight(), mDescriptionLayout.getPaddingBottom());
            }

        }

        /**
         * The folder view creates further holders of this same class through this method.
         */
        @Override
        public QBU_BaseViewHolder createNewHolder(View holderConvertView) {
            FileExtraDataHolder holder = new FileExtraDataHolder(holderConvertView);
            return holder;
        }

        @Override
        public void extraDataBind(Object itemData) {
            // The extra line shows details for "music" and "audio" entries, and the album artist
            // (or the unknown-artist text when it is null or empty) for "album" entries; every
            // other type hides it.
            if (itemData instanceof QCL_AudioEntry) {
                fileItem = (QCL_AudioEntry) itemData;
                if (mTittle != null) {
                    mTittle.setText(StringUtil.cvtEmptyString(mTittle.getContext(), fileItem.getTitle(), fileItem.getFileType()));
                }
                if(fileExtraData != null) {
                    if (fileItem.getType().equals("music") || fileItem.getType().equals("audio")) {
                        fileExtraData.setVisibility(View.VISIBLE);
                        fileExtraData.setText(CommonResource.getSlaveInfo(itemView.getContext(), fileItem));
                    } else if (fileItem.getType().equals("album")) {
                        fileExtraData.setText(fileItem.getAlbumArtist() != null && !fileItem.getAlbumArtist().equals("") ? fileItem.getAlbumArtist() : itemView.getResources().getString(R.string.unknown_artist));
                        fileExtraData.setVisibility(View.VISIBLE);
                    } else {
                        fileExtraData.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * Grid row holder. It binds like the list holder and then may add even padding around the
     * artwork's parent.
     */
    public static class GridFileExtraDataHolder extends FileExtraDataHolder {
        public GridFileExtraDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public QBU_BaseViewHolder createNewHolder(View holderConvertView) {
            GridFileExtraDataHolder holder = new GridFileExtraDataHolder(holderConvertView);
            return holder;
        }

        @Override
        public void extraDataBind(Object itemData) {
            super.extraDataBind(itemData);
            if(itemData instanceof QCL_AudioEntry) {
                QCL_AudioEntry file = (QCL_AudioEntry) itemData;
                // Padding is applied on tablets or for "artist" entries, using the shared
                // layout-space dimension on all four sides.
                boolean supportModifyPadding = QCL_AndroidDevice.isTablet(itemView.getContext()) || file.getFileType().equals("artist");
                if (supportModifyPadding) {
                    int padding = (int) itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
                    View mGridViewLayout = (View) mItemGraph.getParent();
                    mGridViewLayout.setPadding(padding, padding, padding, padding);
                }
                return;
            }
        }
    }
}
