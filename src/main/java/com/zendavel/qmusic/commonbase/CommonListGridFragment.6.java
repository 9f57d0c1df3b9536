package com.zendavel.qmusic.commonbase;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.CommonDefineValue.FragmentCase;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.folders.FolderInfo;
import com.zendavel.qmusic.folders.FoldersUtil;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderView;
import com.qnapcomm.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.qnapcomm.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.util.QCL_AndroidVersion;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Base for list/grid pages of audio entries. mFragmentPageCase, set through init(), decides which
 * view is filled and how titles, counts and notices are shown.
 */
public abstract  class CommonListGridFragment extends QBU_BaseFragment {

    /**
     * 用於顯示User的檔案數量
     */
    private TextView mNumberofFiles = null;
    /**
     * 檔案列表的Layout
     */
    private LinearLayout mListViewLayout = null;
    /**
     * 用於顯示無檔案的相關訊息
     */
    private RelativeLayout mNoticeTextViewLayout = null;
    /**
     * Folder用的List
     */
    protected QBU_FolderView mFileListGridView = null;
    /**
     * 進階文字搜尋結果使用的列表
     */
    protected QBU_HeaderGridListViewV2 mFileHeaderGridListView = null;
    /**
     * 該詳細檔案資訊
     */
    protected QCL_AudioEntry mSpecificDetailFileItem = null;
    /**
     * Main Fragment的User可操作的ActionMode物件
     */
    protected ActionMode mActionMode = null;
    /**
     * 目前在第幾頁
     */
    protected int mCurrentPage = 1;
    /**
     * 目前總共有多少的選取
     */
    private int mSelectCount = 0;
    /**
     * 目前資料的資料夾路徑用於切換User可看到的路徑
     */
    private String mCurrentPath = "";

    /**
     * 紀錄此列表下哪幾個項目是多選時有被勾選的
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<Integer, Boolean>();

    /***********************PathView裡會使用到的全域變數******************************/
    /**
     * 目前資料夾路徑存放在此LinkedList裡
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    /**
     * 目前檔案或資料夾內容存放在此LinkedList裡
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderInfoList = new LinkedList<FolderInfo>();

    /**
     * 所屬的activity
     */
    protected Activity mActivity = null;

    /**
     * Used for every findViewById here, so it must be set before the path or notice views are
     * built.
     */
    protected View mRootView = null;

    /**
     * MainFragment的事件callback
     */
    protected FragmentCallback mFragmentCallback = null;
    /**
     * 目前這個Fragment所顯示的檔案List
     */
    protected ArrayList<QCL_AudioEntry> mFileList = null;

    /**
     * 用於區分這個Fragment是顯示哪種類型
     */
    protected FragmentCase mFragmentPageCase = FragmentCase.NONE;
    /**
     * 目前資料總數
     */
    protected int mFileCount = 0;

    /**
     * Songs and albums each fill at most three positions when the grouped result positions are
     * computed.
     */
    private int mAdvTextSearchSongCount = 0;

    private int mAdvTextSearchAlbumCount = 0;

    private QBU_DisplayConfig mFileConfig = new QBU_DisplayConfig(true, false);

    /**
     * Maps an entry's link ID to its row position in the grouped search-result list.
     */
    private Map<String, Integer> mAdvTextSearchResultUiMap = new HashMap<>();

    protected String mAdvancedTextSearchKeyword = "";

    private int mSongGroupId;
    private int mAlbumGroupId;
    private int mArtistGroupId;

    // Refresh Event
    protected View.OnClickListener enterRefreshEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The error flag is cleared before refetching, and -1 scrolls the list back to the
            // top.
            mGetMoreEncounterError = false;
            doGetOperationTask(false);
            setAdapterViewSelection(-1, -1);
        }
    };



    protected void init(FragmentCase fragmentCase){
        mFragmentPageCase = fragmentCase;
    }

    private void setFileList(ArrayList<QCL_AudioEntry> fileList, int totalFileCount, boolean appendList, boolean updateItemSelection) {
        // Plain text-search pages and detached fragments keep their previous list and count.
        if (mFragmentPageCase == FragmentCase.ADVANCED_TEXT_SEARCH || !isAdded()) {
            return;
        }
        mFileCount = totalFileCount;

        // A page is appended only when a list already exists. Otherwise the given list replaces it
        // by reference, which may be null.
        if(appendList && mFileList != null){
            mFileList.addAll(fileList);
        } else {
            mFileList = fileList;
        }

        // Counts, action bar and layout visibility change only on the main thread. Rows below are
        // still added from any thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            int size = mFileList != null ? mFileList.size() : 0;
            // The shown total never drops below the number of entries already loaded.
            if (size > mFileCount) {
                mFileCount = size;
            }
            setNumberOfFilesText(size, mFileCount, false);

            if (mActionMode == null) {
                updateActionbarIcon();
            }
            // Emptiness is judged on the incoming page, not the merged list, so appending an empty
            // page shows the no-file notice.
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
                int currentSongUiIndex = 1 ;
                // Album positions start after at most three song slots plus one spare position,
                // and artists start after albums the same way. For example, 5 songs and 2 albums
                // give albums from 1+3+1 = 5 and artists from 5+2+1 = 8.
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
            // Every row is dropped and rebuilt from the whole mFileList, so an appended page
            // re-adds all earlier items too.
            mFileListGridView.dropItemList();
            if (mFragmentPageCase == FragmentCase.FOLDER || mFragmentPageCase == FragmentCase.TUNEIN) {
                mFileList = CommonResource.reorderFolderFileList(mFileList);
            } else if (mFragmentPageCase == FragmentCase.ADVANCED_SEARCH_TUNEIN_RESULT) {
                // Radio entries are filtered, and the count becomes the filtered size instead of
                // the server total.
                CommonResource.removeFileType(mFileList, "radio", false);
                int listSize = mFileList.size();
                mFileCount = listSize;
                setNumberOfFilesText(listSize, listSize, false);
            }
            for (int index2 = 0; index2 < mFileList.size(); index2++) {
                QCL_AudioEntry audioEntry = mFileList.get(index2);
                int iconIndex = changeFileTypeToViewType(audioEntry.getType());
                // View type 0 (folders and TuneIn menus/links) is added without check state. All
                // other types carry selection.
                if (iconIndex == 0) {
                    qBU_FolderView = mFileListGridView;
                    qBU_FolderView.addItem(iconIndex, audioEntry.getFileName(), false, false, false, audioEntry);
                } else {
                    String tempTitle2 = audioEntry.getTitle() == null ? "" : audioEntry.getTitle();
                    // ".Qsync" in any case is shown as "Qsync". Radio entries show the file name
                    // instead of the title.
                    if (tempTitle2.equalsIgnoreCase(".Qsync")) {
                        tempTitle2 = "Qsync";
                    } else if(audioEntry.getFileType().equals("radio")) {
                        tempTitle2 = audioEntry.getFileName();
                    }
                    String title;
                    if (tempTitle2.isEmpty()) {
                        FragmentCase fragmentCase = mFragmentPageCase;
                        // An empty title falls back to an "unknown" album, artist or genre label
                        // by page type. Other pages keep the empty string.
                        title = FragmentCase.HOME_ALBUM == fragmentCase || FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL == fragmentCase || FragmentCase.HOME_ARTIST_SPECIFIC_ALBUM == fragmentCase || FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ALBUM == fragmentCase ? mActivity.getResources().getString(R.string.unknown_album) : FragmentCase.HOME_ARTIST == fragmentCase || FragmentCase.HOME_ARTIST_SPECIFIC_DETAIL == fragmentCase || FragmentCase.ADVANCED_TEXT_SEARCH_MORE_ARTIST == fragmentCase ? mActivity.getResources().getString(R.string.unknown_artist) : FragmentCase.HOME_GENRE == fragmentCase ? mActivity.getResources().getString(R.string.unknown_genre) : tempTitle2;
                    } else {
                        title = tempTitle2;
                    }
                    boolean isCheck = false;
                    // Check state is looked up by row position, so keys in mIsSelected must match
                    // positions in mFileList after any reordering above.
                    if (mIsSelected != null && mIsSelected.containsKey(Integer.valueOf(index2))) {
                        isCheck = mIsSelected.get(Integer.valueOf(index2));
                    }
                    QBU_FolderView qBU_FolderView2 = mFileListGridView;
                    // The fourth flag is false only on the share-center detail page.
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
        // Only folder and TuneIn pages have a path view.
        if (mFragmentPageCase != FragmentCase.FOLDER && mFragmentPageCase != FragmentCase.TUNEIN) {
            return;
        }
        String path = "";
        for (String folderPath : mLinkedCurrentFolderPath) {
            path = path + folderPath;
        }
        // An empty joined path means the root and is stored as "/".
        mCurrentPath = path.equals("") ? "/" : path;
        String folderNames = "";
        for (FolderInfo folderInfo : mLinkedCurrentFolderInfoList) {
            folderNames = folderNames + folderInfo.getCurrentFolderName();
        }
        folderNames.equals("");
        setPath();
    }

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

    protected DetailFragment createDefaultFileInfoFragment(QCL_Server server, QCL_AudioEntry item) {
        DetailFragment fragment = new DetailFragment(server, mFragmentPageCase, item, onDetailClickListener);
        fragment.addButton(Integer.valueOf(0), true);
        fragment.addButton(Integer.valueOf(1), true);
        fragment.addButton(Integer.valueOf(3), true);
        fragment.addButton(Integer.valueOf(4), true);
        fragment.addButton(Integer.valueOf(6), false);
        fragment.addButton(Integer.valueOf(7), false);
        fragment.addButton(Integer.valueOf(8), true);
        // Button 11 is offered only when no advanced text-search keyword is active.
        if (TextUtils.isEmpty(mAdvancedTextSearchKeyword)) {
            fragment.addButton(Integer.valueOf(11), true);
        }
        // The callback is told before the fragment is returned, so mFragmentCallback must be set.
        mFragmentCallback.onDetailClicked(fragment);


        return fragment;
    }

    protected void selectCountChanged(final int selectCount) {
        if(mActionMode == null)
            return;

        // Posting to the main looper lets this be called from any thread. When no action mode
        // exists, the count is not stored at all. A count of zero or less clears the title.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mSelectCount = selectCount;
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

    private void initNoFileNoticeView() {
        if(!isAdded())
            return;

        mListViewLayout = (LinearLayout) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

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

    private void updateActionbarIcon(){
        // Newer platforms use the framework call. Older ones need mActivity to be an
        // AppCompatActivity.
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
        if(!isAdded())
            return;
        // Calls made off the main thread are dropped silently.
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
        if(!isAdded())
            return;
        if(Looper.myLooper() == Looper.getMainLooper()){
            if(mFileList != null) {
                // The row is found with equals on QCL_AudioEntry. Row positions match mFileList
                // because rows are rebuilt from it in order.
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
        // The listener ignores its View argument, so null is accepted.
        enterRefreshEvent.onClick(null);
    }

    private void setNumberOfFilesText(int size, int fileCount, boolean hasCurrentPageView) {
        String resultString = "";
        switch (mFragmentPageCase) {
            case ADVANCED_TEXT_SEARCH:
            case ADVANCED_TEXT_SEARCH_RESULT:
                return;
            case ADVANCED_SEARCH_TUNEIN_RESULT:
            case ADVANCED_SEARCH_RESULT:
                // Search results show only the total, for example "120 items", while other pages
                // show loaded/total.
                resultString =  fileCount + " " + getListName();
                break;
            default:
                resultString =  size + "/" + fileCount + " " + getListName();
                break;

        }
        // The loading form overrides every case above, including the search-result formats. For
        // example, 50 loaded of 120 gives "50/120 items" plus the loading text.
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

        int pathId[] = {
                R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4
        };
        int pathArrowId[] = {
                R.id.CurrentPathArrow, R.id.CurrentPath2Arrow, R.id.CurrentPath3Arrow, R.id.CurrentPath4Arrow
        };
        boolean isFirstVisibleFound = false;

        for (int i = 0; i < pathId.length; i++) {  //有4個TextView
            TextView tv = (TextView) mRootView.findViewById(pathId[i]);
            if (i == 0 || (mLinkedCurrentFolderPath.size() > 0) && i < mLinkedCurrentFolderPath.size()) { // 設定資料夾路徑
                tv.setVisibility(View.VISIBLE);
                // The depth test reads the FolderInfo list but the text comes from the path list.
                // Whenever the info list holds four or more entries, the path list must too, or
                // the index goes negative. For example, a path of 6 entries fills the four slots
                // from indices 2..5.
                if ((pathId.length) <= mLinkedCurrentFolderInfoList.size()) {   // 路徑層數已達TextView數量
                    // Only the first "/" of each segment is removed.
                    tv.setText(mLinkedCurrentFolderPath.get((mLinkedCurrentFolderPath.size() - pathId.length) + i).replaceFirst("/", ""));
                    if (i == 0) {
                        tv.setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
                    }
                } else if (i == 0) { // 在最上層目錄
                    tv.setText("/");
                    tv.setVisibility(View.GONE);
                    mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                } else {
                    if (mLinkedCurrentFolderPath.get(i).equalsIgnoreCase(".Qsync")){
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

        // The root label is bold only when no path slot is visible, which means we are at the top
        // level.
        TextView tv = (TextView) mRootView.findViewById(R.id.RootPath);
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
        FoldersUtil.setCurrentFolderPath(mLinkedCurrentFolderPath);
        try {
            FolderInfo parentFolderInfo = mLinkedCurrentFolderInfoList.getLast(); // 最後
            mCurrentPage = parentFolderInfo.getCurrentPage();
            mSpecificDetailFileItem = parentFolderInfo.getCurrentFolderItem();
            mFileCount = parentFolderInfo.getTotalSize();

            mLinkedCurrentFolderInfoList.removeLast();
            // The last FolderInfo is popped before the list and path view are rebuilt, so both
            // show the parent depth. Any failure, including an empty info list, leaves no detail
            // item.
            setFileList(parentFolderInfo.getFileList(), mFileCount, false);
            initPathViewComponents();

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
        // A null type throws NullPointerException, so every entry must carry a type.
        if (FolderFileType.equals("folder") || FolderFileType.equals("tuneinmenu") || FolderFileType.equals("tuneinlink"))
            return 0;
        else
            return 1; // Music
    }

    private void setAdapterViewSelection(int position, int totalCount) {

        // -1, or any position at or past the end, falls back to the first row. For example,
        // position 30 with 25 rows gives 0.
        if ((position == -1) || (position >= totalCount)) {
            position = 0;
        }
        if (mFileListGridView != null) {
            mFileListGridView.setFirstVisibleItemPosition(position);
        }
    }

    private boolean getPlaylistDetailItemOperationPermission(){
        try {
            // No detail item or an empty owner denies the operation. A case-insensitive owner
            // match, the user name "admin", or an editbyo value of "0" allows it. Any exception
            // denies it.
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

}
