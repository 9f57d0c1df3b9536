/*
 * Shows the results of an advanced search described by a SmartPlaylistConfig, whose folder value
 * steers the whole page. "tunein" runs a keyword search in the TUNEIN case. "private" switches the
 * multi-select menu and the detail page to the private-collection ones, and any other value uses
 * the default ones. setSearchConfig has to come first, because it sets the fragment case the
 * options menu reads and the config that later calls dereference. doGetOperationTask then builds
 * an OperationTaskParam and runs one OperationAsyncTask, whose results go back through the base
 * class's mOperationTaskCallback.
 */
package com.zendavel.qmusic.search;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.zendavel.qdk.qtshttpapi.musicstation.SmartPlaylistConfig;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.commonbase.OperationAsyncTask;
import com.zendavel.qmusic.commonbase.OperationTaskDefineValue;
import com.zendavel.qmusic.commonbase.OperationTaskInitInfo;
import com.zendavel.qmusic.commonbase.OperationTaskParam;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

public class AdvancedSearchResultFragment extends CommonListGridFragment {
    /**
     * Search criteria from the caller. Its folder string is compared against "tunein" and
     * "private" in the action mode, detail and load paths, none of which check for null, so a
     * config must be set before any of them run.
     */
    private SmartPlaylistConfig mSearchConfig = null;
    public AdvancedSearchResultFragment()
    {
        // The callback is registered here rather than in init, so the private or default
        // multi-select menu is available from the moment the fragment exists.
        setFragmentActionModeCallback(mActionModeCallback);
        // Starts at 0 and is passed unchanged as the page size of every non-tunein request; the
        // tunein request sets no page size at all.
        mPageSize = 0;
    }

    @Override
    protected boolean init(ViewGroup root){
        boolean result = super.init(root);
        // The no-result message gets the empty-data icon drawn above its text; the lookup may find
        // nothing, hence the null check, and the base class's result is returned either way.
        TextView noSearchResultMsg = root.findViewById(R.id.NoSuchTypeofFileTextView);
        if(noSearchResultMsg!=null){
            noSearchResultMsg.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_icon_empty_nodata, 0, 0);

        }
        return result;
    }

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.search_result);
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The page case comes from setSearchConfig (or the tunein branch of doGetOperationTask),
        // so the menu only matches the search if the config was set before the menu is built.
        if(mFragmentPageCase == CommonDefineValue.FragmentCase.ADVANCED_SEARCH_TUNEIN_RESULT){
            MenuInflater menuInflater = inflater;
            menuInflater.inflate(R.menu.advanced_search_result_radio_menu, menu);
        }else {
            MenuInflater menuInflater = inflater;
            menuInflater.inflate(R.menu.advanced_search_result_menu, menu);
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    private ActionMode.Callback mActionModeCallback = new ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            // Chooses the multi-select menu when the action mode starts, so it follows whatever
            // config is current at that time, not the one at construction.
            if(mSearchConfig.getFolder().equals("private")) {
                inflater.inflate(R.menu.private_collection_multi_select_menu, menu);
            }else{
                inflater.inflate(R.menu.default_multi_select_menu, menu);
            }
            return true;
        }
    };

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry entry) {
        // For a private folder, the detail page is built here and handed to the host through
        // mFragmentCallback; otherwise the base class builds and shows the default one.
        if(mSearchConfig.getFolder().equals("private")){
            mFragmentCallback.onDetailClicked(createPrivateCollectionFileInfoFragment(server, entry));
        }else {
            createDefaultFileInfoFragment(server, entry);
        }

    }
    @Override
    protected void doGetOperationTask(boolean getMoreData) {

        // Drops the call while a previous load is still running. A "get more" request made at that
        // moment is lost, and the page counter stays unchanged because the return comes before it
        // is touched.
        if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            return;
        }

        OperationTaskInitInfo taskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        OperationTaskDefineValue.ActionCode action = null;
        OperationTaskParam taskParam = null;
        // Tunein results are not paged: the case is reset to the tunein result case, and only the
        // config's title filter, the TUNEIN searching case and the current sort go into the
        // request.
        if(mSearchConfig.getFolder().equals("tunein")) {
            init(CommonDefineValue.FragmentCase.ADVANCED_SEARCH_TUNEIN_RESULT);
            action = OperationTaskDefineValue.ActionCode.SEARCH_FILE_LIST;
            taskParam = new OperationTaskParam.Builder()
                    .setQueryKeyword(mSearchConfig.getTitleFilter())
                    .setSearchingFragmentCase(CommonDefineValue.FragmentCase.TUNEIN)
                    .setSortingType(mSortType)
                    .setSortingDirection(mSortDirection)
                    .build();
        }else{
            // Page bookkeeping: a fresh load restarts at page 1, and each "get more" asks for the
            // next page. For example, load, more, more requests pages 1, 2, then 3.
            mGetMoreData = getMoreData;
            if (!mGetMoreData) {
                mCurrentPage = 1;
            } else {
                mCurrentPage++;
            }
            action = OperationTaskDefineValue.ActionCode.ADVANCED_SEARCH_FILE_LIST;
            taskParam = new OperationTaskParam.Builder()
                    .setCurrentPage(mCurrentPage)
                    .setPageSize(mPageSize)
                    .setSortingType(mSortType)
                    .setSortingDirection(mSortDirection)
                    .setSmartListConfig(mSearchConfig)
                    .build();
        }

        mOperationTask = new OperationAsyncTask(taskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(action);
    }
    public void setSearchConfig(SmartPlaylistConfig searchConfig)
    {
        mSearchConfig = searchConfig;
        // A null config picks the plain result case; tunein needs its own case so that
        // doCreateOptionsMenu shows the radio menu.
        if(mSearchConfig != null && mSearchConfig.getFolder().equals("tunein")) {
            init(CommonDefineValue.FragmentCase.ADVANCED_SEARCH_TUNEIN_RESULT);
        }else{
            init(CommonDefineValue.FragmentCase.ADVANCED_SEARCH_RESULT);
        }
    }
    private DetailFragment createPrivateCollectionFileInfoFragment(QCL_Server curServer, QCL_AudioEntry selectedEntry) {
        // The detail page is built with this fragment's current page case and click listener; its
        // button list is fixed by the ids added below.
        DetailFragment fileInfoFragment = new DetailFragment(curServer, mFragmentPageCase, selectedEntry, this.onDetailClickListener);
        fileInfoFragment.addButton(Integer.valueOf(0));
        fileInfoFragment.addButton(Integer.valueOf(1));
        fileInfoFragment.addButton(Integer.valueOf(3));
        fileInfoFragment.addButton(Integer.valueOf(4));
        fileInfoFragment.addButton(Integer.valueOf(8));
        fileInfoFragment.addButton(Integer.valueOf(10));
        return fileInfoFragment;
    }
}
