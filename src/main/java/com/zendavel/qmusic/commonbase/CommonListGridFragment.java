package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.zendavel.qmusic.folders.FolderInfo;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.activity.fragment.bottomsheet.QBU_BottomSheetDialogFragment;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.qnapcomm.base.ui.widget.recycleview.QBU_RecycleView;
import com.qnapcomm.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.qnapcomm.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class CommonListGridFragment extends QBU_BaseFragment {

    private static final String PREFERENCE_DISPLAY_MODE = "is_list_view_in_folder_view";
    /**
     * Static, so the display mode is shared by every instance of this fragment.
     */
    protected static int mDisplayMode;

    private TextView mNumberofFiles = null;
    private LinearLayout mListViewLayout = null;
    private RelativeLayout mNoticeTextViewLayout = null;
    protected QBU_FolderView mFileListGridView = null;
    protected QBU_HeaderGridListViewV2 mFileHeaderGridListView = null;
    private boolean mGetMoreEncounterError = false;
    private boolean mInit = false;
    protected boolean mGetMoreData = false;
    protected QCL_Server mServer = null;
    protected AudioPlayerManager mPlayerManager = null;
    protected OperationAsyncTask mOperationTask = null;
    protected OperationTaskInitInfo mTaskInitInfo = null;
    protected OperationTaskCallback mFragmentOperationTaskCallback = null;
    protected QCL_AudioEntry mSpecificDetailFileItem = null;
    protected ActionMode mActionMode = null;
    /**
     * Paging starts at page 1, with 250 items per page.
     */
    protected int mCurrentPage = 1;
    protected int mPageSize = 250;
    private int mSelectCount = 0;
    private String mCurrentPath = "";
    private String mlastQueryKeyword = "";
    private String mlastQueryType = "";

    private ActionMode.Callback mFragmentActionModeCallback = null;
    private Map<Integer, Boolean> mIsSelected = new HashMap<>();

    /**
     * Breadcrumb path, one entry per level. The info list beside it is kept no longer than this
     * list.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<FolderInfo>();

    protected Activity mActivity = null;
    protected View mRootView = null;
    protected FragmentCallback mFragmentCallback = null;
    protected int mDetailSelectedFileItemPosition = 0;
    protected QCL_AudioEntry mDetailSelectedFileItem = null;
    protected ArrayList<QCL_AudioEntry> mFileList = null;
    protected CommonDefineValue.FragmentCase mFragmentPageCase = CommonDefineValue.FragmentCase.NONE;
    protected QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    protected QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;
    protected CommonDefineValue.FragmentCase mPreviousFragmentCase = CommonDefineValue.FragmentCase.NONE;
    protected int mFileCount = 0;
    protected ArrayList<QCL_AudioEntry> mDownloadFileList = new ArrayList<>();
    private int mAdvTextSearchSongCount = 0;
    private int mAdvTextSearchAlbumCount = 0;
    private int mAdvTextSearchArtistCount = 0;
    private QBU_DisplayConfig mHeaderConfig = new QBU_DisplayConfig(false, false);
    private QBU_DisplayConfig mFileConfig = new QBU_DisplayConfig(true, false);
    private Map<String, Integer> mAdvTextSearchResultUiMap = new HashMap<String, Integer>();
    /**
     * -1 means no download permission action is pending.
     */
    private int mAskDownloadPermissionAction = -1;
    private PermissionCallback mPlayPermissionCallback = null;
    protected String mAdvancedTextSearchKeyword = "";

    protected boolean mAfterDragDrop = false;

    private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetOnItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
        @Override
        public void onItemClickListener(int menuId, Drawable itemIcon, View view, int itemAnimCode, Object object) {
            // Menu items the fragment does not handle fall through to the activity.
            if (!doOptionsItemSelected((MenuItem)object))
                mActivity.onOptionsItemSelected((MenuItem) object);
        }
    };

    private final QBU_BottomSheetDialogFragment.OnItemClickListener mBottomSheetDetailItemClickListener = new QBU_BottomSheetDialogFragment.OnItemClickListener() {
        @Override
        public void onItemClickListener(int menuId, Drawable itemIcon, View view, int itemAnimCode, Object object) {

            ArrayList<QCL_AudioEntry> selectedFileList = new ArrayList<>();
            QCL_AudioEntry detailSelectedFileItem = (QCL_AudioEntry)object;
            selectedFileList.add(detailSelectedFileItem);

            // The action depends on the page. On TuneIn and favorite radio pages the menu id is
            // ignored, and on share center and now playing pages unmatched ids do nothing.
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
                    doDeleteOperation(selectedFileList);
                } else if (menuId == 18) {
                    doAddToMyFavoriteRadioOperation(selectedFileList);
                }
            }
        }
    };

    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The error flag is cleared before a fresh load.
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            setAdapterViewSelection(-1, -1);
        }
    };

    private View.OnClickListener moreEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // A null list counts as zero loaded items.
            int loadedCount = mFileList != null ? mFileList.size() : 0;
            // The count text is updated with the more flag set before the next page is requested.
            setNumberOfFilesText(loadedCount, mFileCount, true);
            doGetOperationTask(true);
        }
    };

    // Goes back to the clicked breadcrumb level by dropping the deeper path entries.
    private View.OnClickListener pathEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // The root view counts as the first breadcrumb level.
            if (id == R.id.RootPath)
                id = R.id.CurrentPath;
            if (mActionMode != null)
                mActionMode.finish();

            int[] pathViewIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            int index;
            // Finds which of the four breadcrumb views was clicked; anything else leaves index at
            // 4 and the click is ignored.
            for (index = 0; index < 4 && id != pathViewIds[index]; index++) {}
            if (index >= 4)
                return;

            int size = mLinkedCurrentFolderPath.size();
            // With four or fewer levels each view maps straight to a level, so index + 1 is the
            // number of levels to keep. For example, with 3 levels, clicking CurrentPath2 keeps 2
            // and drops 1.
            if (size <= 4) {
                index++;
                // Clicking the deepest level is already the current folder, so nothing is
                // reloaded.
                if (index == mLinkedCurrentFolderPath.size())
                    return;
                while (index < size) {
                    try {
                        mLinkedCurrentFolderPath.removeLast();
                        // The info list is trimmed only while it is longer than the path list, so
                        // it never ends up longer and is never popped past its own size.
                        if (mLinkedCurrentFolderInfoList.size() > mLinkedCurrentFolderPath.size())
                            mLinkedCurrentFolderInfoList.removeLast();
                        index++;
                    } catch (NoSuchElementException e) {
                        break;
                    }
                }
            } else {
                // With more than four levels the views show only the last four, so clicking view i
                // drops 3 - i levels. For example, with 6 levels, clicking CurrentPath2 drops 2
                // and leaves 4.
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
                // The last visible view is the current folder, so nothing is reloaded.
                if (index + 1 == 4)
                    return;
            }
            // Reloads only after the path and info lists have been trimmed to the chosen level.
            setFolderListResumeInfo();
        }
    };

    private QBU_RecycleView.OnItemClickListener recycleViewItemClickEvent = new QBU_RecycleView.OnItemClickListener() {

        @Override
        public void onItemClick(int position, Object object) {
            // Items that are not audio entries are ignored.
            if (!(object instanceof QCL_AudioEntry))
                return;
            QCL_AudioEntry entry = (QCL_AudioEntry) object;
            if (entry.getFileType().equals("music")) {
                ArrayList<QCL_AudioEntry> limitFileListToNowPlaying = CommonResource.getLimitFileListToNowPlaying(mFileList, position);
                // Playback starts at index 0 of the limited list, and only from inside the
                // permission callback.
                checkPermissionStatusBeforePlay(result -> mPlayerManager.playbackFileList(mActivity, limitFileListToNowPlaying, 0, null, true));
                // The mini player is shown whenever the limited list is non-empty, without waiting
                // for the permission callback.
                if (limitFileListToNowPlaying != null && limitFileListToNowPlaying.size() > 0)
                    mPlayerManager.setMiniPlayerVisibility(mActivity, View.VISIBLE);
            } else if ((entry.getFileType().equals("album") || entry.getFileType().equals("artist")) && mFragmentCallback != null) {
                mFragmentCallback.onFileItemClicked(entry, mFragmentPageCase, mAdvancedTextSearchKeyword);
            }
        }
    };

    private int mAlbumGroupId;
    private int mArtistGroupId;
    private int mSongGroupId;

    private static final int ITEM_DEAIL = 0;

    /**
     * Message codes for mHandler, numbered 1 to 4; they must stay distinct.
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
            // The toasts are shown only on the main thread; any other thread drops the message.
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
            // Every message is reported as handled, including unknown codes.
            return true;
        }
    });

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Messages are handled only on the main thread because they touch views. Any other
            // thread drops them.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (message.what) {
                    case REFRESH:
                        enterRefreshEvent.onClick(null);
                        break;
                    case REFRESH_ALL:
                        // Search pages rerun the last query instead of the normal reload.
                        if (mFragmentPageCase == CommonDefineValue.FragmentCase.SEARCH) {
                            doSearchFileList(mlastQueryKeyword, mlastQueryType);
                        } else {
                            enterRefreshEvent.onClick(null);
                        }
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
                        // This must come after the flags above: the page that just reloaded clears
                        // its own flag even when it is one of the listed cases.
                        CommonResource.setPageRefreshFlag(mFragmentPageCase, false);
                        break;
                    case REFRESH_SINGLE:
                        int position = message.arg1;
                        // An arg1 of -1 carries no item position, so nothing is redrawn.
                        if (position == -1)
                            break;
                        // Advanced text search results live in the header grid view, and every
                        // other page uses the folder view. This also applies to
                        // NOTIFY_DATASET_CHANGED.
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


    private QBW_ChooseFolderWithPermission.IChooseFolderCallback mChooseFolderCallback = new QBW_ChooseFolderWithPermission.IChooseFolderCallback() {
        @Override
        public void onChooseFolderResult(String folderPath, View.OnClickListener dismissListener) {
            // A null or empty folder path while action 0 is pending resets auto download, then
            // resumes the pending play permission check with true.
            if ((folderPath == null || folderPath.isEmpty()) && mAskDownloadPermissionAction == 0) {
                CommonResource.resetAutoDownload(mActivity);
                if (mPlayPermissionCallback != null)
                    mPlayPermissionCallback.checkPermissionStatus(true);
            }
            // The pending action is cleared whatever the result, so a later callback does not
            // repeat the reset.
            mAskDownloadPermissionAction = -1;
        }
    };

}
