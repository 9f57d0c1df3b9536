/*
 * Runs a keyword text search and shows the results in the advanced text search layout. setKeyword
 * must be called before loading, since doGetOperationTask sends mAdvancedTextSearchKeyword as a
 * KEYWORD-type query with paging and the current sort. Opening an entry records it in
 * mCurrDetailEntry, and getListTypeMode and getDetailSortSetting then choose by that entry's file
 * type. The options menu adds nothing, and only the cast item is hidden.
 */
package com.zendavel.qmusic.search;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.home.BaseHomeFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

public class AdvancedTextSearchResultFragment extends BaseHomeFragment {

    /**
     * The last entry opened; it is set even when null, which makes the list mode and sort go back
     * to their fallbacks.
     */
    private QCL_AudioEntry mCurrDetailEntry = null;

    public AdvancedTextSearchResultFragment()
    {
        init(CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH_RESULT);
    }
    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_advanced_text_search_list;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public String getActionBarTitleString()
    {
        return getResources().getString(R.string.search_result);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu)
    {
        MenuItem castItem = menu.findItem(R.id.media_route_menu_item);
        if (castItem != null) {
            castItem.setVisible(false);
        }
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry entry) {
        // Recorded before the type checks, so the list mode and sort follow this entry even when
        // its type opens nothing.
        mCurrDetailEntry = entry;
        if(entry!=null){
            if(entry.getFileType().equals("music")){
                createDefaultFileInfoFragment(server, entry);
            }else if(entry.getFileType().equals("album")){
                super.createDetailFragment(server, entry);
            }else if(entry.getFileType().equals("artist")){
                super.createDetailFragment(server, entry);
            }
        }
    }

    public void setKeyword(String keyword)
    {
        // Only the field is set, not the fragment arguments, so the keyword is not restored if the
        // fragment is recreated.
        mAdvancedTextSearchKeyword = keyword;
    }

    @Override
    protected void doGetOperationTask(boolean getMoreData) {
        // The header view is emptied on every call, including a call that then returns because a
        // load is already running.
        this.mFileHeaderGridListView.clearAllChild();
        if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            return;
        }

        // A fresh load restarts at page 1 and each "get more" asks for the next page; for example,
        // a load and then two more requests fetch pages 1, 2 and 3.
        mGetMoreData = getMoreData;
        if (!mGetMoreData) {
            mCurrentPage = 1;
        } else {
            mCurrentPage++;
        }

        OperationTaskDefineValue.ActionCode action = OperationTaskDefineValue.ActionCode.ADVANCED_TEXT_SEARCH_FILE_LIST;
        OperationTaskInitInfo taskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        OperationTaskParam taskParam = new OperationTaskParam.Builder()
                .setCurrentPage(mCurrentPage)
                .setPageSize(mPageSize)
                .setSortingType(mSortType)
                .setSortingDirection(mSortDirection)
                .setQueryKeyword(mAdvancedTextSearchKeyword)
                .setAdvancedTextSearchType(QtsMusicStationDefineValue.AdvancedTextSearchType.KEYWORD)
                .build();
        mOperationTask = new OperationAsyncTask(taskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(action);
    }

    @Override
    protected int getListTypeMode() {
        // Album and artist entries get their own modes; no entry yet, or any other type, falls
        // back to the album value 2.
        if(mCurrDetailEntry != null){
            if(mCurrDetailEntry.getFileType().equals("album")) {
                return 2;
            }else if(mCurrDetailEntry.getFileType().equals("artist")) {
                return 1;
            }
        }
        return 2;
    }

    @Override
    protected SortSetting getDetailSortSetting()
    {
        // Album and unknown or absent entries reuse the album detail page's saved sort, while
        // artist gets a new setting sorted by album with its other fields left at their defaults.
        if(mCurrDetailEntry != null){
            if(mCurrDetailEntry.getFileType().equals("album")) {
                return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
            }else if(mCurrDetailEntry.getFileType().equals("artist")) {
                SortSetting setting = new SortSetting();
                setting.type = QtsMusicStationDefineValue.MusicSortingType.ALBUM;
                return setting;
            }
        }
        return getSortSettingByPage(CommonDefineValue.FragmentCase.HOME_ALBUM_SPECIFIC_DETAIL);
    }
}
