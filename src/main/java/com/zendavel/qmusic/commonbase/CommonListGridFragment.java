/*
 * Runs the paged music list and grid screens. A subclass sets the page case with
 * init(FragmentCase), and doGetOperationTask turns that case into one OperationAsyncTask request.
 * The task reports back to mOperationTaskCallback, whose onCompleted replaces or appends mFileList
 * through setFileList; setFileList then rebuilds the rows of either the folder view or the grouped
 * text-search list. Folder browsing keeps two stacks that move together: path segments and
 * FolderInfo snapshots, popped by back presses and breadcrumb clicks. mIsSelected is the per-row
 * selection that the action mode, select-all and the multi-file helpers share. init(FragmentCase)
 * has to run before onCreate, because onCreate reads the saved sort setting for the current page
 * case.
 */
package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.common.SortValueConverter;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.CommonDefineValue.FragmentCase;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.DownloadFolderPermissionListener;
import com.zendavel.qmusic.downloadfoldermanager.DownloadedAudioDatabaseManager;
import com.zendavel.qmusic.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmusic.folders.FolderInfo;
import com.zendavel.qmusic.folders.FoldersUtil;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.zendavel.qmusic.setting.SystemConfig;
import com.zendavel.qmusic.transferstatus.DownloadStatusManager;
import com.zendavel.qmusic.transferstatus.DownloadTask;
import com.zendavel.qmusic.transferstatus.TaskResult;
import com.zendavel.qmusic.transferstatus.TransferStatusUtil;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetViewHolder;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderViewListener;
import com.qnapcomm.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.qnapcomm.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.qnapcomm.base.ui.widget.recycleview.QBU_RecycleView;
import com.qnapcomm.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.qnapcomm.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.common.library.datastruct.QCL_DomainIPList;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.qnapcomm.common.library.util.QCL_AndroidVersion;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Abstract base for the list and grid pages. It moves visible options-menu items into a bottom
 * sheet, loads more items as the user scrolls, handles pick and drag-sort modes, and keeps a
 * folder path stack for back navigation.
 * Base for list/grid pages of audio entries. mFragmentPageCase, set through init(), decides which
 * view is filled and how titles, counts and notices are shown.
 * Base fragment for the list and grid pages. It turns the current fragment case into one paged
 * OperationAsyncTask, and it handles sorting, download, favorite radio and playback actions.
 * mOperationTask always holds the task started most recently.
 * Base for list and grid pages that share selection, delete, share-link and playlist actions; most
 * actions build an OperationTaskParam and run it as mOperationTask, reporting to
 * mOperationTaskCallback.
 * Abstract base for list and grid fragments: it holds the row holder types these lists use and the
 * action mode that drives multi-select.
 */
public abstract class CommonListGridFragment extends QBU_BaseFragment {

    /**
     * Holds the same key that initUI and viewTypeChanged pass as a literal when they read and
     * write the display mode in the filelist_manager_preferences store.
     */
    private static final String PREFERENCE_DISPLAY_MODE = "is_list_view_in_folder_view";
    /**
     * Static, so all instances share it, and FolderHolder reads it directly. Mode 0 uses the grid
     * row layouts and grid background; mode 1 uses the list layouts. viewTypeChanged saves it, so
     * switching modes on one page changes the mode the next page loads in initUI. action_view
     * toggles it with (mode + 1) % 2, turning 0 into 1 and 1 into 0.
     */
    protected static int mDisplayMode;

    private TextView mNumberofFiles = null;
    private LinearLayout mListViewLayout = null;
    private RelativeLayout mNoticeTextViewLayout = null;
    /**
     * Each page uses only one of these two views: mFileHeaderGridListView on
     * ADVANCED_TEXT_SEARCH_RESULT and mFileListGridView everywhere else. initUI looks both up from
     * the same R.id.qbu_flgv_recyclerview.
     */
    protected QBU_FolderView mFileListGridView = null;
    protected QBU_HeaderGridListViewV2 mFileHeaderGridListView = null;
    /**
     * Set when a next-page request comes back empty or malformed. While it is set,
     * OnDataSpecialPosReached stops asking for more pages. Only enterRefreshEvent clears it, so a
     * failed page is retried by a full refresh, not by scrolling further.
     */
    private boolean mGetMoreEncounterError = false;
    /**
     * False until the first init(ViewGroup). That first call runs the private init(), which starts
     * the first load. Later view recreations rebuild the UI from the cached mFileList without
     * fetching again.
     */
    private boolean mInit = false;
    /**
     * True while the running request asks for the next page. In that state onPreparing skips the
     * progress dialog and onCompleted may append instead of replace. doGetOperationTask sets it,
     * and entering a folder resets it to false.
     */
    protected boolean mGetMoreData = false;
    protected QCL_Server mServer = null;
    protected AudioPlayerManager mPlayerManager = null;
    /**
     * Holds only the latest task. Every request helper overwrites it, so the cancel in deinit and
     * processBackPressed reaches only that one. doGetOperationTask skips list loads while it is
     * RUNNING; the action helpers start their task without that check.
     */
    protected OperationAsyncTask mOperationTask = null;
    protected OperationTaskInitInfo mTaskInitInfo = null;
    /**
     * Optional subclass hook. mOperationTaskCallback forwards each preparing, completed and
     * cancelled event to it after its own handling, except completions that arrive once the
     * fragment is detached.
     */
    protected OperationTaskCallback mFragmentOperationTaskCallback = null;
    /**
     * The container whose contents this page lists: an album, artist, genre, playlist, share or
     * the folder just entered. Its link ID keys the detail, playlist and share requests.
     * setFolderListResumeInfo restores it from the parent snapshot.
     */
    protected QCL_AudioEntry mSpecificDetailFileItem = null;
    protected ActionMode mActionMode = null;
    /**
     * One-based number of the last requested page. doGetOperationTask resets it to 1 or increments
     * it before building the request. onCompleted decrements it when a later page comes back
     * empty, so it keeps naming the last page actually loaded.
     */
    protected int mCurrentPage = 1;
    /**
     * Number of entries per request. initListener passes half of it (250 / 2 = 125) to
     * setSpecifyPos. doSortingFileOperation compares the list size with it to decide whether all
     * data is already loaded.
     */
    protected int mPageSize = 250;
    /**
     * Number of checked rows, shown as the action mode title. initSelectedMap(false) zeroes it,
     * the select listener changes it by one per real state change, and onSelectAllButtonClick
     * recounts it.
     */
    private int mSelectCount = 0;
    private String mCurrentPath = "";
    /**
     * Last search keyword and type from doSearchFileList. REFRESH_ALL replays them on a SEARCH
     * page, because doGetOperationTask starts nothing for that case.
     */
    private String mlastQueryKeyword = "";
    private String mlastQueryType = "";

    /**
     * Action mode callback a subclass may install with setFragmentActionModeCallback. When it is
     * null, pickModeEvent builds a fresh ActionModeCallback instead.
     */
    private ActionMode.Callback mFragmentActionModeCallback = null;
    /**
     * Checked state per row position. initSelectedMap gives it exactly one key for each index of
     * mFileList. getCheckedItemList, showDeleteMultiFileDialog and the select listener read keys
     * 0..size-1 by unboxing, so it must be rebuilt whenever mFileList changes length or order.
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<>();

    /**
     * Breadcrumb stack of path segments, seeded with an empty root entry in onCreate. Each folder
     * entered pushes "/" plus its name, so ["", "/a", "/b"] stands for the path /a/b.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    /**
     * Snapshots of each parent level (list, page, total, sort, scroll position, container item),
     * pushed before entering a folder. The code keeps this list one shorter than the path stack.
     * After entering one folder the path has 2 entries and this list has 1; popping the path, then
     * the removeLast in setFolderListResumeInfo, brings them back to 1 and 0.
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<FolderInfo>();

    protected Activity mActivity = null;
    protected View mRootView = null;
    protected FragmentCallback mFragmentCallback = null;
    /**
     * Row position and entry whose info button was tapped; onDetailClickListener and the detail
     * bottom sheet act on them.
     */
    protected int mDetailSelectedFileItemPosition = 0;
    protected QCL_AudioEntry mDetailSelectedFileItem = null;
    /**
     * Loaded entries in display order. setFileList replaces it or appends to it, row positions in
     * the views and in mIsSelected index into it, and drag-sort reorders it in place.
     */
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    /**
     * Page case set by init(FragmentCase). It selects the request, row holders, menus, notices and
     * the actions offered. Several switches use its ordinal, so the order of the enum constants
     * matters.
     */
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    /**
     * Page case that launched a search; it is sent as the searching fragment case of
     * SEARCH_FILE_LIST requests.
     */
    protected CommonDefineValue.FragmentCase mPreviousFragmentCase = CommonDefineValue.FragmentCase.NONE;
    /**
     * Total entry count the server reports for the list. setFileList raises it to the loaded size
     * when more entries are loaded than reported. Paging continues while it exceeds
     * mFileList.size().
     */
    protected int mFileCount = 0;
    /**
     * Entries waiting for download-folder permission. doDownload stores them when permission is
     * missing, and onActivityResult request 102 downloads them once a folder path comes back.
     */
    protected ArrayList<QCL_AudioEntry> mDownloadFileList = new ArrayList<>();
    /**
     * Totals per group from the text-search response. setFileList uses the song and album totals
     * to work out each row's adapter position in the grouped list.
     */
    private int mAdvTextSearchSongCount = 0;
    private int mAdvTextSearchAlbumCount = 0;
    private int mAdvTextSearchArtistCount = 0;
    /**
     * Display configs passed to the grouped list, one for header rows and one for entry rows of
     * the text-search result page.
     */
    private QBU_DisplayConfig mHeaderConfig = new QBU_DisplayConfig(false, false);
    private QBU_DisplayConfig mFileConfig = new QBU_DisplayConfig(true, false);
    /**
     * Maps an entry's link ID to its adapter position in the grouped list, so a download update
     * can redraw that single row.
     */
    private Map<String, Integer> mAdvTextSearchResultUiMap = new HashMap<String, Integer>();
    /**
     * Records which flow asked for download-folder permission: 0 for the play check in
     * checkPermissionStatusBeforePlay, -1 otherwise. Both permission result paths reset it to -1
     * after handling.
     */
    private int mAskDownloadPermissionAction = -1;
    /**
     * Play continuation saved while the download folder is being chosen. Either permission result
     * path runs it with true.
     */
    private PermissionCallback mPlayPermissionCallback = null;
    /**
     * Keyword of a text-search drill-down; it is empty on ordinary pages. It controls row
     * highlighting, the text-search request paths, the extra detail button and the visibility of
     * the search menu items.
     */
    protected String mAdvancedTextSearchKeyword = "";

    /**
     * Set by OnDragDropFinish so the reorder request shows no progress dialog. onPreparing clears
     * it after reading it, and each drag swap clears it as well.
     */
    protected boolean mAfterDragDrop = false;

    /**
     * Items in the options bottom sheet carry their MenuItem. This fragment handles the item first
     * and hands it to the activity only when doOptionsItemSelected returns false.
     */
    private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
        @Override
        public void onItemClickListener(int menuId, Drawable itemIcon, View view, int itemAnimCode, Object object) {
            if (!doOptionsItemSelected((MenuItem)object))
                mActivity.onOptionsItemSelected((MenuItem) object);
        }
    };

    /**
     * Handles the per-entry bottom sheet built by showDetailBottomSheetDialog. menuId is compared
     * with the itemId values set there (8, 9, 18, 19). TUNEIN, ADVANCED_SEARCH_TUNEIN_RESULT and
     * MY_FAVORITE_RADIO ignore it, because those pages offer a single entry.
     */
    private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetDetailItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
        @Override
        public void onItemClickListener(int menuId, Drawable itemIcon, View view, int itemAnimCode, Object object) {

            // The tapped entry arrives as the sheet item's attached object and is wrapped in a
            // one-element list for the list-based operations.
            ArrayList<QCL_AudioEntry> selectedFileList = new ArrayList<>();
            QCL_AudioEntry detailSelectedFileItem = (QCL_AudioEntry)object;
            selectedFileList.add(detailSelectedFileItem);

            if (mFragmentPageCase == CommonDefineValue.FragmentCase.TUNEIN || mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_SEARCH_TUNEIN_RESULT) {
                doAddToMyFavoriteRadioOperation(selectedFileList);
            } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.MY_FAVORITE_RADIO) {
                showDeleteFileDialog(detailSelectedFileItem);
            } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.SHARE_CENTER) {
                if (menuId == 8) {
                    showDeleteFileDialog(detailSelectedFileItem);
                } else if (menuId == 19) {
                    doReShare(detailSelectedFileItem);
                }
            } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.NOW_PLAYING) {
                if (menuId == 9) {
                    // Removal goes through doDeleteOperation, which picks the action from the page
                    // ordinal.
                    doDeleteOperation(selectedFileList);
                } else if (menuId == 18) {
                    doAddToMyFavoriteRadioOperation(selectedFileList);
                }
            }
        }
    };

    /**
     * Reloads the list from page 1. Clearing mGetMoreEncounterError first re-enables paging.
     * setAdapterViewSelection(-1, -1) maps -1 to position 0, so the view returns to the top. If a
     * list task is still running, doGetOperationTask ignores the reload, but the scroll reset
     * still happens.
     */
    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            setAdapterViewSelection(-1, -1);
        }
    };

    /**
     * Requests the next page after showing a loading count. With 250 of 600 loaded, the label
     * reads 250/600 followed by the items and loading strings.
     */
    private View.OnClickListener moreEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int loadedCount = mFileList != null ? mFileList.size() : 0;
            setNumberOfFilesText(loadedCount, mFileCount, true);
            doGetOperationTask(true);
        }
    };

    // Goes back to the clicked breadcrumb level by dropping the deeper path entries.
    private View.OnClickListener pathEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The root label acts as the first slot.
            int id = view.getId();
            if (id == R.id.RootPath)
                id = R.id.CurrentPath;
            // Any multi-select in progress ends before the path changes.
            if (mActionMode != null)
                mActionMode.finish();

            int[] pathViewIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            int index;
            // Finds the clicked slot, 0 to 3. An id outside the four slots leaves the path
            // unchanged.
            for (index = 0; index < 4 && id != pathViewIds[index]; index++) {}
            if (index >= 4)
                return;

            // Up to four levels, slot i shows path entry i, so index + 1 is the number of entries
            // to keep. Clicking the deepest level shown keeps them all and returns. Example: path
            // ["", "/a", "/b", "/c"] with 3 snapshots; clicking slot 0 keeps 1 entry, removes
            // three path entries and two snapshots, and setFolderListResumeInfo then pops the
            // third snapshot, the root's.
            int size = mLinkedCurrentFolderPath.size();
            if (size <= 4) {
                index++;
                if (index == mLinkedCurrentFolderPath.size())
                    return;
                while (index < size) {
                    try {
                        // The first removal leaves the snapshot count equal to the path count.
                        // From the second removal on, a snapshot goes too, so exactly one snapshot
                        // remains to restore the target level.
                        mLinkedCurrentFolderPath.removeLast();
                        if (mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size())
                            mLinkedCurrentFolderInfoList.removeLast();
                        index++;
                    } catch (NoSuchElementException e) {
                        // Stops if a list runs out of entries.
                        break;
                    }
                }
            } else {
                // With more than four levels, the slots show the last four entries (see setPath),
                // so keeping slot i means removing 3 - i entries. With path size 6, a click on
                // slot 1 removes two path entries. A click on slot 3, the current level, removes
                // nothing and returns.
                int visibleLevel = 4;
                while (visibleLevel > index + 1) {
                    try {
                        mLinkedCurrentFolderPath.removeLast();
                        if (mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size())
                            mLinkedCurrentFolderInfoList.removeLast();
                        visibleLevel--;
                    } catch (NoSuchElementException e) {
                        break;
                    }
                }
                if (index + 1 == 4)
                    return;
            }
            // Pops the snapshot of the level now on top and redisplays its list, count and scroll
            // position.
            setFolderListResumeInfo();
        }
    };

    /**
     * Click handler of the grouped text-search result list. Song rows play from the clicked
     * position. Album and artist rows open through the host callback, together with the keyword.
     * Other entry types and non-entry objects such as header strings do nothing.
     */
    private QBU_RecycleView.OnItemClickListener recycleViewItemClickEvent = new QBU_RecycleView.OnItemClickListener() {

        @Override
        public void onItemClick(int position, Object object) {
            if (!(object instanceof QCL_AudioEntry))
                return;
            QCL_AudioEntry entry = (QCL_AudioEntry) object;
            if (entry.getFileType().equals("music")) {
                ArrayList<QCL_AudioEntry> limitFileListToNowPlaying = CommonResource.getLimitFileListToNowPlaying(mFileList, position);
                // Playback runs inside the permission check, so it may start later, after the
                // download-folder chooser. The mini player is shown right away whenever the list
                // is non-empty.
                checkPermissionStatusBeforePlay(result -> mPlayerManager.playbackFileList(mActivity, limitFileListToNowPlaying, 0, null, true));
                if (limitFileListToNowPlaying != null && limitFileListToNowPlaying.size() > 0)
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            } else if ((entry.getFileType().equals("album") || entry.getFileType().equals("artist")) && mFragmentCallback != null) {
                mFragmentCallback.onFileItemClicked(entry, mFragmentPageCase, mAdvancedTextSearchKeyword);
            }
        }
    };

    /**
     * Group ids returned by addHeaderGroup in initUI; setFileList uses them to place each entry
     * under its group.
     */
    private int mAlbumGroupId;
    private int mArtistGroupId;
    private int mSongGroupId;

    private static final int ITEM_DEAIL = 0;

    /**
     * Message codes for mHandler: REFRESH 1, REFRESH_ALL 2, REFRESH_SINGLE 3,
     * NOTIFY_DATASET_CHANGED 4. Some callers send the bare numbers, which map onto these same
     * values.
     */
    protected static final int REFRESH = 1;
    protected static final int REFRESH_ALL = REFRESH + 1;
    protected static final int REFRESH_SINGLE = REFRESH_ALL + 1;
    protected static final int NOTIFY_DATASET_CHANGED = REFRESH_SINGLE + 1;
    protected QBU_BottomSheetDialogFragment mBottomSheetDialogFragment;
    protected QBU_BottomSheetDialogFragment mBottomSheetDetailDialogFragment;

    // Shows a toast for task results: 26 for an empty selection, 27 for playback blocked by the Wi-Fi only setting.
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Handler(Callback) binds to the looper of the thread that constructs the fragment.
            // Messages are acted on only when that is the main looper, so the toasts come only
            // from the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case 26:
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_error_selection), 0);
                        break;
                    case 27:
                        CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_you_have_set_to_wifi_only), 0);
                        break;
                }
            }
            // Returning true marks every message as handled, including unknown codes.
            return true;
        }
    });

    /**
     * Refresh dispatcher. Download callbacks and onCompleted post to it instead of touching views
     * directly, and it acts only on the main looper.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (message.what) {
                    case REFRESH:
                        enterRefreshEvent.onClick(null);
                        break;
                    case REFRESH_ALL:
                        // On a SEARCH page a refresh replays the last query, because
                        // doGetOperationTask starts nothing for SEARCH.
                        if (mFragmentPageCase == CommonDefineValue.FragmentCase.SEARCH) {
                            doSearchFileList(mlastQueryKeyword, mlastQueryType);
                        } else {
                            enterRefreshEvent.onClick(null);
                        }
                        // Marks the listed pages stale so their onStart reloads them, then clears
                        // the flag of this page, which has just reloaded.
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.QSYNC, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_SONGS, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.FREQUENTELY_PLAY, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_ARTIST, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_ALBUM, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_GENRE, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.FOLDER, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.MY_FAVORITE, true);
                        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.RECENTLY_ADDED, true);
                        CommonResource.setPageRefreshFlag(mFragmentPageCase, false);
                        break;
                    case REFRESH_SINGLE:
                        // arg1 carries the row position; -1 means the entry was not found, and
                        // nothing is redrawn.
                        int position = message.arg1;
                        if (position == -1)
                            break;
                        // The grouped list exists only on ADVANCED_TEXT_SEARCH_RESULT, so the page
                        // case decides which view is redrawn.
                        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT)
                            mFileHeaderGridListView.notifyItemChanged(position);
                        else
                            mFileListGridView.notifyItemChanged(position);
                        break;
                    case NOTIFY_DATASET_CHANGED:
                        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT)
                            mFileHeaderGridListView.notifyDataSetChanged();
                        else
                            mFileListGridView.notifyDataSetChanged();
                        break;
                }
            }
            return true;
        }
    });


    /**
     * Result of the download-folder chooser opened from checkPermissionStatusBeforePlay.
     */
    private QBW_ChooseFolderWithPermission.IChooseFolderCallback mChooseFolderCallback = new QBW_ChooseFolderWithPermission.IChooseFolderCallback() {
        @Override
        public void onChooseFolderResult(String folderPath, View.OnClickListener dismissListener) {
            // While action 0 is pending, a null or empty folder path resets auto download; either
            // way the pending play permission check then resumes with true.
            if (mAskDownloadPermissionAction == 0) {
                if (folderPath == null || folderPath.isEmpty())
                    CommonResource.resetAutoDownload(mActivity);
                if (mPlayPermissionCallback != null)
                    mPlayPermissionCallback.checkPermissionStatus(true);
            }
            // Cleared after every result, so a later chooser result with no pending play does
            // nothing here.
            mAskDownloadPermissionAction = -1;
        }
    };


    /**
     * Row click of the folder view. Out-of-range positions, a missing adapter or list, and null
     * entries are ignored. Otherwise the page case picks one of four paths: open through the host,
     * play, enter a folder, or play a radio. The lambda returns 0 on every path.
     */
    private final QBU_FolderViewListener.OnItemClickListener singleEvent = (position, obj) -> {
        if (position < 0 || mFileListGridView.getAdapter() == null || position >= mFileListGridView.getAdapter().getItemCount()) {
            return 0;
        }

        if (this.mFileList == null || this.mFileList.size() < 1 || position >= this.mFileList.size()) {
            return 0;
        }
        QCL_AudioEntry fileItem = this.mFileList.get(position);
        if (fileItem == null) {
            return 0;
        }

        ArrayList<QCL_AudioEntry> fileList = null;
        // A click ends drag-sort mode first, so the list order used below is the already reordered
        // one.
        enableDragDragMode(false);
        // Branches that navigate or fail set this to false. Only when it stays true and a
        // non-empty fileList was built is the mini player shown at the end.
        boolean isActionAdd = true;
        switch (mFragmentPageCase) {
            case SHARE_CENTER:
            case HOME_ALBUM:
            case HOME_ARTIST:
            case HOME_GENRE:
            case PLAYLIST:
            case SMART_PLAYLIST:
            case HOME_ARTIST_SPECIFIC_ALBUM:
            case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
            case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
                // These pages list containers. The host opens the clicked one, with the keyword
                // for text-search drill-downs.
                mFragmentCallback.onFileItemClicked(fileItem, mFragmentPageCase, mAdvancedTextSearchKeyword);
                isActionAdd = false;
                break;
            case NOW_PLAYING:
                // Plays the entry inside the current now-playing queue. fileList stays null, so
                // the mini player is not forced visible here.
                checkPermissionStatusBeforePlay(isRefresh -> mPlayerManager.playbackFileFromNowPlayingList(fileItem, null));
                break;
            case HOME_SONGS:
            case ADVANCED_TEXT_SEARCH_MORE_SONGS: {
                // HOME_SONGS and the text-search song page play the list from
                // getLimitFileListToNowPlaying, starting at the clicked position. The extra local
                // variable gives the lambda, which may run later, an effectively final reference.
                fileList = CommonResource.getLimitFileListToNowPlaying(this.mFileList, position);
                ArrayList<QCL_AudioEntry> limitPlayList = fileList;
                checkPermissionStatusBeforePlay(isRefresh -> mPlayerManager.playbackFileList(mActivity, limitPlayList, 0, null, true));
                break;
            }
            case HOME_ARTIST_SPECIFIC_DETAIL:
            case HOME_ALBUM_SPECIFIC_DETAIL:
            case HOME_GENRE_SPECIFIC_DETAIL:
            case PLAYLIST_SPECIFIC_DETAIL:
            case SMART_PLAYLIST_SPECIFIC_DETAIL:
            case PRIVATE_COLLECTION:
            case QSYNC:
            case ADVANCED_SEARCH_RESULT:
            case RECENTLY_ADDED:
            case FREQUENTELY_PLAY:
            case MY_FAVORITE:
            case SEARCH: {
                // Detail, collection, recent, favorite and search pages play the list from
                // getFileListToNowPlaying, starting at the clicked position.
                fileList = CommonResource.getFileListToNowPlaying(this.mFileList, position);
                ArrayList<QCL_AudioEntry> detailPlayList = fileList;
                checkPermissionStatusBeforePlay(isRefresh -> mPlayerManager.playbackFileList(mActivity, detailPlayList, 0, null, true));
                break;
            }
            case FOLDER:
                if (fileItem.getFileType().equals("folder")) {
                    // Drops an extra snapshot, if there is one, so the snapshot list is one
                    // shorter than the path before this level's snapshot is pushed.
                    if (mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()) {
                        mLinkedCurrentFolderInfoList.removeLast();
                    }
                    // Snapshot of the level being left: container item, page, list, scroll
                    // position, sort and total. Back presses and breadcrumb clicks restore it.
                    FolderInfo folderInfo = new FolderInfo();
                    if (mLinkedCurrentFolderPath.size() > 0) {
                        folderInfo.setCurrentFolderName(mLinkedCurrentFolderPath.getLast());
                    }
                    folderInfo.setCurrentFolderItem(new QCL_AudioEntry(FoldersUtil.getCurrentFolderItem()));
                    folderInfo.setCurrentPage(mCurrentPage);
                    folderInfo.setPageSize(mPageSize);
                    folderInfo.setFileList(this.mFileList);
                    // The first visible row is stored so that going back restores the scroll
                    // position.
                    folderInfo.setResumePosition(mFileListGridView.getFirstVisibleItemPosition());
                    folderInfo.setSortType(mSortType);
                    folderInfo.setSortDirection(mSortDirection);
                    folderInfo.setTotalSize(mFileCount);
                    mLinkedCurrentFolderInfoList.add(folderInfo);
                    // The entered folder loads from its first page as a fresh list, not as an
                    // append.
                    mCurrentPage = 1;
                    mGetMoreData = false;
                    // The new level is pushed after its parent's snapshot, which keeps the
                    // snapshot list one shorter than the path. FoldersUtil receives the updated
                    // path and item.
                    mLinkedCurrentFolderPath.add("/" + fileItem.getName());
                    FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    FoldersUtil.setCurrentFolderItem(new QCL_AudioEntry(fileItem));
                    // The entered folder becomes the container item, and its link ID keys the
                    // request below.
                    mSpecificDetailFileItem = fileItem;

                    // The two special link IDs load through doGetOperationTask. It sees the
                    // non-empty snapshot list and picks list mode 16 or 17 from
                    // mSpecificDetailFileItem. Any other folder loads its detail list with mode 5.
                    if (fileItem.getLinkID().equals("link_qsync") || fileItem.getLinkID().equals("link_private_collection")) {
                        doGetOperationTask(false);
                    } else {
                        doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize, this.mSortType, this.mSortDirection);
                    }
                    isActionAdd = false;
                } else {
                    ArrayList<QCL_AudioEntry> tmpList = this.mFileList;
                    // The four-argument getFileListToNowPlaying builds the list to play for a file
                    // inside a folder. The lambda below works out where playback starts in that
                    // list.
                    fileList = CommonResource.getFileListToNowPlaying(tmpList, tmpList.size(), position, true);
                    ArrayList<QCL_AudioEntry> folderPlayList = fileList;
                    checkPermissionStatusBeforePlay(isRefresh -> {
                        // The play list may differ from the shown list, so find the clicked entry's index in it
                        if (folderPlayList != null && mFileList != null && (folderPlayList.size() != mFileList.size())) {
                            // Defaults to 0 when the clicked entry's link ID is not found.
                            // Example: 5 rows are shown and 3 entries will play; if the clicked
                            // row's link ID matches the second entry to play, playback starts at
                            // index 1.
                            int playIndex = 0;
                            if (position < mFileList.size()) {
                                QCL_AudioEntry targetFileEntry = mFileList.get(position);
                                for (int index = 0; index < folderPlayList.size(); index++) {
                                    QCL_AudioEntry fileEntryItem = folderPlayList.get(index);
                                    if (targetFileEntry.getLinkID().equals(fileEntryItem.getLinkID())) {
                                        playIndex = index;
                                        break;
                                    }
                                }
                            }
                            mPlayerManager.playbackFileList(mActivity, folderPlayList, playIndex, null, true);
                        } else {
                            mPlayerManager.playbackFileList(mActivity, folderPlayList, 0, null, true);
                        }
                    });
                }
                break;
            case TUNEIN:
            case ADVANCED_SEARCH_TUNEIN_RESULT:
            case MY_FAVORITE_RADIO:
                // A radio needs both a URL and a link ID to play; otherwise an error toast is
                // shown instead of playback. A valid radio plays on its own.
                if (fileItem.getFileType().equals("radio")) {
                    if (TextUtils.isEmpty(fileItem.getUrl()) || TextUtils.isEmpty(fileItem.getLinkID())) {
                        CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.error_file_does_not_exists), Toast.LENGTH_SHORT);
                        isActionAdd = false;
                    } else {
                        fileList = new ArrayList<>();
                        fileList.add(fileItem);
                        mPlayerManager.playbackFileList(mActivity, fileList, 0, null, true);
                    }
                } else {
                    // Non-radio entries on these pages are browsed like folders, with the same
                    // snapshot push, but their detail list uses mode 19.
                    if (mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size()) {
                        mLinkedCurrentFolderInfoList.removeLast();
                    }
                    FolderInfo folderInfo = new FolderInfo();
                    if (mLinkedCurrentFolderPath.size() > 0) {
                        folderInfo.setCurrentFolderName(mLinkedCurrentFolderPath.getLast());
                    }
                    folderInfo.setCurrentFolderItem(new QCL_AudioEntry(FoldersUtil.getCurrentFolderItem()));
                    folderInfo.setCurrentPage(mCurrentPage);
                    folderInfo.setPageSize(mPageSize);
                    folderInfo.setFileList(this.mFileList);
                    folderInfo.setResumePosition(mFileListGridView.getFirstVisibleItemPosition());
                    folderInfo.setSortType(mSortType);
                    folderInfo.setSortDirection(mSortDirection);
                    folderInfo.setTotalSize(mFileCount);
                    mLinkedCurrentFolderInfoList.add(folderInfo);
                    mCurrentPage = 1;
                    mGetMoreData = false;
                    mLinkedCurrentFolderPath.add("/" + fileItem.getName());
                    FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    FoldersUtil.setCurrentFolderItem(new QCL_AudioEntry(fileItem));
                    mSpecificDetailFileItem = fileItem;

                    if (fileItem.getLinkID().equals("link_qsync") || fileItem.getLinkID().equals("link_private_collection")) {
                        doGetOperationTask(false);
                    } else {
                        doGetMusicDetailListOperation(mSpecificDetailFileItem, 19, mCurrentPage, mPageSize, this.mSortType, this.mSortDirection);
                    }
                    isActionAdd = false;
                }
                break;
            default:
                isActionAdd = false;
                break;
        }
        // Shows the mini player only for branches that built a non-empty list. The play itself may
        // still be waiting on the permission check.
        if (isActionAdd && fileList != null && fileList.size() > 0) {
            mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
        }
        return 0;
    };

    /**
     * A long press enters multi-select. action_edit also calls this with position -1 and a null
     * entry, which skips the folder check.
     */
    protected QBU_FolderViewListener.OnItemLongClickListener pickModeEvent = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position, Object obj) {
            // Starts from an empty selection, with one false entry per row.
            initSelectedMap(false);
            QCL_AudioEntry fileItem = (QCL_AudioEntry) obj;
            // Folder-like entries cannot start a selection: a toast explains, and no action mode
            // starts.
            if (fileItem != null && (fileItem.getFileType().equals("folder") || fileItem.getFileType().equals("tuneinlink") || fileItem.getFileType().equals("tuneinmenu"))) {
                CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);
                return;
            }
            mFileListGridView.setActionMode(true);
            mFileListGridView.enableTouchDrag(true);
            // A callback installed by a subclass takes precedence over the default
            // ActionModeCallback.
            ActionMode.Callback fragAcModeCallback = (mFragmentActionModeCallback != null)
                    ? mFragmentActionModeCallback
                    : new ActionModeCallback();
            // The toolbar is hidden while the contextual bar is shown, and
            // ActionModeCallback.onDestroyActionMode makes it visible again. The casts require a
            // host that is an AppCompatActivity and implements QBU_Toolbar.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(fragAcModeCallback);
            ((QBU_Toolbar) mActivity).getToolbar().setVisibility(View.GONE);
        }
    };

    /**
     * Header taps in the grouped list open the "more" page for that group. The header object is
     * cast to String and passed on with the keyword; only a MainNavigationDrawerActivity host
     * reacts.
     */
    protected QBU_HeaderGridListViewV2.OnHeaderClickListener headerClickListener = new QBU_HeaderGridListViewV2.OnHeaderClickListener() {
        @Override
        public void onHeaderClick(int position, Object obj) {
            final String headerString = (String) obj;
            if (mActivity instanceof MainNavigationDrawerActivity) {
                ((MainNavigationDrawerActivity) mActivity).switchTextSearchMoreFragment(headerString, mAdvancedTextSearchKeyword);
            }
        }
    };

    /**
     * Receives every OperationAsyncTask started here. onCompleted turns list responses into
     * mFileList updates and page-number changes, closes the progress dialog and triggers follow-up
     * refreshes for modifying actions. Each event is then forwarded to
     * mFragmentOperationTaskCallback.
     */
    protected OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
        @Override
        public void onPreparing() {
            // A progress dialog covers only first-page loads. Next-page loads and the reorder
            // request after a drag run without one.
            if (!mGetMoreData && !mAfterDragDrop) {
                QBU_DialogMgr.getInstance().closeDialog();
                QBU_DialogManagerV2.showColorfulProgressDialog(mActivity, null);
            }
            // Cleared after one use, so only the request right after a drop runs without the
            // dialog.
            mAfterDragDrop = false;

            if(mFragmentOperationTaskCallback!=null){
                mFragmentOperationTaskCallback.onPreparing();
            }

        }

        @Override
        public void onCompleted(OperationTaskResult taskResult) {
            // A result that arrives after the fragment has left its activity only closes the
            // dialog; the subclass callback is not called.
            if(!CommonListGridFragment.this.isAdded()) {
                QBU_DialogMgr.getInstance().closeDialog();
                return;
            }

            // Modifying actions return no list to display, so needReloadList is false for them.
            // Their refresh comes from the messages sent further below.
            boolean needReloadList = !(taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST ||
                    taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.FILE_OPERATION ||
                    taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS ||
                    taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.SET_PLAYLIST_DETAIL_NEW_ORDER ||
                    taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.ADD_TO_MY_FAVORITE ||
                    taskResult.getActionCode() == OperationTaskDefineValue.ActionCode.REMOVE_MY_FAVORITE_RADIO);
            // A result of 0 takes the success path. Any other value clears a list page and marks
            // it for reload on the next onStart.
            if (taskResult.getActionResult() == 0) {
                if (needReloadList) {
                    QCL_AudioListInfo listInfo = taskResult.getAudioListInfo();
                    // A success without list info leaves the current list as it is.
                    if (listInfo == null) {
                    } else {
                        int resposeCurPage = listInfo.getCurPage();

                        // Appends only when this was a next-page request and the server echoes the
                        // requested page. With mCurrentPage 3 and curPage 3 it appends; with
                        // curPage 1 it replaces.
                        boolean isGetDataPage = mGetMoreData && (mCurrentPage == resposeCurPage);
                        // Passed as the updateItemSelection argument of setFileList. Now-playing
                        // responses pass false, so a replaced now-playing list keeps the old
                        // selection map, while other responses rebuild it.
                        boolean isAppend = true;
                        switch(taskResult.getActionCode()) {
                            case GET_NOW_PLAYING_LIST:
                                isAppend  = false;
                                break;
                            default:
                                isAppend = true;
                                break;
                        }

                        // A non-positive page number or page size is treated as an empty page.
                        // Beyond page 1, the page number steps back, a next-page request sets the
                        // paging error, and the current list is shown again. On page 1, the totals
                        // and entries are still used when the total count is positive; otherwise
                        // the empty notice appears.
                        if (resposeCurPage <= 0 || listInfo.getPageSize() <= 0) {
                            if (mCurrentPage > 1) {
                                mCurrentPage--;
                                if(mGetMoreData) {
                                    mGetMoreEncounterError = true;
                                }
                                // Passing the current list and total redraws the same rows without
                                // changing the data.
                                setFileList(mFileList, mFileCount, false);
                            } else {
                                if (listInfo.getTotalCounts() > 0) {
                                    mAdvTextSearchSongCount = listInfo.getAdvTxtKeySearchSongsTotalCounts();
                                    mAdvTextSearchAlbumCount = listInfo.getAdvTxtKeySearchAlbumTotalCounts();
                                    mAdvTextSearchArtistCount = listInfo.getAdvTxtKeySearchArtistTotalCounts();
                                    setFileList(listInfo.getAudioEntryList(), listInfo.getTotalCounts(), false);
                                } else {
                                    setFileList(null, 0, false);
                                    initPathViewComponents();
                                }
                            }
                        } else {
                            // On the first level of the FOLDER page (only the root path entry),
                            // addDefaultFolders merges in the two default folders.
                            if(taskResult.getActionCode()==OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST && (mFragmentPageCase==CommonDefineValue.FragmentCase.FOLDER && mLinkedCurrentFolderPath.size()==1)){
                                //Add home and QsyncFolder
                                ArrayList<QCL_AudioEntry> defaultFolderList = addDefaultFolders(listInfo.getAudioEntryList());
                                // The total shifts by the number of entries the merge added or
                                // removed. Example: total 10, 8 entries on the page, merged list
                                // of 10 entries gives 10 + 10 - 8 = 12.
                                int totoalCount = (listInfo.getTotalCounts()+defaultFolderList.size()-listInfo.getAudioEntryList().size());
                                setFileList(defaultFolderList, totoalCount, isGetDataPage,isAppend);
                            }else {
                                // An empty page beyond page 1 rolls back as in the malformed case
                                // above. An empty first page clears the list and shows the notice.
                                if (listInfo.getAudioEntryList().size() > 0 && listInfo.getTotalCounts() > 0) {
                                    setFileList(listInfo.getAudioEntryList(), listInfo.getTotalCounts(), isGetDataPage, isAppend);
                                } else {
                                    if (mCurrentPage > 1) {
                                        mCurrentPage--;
                                        if (mGetMoreData) {
                                            mGetMoreEncounterError = true;
                                        }
                                        setFileList(mFileList, mFileCount, false);
                                    } else {
                                        setFileList(null, 0, false);
                                    }
                                }
                            }
                            // Breadcrumbs are rebuilt after every response that has a valid page
                            // number and page size.
                            initPathViewComponents();
                        }
                    }
                }

                QBU_DialogMgr.getInstance().closeDialog();

                // Follow-ups after success: detail pages refresh their header counts. Deletes and
                // removals send 1 (REFRESH) to reload this page. FILE_OPERATION sends 2
                // (REFRESH_ALL), which also marks the other library pages stale.
                switch (taskResult.getActionCode()) {
                    case GET_PLAYLIST_DETAIL:
                    case GET_DETAIL_LIST:
                    case ADVANCED_TEXT_SEARCH_MORE_FILE_LIST:
                        refreshSpecificDetailUI();
                        break;
                    case DELETE_PLAYLIST:
                    case REMOVE_PLAYLIST_SONGS:
                    case REMOVE_MY_FAVORITE_RADIO:
                        mHandler.sendEmptyMessage(1);
                        break;
                    case FILE_OPERATION:
                        mHandler.sendEmptyMessage(2);
                        break;
                }

            } else {
                // Only list requests clear the view and flag the page for reload; a failed
                // modifying action leaves the list as it is shown.
                if (needReloadList) {
                    setFileList(null, 0, false);
                    CommonResource.setPageRefreshFlag(mFragmentPageCase, true);
                }

                QBU_DialogMgr.getInstance().closeDialog();

            }
            if(mFragmentOperationTaskCallback!=null){
                mFragmentOperationTaskCallback.onCompleted(taskResult);
            }
        }

        @Override
        public void onCancelled() {
            // A cancelled task only closes the dialog. The list and page number stay as they were,
            // including a page number already incremented by a next-page request.
            QBU_DialogMgr.getInstance().closeDialog();
            if(mFragmentOperationTaskCallback!=null){
                mFragmentOperationTaskCallback.onCancelled();
            }
        }

        // Merges the two server default folders into a root listing and returns a new list; the
        // input list is not modified. Entries already carrying one of the two fixed names are
        // relabeled when the server flag allows them and removed otherwise. A missing one is
        // appended as a synthetic folder whose link ID routes its later loads. With no server, the
        // input is returned as is.
        private ArrayList<QCL_AudioEntry> addDefaultFolders(ArrayList<QCL_AudioEntry> sourceList){
            if(mServer==null) return sourceList;
            ArrayList<QCL_AudioEntry> defaultFolderList = new ArrayList<>(sourceList);

            boolean hasHome = false;
            boolean hasQsync = false;
            for (Iterator<QCL_AudioEntry> iterator = defaultFolderList.iterator(); iterator.hasNext(); ) {
                QCL_AudioEntry defaultItem = iterator.next();
                // An existing home entry is kept and relabeled only when mServer.isUserHome() is
                // true; otherwise the iterator removes it from the copy.
                if(defaultItem.getName().equals("home")){
                    if(mServer.isUserHome()) {
                        defaultItem.setName(mActivity.getString(R.string.private_collection));
                        defaultItem.setFileName(mActivity.getString(R.string.private_collection));
                        hasHome = true;
                    }else{
                        iterator.remove();
                    }

                }else if(defaultItem.getName().equals("Qsync")){
                    if(mServer.isQsyncFolderEnable()) {
                        defaultItem.setName(mActivity.getString(R.string.qsync));
                        defaultItem.setFileName(mActivity.getString(R.string.qsync));
                        hasQsync = true;
                    }else{
                        iterator.remove();
                    }

                }
            }
            // Appended only when the server allows it and the page did not already contain the
            // entry. Its link ID later routes the load to list mode 17 in doGetOperationTask.
            if(!hasHome && mServer.isUserHome()) {
                QCL_AudioEntry home = new QCL_AudioEntry();
                home.setName(mActivity.getString(R.string.private_collection));
                home.setFileName(mActivity.getString(R.string.private_collection));
                home.setType("folder");
                home.setFileType("folder");
                home.setLinkID("link_private_collection");
                defaultFolderList.add(home);
            }

            // The same rule applies to the second default folder, whose link ID routes the load to
            // list mode 16.
            if(!hasQsync && mServer.isQsyncFolderEnable()) {
                QCL_AudioEntry qsync = new QCL_AudioEntry();
                qsync.setName(mActivity.getString(R.string.qsync));
                qsync.setFileName(mActivity.getString(R.string.qsync));
                qsync.setType("folder");
                qsync.setFileType("folder");
                qsync.setLinkID("link_qsync");
                defaultFolderList.add(qsync);
            }

            return defaultFolderList;
        }
    };

    /**
     * Button handler of the detail fragment. The view tag holds the button id given to
     * DetailFragment.addButton. Each case wraps the selected entry in a one-element list for the
     * list-based helpers.
     */
    protected View.OnClickListener onDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int itemId = (Integer)v.getTag();

            boolean isGranted = true;
            //Only playlist detail pages restrict item operations
            if(mFragmentPageCase!=CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL && mFragmentPageCase!=CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL){

            }else{
                // Playlist detail pages check the owner rules in
                // getPlaylistDetailItemOperationPermission. Other pages count as granted, and only
                // button 13 looks at the result.
                isGranted = getPlaylistDetailItemOperationPermission();
            }

            ArrayList<QCL_AudioEntry> fileList = new ArrayList<>();
            fileList.add(mDetailSelectedFileItem);

            // The view tag holds the id of the detail action button
            switch (itemId) {
                // Button 0 plays. On NOW_PLAYING it jumps to the entry within the queue.
                // HOME_SONGS plays the limited list and other pages the full list, built from the
                // selected position and played from its first entry.
                case 0:
                    if(mFragmentPageCase==CommonDefineValue.FragmentCase.NOW_PLAYING){
                        mPlayerManager.playbackFileFromNowPlayingList(mDetailSelectedFileItem,null);
                        break;
                    }
                    ArrayList<QCL_AudioEntry> displayFileList = null;
                    if(mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_SONGS){
                        displayFileList = CommonResource.getLimitFileListToNowPlaying(mFileList, mDetailSelectedFileItemPosition);
                    }else {
                        displayFileList = CommonResource.getFileListToNowPlaying(mFileList, mDetailSelectedFileItemPosition);
                    }
                    doPlayingNow(displayFileList, 0);
                    break;
                case 3:
                    doDownload(fileList);
                    break;
                case 17:
                    doCreateShareLink(fileList);
                    break;
                case 1:
                    doAddToNowPlayingList(fileList);
                    break;
                case 4:
                    doSaveToPlaylist(fileList);
                    break;
                case 13:
                    if(isGranted) {
                        doRemovePlaylistSongsOperation(fileList);
                    }else{
                        // Without permission, a warning explains instead and nothing is removed.
                        String alertTitle = mActivity.getResources().getString(R.string.warning);
                        String alertMsg = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
                        QBU_DialogManagerV2.showAlertDialog3(mActivity, alertTitle, alertMsg, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
                    }
                    break;
                case 10:
                    doMoveToPublicAreaOperation(fileList);
                    break;
                case 11:
                    doMoveToPrivateCollectionOperation(fileList);
                    break;
                case 8:
                    showDeleteFileDialog(mDetailSelectedFileItem);
                    break;
                case 9:
                    doDeleteOperation(fileList);
                    break;
                case 12:
                    doRecoveryFileOperation(fileList);
                    break;

            }
        }
    };

    /**
     * Back on the loading dialog is consumed and handled like the fragment's own back press. That
     * cancels the running task and may leave the current folder.
     */
    protected DialogInterface.OnKeyListener mOnLoadingDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                processBackPressed();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The server comes from the launching intent's "server" extra when present, otherwise from
        // a MainNavigationDrawerActivity host; in any other case it stays null.
        if (mActivity.getIntent().hasExtra("server")) {
            mServer = mActivity.getIntent().getParcelableExtra("server");
        } else {
            if (mActivity instanceof MainNavigationDrawerActivity) {
                mServer = ((MainNavigationDrawerActivity) mActivity).getServer();
            }
        }
        // Both helpers take mServer, so they are built only after it is resolved.
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mServer);

        // Seeds the root path entry once; the size check keeps the root from being added twice if
        // onCreate runs again on this instance.
        if(mLinkedCurrentFolderPath.size()==0){
            mLinkedCurrentFolderPath.add("");
        }

        // Reads the saved sort for mFragmentPageCase. init(FragmentCase) must already have run, or
        // the setting for NONE is used.
        SortSetting setting = getSortSettingByPage(mFragmentPageCase);
        mSortDirection =  setting.direction;
        mSortType =  setting.type;
        DebugLog.log("onCreate mSortType: " + mSortType);
        DebugLog.log("onCreate mSortDirection: " + mSortDirection);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The holders' highlight keywords are static and shared with other pages, so they are set
        // again each time this page resumes.
        updateHolderHighlight();

        refreshSpecificDetailUI();
    }

    private void updateHolderHighlight(){
        // Only the three text-search "more" pages highlight the keyword; every other page clears
        // it in both holder classes.
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS
                || mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM
                || mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST) {
            FileExtraDataHolder.setHighlight(mAdvancedTextSearchKeyword);
            GridFileExtraDataHolder.setHighlight(mAdvancedTextSearchKeyword);
        } else {
            FileExtraDataHolder.setHighlight("");
            GridFileExtraDataHolder.setHighlight("");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Reloads when this page's shared refresh flag was set, either by another page or by an
        // earlier failure.
        if (CommonResource.getPageRefreshFlag(mFragmentPageCase, true)) {
            enterRefreshEvent.onClick(null);
        }
    }

    /**
     * Called with the inflated root; returns false for a null root.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        if(rootView==null)
            return false;
        mRootView = rootView;
        // The breadcrumb bar starts hidden.
        View pathView = mRootView.findViewById(R.id.view_Path);
        if (pathView != null) {
            pathView.setVisibility(View.GONE);
        }

        // The first call runs the full init(), which starts loading. Later calls, for new views of
        // the same instance, rebuild the UI and redisplay the cached list without a request.
        if(!mInit){
            init();
        }else{
            initUI();
            setFileList(mFileList, mFileCount, false);
            initListener();
        }

        // Selection starts empty, and the download callback is added for each view; deinit removes
        // it again.
        initSelectedMap(false);
        initDownloadStatusCallback();

        return true;
    }

    /**
     * Cancels only the latest task and ends any action mode, then removes the download callback.
     */
    @Override
    protected void deinit() {
        if (mOperationTask != null) {
            mOperationTask.cancel(true);
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
        DownloadStatusManager.getInstance().removeCallback(mDownloadStatusCallback);
    }

    @Override
    public String getActionBarTitleString() {
        return "FileList GridView";
    }

    @Override
    public String getActionBarSubtitleString() {
        return "";
    }

    /**
     * Download progress listener registered by initDownloadStatusCallback. It finds the row for
     * the file's link ID, copies the transfer status into the page's entry on non-grouped pages,
     * and posts message 3 (REFRESH_SINGLE) with that position.
     */
    protected DownloadStatusManager.Callback mDownloadStatusCallback = new DownloadStatusManager.Callback() {
        @Override
        public void onDownloadStatusUpdated(DownloadTask task, TaskResult result,QCL_AudioEntry file) {
            try {
                int indexSelectedList = -1;
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT){
                    // A link ID missing from the map makes the unboxing throw, and the catch below
                    // drops the update.
                    indexSelectedList = mAdvTextSearchResultUiMap.get(file.getLinkID());
                }else {
                    if (mFileList != null) {
                        for (int i = 0; i < mFileList.size(); i++) {
                            // Rows are matched by link ID, and only the first match is updated.
                            if (mFileList.get(i).getLinkID().equals(file.getLinkID())) {
                                indexSelectedList = i;
                                mFileList.get(i).setTransferStatus(file.getTransferStatus());
                                break;
                            }
                        }
                    }
                }

                // -1 means no row on this page shows the file, so nothing is redrawn.
                if(indexSelectedList!=-1){
                    Message msg = new Message();
                    msg.what = 3;
                    msg.arg1 = indexSelectedList;
                    mHandler.sendMessage(msg);
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }

        }

        // Refreshes the holders' static download path for the view in use, resets the transfer
        // status of every entry to 0, and posts 4 (NOTIFY_DATASET_CHANGED) to redraw all rows.
        @Override
        public void onAllDownloadStatusUpdated() {
            if(mFileList!=null) {
                if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
                    HeaderFileDataHolder.updateDownloadPath(mActivity);
                }else{
                    FileExtraDataHolder.updateDownloadPath(mActivity);
                }
                for (QCL_AudioEntry folder : mFileList) {
                    folder.setTransferStatus(0);
                }
                mHandler.sendEmptyMessage(4);
            }

        }
    };

    @Override
    protected void doConfigurationChanged(Configuration configuration) {
        // The column count follows the new orientation, and the container header is rebuilt for
        // the same reason.
        if(mFileListGridView != null) {
            mFileListGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity, configuration.orientation == Configuration.ORIENTATION_LANDSCAPE));
        }
        initSpecificDetailHeaderUI();
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // Requires a MainNavigationDrawerActivity host. An open drawer, or drag-sort mode outside
        // action mode, hides every item.
        if(mActivity != null) {
            if( ((MainNavigationDrawerActivity)mActivity).isDrawersOpen()){
                (( MainNavigationDrawerActivity)mActivity).hideAllMenuItems(menu);
                return;
            }

            // In action mode the contextual bar owns the menu, so nothing is changed here.
            if(mActionMode == null) {
                if(mFileListGridView != null && mFileListGridView.isInDragSortMode()){
                    (( MainNavigationDrawerActivity)mActivity).hideAllMenuItems(menu);
                    return;
                }

                // bFilesExist needs both a list and a positive total.
                boolean bFilesExist = (mFileList != null && mFileCount > 0);
                MenuItem menuItem;
                ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> menuItems = new ArrayList<>();

                for (int i = 0; i < menu.size(); i++) {
                    menuItem = menu.getItem(i);

                    switch (menuItem.getItemId()) {
                        case R.id.action_sorting:
                            // Sorting is offered only with at least two entries.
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
                            // Custom order needs two or more entries, list mode (mDisplayMode 1),
                            // no drag already running, and any page other than a smart playlist
                            // detail.
                            menuItem.setVisible(mFileCount > 1 &&
                                    !bInDragSortMode && mDisplayMode != 0 &&
                                    mFragmentPageCase != CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL);
                            break;

                        case R.id.action_view:
                            // The album detail page is fixed to list mode, so its view toggle is
                            // hidden.
                            if (mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL) {
                                menuItem.setVisible(false);
                            } else {
                                menuItem.setVisible(bFilesExist);
                                // The toggle's icon depends on the current mode.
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
                // A new sheet is built on each prepare from the items collected above, and
                // action_custom_more shows the latest one.
                mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(menuItems, mBottomSheetOnItemClickListener, 0, BottomSheetDataHolder.class);
            }
        }
    }

    /**
     * Returns true for the items handled here and false otherwise, so the caller or the bottom
     * sheet listener can pass the item on to the activity.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                enterRefreshEvent.onClick(null);
                return true;
            case R.id.action_view:
                // Toggles between 0 and 1 and saves the new mode.
                viewTypeChanged((mDisplayMode + 1) % 2);
                return true;
            case R.id.action_sorting:
                showMusicSortingOptionMenu();
                return true;
            case R.id.action_custom_order:
                // Toggles drag-sort mode. The menu refresh inside enableDragDragMode then hides
                // all items.
                enableDragDragMode(!mFileListGridView.isInDragSortMode());
                return true;
            case R.id.action_custom_more:
                // Shows the sheet built in doPrepareOptionsMenu, if one exists and a fragment
                // manager is attached.
                if(mBottomSheetDialogFragment != null && (getFragmentManager() != null)){
                    mBottomSheetDialogFragment.show(getFragmentManager(), "");
                }
                return true;
            case R.id.action_add_to_now_playing_playlist:
                ArrayList<QCL_AudioEntry> selectedList = new ArrayList<>();
                // Adds the list from getFileListToNowPlaying at position 0; it replaces the empty
                // list created on the line before.
                selectedList = CommonResource.getFileListToNowPlaying(mFileList, 0);
                doAddToNowPlayingList(selectedList);
                return true;
            case R.id.action_edit:
                if(mActionMode != null){
                    return true;
                }
                // Enters multi-select as a long press on no item would. If an action mode is
                // already active, it does nothing.
                pickModeEvent.onItemLongClick(-1, null);
                return true;
            case R.id.action_share:
                // Shares the page's container item; doReShare ignores an item without a link ID.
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
     * Drag-sort mode also hides the fast scroller. The menu is invalidated so doPrepareOptionsMenu
     * hides or restores the items.
     */
    public void enableDragDragMode(boolean isInDragMode){
        if(mFileListGridView != null) {
            mFileListGridView.setInDragSortMode(isInDragMode);
            mFileListGridView.setHideFastScroll(isInDragMode);
        }
        updateActionbarIcon();
    }

    /**
     * Handles back in this order: end the action mode, leave drag-sort mode, cancel the latest
     * task, then go up one folder. It returns false only at the root level, letting the host
     * handle back, and the task is still cancelled in that case.
     */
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

        // Pops the path first so that setFolderListResumeInfo can pop the matching snapshot and
        // redisplay the parent.
        if ( mLinkedCurrentFolderPath.size() > 1 ) {
            mLinkedCurrentFolderPath.removeLast();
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
     * Runs once per instance. It builds the UI, starts the first load, adopts the host as
     * mFragmentCallback when the host implements FragmentCallback, wires the listeners, and
     * rebuilds the options menu.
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

        getActivity().supportInvalidateOptionsMenu();
    }



    /**
     * Wires the view for the page: the grouped list on ADVANCED_TEXT_SEARCH_RESULT, and the folder
     * view on every other page except ADVANCED_TEXT_SEARCH, which gets no listeners.
     */
    private void initListener(){
        if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
            mFileHeaderGridListView.setOnHeaderClickListener(headerClickListener);
            mFileHeaderGridListView.setOnItemClickListener(recycleViewItemClickEvent);
            // Cover images in the grouped list load with size code 1.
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
                    // Remembers the tapped entry and position, then opens the detail view when a
                    // host callback exists.
                    mDetailSelectedFileItem = (QCL_AudioEntry) obj;
                    mDetailSelectedFileItemPosition = position;
                    if ( mFragmentCallback != null ) {
                        createDetailFragment(mServer, mDetailSelectedFileItem);
                    }
                }
            });
        } else if (mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH) {
            // setSpecifyPos receives half a page, 125 with the page size of 250. The
            // OnDataSpecialPosReached handler below is where the next page is requested.
            mFileListGridView.setSpecifyPos(mPageSize / 2);
            mFileListGridView.setOnItemClickListener(singleEvent);

            // Radio pages and the share detail page offer no multi-select by long press.
            if(mFragmentPageCase != CommonDefineValue.FragmentCase.TUNEIN
                && mFragmentPageCase != CommonDefineValue.FragmentCase.MY_FAVORITE_RADIO
                && mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_SEARCH_TUNEIN_RESULT
                && mFragmentPageCase != CommonDefineValue.FragmentCase.SHARE_CENTER_SPECIFIC_DETAIL)
                mFileListGridView.setOnItemLongClickListener(pickModeEvent);

            mFileListGridView.setOnImageLoadingListener(new QBU_FolderViewListener.OnImageLoadingListener() {
                @Override
                public void onImageLoadingRequest(int position, ImageView imageView, Object obj) {
                    QCL_AudioEntry fileInfo = (QCL_AudioEntry) obj;
                    // Image size code 2 is used in grid mode 0 and code 1 in list mode.
                    CommonResource.displayImage(mActivity, fileInfo, imageView, false, mDisplayMode == 0 ? 2 : 1);
                }
            });

            mFileListGridView.setOnItemSelectListener(new QBU_FolderViewListener.OnItemSelectListener(){
                @Override
                public void onItemSelect(int position, boolean isChecked, Object object) {
                    QCL_AudioEntry fileInfo = (QCL_AudioEntry)object;
                    // Folder-like rows only produce a toast; their map entry stays unchanged.
                    if(fileInfo.getType().equals("folder") ||
                            fileInfo.getType().equals("tuneinmenu") ||
                            fileInfo.getType().equals("tuneinlink") ){

                        CommonResource.toastMessage(mActivity, mActivity.getResources().getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT);

                    }else {
                        // The count changes only when the state flips, so repeated events with the
                        // same state do not count twice. The map must already hold this position,
                        // which initSelectedMap provides for every loaded row.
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
                    // Asks for the next page only while the reported total exceeds the loaded
                    // count and no page has failed. With 250 of 600 loaded it requests more; with
                    // 600 of 600 it does not.
                    if ( mFileCount > 0 && mFileCount > dataSize && mGetMoreEncounterError != true) {
                        moreEvent.onClick(null);
                    }
                }
            });

            mFileListGridView.setOnDragDropListener(new QBU_FolderViewListener.OnDragDropListener(){
                @Override
                public void OnDragDropFinish() {
                    // Set before the request so onPreparing skips the progress dialog.
                    mAfterDragDrop = true;
                    DebugLog.log("0324 doSetPlaylistSpecificDetailNewOrderOperation");
                    // Sends the whole reordered list for the container item. The in-memory sort
                    // then resets to default ascending, matching the order the user just set; the
                    // saved sort preference is left unchanged.
                    doSetPlaylistSpecificDetailNewOrderOperation(mSpecificDetailFileItem, mFileList);
                    mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
                    mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
                }

                @Override
                public void OnDragDropSwapIdx(int source, int target) {
                    // Moves the dragged entry by adjacent swaps, so the entries in between shift
                    // by one. Example: [a, b, c, d, e] with source 1 and target 4 becomes [a, c,
                    // d, e, b].
                    if(source < target) {
                        for(int i = source; i < target; i = i + 1) {
                            Collections.swap(mFileList, i, i + 1);
                        }
                    } else {
                        for(int i = source; i > target; i = i - 1) {
                            Collections.swap(mFileList, i, i - 1);
                        }
                    }
                    // Positions have changed, so the selection map is rebuilt with every row
                    // unchecked.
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
                        // Radio and share-link entries get the small per-entry bottom sheet
                        // instead of a detail fragment. Nothing opens when there is no host
                        // callback.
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
                    // The fast-scroll popup text depends on the active sort type.
                    return CommonResource.getFastScrollPopupText(musicFile, mSortType);
                }
            });

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request 102 is the download-folder permission flow; the helper calls back with the
        // chosen path.
        switch(requestCode){
            case 102:
                CommonResource.downloadFolderPermissionActivityResult( getContext(), getActivity(), new DownloadFolderPermissionListener() {
                    @Override
                    public void afterGetDownloadPermission(String downloadFolderPath) {
                        // Action 0: permission was asked before playing music.
                        if (mAskDownloadPermissionAction == 0) {
                            // An empty or null path resets auto download. Either way, the saved
                            // play continues with true.
                            if (downloadFolderPath == null || downloadFolderPath.isEmpty()) {
                                CommonResource.resetAutoDownload(mActivity);
                            }
                            if (mPlayPermissionCallback != null) {
                                mPlayPermissionCallback.checkPermissionStatus(true);
                            }
                        } else {
                            // Other flows resume the download stored by doDownload, but only when
                            // a folder was chosen.
                            if (downloadFolderPath != null && !downloadFolderPath.isEmpty()) {
                                doDownload(mDownloadFileList);
                            }
                        }
                        mAskDownloadPermissionAction = -1;
                    }
                }, requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the download-folder permission UI adjust to the new configuration.
        CommonResource.downloadFolderPermissionUiOnConfigChange(mActivity, this, newConfig);
    }

    /**
     * Row holder for both options bottom sheets. It hides the action icon and shows a separator,
     * with a 5 dp top margin, only above the advanced-search item.
     */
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
            getActionIconImageView().setVisibility(View.GONE);
            if ( object instanceof MenuItem) {
                if (((MenuItem) object).getItemId() == R.id.action_advance_search) {
                    getSeparateLineTextView().setVisibility(View.VISIBLE);
                    // -1 is passed for the other three margins.
                    CommonResource.setMargins(getSeparateLineTextView(),-1, CommonResource.convertDpToPx(5, itemView.getContext()), -1, -1);
                } else {
                    getSeparateLineTextView().setVisibility(View.GONE);
                }
            }else{
                getSeparateLineTextView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Group header row of the grouped list. The bound object must be the header's String, or the
     * cast throws.
     */
    public static class HeaderDataHolder extends QBU_BaseViewHolder{
        public HeaderDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void extraDataBind(Object o) {
            super.extraDataBind(o);
            mTittle.setText((String) o);
        }
    }

    /**
     * Sort type and direction for one page case. They start as default order, ascending, until a
     * saved value replaces them.
     */
    public class SortSetting{
        public QtsMusicStationDefineValue.MusicSortingType type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
        public QtsMusicStationDefineValue.SortingDirection direction = QtsMusicStationDefineValue.SortingDirection.ASC;
    }

    /**
     * Builds the per-entry sheet for radio and share-link entries. Each item's itemId is the code
     * that mBottomSheetDetailItemClickListener dispatches on. Page cases not listed here return
     * before any sheet is created.
     */
    private void showDetailBottomSheetDialog(QCL_AudioEntry audioEntry){
        ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> arrayList = new ArrayList<>();
        QBU_BottomSheetDialogFragment.QBU_BottomSheetItem item;
        // itemId holds the action code of each bottom sheet entry
        switch (mFragmentPageCase){
            case NOW_PLAYING:
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.str_remove_from_now_playing),null, audioEntry);
                item.itemId = 9;
                arrayList.add(item);
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.add_to_my_fav_radio),null, audioEntry);
                item.itemId = 18;
                arrayList.add(item);
                break;
            case MY_FAVORITE_RADIO:
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.delete),null, audioEntry);
                item.itemId = 8;
                arrayList.add(item);
                break;
            case TUNEIN:
            case ADVANCED_SEARCH_TUNEIN_RESULT:
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.add_to_my_fav_radio),null, audioEntry);
                item.itemId = 18;
                arrayList.add(item);
                break;
            case SHARE_CENTER:
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.re_share),null, audioEntry);
                item.itemId = 19;
                arrayList.add(item);
                item = new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(getResources().getString(R.string.delete),null, audioEntry);
                item.itemId = 8;
                arrayList.add(item);
                break;
            default:
                return;
        }
        // Shown on the parent fragment manager.
        mBottomSheetDetailDialogFragment = QBU_BottomSheetDialogFragment.newInstance(arrayList, mBottomSheetDetailItemClickListener, 0, BottomSheetDataHolder.class);
        mBottomSheetDetailDialogFragment.show(getParentFragmentManager(), "");
    }

    /**
     * Rebuilds mIsSelected with one entry per loaded row. With keepSelect, old states are copied
     * for positions that still exist and new rows start false: 3 rows with row 1 checked, after
     * appending 2 rows, become rows 0 to 4 with only row 1 checked. Without keepSelect every row
     * is false and mSelectCount goes to 0; with it, the count is left unchanged.
     */
    private void initSelectedMap(boolean keepSelect) {
        Map<Integer, Boolean> lastSeletedMap = null;
        if (keepSelect) {
            lastSeletedMap = new HashMap<Integer, Boolean>(mIsSelected);
        } else {
            mSelectCount = 0;
        }
        mIsSelected.clear();
        boolean select;
        if (mFileList != null) {
            for (int i = 0; i < mFileList.size(); i++) {
                if (lastSeletedMap != null && lastSeletedMap.containsKey(i)) {
                    select = lastSeletedMap.get(i);
                } else {
                    select = false;
                }
                mIsSelected.put(i, select);
            }
        }
    }

    private void initDownloadStatusCallback() {
        // These four list cases skip the callback. Every other case adds it, and deinit removes
        // it.
        switch (mFragmentPageCase) {
            case HOME_ALBUM:
            case HOME_ARTIST:
            case HOME_GENRE:
            case PLAYLIST:
                break;
            default:
                DownloadStatusManager.getInstance().addCallback(mDownloadStatusCallback);
                break;
        }
    }

    protected void initUI(){
        LinearLayout numberOfFilesLayout = mRootView.findViewById(R.id.fileNumbersLayout);
        // The grouped result page registers a file row and a header row, then creates the song,
        // album and artist groups in that order; setFileList computes row positions from this
        // order. The page shows no count row and returns before the folder view setup.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT){
            mFileHeaderGridListView = mRootView.findViewById(R.id.qbu_flgv_recyclerview);
            if(mFileHeaderGridListView != null){
                mFileHeaderGridListView.prepare();
                int fileGridLayoutTag = mFileHeaderGridListView.registerLayoutPair(HeaderFileDataHolder.class, R.layout.common_list_file_item);
                int headerLayoutTag = mFileHeaderGridListView.registerLayoutPair(HeaderDataHolder.class, R.layout.widget_header_item);
                int headLayoutLayoutMappingTag = mFileHeaderGridListView.registerViewModeLayoutMapping(headerLayoutTag, headerLayoutTag);
                int fileGridLayoutMappingTag = mFileHeaderGridListView.registerViewModeLayoutMapping(fileGridLayoutTag, fileGridLayoutTag);
                HeaderFileDataHolder.setHighlight(mAdvancedTextSearchKeyword);
                mSongGroupId = mFileHeaderGridListView.addHeaderGroup(getResources().getString(R.string.str_songs), headLayoutLayoutMappingTag, fileGridLayoutMappingTag, mHeaderConfig, getResources().getString(R.string.str_songs));
                mAlbumGroupId = mFileHeaderGridListView.addHeaderGroup(getResources().getString(R.string.str_album), headLayoutLayoutMappingTag, fileGridLayoutMappingTag, mHeaderConfig, getResources().getString(R.string.str_album));
                mArtistGroupId = mFileHeaderGridListView.addHeaderGroup(getResources().getString(R.string.str_artist), headLayoutLayoutMappingTag, fileGridLayoutMappingTag, mHeaderConfig, getResources().getString(R.string.str_artist));
                // The grouped list is fixed to display mode 1.
                mFileHeaderGridListView.setDisPlayMode(1);
            }
            if (numberOfFilesLayout != null) {
                numberOfFilesLayout .setVisibility(View.GONE);
            }
            return;
        }
        if (numberOfFilesLayout != null) {
            // The count row is shown only on ADVANCED_SEARCH_RESULT.
            if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_SEARCH_RESULT) {
                numberOfFilesLayout.setVisibility(View.VISIBLE);
            } else {
                numberOfFilesLayout.setVisibility(View.GONE);
            }
        }
        mFileListGridView = mRootView.findViewById(R.id.qbu_flgv_recyclerview);
        if(mFragmentPageCase != CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH)
            mFileListGridView.setFastScrollMode(true, 0);

        mFileListGridView.setColumnCount(CommonResource.getFolderViewColumns(mActivity,getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
        mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
        mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        // Restores the saved display mode, using 0 when none is saved.
        SharedPreferences preferences = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        mDisplayMode = preferences.getInt("is_list_view_in_folder_view", 0);

        // Album detail and share center are forced to list mode 1 without saving it, so the shared
        // saved mode stays as it is for other pages. Share center also drops the dividers.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL || mFragmentPageCase == CommonDefineValue.FragmentCase.SHARE_CENTER){
            if(mFragmentPageCase == CommonDefineValue.FragmentCase.SHARE_CENTER){
                mFileListGridView.setShowDividers(false);
            }
            displayFilesByViewType(1);
        }else{
            viewTypeChanged(mDisplayMode);
        }

        if(mFragmentPageCase == CommonDefineValue.FragmentCase.SHARE_CENTER){
            // The first argument matches the view type from changeFileTypeToViewType (0 for
            // folder-like, 1 for others) that setFileList passes to addItem. Share center rows use
            // the share-link layout.
            mFileListGridView.registerCustomViewType(1, 1, R.layout.share_link_list_item, ShareLinkExtraDataHolder.class);
        }else{
            mFileListGridView.registerCustomViewType(1, 1, R.layout.common_list_file_item, FileExtraDataHolder.class);
        }
        mFileListGridView.registerCustomViewType(1, 0, R.layout.common_grid_file_item, GridFileExtraDataHolder.class);
        // Only FOLDER and TUNEIN register a holder for folder-like rows.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.FOLDER || mFragmentPageCase == CommonDefineValue.FragmentCase.TUNEIN){
            mFileListGridView.registerCustomViewType(0, 0, R.layout.common_grid_folder_item, FolderHolder.class);
        }

        // FileExtraDataHolder reads the page case in its constructor, so the case is set before
        // rows are created.
        FileExtraDataHolder.setFragmentCase(mFragmentPageCase);
        updateHolderHighlight();
        // Also lays out the container header and the breadcrumbs for the current state.
        initSpecificDetailHeaderUI();
        initPathViewComponents();
    }

    /**
     * Fills the container header (type label, name, track count and cover) in both the portrait
     * and landscape views. It returns when there is no container item or a portrait view is
     * missing. The landscape views are used without a check, so any layout with the portrait views
     * must also contain them.
     */
    private void initSpecificDetailHeaderUI(){
        if(mSpecificDetailFileItem!=null){
            LinearLayout specificDetailLayout = (LinearLayout) mRootView.findViewById(R.id.view_DetailSpecificList);
            LinearLayout specificDetailLandscapeLayout = (LinearLayout) mRootView.findViewById(R.id.view_DetailSpecificList_landscape);
            ImageView detailImage = (ImageView) mRootView.findViewById(R.id.view_SpecificCover);
            TextView infoType = (TextView) mRootView.findViewById(R.id.view_specific_type);
            TextView infoName = (TextView) mRootView.findViewById(R.id.view_specific_name);
            TextView infoNumbers = (TextView) mRootView.findViewById(R.id.view_specific_info);

            TextView detailInfoTypeLandscape = (TextView) mRootView.findViewById(R.id.view_specific_type_landscape);
            TextView detailInfoNameLandscape = (TextView) mRootView.findViewById(R.id.view_specific_name_landscape);
            TextView detailInfoNumbersLandscape = (TextView) mRootView.findViewById(R.id.view_specific_info_landscape);
            if(detailImage == null || infoType == null || infoName == null || infoNumbers == null){
                return;
            }
            switch(mFragmentPageCase){
                case HOME_ALBUM_SPECIFIC_DETAIL:
                    infoType.setText(R.string.str_album);
                    detailInfoTypeLandscape.setText(R.string.str_album);
                    break;
                case HOME_ARTIST_SPECIFIC_DETAIL:
                    infoType.setText(R.string.str_artist);
                    detailInfoTypeLandscape.setText(R.string.str_artist);
                    break;
                case HOME_GENRE_SPECIFIC_DETAIL:
                    infoType.setText(R.string.str_genre);
                    detailInfoTypeLandscape.setText(R.string.str_genre);
                    break;
                case PLAYLIST_SPECIFIC_DETAIL:
                    infoType.setText(R.string.playlist);
                    detailInfoTypeLandscape.setText(R.string.playlist);
                    break;
                case SMART_PLAYLIST_SPECIFIC_DETAIL:
                    infoType.setText(R.string.smart_playlist);
                    detailInfoTypeLandscape.setText(R.string.smart_playlist);
                    break;
                default:
                    break;
            }
            // Cover image with size code 3.
            CommonResource.displayImage(mActivity, mSpecificDetailFileItem, detailImage, false, 3);
            StringBuilder sbInfoName = new StringBuilder();
            String name = "";
            // An empty title falls back to the name, and the result is passed through
            // cvtEmptyString.
            if( mSpecificDetailFileItem.getTitle().equals("") ) {
                name = mSpecificDetailFileItem.getName();
            } else {
                name = mSpecificDetailFileItem.getTitle();
            }
            name =  StringUtil.cvtEmptyString(mActivity, name);
            sbInfoName.append(name);
            infoName.setText(sbInfoName);
            detailInfoNameLandscape.setText(sbInfoName);

            StringBuilder sbInfoNumbers = new StringBuilder();
            // The count is shown whenever mFileList is non-null, since any size is at least 0;
            // with no list it shows --.
            boolean hasData = (mFileList != null && mFileList.size() >= 0);
            sbInfoNumbers.append(hasData ? Integer.toString(mFileCount) : "--").append(" ").append(mActivity.getResources().getString(R.string.tracks));
            infoNumbers.setText(sbInfoNumbers);
            detailInfoNumbersLandscape.setText(sbInfoNumbers);

            // Phones in portrait show the portrait block and hide the landscape one. Other devices
            // and orientations keep the visibility set in the layout.
            if(!QCL_AndroidDevice.isTablet(mActivity) && mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                specificDetailLayout.setVisibility(View.VISIBLE);
                specificDetailLandscapeLayout.setVisibility(View.GONE);
            }

            // Album detail pages get a left padding derived from preference_item_padding_side
            // through convertDpToPixel.
            if(specificDetailLayout!=null && mFragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL ){
                specificDetailLayout.setPadding((int)CommonResource.convertDpToPixel((getResources().getDimension(R.dimen.preference_item_padding_side)), getContext()),
                        specificDetailLayout.getPaddingTop(),
                        specificDetailLayout.getPaddingRight(),
                        specificDetailLayout.getPaddingBottom());
            }
        }
    }

    /**
     * Updates the container name, count and cover after a detail load or on resume. It does
     * nothing off the main thread or on other page cases, and it assumes the header views exist.
     */
    private void refreshSpecificDetailUI(){
        if(Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        if(mSpecificDetailFileItem!=null){
            switch(mFragmentPageCase){
                case HOME_ALBUM_SPECIFIC_DETAIL:
                case HOME_ARTIST_SPECIFIC_DETAIL:
                case HOME_GENRE_SPECIFIC_DETAIL:
                case PLAYLIST_SPECIFIC_DETAIL:
                case SMART_PLAYLIST_SPECIFIC_DETAIL:
                {
                    TextView oriDetailInfoName = (TextView) mRootView.findViewById(R.id.view_specific_name);
                    TextView oriDetailInfoNameLandscape = (TextView) mRootView.findViewById(R.id.view_specific_name_landscape);
                    TextView oriDetailInfoNumbers = (TextView) mRootView.findViewById(R.id.view_specific_info);
                    TextView oriDetailInfoNumbersLandscape = (TextView) mRootView.findViewById(R.id.view_specific_info_landscape);

                    StringBuilder sbInfoName = new StringBuilder();
                    String name = "";
                    if( mSpecificDetailFileItem.getTitle().equals("") ) {
                        name = mSpecificDetailFileItem.getName();
                    } else {
                        name = mSpecificDetailFileItem.getTitle();
                    }
                    name =  StringUtil.cvtEmptyString(mActivity, name);
                    sbInfoName.append(name);
                    oriDetailInfoName.setText(sbInfoName);
                    oriDetailInfoNameLandscape.setText(sbInfoName);

                    StringBuilder sbInfoNumbers = new StringBuilder();
                    boolean hasData = (mFileList != null && mFileList.size() >= 0);
                    sbInfoNumbers.append(hasData ? Integer.toString(mFileCount) : "--").append(" ").append(mActivity.getResources().getString(R.string.tracks));
                    oriDetailInfoNumbers.setText(sbInfoNumbers);
                    oriDetailInfoNumbersLandscape.setText(sbInfoNumbers);

                    ImageView detailImage = (ImageView) mRootView.findViewById(R.id.view_SpecificCover);
                    CommonResource.displayImage(mActivity, mSpecificDetailFileItem, detailImage, false, 3);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the saved sort for a page case from qmusic_preferences, keyed by the case's string
     * form under separate type and order prefixes. With no saved value, the type comes from
     * getDefaultSortingType (a negative result becomes 0) and the order is ascending. Drag-drop
     * pages are forced to default ascending so the custom order is what shows.
     */
    protected SortSetting getSortSettingByPage(CommonDefineValue.FragmentCase fragmentCase){
        SortSetting rtn = new SortSetting();
        SharedPreferences preferences = mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
        int sortDirection = SortValueConverter.cvtSortDirectionToInt(QtsMusicStationDefineValue.SortingDirection.ASC);
        int sortType = SortValueConverter.cvtMusicSortingTypeToInt(getDefaultSortingType(), fragmentCase);

        if(sortType <0)
            sortType = 0;
        sortDirection = preferences.getInt("SortOrderPref-fragment-case:" + fragmentCase, sortDirection);
        sortType = preferences.getInt("SortTypePref-fragment-case:" + fragmentCase, sortType);

        rtn.direction = SortValueConverter.cvtSortDirectionIntToEmunValue(sortDirection);
        rtn.type = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, sortType, fragmentCase);

        // pages with drag and drop always keep the default order
        if(isEnableDragDrop()) {
            rtn.type = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
            rtn.direction = QtsMusicStationDefineValue.SortingDirection.ASC;
        }
        return rtn;
    }

    /**
     * Playlist and smart playlist detail pages are the drag-drop pages.
     */
    private boolean isEnableDragDrop(){
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL || mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST_SPECIFIC_DETAIL ){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Subclasses override this to change the fallback sort for their page.
     */
    protected QtsMusicStationDefineValue.MusicSortingType getDefaultSortingType(){
        return QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    }

    /**
     * Remembers the query so REFRESH_ALL can replay it. The request uses the current page number
     * unchanged.
     */
    protected void doSearchFileList(String keyword, String advancedSearchType) {
        mlastQueryKeyword = keyword;
        mlastQueryType = advancedSearchType;

        doSearchFileListOperation(keyword, advancedSearchType, mCurrentPage, mPageSize);
    }

    /**
     * Stores the mode in the shared static field and in preferences with a synchronous commit,
     * then applies it.
     */
    protected void viewTypeChanged(int viewMode){
        mDisplayMode = viewMode;
        SharedPreferences preferences = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("is_list_view_in_folder_view", mDisplayMode);
        editor.commit();

        displayFilesByViewType(mDisplayMode);
    }

    protected void displayFilesByViewType(int viewMode){
        mFileListGridView.setDisPlayMode(viewMode);
        if(mRootView != null){
            // Grid mode and share center use the grid background; other pages in list mode use the
            // general background. The menu is invalidated so the view icon follows the mode.
            if(viewMode == 0 || mFragmentPageCase == CommonDefineValue.FragmentCase.SHARE_CENTER){
                mRootView.setBackgroundColor(getResources().getColor(R.color.grid_mode_background_color));
            }else{
                mRootView.setBackgroundColor(getResources().getColor(R.color.general_background_color));
            }
        }
        mActivity.invalidateOptionsMenu();
    }

    protected void setFragmentActionModeCallback(ActionMode.Callback callback){
        mFragmentActionModeCallback = callback;
    }

    /**
     * Three-argument form: it rebuilds the selection map whenever rows are shown.
     */
    private void setFileList(ArrayList<QCL_AudioEntry> fileEntryList, int fileCount, boolean updateData){
        setFileList(fileEntryList, fileCount, updateData, true);
    }



    /**
     * Must be called before onCreate, so the saved sort and all page-dependent setup use this
     * case.
     */
    protected void init(FragmentCase fragmentCase){
        mFragmentPageCase = fragmentCase;
    }

    /**
     * Stores the list and total, updates the count text, notice and selection on the main thread,
     * then rebuilds the view rows. With appendList, the new page is added to mFileList; without
     * it, mFileList becomes the given list, which may be null. It does nothing on
     * ADVANCED_TEXT_SEARCH or when the fragment is detached.
     */
    private void setFileList(ArrayList<QCL_AudioEntry> fileList, int totalFileCount, boolean appendList, boolean updateItemSelection) {
        if (mFragmentPageCase == FragmentCase.ADVANCED_TEXT_SEARCH || !isAdded()) {
            return;
        }
        mFileCount = totalFileCount;

        if(appendList && mFileList != null){
            mFileList.addAll(fileList);
        } else {
            mFileList = fileList;
        }

        // The count text, action bar, notice and selection updates run only on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            int size = mFileList != null ? mFileList.size() : 0;
            // A total smaller than the loaded list is raised to the list size.
            if (size > mFileCount) {
                mFileCount = size;
            }
            setNumberOfFilesText(size, mFileCount, false);

            if (mActionMode == null) {
                updateActionbarIcon();
            }
            // An empty or null page shows the no-file notice. A non-empty page shows the list and
            // rebuilds the selection, unless updateItemSelection and appendList are both false.
            if (fileList != null && fileList.size() > 0) {
                initListView();
                if (updateItemSelection || appendList) {
                    initSelectedMap(appendList);
                }
            } else {
                initNoFileNoticeView();
            }
        }
        if (fileList != null) {
            QBU_FolderView qBU_FolderView;
            if (mFragmentPageCase == FragmentCase.ADVANCED_TEXT_SEARCH_RESULT) {
                // Adapter positions in the grouped list, assuming each group starts with a header
                // row and shows at most 3 entries. Example: 5 songs and 2 albums put songs from
                // position 1, albums from 1 + 3 + 1 = 5, and artists from 5 + 2 + 1 = 8.
                int currentSongUiIndex = 1 ;
                int currentAlbumUiIndex = 1 + Math.min(mAdvTextSearchSongCount, 3) + 1;
                int currentArtistUiIndex = currentAlbumUiIndex + Math.min(mAdvTextSearchAlbumCount, 3) + 1;

                mAdvTextSearchResultUiMap.clear();
                for (int index = 0; index < mFileList.size(); index++) {
                    QCL_AudioEntry qCL_AudioEntry = mFileList.get(index);
                    String tempTitle = qCL_AudioEntry.getTitle();
                    if (tempTitle == null) {
                        tempTitle = "";
                    }
                    String uiName;
                    uiName = tempTitle;
                    if (qCL_AudioEntry.getFileType().equals("music")){
                        // Each entry is added with its title to the group of its type, and its
                        // position is recorded for download updates. Types other than music, album
                        // and artist are skipped.
                        mFileHeaderGridListView.addItem(uiName, false, qCL_AudioEntry, mFileConfig,mSongGroupId);
                        mAdvTextSearchResultUiMap.put(qCL_AudioEntry.getLinkID(), currentSongUiIndex);
                        currentSongUiIndex++;
                    } else if (qCL_AudioEntry.getFileType().equals("album")){
                        mFileHeaderGridListView.addItem(uiName, false, qCL_AudioEntry, mFileConfig,mAlbumGroupId);
                        mAdvTextSearchResultUiMap.put(qCL_AudioEntry.getLinkID(), currentAlbumUiIndex);
                        currentAlbumUiIndex++;
                    } else if (qCL_AudioEntry.getFileType().equals("artist")){
                        mFileHeaderGridListView.addItem(uiName, false, qCL_AudioEntry, mFileConfig,mArtistGroupId);
                        mAdvTextSearchResultUiMap.put(qCL_AudioEntry.getLinkID(),currentArtistUiIndex);
                        currentArtistUiIndex++;
                    }

                }
                mFileHeaderGridListView.notifyDataSetChanged();
                return;
            }
            // The folder view is emptied and refilled from the whole mFileList, so an appended
            // page redraws all rows, not only the new ones.
            mFileListGridView.dropItemList();
            if (mFragmentPageCase == FragmentCase.FOLDER || mFragmentPageCase == FragmentCase.TUNEIN) {
                // FOLDER and TUNEIN lists go through reorderFolderFileList before rows are built,
                // and the result replaces mFileList.
                mFileList = CommonResource.reorderFolderFileList(mFileList);
            } else if (mFragmentPageCase == FragmentCase.ADVANCED_SEARCH_TUNEIN_RESULT) {
                // On ADVANCED_SEARCH_TUNEIN_RESULT, removeFileType filters the list by the radio
                // type, and the count then equals the number of entries that remain.
                CommonResource.removeFileType(mFileList, "radio", false);
                int listSize = mFileList.size();
                mFileCount = listSize;
                setNumberOfFilesText(listSize, listSize, false);
            }
            for (int index2 = 0; index2 < mFileList.size(); index2++) {
                QCL_AudioEntry audioEntry = mFileList.get(index2);
                // Folder-like rows (view type 0) show the file name. Other rows get a computed
                // title and their checked state from mIsSelected.
                int iconIndex = changeFileTypeToViewType(audioEntry.getType());
                if (iconIndex == 0) {
                    qBU_FolderView = mFileListGridView;
                    qBU_FolderView.addItem(iconIndex, audioEntry.getFileName(), false, false, false, audioEntry);
                } else {
                    String tempTitle2 = audioEntry.getTitle() == null ? "" : audioEntry.getTitle();
                    // A title equal, ignoring case, to the dotted folder name checked here is
                    // shown in its undotted form. Radio rows use their file name.
                    if (tempTitle2.equalsIgnoreCase(".Qsync")) {
                        tempTitle2 = "Qsync";
                    } else if(audioEntry.getFileType().equals("radio")) {
                        tempTitle2 = audioEntry.getFileName();
                    }
                    String title;
                    // An empty title becomes the unknown-album, unknown-artist or unknown-genre
                    // label on the pages listing those, and stays empty elsewhere.
                    if (tempTitle2.isEmpty()) {
                        FragmentCase fragmentCase = mFragmentPageCase;
                        title = FragmentCase.HOME_ALBUM == fragmentCase || FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL == fragmentCase || FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM == fragmentCase || FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM == fragmentCase ? mActivity.getResources().getString(R.string.unknown_album) : FragmentCase.HOME_ARTIST == fragmentCase || FragmentCase.HOME_ARTIST_SPECIFIC_DETAIL == fragmentCase || FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST == fragmentCase ? mActivity.getResources().getString(R.string.unknown_artist) : FragmentCase.HOME_GENRE == fragmentCase ? mActivity.getResources().getString(R.string.unknown_genre) : tempTitle2;
                    } else {
                        title = tempTitle2;
                    }
                    boolean isCheck = false;
                    if (mIsSelected != null && mIsSelected.containsKey(Integer.valueOf(index2))) {
                        isCheck = mIsSelected.get(Integer.valueOf(index2));
                    }
                    QBU_FolderView qBU_FolderView2 = mFileListGridView;
                    qBU_FolderView2.addItem(iconIndex, title, true, mFragmentPageCase != FragmentCase.SHARE_CENTER_SPECIFIC_DETAIL, audioEntry, isCheck);
                }
            }
            mFileListGridView.notifyDataSetChanged();
        }
    }

    /**
     * 依目前的資料夾路徑設定PathView
     */
    private void initPathViewComponents() {
        // Only FOLDER and TUNEIN show breadcrumbs. The path is the segments joined together: ["",
        // "/a", "/b"] gives /a/b, and the root alone gives /.
        if (mFragmentPageCase != FragmentCase.FOLDER && mFragmentPageCase != FragmentCase.TUNEIN) {
            return;
        }
        String path = "";
        for (String folderPath : mLinkedCurrentFolderPath) {
            path = path + folderPath;
        }
        mCurrentPath = path.equals("") ? "/" : path;
        String folderNames = "";
        for (FolderInfo folderInfo : mLinkedCurrentFolderInfoList) {
            folderNames = folderNames + folderInfo.getCurrentFolderName();
        }
        folderNames.equals("");
        setPath();
    }

    /**
     * Shows the list and hides the no-file notice; it does nothing once the fragment is detached.
     */
    protected void initListView() {
        if (isAdded()) {
            LinearLayout linearLayout = mListViewLayout;
            if (linearLayout != null) {
                linearLayout.setVisibility(View.VISIBLE);
            }
            RelativeLayout relativeLayout = mNoticeTextViewLayout;
            if (relativeLayout != null) {
                relativeLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Default detail fragment with its buttons. Button 11 is added only outside text-search
     * drill-downs. The fragment is handed to mFragmentCallback, which must be set.
     */
    protected DetailFragment createDefaultFileInfoFragment(QCL_Server server, QCL_AudioEntry item) {
        DetailFragment fragment = new DetailFragment(server, mFragmentPageCase, item, onDetailClickListener);
        fragment.addButton(Integer.valueOf(0), true);
        fragment.addButton(Integer.valueOf(1), true);
        fragment.addButton(Integer.valueOf(3), true);
        fragment.addButton(Integer.valueOf(4), true);
        fragment.addButton(Integer.valueOf(6), false);
        fragment.addButton(Integer.valueOf(7), false);
        fragment.addButton(Integer.valueOf(8), true);
        if (TextUtils.isEmpty(mAdvancedTextSearchKeyword)) {
            fragment.addButton(Integer.valueOf(11), true);
        }
        mFragmentCallback.onDetailClicked(fragment);


        return fragment;
    }

    /**
     * Posted to the main looper, so it can be called from any thread. Without an action mode the
     * count is not stored either.
     */
    protected void selectCountChanged(final int selectCount) {
        if(mActionMode == null)
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mSelectCount = selectCount;
                // A count of zero or less clears the title.
                mActionMode.setTitle(mSelectCount <= 0? null :String.valueOf(mSelectCount));
                mActionMode.invalidate();
            }
        });
    }

    public FragmentCase getFragmentPageCase(){
        return mFragmentPageCase;
    }

    public void setSpecificDetailFileItem(QCL_AudioEntry item){
        mSpecificDetailFileItem = item;
    }

    /**
     * Shows the notice text for the page and hides the list.
     */
    private void initNoFileNoticeView() {
        if(!isAdded())
            return;

        mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

        // The notice is chosen by the case's ordinal, so inserting or reordering FragmentCase
        // constants changes which text appears.
        TextView mNoticeTextView = ((TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView));
        // 依頁面類型的順序值選擇提示文字
        switch (mFragmentPageCase.ordinal()){
            case 11:
                mNoticeTextView.setText(R.string.your_private_collection_does_not_contain_any_music);
                break;
            case 12:
                mNoticeTextView.setText(R.string.your_qsync_does_not_contain_any_music);
                break;
            case 15:
            case 16:
                mNoticeTextView.setText(R.string.there_is_no_music_in_this_playlist);
                break;
            case 17:
                mNoticeTextView.setText(R.string.you_can_add_your_favorite_music_to_my_favorites_by_clicking_the_rating_star_of_the_song_in_the_detailed_mode);
                break;
            case 24:
            case 33:
            case 39:
                mNoticeTextView.setText(R.string.no_results_found);
                break;
            case 20:
                mNoticeTextView.setText(R.string.all_the_deleted_items_will_be_moved_here);
                break;
            case 13:
            case 14:
                mNoticeTextView.setText(R.string.no_playlist_available);
                break;
            case 10:
                mNoticeTextView.setText(R.string.there_is_no_music_in_now_playing);
                break;
            case 38:
                mNoticeTextView.setText(R.string.my_favorite_radio_empty);
                break;
            default:
                mNoticeTextView.setText(R.string.no_files_in_this_folder);
                break;

        }

        if(mListViewLayout != null)
            mListViewLayout.setVisibility(View.INVISIBLE);

        if(mNoticeTextViewLayout != null)
            mNoticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The checked entries are collected before the action mode ends, because ending it runs
     * onDestroyActionMode, which clears the selection map.
     */
    private void removeNowPlayingListMultiFile(){
        ArrayList<QCL_AudioEntry> checkedLst = getCheckedItemList();
        if (checkedLst.size() > 0) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            doDeleteOperation(checkedLst);
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }

    }

    /**
     * Rebuilds the options menu, using the support call on versions before Honeycomb.
     */
    private void updateActionbarIcon(){
        if (QCL_AndroidVersion.isHoneycombOrLater()){
            mActivity.invalidateOptionsMenu();
        }

        else
            ((AppCompatActivity)mActivity).supportInvalidateOptionsMenu();
    }

    /**
     * 用於更新檔案列表的UI
     */
    public void updateFileListLayout(){
        // Redraws all rows on the main thread. It is skipped when the fragment is detached, when
        // called off the main thread, or before the list and view exist.
        if(!isAdded())
            return;
        if(Looper.myLooper() == Looper.getMainLooper()){
            if(mFileList != null && mFileListGridView != null) {
                mFileListGridView.notifyDataSetChanged();
            }
        }
    }



    /**
     * 用於更新該fileItem在LisView的UI上
     */
    public void updateTargetItem(QCL_AudioEntry updateItem){
        // Finds the entry with List.indexOf, which relies on QCL_AudioEntry.equals, then updates
        // that row's title and redraws it.
        if(!isAdded())
            return;
        if(Looper.myLooper() == Looper.getMainLooper()){
            if(mFileList != null) {
                int targetItemIndex = mFileList.indexOf(updateItem);
                if(targetItemIndex >= 0 && mFileListGridView != null) {
                    mFileListGridView.setItemTitle(targetItemIndex, updateItem.getTitle());
                    mFileListGridView.notifyItemChanged(targetItemIndex);
                }
            }
        }
    }

    /**
     * 用於更新目前此fragment的UI
     */
    public void forceRefreshUI(){
        // Same as a refresh: reloads from page 1 and scrolls to the top.
        enterRefreshEvent.onClick(null);
    }

    /**
     * Writes the count label. Most pages show loaded/total items, the advanced search result pages
     * show only the total, and the text-search pages show nothing. With hasCurrentPageView the
     * loaded/total form is used with the loading string appended, for example 250/600 followed by
     * the items and loading texts.
     */
    private void setNumberOfFilesText(int size, int fileCount, boolean hasCurrentPageView) {
        String resultString = "";
        switch (mFragmentPageCase) {
            case ADVANCED_TEXT_SEARCH:
            case ADVANCED_TEXT_SEARCH_RESULT:
                return;
            case ADVANCED_SEARCH_TUNEIN_RESULT:
            case ADVANCED_SEARCH_RESULT:
                resultString =  fileCount + " " + getListName();
                break;
            default:
                resultString =  size + "/" + fileCount + " " + getListName();
                break;

        }
        if (hasCurrentPageView)
            resultString = size + "/" + fileCount + " " + getListName() + " " + mActivity.getResources().getString(R.string.str_loading);

        mNumberofFiles.setText(resultString);

    }

    private String getListName() {
        return mActivity.getResources().getString(R.string.items);
    }

    /**
     * 設定PathView裡的資料夾路徑及，以及給予TextView會彈跳到不同資料夾路徑的Click事件
     *
     * Config Path View Object
     */
    private void setPath() {

        // Four breadcrumb slots and their arrows. Slot 0 and every slot below the path size are
        // shown; the rest are set invisible.
        int pathId[] = {
                R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4
        };
        int pathArrowId[] = {
                R.id.CurrentPathArrow, R.id.CurrentPath2Arrow, R.id.CurrentPath3Arrow, R.id.CurrentPath4Arrow
        };
        // Becomes true once the deepest visible slot is styled in the arrow loop below. That slot,
        // the current level, is bold in the main text color; the others use normal weight and the
        // secondary color, and each visible slot shows its arrow.
        boolean isFirstVisibleFound = false;

        for (int i = 0; i < pathId.length; i++) {  //有4個TextView
            TextView tv = (TextView) mRootView.findViewById(pathId[i]);
            if (i == 0 || (mLinkedCurrentFolderPath.size() > 0) && i < mLinkedCurrentFolderPath.size()) { // 設定資料夾路徑
                tv.setVisibility(View.VISIBLE);
                // With four or more snapshots (five or more path entries), the slots show the last
                // four entries. Path size 6 puts entry 2 + i in slot i, and the root label is
                // hidden.
                if ((pathId.length) <= mLinkedCurrentFolderInfoList.size()) {   // 路徑層數已達TextView數量
                    tv.setText(mLinkedCurrentFolderPath.get((mLinkedCurrentFolderPath.size() - pathId.length) + i).replaceFirst("/", ""));
                    if (i == 0) {
                        tv.setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
                    }
                } else if (i == 0) { // 在最上層目錄
                    // At the root level the first slot is hidden, and the separate root label
                    // takes its place and its click.
                    tv.setText("/");
                    tv.setVisibility(View.GONE);
                    mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                } else {
                    // The dotted folder name is shown without the dot.
                    if (mLinkedCurrentFolderPath.get(i).replaceFirst("/", "").equalsIgnoreCase(".Qsync")){
                        tv.setText("Qsync");
                    } else {
                        tv.setText(mLinkedCurrentFolderPath.get(i).replaceFirst("/", ""));
                    }
                }
                tv.setOnClickListener(pathEvent);
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
        }
        // 設定箭頭
        for (int i = pathId.length -1; i >= 0; i--) {
            TextView tv = (TextView) mRootView.findViewById(pathId[i]);
            ImageView imageView = (ImageView) mRootView.findViewById(pathArrowId[i]);
            if (tv.getVisibility() == View.VISIBLE) {
                if (!isFirstVisibleFound) {
                    tv.setTextColor(mActivity.getResources().getColor(R.color.general_text_color));
                    tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                    isFirstVisibleFound = true;
                } else {
                    tv.setTextColor(mActivity.getResources().getColor(R.color.specific_song_list_title_primary_text_color));
                    tv.setTypeface(tv.getTypeface(), Typeface.NORMAL);
                }
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        TextView tv = (TextView) mRootView.findViewById(R.id.RootPath);
        // The root label is bold only when no slot is visible, which is the root level itself.
        if (tv.getVisibility() == View.VISIBLE) {
            if (isFirstVisibleFound) {
                tv.setTextColor(mActivity.getResources().getColor(R.color.specific_song_list_title_primary_text_color));
                tv.setTypeface(tv.getTypeface(), Typeface.NORMAL);
            } else {
                tv.setTextColor(mActivity.getResources().getColor(R.color.general_text_color));
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            }
        }
    }

    /**
     * 取出上一層資料夾存放的內容、路徑、檔案數等資訊並還原顯示
     */
    private void setFolderListResumeInfo() {
        // Pops and applies the snapshot of the level now on top of the path stack: page, container
        // item, total, list, breadcrumbs and scroll position. Callers remove the path entry first.
        // An empty snapshot list makes getLast throw; the catch logs it and clears the container
        // item.
        FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
        try {
            FolderInfo parentFolderInfo = mLinkedCurrentFolderInfoList.getLast(); // 最後
            mCurrentPage = parentFolderInfo.getCurrentPage();
            mSpecificDetailFileItem = parentFolderInfo.getCurrentFolderItem();
            mFileCount = parentFolderInfo.getTotalSize();

            mLinkedCurrentFolderInfoList.removeLast();
            setFileList(parentFolderInfo.getFileList(), mFileCount, false);
            initPathViewComponents();

            // Restores the first visible row; a position past the end falls back to 0.
            setAdapterViewSelection(parentFolderInfo.getResumePosition(), mFileListGridView.getAdapter().getItemCount());
            FoldersUtil.setCurrentFolderItem(mSpecificDetailFileItem);
        } catch (Exception e) {
            DebugLog.log(e);
            mSpecificDetailFileItem = null;
        }
    }

    /**
     * 將檔案類型轉換為顯示型態: 資料夾類型為0, 其餘為1
     */
    private int changeFileTypeToViewType(String FolderFileType) {
        if (FolderFileType.equals("folder") || FolderFileType.equals("tuneinmenu") || FolderFileType.equals("tuneinlink"))
            return 0;
        else
            return 1; // Music
    }

    private void setAdapterViewSelection(int position, int totalCount) {

        // -1, or a position at or beyond the total, means the top.
        if ((position == -1) || (position >= totalCount)) {
            position = 0;
        }
        if (mFileListGridView != null) {
            mFileListGridView.setFirstVisibleItemPosition(position);
        }
    }

    /**
     * Permission for playlist items. Returns true when the owner matches the user ID ignoring
     * case, when the user name is admin, or when the playlist's editbyo value is "0". Returns
     * false without a container item, with an empty owner, or on any exception.
     */
    private boolean getPlaylistDetailItemOperationPermission(){
        try {
            if (mSpecificDetailFileItem == null)
                return false;

            String userID = CommonResource.getUserID();
            String userName = CommonResource.getUserName();
            String ownerID = mSpecificDetailFileItem.getOwner();
            if (ownerID == null || ownerID.equals(""))
                return false;

            if (ownerID.equalsIgnoreCase(userID)) {
                return true;
            } else if (userName != null && userName.equals("admin")) {
                return true;
            } else {
                String editByOthersetting = mSpecificDetailFileItem.getEditbyo();
                if (editByOthersetting != null && editByOthersetting.equals("0")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * This method will determine what type of operation task need to do,
     * based on current page fragment case, and create an android AsyncTask
     * to do relative operation, for example, get music list, and execute it.
     * Nothing is started while a previous task is still running.
     *
     * @param getMoreData: set true to get next page of list, set false to get first page of list
     */
    protected void doGetOperationTask(boolean getMoreData) {
        if (mOperationTask == null || mOperationTask.getStatus()
                != AsyncTask.Status.RUNNING) {
            DebugLog.log("doGetOperationTask getMoreData = " + getMoreData);
            // The page counter changes only when a request is actually started.
            mGetMoreData = getMoreData;
            if (!getMoreData) {
                mCurrentPage = 1;
            } else {
                // For a next page, the counter moves forward before the request, and onCompleted
                // moves it back if that page comes back empty.
                mCurrentPage++;
            }
            int listTypeMode = 0;
            boolean defaultRun = true;
            QCL_AudioEntry audioEntry;
            switch (mFragmentPageCase) {
                case HOME_ARTIST:
                    listTypeMode = 1;
                    break;
                case HOME_ALBUM:
                    listTypeMode = 2;
                    break;
                case HOME_GENRE:
                    listTypeMode = 3;
                    break;
                case HOME_SONGS:
                    listTypeMode = 4;
                    break;
                case RECENTLY_ADDED:
                    listTypeMode = 6;
                    break;
                case MY_FAVORITE:
                    listTypeMode = 7;
                    break;
                case FOLDER:
                    defaultRun = false;
                    // FOLDER at the root (no snapshots) lists with mode 5. Inside a folder, the
                    // two special link IDs of the container item choose modes 16 and 17, and other
                    // folders load their detail list with mode 5.
                    if (mLinkedCurrentFolderInfoList.size() == 0)
                        doGetMusicListOperation(5, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    else {
                        audioEntry = mSpecificDetailFileItem;
                        if (audioEntry != null && audioEntry.getLinkID().equals("link_qsync")) {
                            doGetMusicListOperation(16, mCurrentPage, mPageSize, mSortType, mSortDirection);
                        } else {
                            if (mSpecificDetailFileItem != null && mSpecificDetailFileItem.getLinkID().equals("link_private_collection"))
                                doGetMusicListOperation(17, mCurrentPage, mPageSize, mSortType, mSortDirection);
                            else
                                doGetMusicDetailListOperation(mSpecificDetailFileItem, 5, mCurrentPage, mPageSize, mSortType, mSortDirection);
                        }
                    }
                    break;
                case FREQUENTELY_PLAY:
                    listTypeMode = 12;
                    break;
                case TRASH_CAN:
                    listTypeMode = 13;
                    break;
                case PRIVATE_COLLECTION:
                    listTypeMode = 14;
                    break;
                case QSYNC:
                    listTypeMode = 15;
                    break;
                case HOME_ALBUM_SPECIFIC_DETAIL:
                    defaultRun = false;
                    // Without a keyword, the album detail loads with mode 2; with one, it loads
                    // the album's text-search matches.
                    if (TextUtils.isEmpty(mAdvancedTextSearchKeyword)) {
                        doGetMusicDetailListOperation(mSpecificDetailFileItem, 2, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    } else {
                        doGetAdvancedTextSearchMoreListOperation(mSpecificDetailFileItem, QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL, mAdvancedTextSearchKeyword, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    }
                    break;
                case HOME_ARTIST_SPECIFIC_ALBUM:
                    defaultRun = false;
                    if (TextUtils.isEmpty(mAdvancedTextSearchKeyword)) {
                        // The artist's album page asks for child list type 1; other detail loads
                        // use 0.
                        doGetMusicDetailListOperation(mSpecificDetailFileItem, 1, mCurrentPage, mPageSize, mSortType, mSortDirection, 1);
                    } else {
                        doGetAdvancedTextSearchMoreListOperation(mSpecificDetailFileItem, QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST_DETAIL, mAdvancedTextSearchKeyword, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    }
                    break;
                case HOME_ARTIST_SPECIFIC_DETAIL:
                    defaultRun = false;
                    doGetMusicDetailListOperation(mSpecificDetailFileItem, 1, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case HOME_GENRE_SPECIFIC_DETAIL:
                    defaultRun = false;
                    doGetMusicDetailListOperation(mSpecificDetailFileItem, 3, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case PLAYLIST:
                case SMART_PLAYLIST:
                    defaultRun = false;
                    doGetPlaylistOperation(mFragmentPageCase, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case PLAYLIST_SPECIFIC_DETAIL:
                case SMART_PLAYLIST_SPECIFIC_DETAIL:
                    defaultRun = false;
                    doGetPlaylistSpecificDetailOperation(mSpecificDetailFileItem, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case MY_FAVORITE_RADIO:
                    listTypeMode = 20;
                    break;
                case TUNEIN:
                    // TUNEIN at the root lists with mode 19. Below the root the same link-ID rules
                    // as FOLDER apply, with mode 19 for the detail list.
                    if (mLinkedCurrentFolderInfoList.size() == 0) {
                        listTypeMode = 19;
                    } else {
                        defaultRun = false;
                        audioEntry = mSpecificDetailFileItem;
                        if (audioEntry != null && audioEntry.getLinkID().equals("link_qsync"))
                            doGetMusicListOperation(16, mCurrentPage, mPageSize, mSortType, mSortDirection);
                        else {
                            if (mSpecificDetailFileItem != null && mSpecificDetailFileItem.getLinkID().equals("link_private_collection"))
                                doGetMusicListOperation(17, mCurrentPage, mPageSize, mSortType, mSortDirection);
                            else
                                doGetMusicDetailListOperation(mSpecificDetailFileItem, 19, mCurrentPage, mPageSize, mSortType, mSortDirection);
                        }
                    }
                    break;
                case ADVANCED_TEXT_SEARCH_MORE_SONGS:
                case ADVANCED_TEXT_SEARCH_MORE_ALBUM:
                case ADVANCED_TEXT_SEARCH_MORE_ARTIST:
                    defaultRun = false;
                    QtsMusicStationDefineValue.AdvancedTextSearchType searchType = QtsMusicStationDefineValue.AdvancedTextSearchType.SONGS;
                    if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS) {
                        searchType = QtsMusicStationDefineValue.AdvancedTextSearchType.SONGS;
                    } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM) {
                        searchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM;
                    } else if (mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST) {
                        searchType = QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST;
                    }
                    // The "more" pages search by keyword alone, without a container item.
                    doGetAdvancedTextSearchMoreListOperation(null, searchType, mAdvancedTextSearchKeyword, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case SHARE_CENTER:
                    defaultRun = false;
                    doGetShareCenterOperation(mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case SHARE_CENTER_SPECIFIC_DETAIL:
                    defaultRun = false;
                    doGetShareCenterSpecificDetailOperation(mSpecificDetailFileItem, mCurrentPage, mPageSize, mSortType, mSortDirection);
                    break;
                case NOW_PLAYING:
                    defaultRun = false;
                    doGetNowPlayingListOperation();
                    break;
                default:
                    defaultRun = false;
                    break;
            }
            // Cases that only set a mode fall through to the plain list request. Cases not listed,
            // SEARCH among them, start nothing.
            if (defaultRun)
                doGetMusicListOperation(listTypeMode, mCurrentPage, mPageSize, mSortType, mSortDirection);
        }
    }

    /**
     * Create an android AsyncTask to get music detail list and execute it,
     * with the default child list type.
     *
     * @param audioEntry        : item whose link id is used, may be null
     * @param getListMode       : get list type, ex: album, artist, folder...
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : music list sorting type
     * @param sortingDirection  : music list sorting direction
     */
    private void doGetMusicDetailListOperation(QCL_AudioEntry audioEntry, int getListMode, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        // Uses child list type 0 by default.
        doGetMusicDetailListOperation(audioEntry, getListMode, currentPageNumber, pageSize, sortingType, sortingDirection, 0);
    }

    private void doGetMusicDetailListOperation(QCL_AudioEntry audioEntry, int getListMode, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection, int childListType) {
        // A null item sends an empty link ID.
        String linkId = "";
        if (audioEntry != null) {
            linkId = audioEntry.getLinkID();
        }
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(getListMode)
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setLinkID(linkId)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .setChildListType(childListType)
                .build();
        // Replaces the latest-task reference; an earlier task is not cancelled here.
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_DETAIL_LIST);
    }

    /**
     * Create an android AsyncTask to get music list and execute it
     *
     * @param getListMode       : get list type, ex: album, artist, folder...
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : music list sorting type
     * @param sortingDirection  : music list sorting direction
     */
    private void doGetMusicListOperation(int getListMode, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(getListMode)
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_MUSIC_LIST);
    }

    /**
     * Create an android AsyncTask to get current playing list and execute it
     */
    private void doGetNowPlayingListOperation() {

        // The now-playing request carries no parameters.
        OperationTaskParam param = new OperationTaskParam.Builder()
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_NOW_PLAYING_LIST);
    }

    /**
     * Create an android AsyncTask to get playlist list and execute it
     *
     * @param fragmentsDefine  : define type of playlist: playlist or smart playlist
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : playlist list sorting type
     * @param sortingDirection  : playlist list sorting direction
     */
    private void doGetPlaylistOperation(CommonDefineValue.FragmentCase fragmentsDefine, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {

        // Uses mode 10 for playlists and 11 for smart playlists.
        int getListMode = 10;

        if (fragmentsDefine == CommonDefineValue.FragmentCase.SMART_PLAYLIST)
            getListMode = 11;

        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(getListMode)
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_PLAYLIST);
    }

    /**
     * Create an android AsyncTask to get playlist detail list and list type by its link id,
     * and execute it
     *
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : music list sorting type
     * @param sortingDirection  : music list sorting direction
     */
    private void doGetPlaylistSpecificDetailOperation(QCL_AudioEntry audioEntry, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        // Starts with mode 10 and an empty link ID. With an item, the link ID is set, and when the
        // version check does not return 1, the public value picks mode 9 (for "1") or 8.
        int listTypeMode = 10;
        String linkID = "";

        if (audioEntry != null) {
            linkID = audioEntry.getLinkID();
            // the list type depends on the public value only when the app version check does not return 1
            if (CommonResource.checkAPPVersionSupport(mActivity, 0) != 1) {
                if (audioEntry.getPublicValue().equals("1"))
                    listTypeMode = 9;
                else
                    listTypeMode = 8;
            }
        }

        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(listTypeMode)
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setLinkID(linkID)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_PLAYLIST_DETAIL);
    }

    /**
     * Create an android AsyncTask to set playlist detail list new order and execute it
     *
     * @param audioEntry  playlist item data
     * @param updateItemList ArrayList of music item which need to change order
     */
    private void doSetPlaylistSpecificDetailNewOrderOperation(QCL_AudioEntry audioEntry, ArrayList<QCL_AudioEntry> updateItemList) {
        // The container item must be non-null. Its link ID identifies the playlist whose order
        // updateItemList replaces.
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setLinkID(audioEntry.getLinkID())
                .setFileItemList(updateItemList)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.SET_PLAYLIST_DETAIL_NEW_ORDER);
    }

    /**
     * Create an android AsyncTask to search qts server file
     * and execute it.
     *
     * @param queryKeyword       : keyword to search
     * @param queryType          : search type
     * @param currentPageNumber   : page number of current page
     * @param pageSize            : page item amount
     */
    private void doSearchFileListOperation(String queryKeyword, String queryType, int currentPageNumber, int pageSize) {
        // The search carries the page case that launched it.
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.SEARCH_FILE_LIST;
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setQueryKeyword(queryKeyword)
                .setQueryType(queryType)
                .setSearchingFragmentCase(mPreviousFragmentCase)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    /**
     * Create an android AsyncTask to get the file list in share center
     * and execute it.
     *
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : music list sorting type
     * @param sortingDirection  : music list sorting direction
     */
    private void doGetShareCenterOperation(int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.GET_SHARE_CENTER;

        OperationTaskParam param = new OperationTaskParam.Builder()
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    /**
     * Create an android AsyncTask to get  the file list which is under one folder in share center
     * and execute it.
     *
     * @param currentPageNumber : page number of current page
     * @param pageSize          : page item amount
     * @param sortingType       : music list sorting type
     * @param sortingDirection  : music list sorting direction
     */
    private void doGetShareCenterSpecificDetailOperation(QCL_AudioEntry audioEntry, int currentPageNumber, int pageSize, QtsMusicStationDefineValue.MusicSortingType sortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.GET_SHARE_CENTER_DETAIL;

        String linkId = "";
        if (audioEntry != null) {
            linkId = audioEntry.getLinkID();
        }
        // Share detail lists use mode 21.
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setListTypeMode(21)
                .setCurrentPage(currentPageNumber)
                .setPageSize(pageSize)
                .setLinkID(linkId)
                .setSortingType(sortingType)
                .setSortingDirection(sortingDirection)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    private void doSortingFileOperation() {
        // Sorts locally when the whole list is loaded, meaning fewer entries than a page or as
        // many as the total; otherwise reloads page 1 from the server with the new sort. Example:
        // 120 entries sort locally, 250 of 600 reload, 600 of 600 sort locally.
        if (mFileList != null && (mFileList.size() < mPageSize || mFileList.size() == mFileCount)) {
            internalSorting();
        } else if (mFileList != null) {
            doGetOperationTask(false);
        }
    }

    protected void doDownload(final ArrayList<QCL_AudioEntry> localDownloadFileList) {
        // An empty or null list does nothing.
        if (localDownloadFileList == null || localDownloadFileList.size() == 0)
            return;
        // Without a download folder, the list is kept in mDownloadFileList and downloaded from
        // onActivityResult once a folder is chosen.
        if (CommonResource.hasDownloadFolderPermission(this, mActivity)) {
            FileListManagerUtil.ensureDownloadFolderExist(getContext());
            CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean storagePermissionStatus) {
                    if (storagePermissionStatus) {
                        if (mPlayerManager != null) {
                            // Notification channel for finished downloads, keyed by a resource id
                            // looked up from the package name plus a fixed suffix.
                            int notify_id = CommonResource.cvtStringToId(mActivity.getPackageName() + "transfer_summary_id"); //string to resource id
                            CommonResource.initChannel(mActivity, notify_id, R.string.channel_name_completed_downloads);
                            // A copy is filtered, so local radio files are dropped without
                            // touching the caller's list. If any were dropped, a warning appears
                            // and the remaining entries download only after it is confirmed. When
                            // all were dropped, the warning is shown with no action.
                            final ArrayList<QCL_AudioEntry> tmpDownloadFileList = new ArrayList<>(localDownloadFileList);
                            if (CommonResource.checkAndRemoveLocalRadioFile(tmpDownloadFileList)) {
                                String title = mActivity.getString(R.string.warning);
                                String message = mActivity.getString(R.string.skip_local_radio_file);
                                if (tmpDownloadFileList.isEmpty()) {
                                    QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
                                } else {
                                    QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    if (tmpDownloadFileList.size() > 0) {
                                                        mPlayerManager.addToDownload(mActivity, tmpDownloadFileList, resultHandler, true);
                                                    }
                                                }
                                            }, null,
                                            null, true, false);
                                }
                            } else if (tmpDownloadFileList.size() > 0) {
                                mPlayerManager.addToDownload(mActivity, tmpDownloadFileList, resultHandler, true);
                            }
                        }
                    }
                }
            });
        } else {
            mDownloadFileList = localDownloadFileList;
        }
    }

    private void doAddToMyFavoriteRadioOperation(ArrayList<QCL_AudioEntry> selectedItemList) {
        // Flags the favorite radio page stale before the add starts, so it reloads on its next
        // start.
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.MY_FAVORITE_RADIO, true);
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.ADD_TO_MY_FAVORITE;
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setFileItemList(selectedItemList)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    private void removeMyFavoriteRadioOperation(ArrayList<QCL_AudioEntry> selectedItemList) {
        // Completion of the removal sends REFRESH, which reloads this page.
        OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.REMOVE_MY_FAVORITE_RADIO;
        OperationTaskParam param = new OperationTaskParam.Builder()
                .setFileItemList(selectedItemList)
                .build();

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }

    /**
     * This method will determine to check download folder path and memory permission before playing if need.
     */
    protected void checkPermissionStatusBeforePlay(PermissionCallback permissionCallback) {
        // With auto download on, storage permission is checked first. If it is granted but there
        // is no download folder, the callback is saved with action 0 and the folder chooser runs;
        // the chooser result or onActivityResult 102 later calls it with true. If permission is
        // denied, auto download is reset and the callback receives false. With auto download off,
        // the callback runs at once with true.
        if (SystemConfig.AUTO_DOWNLOAD) {
            CommonResource.checkStoragePermission(mActivity, new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean storagePermissionStatus) {
                    if (storagePermissionStatus) {
                        // The chooser result arrives through mChooseFolderCallback or
                        // onActivityResult.
                        if (!CommonResource.hasDownloadFolderPermission(CommonListGridFragment.this, mActivity, mChooseFolderCallback)) {
                            mPlayPermissionCallback = permissionCallback;
                            mAskDownloadPermissionAction = 0;
                            return;
                        }
                        int notify_id = CommonResource.cvtStringToId(mActivity.getPackageName() + "transfer_summary_id"); //string to resource id
                        CommonResource.initChannel(mActivity, notify_id, R.string.channel_name_completed_downloads);
                    } else {
                        CommonResource.resetAutoDownload(mActivity);
                    }

                    if (permissionCallback != null) {
                        permissionCallback.checkPermissionStatus(storagePermissionStatus);
                    }
                }
            });
        } else if (permissionCallback != null) {
            permissionCallback.checkPermissionStatus(true);
        }
    }

    private void doPlayingNow(ArrayList<QCL_AudioEntry> selectedItemList, int startDataIndex) {
        if (mPlayerManager != null) {
            checkPermissionStatusBeforePlay(new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean storagePermissionStatus) {
                    // Plays whatever the permission outcome, since the boolean is ignored.
                    mPlayerManager.playbackFileList(mActivity, selectedItemList, startDataIndex, null, true);
                }
            });
            // The mini player appears as soon as the check is requested, even if playback is
            // waiting on the chooser.
            if (selectedItemList != null && selectedItemList.size() > 0) {
                mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            }
        }
    }

    private void doAddToNowPlayingList(ArrayList<QCL_AudioEntry> selectedItemList) {
        if (mPlayerManager != null) {
            // Each entry is rebuilt with the QCL_AudioEntry copy constructor, so the player
            // receives new objects rather than the page's own. The list must be non-null.
            ArrayList<QCL_AudioEntry> selectedItemDeepCopyList = new ArrayList<QCL_AudioEntry>();
            for (int selectedIndex = 0; selectedIndex < selectedItemList.size(); selectedIndex++) {
                selectedItemDeepCopyList.add(new QCL_AudioEntry(selectedItemList.get(selectedIndex)));
            }
            mPlayerManager.addToNowPlayingList(mActivity, selectedItemDeepCopyList, null, true);
            if (selectedItemDeepCopyList.size() > 0) {
                mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            }
        }

    }

    private void doSaveToPlaylist(ArrayList<QCL_AudioEntry> list) {
        if (null == list || list.size() == 0 || null == mPlayerManager) {
            return;
        }
        // Work on a copy so that local radio files are not removed from the caller's list
        final ArrayList<QCL_AudioEntry> saveList = new ArrayList<>(list);
        // When local radio files were removed, a warning is shown, and a non-empty remainder is
        // saved only after it is confirmed.
        if (CommonResource.checkAndRemoveLocalRadioFile(saveList)) {
            String title = mActivity.getString(R.string.warning);
            String message = mActivity.getString(R.string.skip_local_radio_file);
            if (saveList.isEmpty()) {
                QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
            } else {
                QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (saveList != null && saveList.size() > 0) {
                            mPlayerManager.addToPlaylist(mActivity, saveList, resultHandler, true);
                        }
                    }
                }, null, null, true, false);
            }
        } else {
            if (saveList.size() > 0) {
                mPlayerManager.addToPlaylist(mActivity, saveList, resultHandler, true);
            }
        }
    }

    private void doRecoveryFileOperation(ArrayList<QCL_AudioEntry> audioEntryList) {
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
        // Runs file operation mode 2. Completion sends REFRESH_ALL, which marks the library pages
        // stale.
        OperationTaskParam param = new OperationTaskParam.Builder().setFileOperationMode(2).setFileItemList(audioEntryList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    private void doMoveToPrivateCollectionOperation(ArrayList<QCL_AudioEntry> audioEntryList) {
        // Marks PRIVATE_COLLECTION stale, then runs file operation mode 4.
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.PRIVATE_COLLECTION, true);
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
        OperationTaskParam param = new OperationTaskParam.Builder().setFileOperationMode(4).setFileItemList(audioEntryList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    private void doMoveToPublicAreaOperation(ArrayList<QCL_AudioEntry> audioEntryList) {
        // Marks HOME_SONGS stale, then runs file operation mode 5.
        CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.HOME_SONGS, true);
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
        OperationTaskParam param = new OperationTaskParam.Builder().setFileOperationMode(5).setFileItemList(audioEntryList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    private void doRemovePlaylistSongsOperation(ArrayList<QCL_AudioEntry> audioEntryList) {
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.REMOVE_PLAYLIST_SONGS;
        // The playlist is the page's container item; without one, an empty link ID is sent.
        String mPLId = "";
        if (mSpecificDetailFileItem != null) {
            mPLId = mSpecificDetailFileItem.getLinkID();
        }
        OperationTaskParam param = new OperationTaskParam.Builder().setLinkID(mPLId).setFileItemList(audioEntryList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    /**
     * Chooses the request from the page ordinal. The first group of ordinals runs file operation
     * mode 1 and marks TRASH_CAN stale. Ordinal 20 keeps mode 3, 38 removes favorite radios, 13,
     * 14 and 40 delete playlists, and 10 edits the now-playing queue directly. Any other ordinal
     * does nothing.
     */
    private void doDeleteOperation(ArrayList<QCL_AudioEntry> audioEntryList) {
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.NONE;
        int listTypeMode = 0;
        int fileOperationMode = 3;

        // Case labels are ordinals of CommonDefineValue.FragmentCase
        switch (mFragmentPageCase.ordinal()) {
            case 1:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 17:
            case 18:
            case 19:
            case 21:
            case 24:
            case 33:
            case 34:
                action = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
                fileOperationMode = 1;
                CommonResource.setPageRefreshFlag(CommonDefineValue.FragmentCase.TRASH_CAN, true);
                break;
            case 20:
                action = OperationTaskDefineValue.ActionCode.FILE_OPERATION;
                break;
            case 38:
                removeMyFavoriteRadioOperation(audioEntryList);
                return;
            case 13:
                action = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
                listTypeMode = 10;
                fileOperationMode = 0;
                // For ordinal 13, the first entry's public value picks mode 9 or 8 when the
                // version check does not return 1.
                if (CommonResource.checkAPPVersionSupport(mActivity, 0) != 1 && audioEntryList.size() > 0) {
                    listTypeMode = audioEntryList.get(0).getPublicValue().equals("1") ? 9 : 8;
                }
                break;
            case 14:
            case 40:
                action = OperationTaskDefineValue.ActionCode.DELETE_PLAYLIST;
                listTypeMode = 10;
                fileOperationMode = 0;
                break;
            case 10:
                if (mPlayerManager != null) {
                    // A null list clears the whole queue. Either way, the queue is fetched again
                    // so the page redraws.
                    if (audioEntryList != null) {
                        mPlayerManager.deleteNowPlayingListItems(audioEntryList, resultHandler);
                    } else {
                        mPlayerManager.clearNowPlayingList();
                    }
                    // Refresh the NowPlaying list
                    doGetNowPlayingListOperation();
                }
                return;
            default:
                return;
        }

        OperationTaskParam param = new OperationTaskParam.Builder().setListTypeMode(listTypeMode).setFileOperationMode(fileOperationMode).setFileItemList(audioEntryList).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);

    }

    private void doGetAdvancedTextSearchMoreListOperation(QCL_AudioEntry albumArtistFileItem, QtsMusicStationDefineValue.AdvancedTextSearchType type, String keyword, int curPage, int pageSize,
                                                          QtsMusicStationDefineValue.MusicSortingType musicSortingType, QtsMusicStationDefineValue.SortingDirection sortingDirection) {
        // Album and artist detail types send the container's link ID as the album or artist ID;
        // other types send both empty.
        String mAlbumId = "";
        String mArtistId = "";
        if (albumArtistFileItem != null) {
            if (type == QtsMusicStationDefineValue.AdvancedTextSearchType.ALBUM_DETAIL) {
                mAlbumId = albumArtistFileItem.getLinkID();
            } else if (type == QtsMusicStationDefineValue.AdvancedTextSearchType.ARTIST_DETAIL) {
                mArtistId = albumArtistFileItem.getLinkID();
            }
        }
        OperationTaskParam param = new OperationTaskParam.Builder().setCurrentPage(curPage).setArtistID(mArtistId).setAlbumID(mAlbumId).setPageSize(pageSize).setSortingType(musicSortingType).setSortingDirection(sortingDirection).setQueryKeyword(keyword).setAdvancedTextSearchType(type).build();
        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.ADVANCED_TEXT_SEARCH_MORE_FILE_LIST;
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    private void doCreateShareLink(ArrayList<QCL_AudioEntry> selectedAudioList) {
        // Needs a non-empty list and a player manager; the outcome is reported through
        // resultHandler.
        if (selectedAudioList != null && !selectedAudioList.isEmpty() && mPlayerManager != null) {
            mPlayerManager.addToShareLink(mActivity, selectedAudioList, resultHandler);
        }
    }

    private void doCreateShareLink() {
        // Creates the share link from the checked rows; the action mode ends only when at least
        // one row was checked.
        ArrayList<QCL_AudioEntry> selectedAudioList = getCheckedItemList();
        if (selectedAudioList.size() > 0) {
            doCreateShareLink(selectedAudioList);
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    private void doReShare(QCL_AudioEntry reShareAudioEntry) {
        // Shares the text from getShareNowContent; an entry without a link ID does nothing.
        if (reShareAudioEntry != null && reShareAudioEntry.getLinkID() != null && !reShareAudioEntry.getLinkID().isEmpty()) {
            String content = getShareNowContent(reShareAudioEntry);
            CommonResource.shareNow(mActivity, content);
        }

    }

    /**
     * Builds the share text for a share-link entry: an intro line, then URLs for the cloud name,
     * each DDNS host, the external IP and each LAN IP, in blocks separated by dashed lines. Each
     * URL joins the protocol, host and port, the share page path, and the link ID as pl_id. Other
     * entry types get an empty string.
     */
    private String getShareNowContent(QCL_AudioEntry selectedShareAudioEntry) {
        String shareNowContent = "";
        if (null == selectedShareAudioEntry) {
            return shareNowContent;
        }
        if (!selectedShareAudioEntry.getFileType().equals("sharelink")) {
            return shareNowContent;
        }
        if (selectedShareAudioEntry.getLinkID() == null || selectedShareAudioEntry.getLinkID().isEmpty()) {
            return shareNowContent;
        }

        String createContent = getResources().getString(R.string.create_share_now_content);
        String plID = selectedShareAudioEntry.getLinkID();
        // An ssl value of "1" selects https with the SSL ports; any other value selects http with
        // the plain ports.
        boolean isSSL = selectedShareAudioEntry.getSsl().equals("1") ? true : false;
        String httpProtocol = isSSL ? "https" : "http";
        shareNowContent = createContent + "\n\n";
        QCL_DomainIPList qclDomainIPList = CommonResource.getDomainList();
        if (qclDomainIPList.getMyCloudNas() != null && !qclDomainIPList.getMyCloudNas().isEmpty()) {
            // Hosts containing either of the two excluded domain suffixes are left out, here and
            // in the DDNS loop.
            if (!qclDomainIPList.getMyCloudNas().contains(".myqnapcloud.cn") && !qclDomainIPList.getMyCloudNas().contains(".alpha-myqnapcloud.cn")) {
                String getMyCloudNas = String.format("%s://%s:%s/musicstation/share.php?pl_id=%s",
                        httpProtocol,
                        qclDomainIPList.getMyCloudNas(),
                        isSSL ? qclDomainIPList.getExternalPortSsl() : qclDomainIPList.getExternalPort(),
                        plID);
                shareNowContent += getMyCloudNas + "\n-------------\n\n";
            }
        }
        if (qclDomainIPList.getDdnsList() != null && !qclDomainIPList.getDdnsList().isEmpty()) {
            Iterator<String> ddnsListIterator = qclDomainIPList.getDdnsList().iterator();
            while (ddnsListIterator.hasNext()) {
                String ddns = ddnsListIterator.next();
                if (ddns.contains(".myqnapcloud.cn") || ddns.contains(".alpha-myqnapcloud.cn")) {
                    continue;
                }
                String strDDNS = String.format("%s://%s:%s/musicstation/share.php?pl_id=%s",
                        httpProtocol,
                        ddns,
                        isSSL ? qclDomainIPList.getExternalPortSsl() : qclDomainIPList.getExternalPort(),
                        plID);
                shareNowContent += strDDNS + "\n";
            }
            shareNowContent += "\n-------------\n\n";
        }
        if (qclDomainIPList.getExtIP() != null && !qclDomainIPList.getExtIP().isEmpty()) {
            String extIP = String.format("%s://%s:%s/musicstation/share.php?pl_id=%s",
                    httpProtocol,
                    qclDomainIPList.getExtIP(),
                    isSSL ? qclDomainIPList.getExternalPortSsl() : qclDomainIPList.getExternalPort(),
                    plID);
            shareNowContent += extIP + "\n-------------\n\n";
        }
        // LAN URLs use the inner ports and follow a same-network heading.
        if (qclDomainIPList.getLanIPs() != null && !qclDomainIPList.getLanIPs().isEmpty()) {
            shareNowContent += getResources().getString(R.string.str_sharelink_same_local_network) + "\n\n";
            Iterator<String> lanIPIterator = qclDomainIPList.getLanIPs().iterator();
            while (lanIPIterator.hasNext()) {
                String lanIP = lanIPIterator.next();
                String extIP = String.format("%s://%s:%s/musicstation/share.php?pl_id=%s",
                        httpProtocol,
                        lanIP,
                        isSSL ? qclDomainIPList.getInnerPortSsl() : qclDomainIPList.getInnerPort(),
                        plID);
                shareNowContent += extIP + "\n";
            }
            shareNowContent += "-------------\n\n";
        }
        return shareNowContent;
    }


    /**
     * Asks what to do when the local playlist name already exists: create a playlist under a new
     * name, or append to the existing one. Cancel downloads the entries without a playlist.
     */
    protected void showDuplicateLocalPlaylistDialog(final ArrayList<QCL_AudioEntry> audioEntryList, final String oriTitle) {
        View customView = getLayoutInflater().inflate(R.layout.widget_duplicate_local_playlist, null);
        final EditText renameEt = customView.findViewById(R.id.et_local_playlist_rename);
        final RadioGroup radioGroup = (RadioGroup) customView.findViewById(R.id.radio_group_duplicate_local_playlist);

        if (radioGroup != null) {
            // Create shows the name field and the keyboard; append hides both.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    switch (i) {
                        case R.id.radio_local_playlist_create: {
                            renameEt.setVisibility(View.VISIBLE);
                            renameEt.requestFocus();
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(renameEt, 0);
                            break;
                        }
                        case R.id.radio_local_playlist_append: {
                            QCL_ScreenUtil.hideSoftInput(mActivity, renameEt.getWindowToken());
                            renameEt.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                }
            });
        }

        QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                .setTitle(mActivity.getString(R.string.local_playlist_exist))
                .setMessage(mActivity.getString(R.string.local_playlist_exist_message, StringUtil.cvtEmptyString(mActivity, oriTitle)))
                .setCustomView(customView)
                .setPositiveBtnStringResId(R.string.ok).setNegativeBtnStringResId(R.string.cancel)
                .setShowPositiveBtn(true).setShowNegativeBtn(true)
                .setCancelable(false)
                .showAndGetDialog(new QBU_DialogBuilderBase.OnDialogInstCallback() {
                    @Override
                    public void onShowDialog(final Dialog dialog) {
                        AlertDialog aDialog = (AlertDialog) dialog;
                        final Button btnPositive = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        final Button btnNegative = aDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        // The positive button's listener is replaced after the dialog is shown, so
                        // the dialog stays open on invalid input: an empty name or an existing
                        // name only shows a toast.
                        btnPositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With no radio button checked, nothing happens and the dialog
                                // stays open.
                                switch (radioGroup.getCheckedRadioButtonId()) {
                                    case R.id.radio_local_playlist_create: {
                                        String playlistRename = renameEt.getText().toString();
                                        DownloadedAudioDatabaseManager downloadedAudioDatabaseManager = new DownloadedAudioDatabaseManager(mActivity);
                                        String downloadPath = FileListManagerUtil.getDownloadPath(mActivity);
                                        FileListManagerUtil.ensureDownloadFolderExist(mActivity);
                                        if (playlistRename.isEmpty()) {
                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.str_playlist_is_empty), Toast.LENGTH_SHORT);
                                        } else if (downloadedAudioDatabaseManager.hasPlaylistItem(downloadPath, playlistRename)) {
                                            CommonResource.toastMessage(mActivity, mActivity.getString(R.string.local_playlist_exist), Toast.LENGTH_LONG);
                                        } else {
                                            // The download is queued and the dialog closes only if
                                            // creation succeeded.
                                            boolean isSuccessCreate = downloadedAudioDatabaseManager.createPlaylistItems(downloadPath, playlistRename, -1);
                                            if (isSuccessCreate) {
                                                mPlayerManager.addToDownload(mActivity, audioEntryList, null, true, true, playlistRename);
                                                dialog.dismiss();
                                            }
                                        }
                                        break;
                                    }
                                    case R.id.radio_local_playlist_append: {
                                        mPlayerManager.addToDownload(mActivity, audioEntryList, null, true, true, oriTitle);
                                        dialog.dismiss();
                                        break;
                                    }
                                }
                            }
                        });

                        btnNegative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileListManagerUtil.ensureDownloadFolderExist(mActivity);
                                // Cancel still downloads the entries, only without a local
                                // playlist.
                                mPlayerManager.addToDownload(mActivity, audioEntryList, null, true);
                                dialog.dismiss();
                            }
                        });

                        renameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                // Done on the keyboard acts as the positive button.
                                if (i == EditorInfo.IME_ACTION_DONE) {
                                    if (btnPositive != null) {
                                        btnPositive.performClick();
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                });
    }

    /**
     * Confirms deleting one entry by name, then deletes it through the page's delete rules.
     */
    private void showDeleteFileDialog(final QCL_AudioEntry fileItem) {
        QBU_DialogManagerV2.showAlertDialog3(mActivity,
                getString(R.string.delete),
                getString(R.string.really_delete, fileItem.getName()),
                android.R.drawable.ic_dialog_alert, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ArrayList<QCL_AudioEntry> fileItemList = new ArrayList<QCL_AudioEntry>();
                        fileItemList.add(fileItem);
                        doDeleteOperation(fileItemList);
                    }
                }, null, null, true, true);
    }

    /**
     * Counts checked rows and, on PLAYLIST and SMART_PLAYLIST, checks ownership. A row is blocked
     * when its owner is non-empty and differs from the user ID ignoring case, and the user is not
     * admin. Blocked names are listed in a warning such as ( a, b ), and nothing is deleted.
     */
    private void showDeleteMultiFileDialog() {
        int checkCount = 0;
        boolean hasPermission = true;
        String permissionDeniedFiles = "";
        for (int i = 0; i < mIsSelected.size(); i++) {
            if (mIsSelected.get(i)) {
                checkCount++;
                if ((mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST) || (mFragmentPageCase == CommonDefineValue.FragmentCase.SMART_PLAYLIST)) {
                    String userID = CommonResource.getUserID();
                    String ownerName = CommonResource.getUserName();
                    QCL_AudioEntry fileItem = (QCL_AudioEntry) mFileList.get(i);
                    String owner = fileItem.getOwner();
                    if (owner != null && !owner.equals("") && !owner.equalsIgnoreCase(userID) && (ownerName == null || !ownerName.equals("admin"))) {
                        if (permissionDeniedFiles.equals("")) {
                            permissionDeniedFiles = permissionDeniedFiles + " " + fileItem.getFileName();
                        } else {
                            permissionDeniedFiles = permissionDeniedFiles + ", " + fileItem.getFileName();
                        }
                        hasPermission = false;
                    }
                }
            }
        }
        // With no row checked it returns silently. Otherwise it confirms by name for one row or by
        // count for several.
        if (checkCount == 0) {
            return;
        }
        if (!hasPermission) {
            String title = mActivity.getResources().getString(R.string.warning);
            String message = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
            if (!permissionDeniedFiles.equals("")) {
                message = message + "\n(" + permissionDeniedFiles + " " + ")";
            }
            QBU_DialogManagerV2.showAlertDialog3(mActivity, title, message, android.R.drawable.ic_dialog_alert, true, null, null, null, true, false);
            return;
        }


        final String deleteItemName;
        if (checkCount == 1) {
            int position = 0;
            for (int i = 0; i < mIsSelected.size(); i++) {
                if (mIsSelected.get(i)) {
                    position = i;
                    break;
                }
            }
            deleteItemName = getString(R.string.really_delete, ((QCL_FileItem) mFileList.get(position)).getName());
        } else {
            deleteItemName = getString(R.string.really_delete_multiselect, Integer.toString(checkCount));
        }
        // The confirm action reads the selection at the moment of the click.
        QBU_DialogManagerV2.showAlertDialog3(mActivity,
                getString(R.string.delete),
                deleteItemName,
                android.R.drawable.ic_dialog_alert, true,
                (dialogInterface, i) -> deleteMultiFile(mIsSelected, mFileList),
                null, null, true, true);
    }

    /**
     * The arguments only gate the call. The entries come from getCheckedItemList, and the action
     * mode ends after the delete request.
     */
    private void deleteMultiFile(Map<Integer, Boolean> isSelected, ArrayList<QCL_AudioEntry> mFileList) {
        if((isSelected!=null)&&(isSelected.size() > 0) && (mFileList!=null)&&(mFileList.size() > 0)) {
            ArrayList<QCL_AudioEntry> deleteItemList = getCheckedItemList();
            if(deleteItemList.size() > 0) {
                doDeleteOperation(deleteItemList);
                if(mActionMode != null) {
                    mActionMode.finish();
                }
            }
        }
    }

    /**
     * Multi-select actions share one pattern: collect the checked entries, run the single-list
     * operation, then end the action mode, which clears the selection. Nothing happens when no row
     * is checked.
     */
    private void playingNowMultiFile(){
        ArrayList<QCL_AudioEntry> playItemList = getCheckedItemList();
        if(playItemList.size() > 0) {
            doPlayingNow(playItemList, 0);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Adds copies of the checked entries to the now-playing queue.
     */
    private void addToNowPlayingListMultiFile(){
        ArrayList<QCL_AudioEntry> addItemList = getCheckedItemList();
        if(addItemList.size() > 0) {
            doAddToNowPlayingList(addItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * The download may wait for folder permission, but the action mode ends anyway.
     */
    private void downloadMultiFile(){
        ArrayList<QCL_AudioEntry> downloadItemList = getCheckedItemList();
        if(downloadItemList.size() > 0) {
            doDownload(downloadItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Local radio files are filtered out inside doSaveToPlaylist.
     */
    private void addToPlaylistMultiFile(){
        ArrayList<QCL_AudioEntry> addToPlaylistItemList = getCheckedItemList();
        if(addToPlaylistItemList.size() > 0) {
            doSaveToPlaylist(addToPlaylistItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Recovery uses file operation mode 2.
     */
    private void recoveryMultiFile(){
        ArrayList<QCL_AudioEntry> addRecoveryItemList = getCheckedItemList();
        if(addRecoveryItemList.size() > 0) {
            doRecoveryFileOperation(addRecoveryItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Moves the checked entries with mode 5 and marks HOME_SONGS stale.
     */
    private void moveToPublicAreaMultiFile(){
        ArrayList<QCL_AudioEntry> moveToPublicAreaItemList = getCheckedItemList();
        if(moveToPublicAreaItemList.size() > 0) {
            doMoveToPublicAreaOperation(moveToPublicAreaItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Moves the checked entries with mode 4 and marks PRIVATE_COLLECTION stale.
     */
    private void moveToPrivateCollectionMultiFile(){
        ArrayList<QCL_AudioEntry> moveToPrivateCollectionItemList = getCheckedItemList();
        if(moveToPrivateCollectionItemList.size() > 0) {
            doMoveToPrivateCollectionOperation(moveToPrivateCollectionItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Only PLAYLIST_SPECIFIC_DETAIL checks ownership here, and an empty or null owner counts as
     * the current user, unlike in getPlaylistDetailItemOperationPermission. Smart playlist pages
     * remove without a check.
     */
    private void removePlaylistSongsMultiFile(){
        boolean bAdmin = true;
        ArrayList<QCL_AudioEntry> removeFromPlaylistItemList = getCheckedItemList();
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.PLAYLIST_SPECIFIC_DETAIL) {
            String tmpAccount = CommonResource.getUserID();
            String loginName = CommonResource.getUserName();
            String owner = mSpecificDetailFileItem.getOwner();
            boolean isCurrentUser = false;
            if (owner == null || owner.equals("") || owner.equalsIgnoreCase(tmpAccount)) {
                isCurrentUser = true;
            }
            bAdmin = isCurrentUser || (loginName != null && loginName.equals("admin")) ? true : false;
        }
        if(removeFromPlaylistItemList.size() > 0) {
            if(!bAdmin){
                String permissionTitle = mActivity.getResources().getString(R.string.warning);
                String permissionMsg = mActivity.getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action);
                QBU_DialogManagerV2.showAlertDialog3(mActivity,permissionTitle,permissionMsg,android.R.drawable.ic_dialog_alert, true, null,null, null,true,false);
                return;
            }
            doRemovePlaylistSongsOperation(removeFromPlaylistItemList);
            if(mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Walks keys 0 to size - 1 of mIsSelected, which initSelectedMap keeps parallel to mFileList;
     * a missing key would fail on unboxing.
     */
    protected ArrayList<QCL_AudioEntry> getCheckedItemList() {
        ArrayList<QCL_AudioEntry> checkedList = new ArrayList<>();
        for(int i=0;i<mIsSelected.size();i++){
            if(mIsSelected.get(i)){
                checkedList.add(mFileList.get(i));
            }
        }
        return checkedList;
    }

    /**
     * Subclasses open the detail view for the tapped entry.
     */
    protected abstract void createDetailFragment(QCL_Server qclServer, QCL_AudioEntry fileItem);

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Advanced text search is shown only when the server API supports it and no keyword is active.
     * Advanced search is shown without a keyword when version check 12 returns 1; otherwise it is
     * hidden and the plain search item is shown.
     */
    protected void checkVersionForSearchInMenu(Menu menu) {
        if (CommonResource.getMusicStationAPI().canAdvTextSearch()) {
            MenuItem advTextSearchMenuItem = menu.findItem(R.id.action_advance_text_search);
            if (advTextSearchMenuItem != null) {
                advTextSearchMenuItem.setVisible(TextUtils.isEmpty(mAdvancedTextSearchKeyword));
            }
        }

        MenuItem item = menu.findItem(R.id.action_advance_search);
        if (CommonResource.checkAPPVersionSupport(getContext(), 12) == 1) {


            if (item != null) {
                item.setVisible(TextUtils.isEmpty(mAdvancedTextSearchKeyword));
            }
        } else {
            MenuItem searchItem = menu.findItem(R.id.action_search);

            if (item != null) {
                item.setVisible(false);
            }
            if (searchItem != null) {
                searchItem.setVisible(true);
            }
        }
    }

    /**
     * Picks the sort option names for the page by ordinal, with a separate list for MY_FAVORITE.
     * It then opens the sorting dialog with the current type and direction converted to ints; the
     * last argument is false on drag-drop pages.
     */
    private void showMusicSortingOptionMenu() {
        String[] menuTexts = null;
        int[] menuValues = null;
        // Cases are FragmentCase ordinal values.
        switch (mFragmentPageCase.ordinal()) {
            case 2:
            case 7:
            case 35:
                menuTexts = mActivity.getResources().getStringArray(R.array.album_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.album_sorting_type_value_lists);
                break;
            case 3:
            case 36:
                menuTexts = mActivity.getResources().getStringArray(R.array.artist_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.artist_sorting_type_value_lists);
                break;
            case 13:
            case 14:
                menuTexts = mActivity.getResources().getStringArray(R.array.playlist_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.playlist_sorting_type_value_lists);
                break;
            case 4:
                menuTexts = mActivity.getResources().getStringArray(R.array.genre_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.genre_sorting_type_value_lists);
                break;
            case 37:
            case 39:
                menuTexts = mActivity.getResources().getStringArray(R.array.radio_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.radio_sorting_type_value_lists);
                break;
            case 38:
                menuTexts = mActivity.getResources().getStringArray(R.array.my_fav_radio_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.my_fav_radio_sorting_type_value_lists);
                break;
            case 40:
                menuTexts = mActivity.getResources().getStringArray(R.array.share_center_sorting_type_name_lists);
                menuValues = mActivity.getResources().getIntArray(R.array.share_center_sorting_type_value_lists);
                break;
            default:
                if (mFragmentPageCase == CommonDefineValue.FragmentCase.MY_FAVORITE) {
                    menuTexts = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_lists_2);
                    menuValues = mActivity.getResources().getIntArray(R.array.music_sorting_type_value_lists_2);
                } else {
                    menuTexts = mActivity.getResources().getStringArray(R.array.music_sorting_type_name_lists);
                    menuValues = mActivity.getResources().getIntArray(R.array.music_sorting_type_value_lists);
                }
                break;
        }
        if (menuTexts == null || menuValues == null) {
            return;
        }

        int activityContentSortingType = SortValueConverter.cvtMusicSortingTypeToInt(mSortType, mFragmentPageCase);
        int activityContentSortingDirection = SortValueConverter.cvtSortDirectionToInt(mSortDirection);

        QBU_DialogManagerV2.showSortingDialog(mActivity, menuTexts, activityContentSortingType,activityContentSortingDirection,
                new QBU_SortingDialogOnClickListener() {
                    @Override
                    public void onDirectionButtonClick(String sortTypeString, int sortType, int sortDirection) {
                        // Compares the state current at click time with the chosen one.
                        int currentSortingTypeForActivity = SortValueConverter.cvtMusicSortingTypeToInt(mSortType, mFragmentPageCase);
                        int currentSortingDirectionForActivity = SortValueConverter.cvtSortDirectionToInt(mSortDirection);
                        musicSortingTypeChanged(currentSortingTypeForActivity, currentSortingDirectionForActivity, sortType, sortDirection);
                    }
                }, !isEnableDragDrop());
    }

    /**
     * Applies a changed type or direction. It converts both back from ints, saves them per page
     * case unless this is a drag-drop page, then sorts locally or reloads.
     */
    private void musicSortingTypeChanged(int currentSortingType, int currentSortingDirection, int newSortingType, int newSortingDirection) {
        if (currentSortingType != newSortingType || currentSortingDirection != newSortingDirection) {
            mSortType = SortValueConverter.cvtSortTypeIntToMusicSortingType(mActivity, newSortingType, mFragmentPageCase);
            mSortDirection = SortValueConverter.cvtSortDirectionIntToEmunValue(newSortingDirection);

            // Drag-drop pages keep the new sort only in memory.
            if (!isEnableDragDrop()) {
                SharedPreferences sortSettings = mActivity.getSharedPreferences("qmusic_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sortSettings.edit();
                editor.putInt("SortTypePref-fragment-case:" + mFragmentPageCase, newSortingType);
                editor.putInt("SortOrderPref-fragment-case:" + mFragmentPageCase, newSortingDirection);
                editor.commit();
            }

            if (mFileList != null) {
                doSortingFileOperation();
            }
        }
    }

    /**
     * Sorts the loaded list in a task. The sorted list comes back through onCompleted like a list
     * response.
     */
    private void internalSorting() {
        OperationTaskDefineValue.ActionCode code = OperationTaskDefineValue.ActionCode.INTERNAL_SORTING_FILE;
        OperationTaskParam param = new OperationTaskParam.Builder().setSortingType(mSortType).setSortingDirection(mSortDirection).setFileItemList(mFileList).setFileListCounts(mFileCount).build();
        mOperationTask = new OperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(code);
    }

    /**
     * If every selectable row is already checked, it clears all; otherwise it checks every
     * selectable row. Folder-like rows are left out of the map and the count, while the view's
     * selectAll is called for the whole view.
     */
    private void onSelectAllButtonClick(){
        int i;

        if (mFileList != null && mFileList.size() > 0) {
            boolean isAllSelected = true;
            QCL_AudioEntry fileItem = null;
            mSelectCount = 0;
            for (i = 0; i < mFileList.size(); i++) {
                fileItem = mFileList.get(i);

                if (!mIsSelected.get(i)
                        && !fileItem.getFileType().equals("folder")
                        && !fileItem.getFileType().equals("tuneinmenu")
                        && !fileItem.getFileType().equals("tuneinlink")) {
                    isAllSelected = false;
                }
            }

            if (isAllSelected) {
                mFileListGridView.selectAll(false);
                for (i = 0; i < mFileList.size(); i++) {
                    mIsSelected.put(i, false);
                }
            } else {
                mFileListGridView.selectAll(true);
                for (i = 0; i < mFileList.size(); i++) {
                    fileItem = mFileList.get(i);
                    if (!fileItem.getFileType().equals("folder")
                            && !fileItem.getFileType().equals("tuneinmenu")
                            && !fileItem.getFileType().equals("tuneinlink")) {
                        mIsSelected.put(i, true);
                        mSelectCount++;
                    }
                }
            }
            selectCountChanged(mSelectCount);
        }

    }

    /**
     * List row holder for entries. Its download path, availability, highlight and page case are
     * static, shared by all instances and set by the fragment. The constructor applies the page
     * case and refreshes the download fields each time a holder is created.
     */
    public static class FileExtraDataHolder extends QBU_FolderView.FileHolder {
        TextView fileExtraData = null;
        protected static String downloadPath = "";
        protected static String highlightString = "";
        protected static boolean isDownloadAvailable = true;
        protected static CommonDefineValue.FragmentCase fragmentPageCase = CommonDefineValue.FragmentCase.NONE;
        MusicStationAPI musicStationAPI = null;
        private View mImageLayout = null;
        private View mDescriptionLayout = null;

        public FileExtraDataHolder(View view) {
            super(view);
            fileExtraData = view.findViewById(R.id.qbu_base_item_media_extra_info);
            mImageLayout = view.findViewById(R.id.qbu_base_file_item_img_layout);
            mDescriptionLayout = view.findViewById(R.id.qbu_base_file_item_description_layout);
            if (fileExtraData != null) {
                fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (mTittle != null) {
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (mImageLayout != null && mDescriptionLayout != null) {
                // Album detail rows hide the cover and use a 30 px left padding; other pages show
                // the cover with no padding.
                if (fragmentPageCase == CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL) {
                    mImageLayout.setVisibility(View.GONE);
                    mDescriptionLayout.setPadding(30, mDescriptionLayout.getPaddingTop(), mDescriptionLayout.getPaddingRight(), mDescriptionLayout.getPaddingBottom());
                } else {
                    mImageLayout.setVisibility(View.VISIBLE);
                    mDescriptionLayout.setPadding(0, mDescriptionLayout.getPaddingTop(), mDescriptionLayout.getPaddingRight(), mDescriptionLayout.getPaddingBottom());
                }
            }
            musicStationAPI = CommonResource.getMusicStationAPI();
            updateDownloadPath(view.getContext());
        }

        @Override
        public QBU_BaseViewHolder createNewHolder(View view) {
            return new FileExtraDataHolder(view);
        }

        @Override
        public void extraDataBind(Object holder) {
            if (!(holder instanceof QCL_AudioEntry)) {
                return;
            }
            QCL_AudioEntry fileItem = (QCL_AudioEntry) holder;
            if (mTittle != null) {

                // Folders show the file name, and the dotted folder name is shown undotted. Radio,
                // tuneinmenu and tuneinlink entries show the file name. Other entries show the
                // title, with unknown labels for untitled albums, artists and genres.
                if (fileItem.getFileType().equals("folder")) {
                    mTittle.setText(fileItem.getFileName());
                } else {
                    String title = fileItem.getTitle();
                    //For .Qsync
                    if (title.equalsIgnoreCase(".Qsync")) {
                        mTittle.setText("Qsync");
                    } else {
                        //For radio and TuneIn
                        if (fileItem.getFileType().equals("radio")
                                || fileItem.getFileType().equals("tuneinmenu")
                                || fileItem.getFileType().equals("tuneinlink")) {
                            mTittle.setText(fileItem.getFileName());
                        } else {
                            if (title.isEmpty()) {
                                if (fileItem.getFileType().equals("album")) {
                                    title = itemView.getResources().getString(R.string.unknown_album);
                                } else if (fileItem.getFileType().equals("artist")) {
                                    title = itemView.getResources().getString(R.string.unknown_artist);
                                } else if (fileItem.getFileType().equals("genre")) {
                                    title = itemView.getResources().getString(R.string.unknown_genre);
                                }
                            }
                            updateText(mTittle, title);
                        }
                    }
                }
            }

            if (fileExtraData != null) {
                // The second line depends on type: album artist (or unknown artist) for albums; a
                // shared or personal label for playlists when the version check is not 1; hidden
                // for artist, genre, folder and radio; detail text plus download status for music
                // and any other type.
                switch (fileItem.getFileType()) {
                    case "album": {
                        String albumArtist = "";
                        fileExtraData.setVisibility(View.VISIBLE);
                        if (fileItem.getAlbumArtist() != null && !fileItem.getAlbumArtist().equals("")) {
                            albumArtist = fileItem.getAlbumArtist();
                        } else {
                            albumArtist = itemView.getResources().getString(R.string.unknown_artist);
                        }
                        updateText(fileExtraData, albumArtist);
                    }
                    break;
                    case "playlist":
                    case "smartlist":
                        // A version check result of 1 hides the playlist label.
                        if (CommonResource.checkAPPVersionSupport(0, musicStationAPI) == 1) {
                            fileExtraData.setVisibility(View.GONE);
                        } else {
                            String publicValue = fileItem.getPublicValue();
                            if (publicValue.equals("1")) {
                                fileExtraData.setText(R.string.str_shared_playlist);
                            } else {
                                fileExtraData.setText(R.string.str_personal_playlist);
                            }
                            fileExtraData.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "artist":
                    case "genre":
                    case "folder":
                    case "radio":
                        fileExtraData.setVisibility(View.GONE);
                        break;
                    case "music":
                    default:
                        fileExtraData.setVisibility(View.VISIBLE);
                        updateText(fileExtraData, CommonResource.getSlaveInfo(itemView.getContext(), fileItem));
                        TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, fileItem);
                        break;
                }
            }
        }
        /**
         * Highlights the keyword when both it and the text are non-empty. If highlighting throws,
         * the exception is printed and the previous text stays. Null views or null text are
         * skipped.
         */
        public void updateText(TextView textView, String text) {
            if (textView == null || text == null) {
                return;
            } else {
                if ((!TextUtils.isEmpty(highlightString) && !TextUtils.isEmpty(text))) {
                    try {
                        textView.setText(CommonResource.searchAllHighlight(itemView.getContext(), highlightString, text));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    textView.setText(text);
                }
            }
        }

        /**
         * Refreshes the shared download path and availability used for the download status of
         * music rows.
         */
        public static void updateDownloadPath(Context context) {
            downloadPath = FileListManagerUtil.getDownloadPath(context);
            isDownloadAvailable = FileListManagerUtil.checkDownloadFolderAvailable(context);
        }

        public static void setHighlight(String highlightStr) {
            highlightString = highlightStr;
        }

        public static void setFragmentCase(CommonDefineValue.FragmentCase fragmentCase) {
            fragmentPageCase = fragmentCase;
        }
    }

    /**
     * Row holder of the grouped result list, with its own static highlight and download state,
     * separate from FileExtraDataHolder's.
     */
    public static class HeaderFileDataHolder extends QBU_GraphViewHolder
    {
        public TextView fileExtraData = null;
        protected static String downloadPath = "";
        protected static boolean isDownloadAvailable = true;
        protected static String highlightString = "";

        public HeaderFileDataHolder(View itemView) {
            super(itemView);
            fileExtraData = itemView.findViewById(R.id.qbu_base_item_media_extra_info);
            if(mTittle != null) {
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }

            if(fileExtraData != null) {
                fileExtraData.setEllipsize(TextUtils.TruncateAt.END);
            }
            updateDownloadPath(itemView.getContext());
        }

        /**
         * Untitled albums and artists get unknown labels. The second line is the album artist for
         * albums, hidden for artists, and detail text with download status for all other types.
         */
        public void extraDataBind(Object obj)
        {
            if(obj instanceof QCL_AudioEntry)
            {
                QCL_AudioEntry entry = (QCL_AudioEntry)obj;
                if(mTittle != null)
                {
                    String tittle = entry.getTitle();
                    if(tittle.isEmpty())
                    {
                        if (entry.getFileType().equals("album")) {
                            tittle = itemView.getResources().getString(R.string.unknown_album);
                        }
                        else if(entry.getFileType().equals("artist"))
                        {
                            tittle = itemView.getResources().getString(R.string.unknown_artist);
                        }
                    }

                    updateText(mTittle, tittle);
                }
                if(fileExtraData != null)
                {
                    switch (entry.getFileType())
                    {
                        case "album":
                            fileExtraData.setVisibility(View.VISIBLE);
                            updateText(fileExtraData, entry.getAlbumArtist() != null && !entry.getAlbumArtist().equals("") ? entry.getAlbumArtist() : itemView.getResources().getString(R.string.unknown_artist));
                            break;
                        case "music":
                            fileExtraData.setVisibility(View.VISIBLE);
                            updateText(fileExtraData, CommonResource.getSlaveInfo(itemView.getContext(), entry));
                            TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, entry);
                            break;
                        case "artist":
                            fileExtraData.setVisibility(View.GONE);
                            break;
                        default:
                            fileExtraData.setVisibility(View.VISIBLE);
                            updateText(fileExtraData, CommonResource.getSlaveInfo(itemView.getContext(), entry));
                            TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, entry);
                            break;
                    }

                }
            }
        }

        public void updateText(TextView textView, String value)
        {
            if(textView != null && value != null) {
                if(!TextUtils.isEmpty(highlightString) && !TextUtils.isEmpty(value)) {
                    try {
                        textView.setText(CommonResource.searchAllHighlight(itemView.getContext(), highlightString, value));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    textView.setText(value);
                }
            }
        }

        public static void updateDownloadPath(Context context) {
            downloadPath = FileListManagerUtil.getDownloadPath(context);
            isDownloadAvailable = FileListManagerUtil.checkDownloadFolderAvailable(context);
        }

        public static void setHighlight(String highlightString) {
            HeaderFileDataHolder.highlightString = highlightString;
        }
    }

    /**
     * Share-link card. Every bind sets the card background and margins (20 dp at the sides, 7 dp
     * top and bottom), then the song amount and expiry.
     */
    public static class ShareLinkExtraDataHolder extends QBU_FolderView.FileHolder
    {
        TextView amountTxtView = null;
        TextView expireTxtView = null;
        public ShareLinkExtraDataHolder(View itemView) {
            super(itemView);
            amountTxtView = (TextView)itemView.findViewById(R.id.tv_links_amount);
            expireTxtView = (TextView)itemView.findViewById(R.id.tv_links_expiry_date);
        }

        public void extraDataBind(Object obj)
        {
            itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.qbu_base_item_background_tint_shadow_corner));
            int outside_margin = CommonResource.convertDpToPx(20, itemView.getContext());
            int vertical_margin = CommonResource.convertDpToPx(7, itemView.getContext());
            CommonResource.setMargins(itemView, outside_margin, vertical_margin, outside_margin, vertical_margin);
            if(obj instanceof QCL_AudioEntry)
            {
                QCL_AudioEntry entry = (QCL_AudioEntry)obj;
                if(amountTxtView != null)
                {
                    amountTxtView.setText(itemView.getResources().getString(R.string.amount) + ": " + entry.getSongCount());
                }

                if(expireTxtView != null)
                {
                    if(entry.getExpiration() != null && !entry.getExpiration().isEmpty())
                    {
                        // "0" means no expiry. Other values are seconds multiplied by 1000 to get
                        // milliseconds, so 86400 becomes 86,400,000. A non-numeric value throws,
                        // and a null or empty one leaves the previous text in place.
                        if(entry.getExpiration().equals("0"))
                        {
                            expireTxtView.setText(itemView.getResources().getString(R.string.create_share_expire_date) + ": " + itemView.getResources().getString(R.string.always_valid));
                        }
                        else
                        {
                            String date = itemView.getResources().getString(R.string.create_share_expire_date) + ": ";
                            date += CommonResource.getDate(Long.parseLong(entry.getExpiration()) * 1000, "yyyy/MM/dd HH:mm:ss");

                            expireTxtView.setText(date);
                        }
                    }
                }
            }
        }
    }

    /**
     * Grid row holder. It reuses FileExtraDataHolder's setup but binds differently: it
     * re-highlights the text already in the title instead of computing one, and shows a second
     * line only for albums and music.
     */
    public static class GridFileExtraDataHolder extends FileExtraDataHolder
    {
        public GridFileExtraDataHolder(View itemView) {
            super(itemView);
        }

        @Override
        public QBU_BaseViewHolder createNewHolder(View view) {
            return new CommonListGridFragment.GridFileExtraDataHolder(view);
        }

        @Override
        public void extraDataBind(Object obj) {
            if(obj instanceof QCL_AudioEntry) {
                QCL_AudioEntry entry = (QCL_AudioEntry) obj;
                if (mTittle != null) {
                    try {
                        if (!TextUtils.isEmpty(highlightString) && !TextUtils.isEmpty(mTittle.getText())) {
                            String title = mTittle.getText().toString();
                            updateText(mTittle, title);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Tablets and artist tiles get equal padding on the cover's parent view.
                if(QCL_AndroidDevice.isTablet(itemView.getContext()) || entry.getFileType().equals("artist"))
                {
                    int padding = (int)itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
                    ((View)mItemGraph.getParent()).setPadding(padding, padding, padding, padding);
                }
                if (fileExtraData != null) {
                    if (entry.getFileType().equals("album")) {
                        fileExtraData.setVisibility(View.VISIBLE);
                        updateText(fileExtraData, entry.getAlbumArtist() != null && !entry.getAlbumArtist().equals("") ? entry.getAlbumArtist() : itemView.getResources().getString(R.string.unknown_artist));
                    } else if (entry.getFileType().equals("music")) {
                        fileExtraData.setVisibility(View.VISIBLE);
                        updateText(fileExtraData, CommonResource.getSlaveInfo(itemView.getContext(), entry));
                        TransferStatusUtil.updateTextViewDownloadStatus(isDownloadAvailable, downloadPath, fileExtraData, entry);
                    } else {
                        fileExtraData.setVisibility(View.GONE);
                    }
                }
            }
        }
    }            
    
    /**
     * Folder row holder whose size follows the static display mode. Grid mode 0 uses the small
     * item height with fixed padding. List mode sizes the icon to the small item height inside a
     * full-height row.
     */
    public static class FolderHolder extends QBU_FolderView.FolderHolder
    {
        public FolderHolder(View itemView) {
            super(itemView);
        }
        
        public void extraDataBind(Object obj)
        {
            super.extraDataBind(obj);
            Context context = itemView.getContext();
            if(obj instanceof QCL_AudioEntry)
            {
                QCL_AudioEntry audio = (QCL_AudioEntry)obj;
                if(CommonListGridFragment.mDisplayMode == 0)
                {
                    itemView.setMinimumHeight((int)CommonResource.getItemHeight(context, android.R.attr.listPreferredItemHeightSmall));
                    mItemGraph.setPadding(20, 20, 20, 20);
                    itemView.setPadding(10, itemView.getPaddingTop(), 10, itemView.getPaddingBottom());
                }
                else
                {
                    itemView.setMinimumHeight((int)CommonResource.getItemHeight(itemView.getContext(), android.R.attr.listPreferredItemHeight));
                    mItemGraph.getLayoutParams().height = (int)CommonResource.getItemHeight(itemView.getContext(), android.R.attr.listPreferredItemHeightSmall);
                    mItemGraph.getLayoutParams().width = (int)CommonResource.getItemHeight(itemView.getContext(), android.R.attr.listPreferredItemHeightSmall);
                    int padding_horizontal = (int)itemView.getContext().getResources().getDimension(R.dimen.preference_child_padding_side);
                    int padding = (int)itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
                    itemView.setPadding(padding_horizontal, itemView.getPaddingTop(), padding, itemView.getPaddingBottom());
                }

                // Entries other than tuneinlink and tuneinmenu get a 5 dp right margin on the
                // icon; those two get 10 dp.
                if(!audio.getFileType().equals("tuneinlink") && !audio.getFileType().equals("tuneinmenu"))
                {
                    CommonResource.setMargins(mItemGraph, -1, -1, CommonResource.convertDpToPx(5, itemView.getContext()), -1);
                }
                else
                {
                    CommonResource.setMargins(mItemGraph, -1, -1, CommonResource.convertDpToPx(10, itemView.getContext()), -1);
                }
            }
        }
    }

    /**
     * Plain file holder that hides the second line and ellipsizes the title.
     */
    public static class AdvancedTextSearchExtraDataHolder extends QBU_FolderView.FileHolder
    {
        TextView fileExtraData = null;
        public AdvancedTextSearchExtraDataHolder(View itemView) {
            super(itemView);
            fileExtraData = (TextView)itemView.findViewById(R.id.qbu_base_item_media_extra_info);
            if(fileExtraData != null) {
                fileExtraData.setVisibility(View.GONE);
            }

            if(mTittle != null) {
                mTittle.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }            

    /**
     * Multi-select callback. It inflates the selection menu and shows actions only while something
     * is checked. When the menu has the more item, it moves every visible item after the first
     * into a bottom sheet. It resets the selection when the mode ends.
     */
    public class ActionModeCallback implements ActionMode.Callback
    {

        /**
         * Sheet items carry their MenuItem, so picks from the sheet go through the same handler as
         * picks from the bar.
         */
        private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetActionModeOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
            @Override
            public void onItemClickListener(int position, Drawable icon, View target, int viewType, Object attachedObj) {
                onActionItemClicked(mActionMode, (MenuItem) attachedObj);
            }
        };
        protected ActionModeCallback()
        {

        }
        // called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.filelist_manager_multi_select_menu, menu);

            return true;
        }
        
        // the following method is called each time 
        // the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Processing order; action_select_all comes first, so it is the item that stays in the
            // bar.
            int[] itemIds = {R.id.action_select_all,
                    R.id.action_playing_now,
                    R.id.action_add_to_now_playing_list,
                    R.id.action_download,
                    R.id.action_add_to_playlist,
                    R.id.action_delete,
                    R.id.action_remove_from_now_playing,
                    R.id.action_move_to_private_collection,
                    R.id.action_move_to_public_area,
                    R.id.action_recovery,
                    R.id.action_remove_from_the_playlist,
                    R.id.action_create_share,
                    R.id.action_custom_more};

            // A checked radio entry hides the create-share action.
            boolean hasRadio = false;
            ArrayList<QCL_AudioEntry> entryArrayList = getCheckedItemList();
            for(QCL_AudioEntry audioEntry: entryArrayList) {
                if(audioEntry.getFileType().equals("radio")) {
                    hasRadio = true;
                    break;
                }
            }

            // menuCount counts the items found in the menu, visible or not, so the first item
            // found stays in the bar.
            int menuCount = 0;
            boolean isCustomMoreEnable = false;
            ArrayList<QBU_BottomSheetDialogFragment.QBU_BottomSheetItem> bottomSheetItemArrayList = new ArrayList<>();
            for (int i = 0; i < itemIds.length; i++) {
                MenuItem item = menu.findItem(itemIds[i]);

                if(item != null) {
                    if(itemIds[i] != R.id.action_select_all) {
                        boolean needBeHide = false;

                        if (mServer != null) {
                            boolean isInHomeZone = mServer.isUserHome();
                            boolean isRecycle = mServer.isRecycle();

                            // When mServer.isUserHome() is false, or on the text-search song page,
                            // the move actions are hidden. When mServer.isRecycle() is false,
                            // delete and recovery are hidden.
                            if (!isInHomeZone || mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_MORE_SONGS) {
                                if (itemIds[i] == R.id.action_move_to_private_collection || itemIds[i] == R.id.action_move_to_public_area) {
                                    needBeHide = true;
                                }
                            }

                            if (!isRecycle) {
                                if (itemIds[i] == R.id.action_delete || itemIds[i] == R.id.action_recovery) {
                                    needBeHide = true;
                                }
                            }
                        }

                        if (needBeHide) {
                            item.setVisible(false);
                        } else {
                            // Visible only while at least one row is checked.
                            item.setVisible(mIsSelected.containsValue(true));
                        }

                        // Create share overrides the visibility set above, so the server rules do
                        // not apply to it.
                        if (itemIds[i] == R.id.action_create_share) {
                            item.setVisible((mIsSelected.containsValue(true) && !hasRadio));
                        }
                    }

                    if(itemIds[i] == R.id.action_custom_more)
                    {
                        isCustomMoreEnable = true;
                    }

                    // every visible item after the first one is moved into the bottom sheet
                    menuCount++;
                    if (menuCount >= 2 && item.isVisible() && item.getItemId() != R.id.action_custom_more) {
                        bottomSheetItemArrayList.add(new QBU_BottomSheetDialogFragment.QBU_BottomSheetItem(item.getTitle().toString(), item.getIcon(), item));
                        if (item.getItemId() != R.id.action_custom_more) {
                            item.setVisible(false);
                        }
                    }
                }
            }

            // Without the more item in the menu, the moved items are made visible again in the
            // bar.
            if(isCustomMoreEnable)
            {
                mBottomSheetDialogFragment = QBU_BottomSheetDialogFragment.newInstance(bottomSheetItemArrayList, mBottomSheetActionModeOnItemClickListener, 0, BottomSheetDataHolder.class);
            }
            else
            {
                for(QBU_BottomSheetDialogFragment.QBU_BottomSheetItem item: bottomSheetItemArrayList)
                {
                    MenuItem menuItem = (MenuItem) item.attachedObj;
                    menuItem.setVisible(true);
                }
            }
            return true;
        }
        
        // called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returns true for handled actions. The more item returns false after showing the
            // sheet, and so do unknown items.
            switch (item.getItemId()) 
            {
                case R.id.action_add_to_now_playing_list:
                    addToNowPlayingListMultiFile();
                    break;
                case R.id.action_remove_from_now_playing:
                    removeNowPlayingListMultiFile();
                    break;
                case R.id.action_playing_now:
                    playingNowMultiFile();
                    break;
                case R.id.action_select_all:
                    onSelectAllButtonClick();
                    break;
                case R.id.action_add_to_playlist:
                    addToPlaylistMultiFile();
                    break;
                case R.id.action_move_to_public_area:
                    moveToPublicAreaMultiFile();
                    break;
                case R.id.action_move_to_private_collection:
                    moveToPrivateCollectionMultiFile();
                    break;
                case R.id.action_custom_more:
                    if(mBottomSheetDialogFragment != null && getFragmentManager() != null)
                    {
                        mBottomSheetDialogFragment.show(getFragmentManager(), "");
                    }
                    return false;
                case R.id.action_download:
                    downloadMultiFile();
                    break;
                case R.id.action_delete:
                    showDeleteMultiFileDialog();
                    break;
                case R.id.action_remove_from_the_playlist:
                    removePlaylistSongsMultiFile();
                    break;
                case R.id.action_recovery:
                    recoveryMultiFile();
                    break;
                case R.id.action_create_share:
                    doCreateShareLink();
                    break;
                default:
                    return false;
            }
            return true;
        }
        
        // called when the user exits the action mode
        public void onDestroyActionMode(ActionMode mode) {
            // Ignores a mode that is no longer the current one.
            if(mActionMode != mode)
                return;
            
            // Clears the selection and drag state, then restores the toolbar hidden in
            // pickModeEvent and rebuilds the menu.
            initSelectedMap(false);
            mFileListGridView.setActionMode(false);
            mFileListGridView.enableTouchDrag(false);
            mActionMode = null;
            ((QBU_Toolbar)mActivity).getToolbar().setVisibility(View.VISIBLE);
            mActivity.invalidateOptionsMenu();
        }
    }
}
