/*
 * Keeps a per-server history of text search keywords and lets the user search again from it. init
 * opens the QCL_TextSearchHistoryDatabaseManager, loads the rows for mServer into
 * mKeywordItemArrayList and draws them as custom history rows. The search view in the options menu
 * is opened at once. Submitting a query stores it with the server id and the time, asks
 * MainNavigationDrawerActivity to show the results, and reloads the list. Tapping a history row
 * submits its keyword through the same path, and the row's info button deletes it from both the
 * view and the database.
 */
package com.zendavel.qmusic.search;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.CommonListGridFragment;
import com.zendavel.qmusic.main.MainNavigationDrawerActivity;
import com.qnapcomm.base.ui.widget.folderview.QBU_FolderViewListener;
import com.qnapcomm.common.library.database.QCL_TextSearchHistoryDatabaseManager;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class AdvancedTextSearchFragment extends CommonListGridFragment {
    /**
     * Created lazily in init and kept across later init calls, so the database helper is opened
     * once per fragment instance.
     */
    private QCL_TextSearchHistoryDatabaseManager mDatabaseManager = null;

    /**
     * In-memory copy of the current server's history, refilled from a new query each time; it is
     * not updated by deletes, which only touch the view and the database until the next reload.
     */
    private ArrayList<AdvancedSearchKeywordItem> mKeywordItemArrayList = null;

    private MenuItem mSearchMenuItem = null;
    private SearchView mSearchView = null;

    /**
     * The case is fixed at construction; this page shows history, not files, so
     * createDetailFragment does nothing.
     */
    public AdvancedTextSearchFragment()
    {
        init(CommonDefineValue.FragmentCase.ADVANCED_TEXT_SEARCH);
    }
    @Override
    public String getActionBarTitleString() {
        return "";
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_audio_list_manager;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }


    @Override
    protected boolean init(ViewGroup root)
    {
        super.init(root);

        // getReadableDatabase is called right after creation, so the database is opened (and
        // created if needed) before the first query below.
        if(mDatabaseManager == null)
        {
            mDatabaseManager = new QCL_TextSearchHistoryDatabaseManager(getContext());
            mDatabaseManager.getReadableDatabase();
        }
        TextView noSearchResultMsg = root.findViewById(R.id.NoSuchTypeofFileTextView);
        if(noSearchResultMsg!=null){
            noSearchResultMsg.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_icon_empty_nodata, 0, 0);
        }
        // The file-count bar is hidden because the rows here are keywords, not files.
        LinearLayout fileNumbersView = root.findViewById(R.id.fileNumbersLayout);
        if(fileNumbersView!=null){
            fileNumbersView.setVisibility(View.GONE);
        }
        // The custom row type has to be registered before any addItem call uses type 1, which is
        // why this comes before the history is loaded.
        mFileListGridView.registerCustomViewType(1, 1,
                R.layout.widget_adv_text_search_history_list_item, CommonListGridFragment.AdvancedTextSearchExtraDataHolder.class);

        mFileListGridView.setDisPlayMode(1);

        // Loading before setListItem matters: setListItem only reads mKeywordItemArrayList and
        // does no querying of its own.
        getTextSearchHistoryList();
        setListItem();
        mFileListGridView.setOnItemClickListener(singleEvent);
        mFileListGridView.setOnItemInfoClickListener(infoClickListener);
        return true;
    }

    @Override
    protected void createDetailFragment(QCL_Server server, QCL_AudioEntry entry) {
        return;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.advanced_text_search_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // The cast item is hidden on this page; the search view is then set up each time the menu
        // is prepared.
        MenuItem castItem = menu.findItem(R.id.media_route_menu_item);
        if (castItem != null) {
            castItem.setVisible(false);
        }
        prepareSearchViewMenuItem(menu);
    }

    private void prepareSearchViewMenuItem(Menu menu)
    {
        SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        mSearchMenuItem = menu.findItem(R.id.action_search_view);
        if(mSearchMenuItem != null)
        {
            // When the menu has no search item, or the item has no action view, mSearchView stays
            // null and history taps do nothing.
            mSearchView = (SearchView)mSearchMenuItem.getActionView();
            if(mSearchView != null)
            {
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
                mSearchView.setFocusable(true);
                // Not iconified and expanded, so the search box is open and ready for typing as
                // soon as the page shows.
                mSearchView.setIconified(false);
                mSearchMenuItem.expandActionView();
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Empty submissions are ignored here and again in doSearch.
                        if(!query.isEmpty())
                            doSearch(query);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Returning false leaves typing to the SearchView's own default handling;
                        // only a submit triggers a search.
                        return false;
                    }
                });

                mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        switch(item.getItemId()){
                            case R.id.action_search_view:
                                // Collapsing the search view leaves the page through the
                                // activity's back handling, but only inside
                                // MainNavigationDrawerActivity.
                                if(mActivity instanceof MainNavigationDrawerActivity)
                                    mActivity.onBackPressed();
                                break;
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {

                        return true;
                    }
                });
            }
        }
    }
    private void doSearch(String keyword)
    {
        // Every non-empty submit, including one re-submitted from a history tap, goes through
        // insert, and the row is stamped with the current time in milliseconds.
        if(keyword==null||keyword.isEmpty())
            return;
        ContentValues values = new ContentValues();
        values.put("server_unique_id", mServer.getUniqueID());
        values.put("keyword", keyword);
        values.put("add_time", System.currentTimeMillis());
        mDatabaseManager.insert(values);
        // Navigation to the results happens only when the host is MainNavigationDrawerActivity; in
        // any other host, the keyword is still stored and the list refreshed.
        if(mActivity instanceof MainNavigationDrawerActivity)
            ((MainNavigationDrawerActivity)mActivity).switchTextSearchResultFragment(keyword);

        // Reloaded after the insert so that the new keyword shows up when the user comes back to
        // this page.
        getTextSearchHistoryList();
        setListItem();
    }
    private void getTextSearchHistoryList(){
        // The list object is reused and emptied rather than replaced.
        if(mKeywordItemArrayList == null)
            mKeywordItemArrayList = new ArrayList<>();
        else
            mKeywordItemArrayList.clear();

        Cursor cursor = mDatabaseManager.query(mServer.getUniqueID());

        // A null or empty cursor leaves the list empty; otherwise one item per row is read,
        // keeping the row id for deletes and the keyword for display, in the cursor's order.
        if(cursor != null && cursor.moveToFirst()){
            do{
                AdvancedSearchKeywordItem item = new AdvancedSearchKeywordItem();
                item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
                mKeywordItemArrayList.add(item);
            }while(cursor.moveToNext());
        }
        if(cursor != null)
            cursor.close();
    }
    private void setListItem(){
        // The view is rebuilt only when there is at least one keyword; with an empty history,
        // whatever the view holds stays as it is.
        if(mKeywordItemArrayList!=null&&mKeywordItemArrayList.size()>0){
            mFileListGridView.dropItemList();
            for(int i=0; i<mKeywordItemArrayList.size(); i++){
                mFileListGridView.addItem(1, mKeywordItemArrayList.get(i).getKeyword(), false, true, mKeywordItemArrayList.get(i), false);
            }
            mFileListGridView.notifyDataSetChanged();
        }
    }

    private QBU_FolderViewListener.OnItemClickListener singleEvent = new QBU_FolderViewListener.OnItemClickListener() {
        @Override
        public int onItemClick(int position, Object object) {
            AdvancedSearchKeywordItem item = (AdvancedSearchKeywordItem)object;
            if(item != null && mSearchView != null)
            {
                // Passing true submits the query, which runs onQueryTextSubmit and then doSearch,
                // so a tap both searches and records the keyword again.
                mSearchView.setQuery(item.getKeyword(), true);
                mSearchView.requestFocus();
            }
            return 0;
        }
    };
    private QBU_FolderViewListener.OnItemInfoClickListener infoClickListener =new QBU_FolderViewListener.OnItemInfoClickListener() {
        @Override
        public void OnItemInfoClick(int position, View v, Object object) {
            AdvancedSearchKeywordItem item = (AdvancedSearchKeywordItem)object;
            if(item != null) {
                // The row is removed from the view by position and from the database by its stored
                // id.
                mFileListGridView.dropItem(position);
                mFileListGridView.notifyDataSetChanged();
                mDatabaseManager.delete(item.getId());
            }
        }
    };
}
