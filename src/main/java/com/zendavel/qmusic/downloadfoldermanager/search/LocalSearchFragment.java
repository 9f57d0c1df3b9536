/*
 * Runs the local music search screen, which combines a toolbar SearchView, a list of recent
 * queries and a six-tab pager of local-file result pages. Submitting a query saves it as a recent
 * suggestion, builds a fresh pager adapter bound to that keyword and shows the tabs. Focusing the
 * search box swaps the tabs for the history list, and tapping a history row resubmits its text.
 * Each result page is a BaseLocalFileFragment that gets the keyword and a shared Callback, which
 * it uses to write item counts into tab titles. The selected page is held in mCrtPageFragment;
 * menu preparation and item clicks are forwarded to it unless the history list is showing.
 */
package com.zendavel.qmusic.downloadfoldermanager.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.downloadfoldermanager.BaseLocalFileFragment;
import com.zendavel.qmusic.downloadfoldermanager.ExternalSongFragment;
import com.zendavel.qmusic.downloadfoldermanager.LocalAlbumFragment;
import com.zendavel.qmusic.downloadfoldermanager.LocalArtistFragment;
import com.zendavel.qmusic.downloadfoldermanager.LocalGenreFragment;
import com.zendavel.qmusic.downloadfoldermanager.LocalPlaylistFragment;
import com.zendavel.qmusic.downloadfoldermanager.LocalSongFragment;
import com.qnapcomm.base.ui.activity.base.QBU_Base;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.view.QBU_DividerItemDecoration;
import com.qnapcomm.debugtools.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class LocalSearchFragment extends QBU_BaseFragment {
    /**
     * Only the length of this array is used: six serves both as the pager's page count and as its
     * offscreen limit, so every result page is kept alive once created.
     */
    private final int[] TAB_ID_LIST = new int[] {0, 1, 2, 3, 4, 5};

    private Activity mActivity = null;
    private AppBarLayout mAppBarLayout = null;

    private RecyclerView mHistoryView = null;
    private SearchHistoryCursorAdapter mHistoryAdapter = null;

    private SearchView mSearchView = null;
    private TabLayout mTypeTabLayout = null;
    private ViewPager mTypeViewPager = null;
    private TypePagerAdapter mTypePagerAdapter = null;
    private BaseLocalFileFragment mCrtPageFragment = null;
    private Menu mMenu = null;

    private String mSearchKeyword = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        mActivity = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
        QBU_Base.ToolbarDefaultLayout toolbarLayoutData = new QBU_Base.ToolbarDefaultLayout( true,
                                                                           R.drawable.ic_bg_main,
                                                                           R.drawable.nav_action_ham,
                                                                           150);
        return toolbarLayoutData;
    }

    @Override
    protected boolean init(ViewGroup fragmentRootView) {
        mAppBarLayout = fragmentRootView.findViewById(R.id.appbar_tab);
        mTypeTabLayout = fragmentRootView.findViewById(R.id.tabs_type);
        mTypeViewPager = fragmentRootView.findViewById(R.id.viewpager_content);
        mTypeViewPager.addOnPageChangeListener(mOnPageChangeEvent);
        mTypeTabLayout.setupWithViewPager(mTypeViewPager);
        // ViewPager does not report the page it shows first, so the selection is replayed after
        // layout to set mCrtPageFragment and refresh the menu.
        mTypeViewPager.post(new Runnable() {
            @Override
            public void run() {
                mOnPageChangeEvent.onPageSelected(mTypeViewPager.getCurrentItem());
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mHistoryView = fragmentRootView.findViewById(R.id.recyclerview_search_listory);
        mHistoryView.setLayoutManager(layoutManager);
        mHistoryAdapter = new SearchHistoryCursorAdapter(mActivity);
        mHistoryAdapter.setOnItemClickListener(onHistoryClickEvent);
        mHistoryView.setAdapter(mHistoryAdapter);
        mHistoryView.addOnScrollListener(onHistoryScrollEvent);
        mHistoryView.addItemDecoration(new QBU_DividerItemDecoration(mActivity, 1, R.drawable.qbu_line_divider));

        // If the view is rebuilt after a search, the existing adapter is reattached. Before any
        // search the tab bar stays hidden.
        if(mTypePagerAdapter != null) {
            mTypeViewPager.setAdapter(mTypePagerAdapter);
        } else {
            mAppBarLayout.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    protected void deinit() {}

    @Override
    public String getActionBarTitleString() {
        return getActivity().getString(R.string.search);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    /**
     * Pages call this to show how many items they found. It only changes tab text and leaves the
     * pager alone.
     */
    public class Callback {
        public void updateTabTitle(CommonDefineValue.FragmentCase fragmentNo, int itemCount) {
            // Calls made before the first search, before the view exists, or with NONE are
            // dropped.
            if(mTypePagerAdapter == null || mTypeTabLayout == null || fragmentNo == CommonDefineValue.FragmentCase.NONE) {
                return;
            }
            // The mapping follows the adapter's page order, so artist is 0 through unclassified
            // external songs at 5. Any other case leaves -1 and is dropped below.
            int tabNo = -1;
            switch(fragmentNo) {
                case LOCAL_ARTIST: {
                    tabNo = 0;
                    break;
                }
                case LOCAL_ALBUM: {
                    tabNo = 1;
                    break;
                }
                case LOCAL_SONG: {
                    tabNo = 2;
                    break;
                }
                case LOCAL_GENRE: {
                    tabNo = 3;
                    break;
                }
                case LOCAL_PLAYLIST: {
                    tabNo = 4;
                    break;
                }
                case EXTERNAL_SONG: {
                    tabNo = 5;
                    break;
                }
            }
            if(tabNo >= mTypePagerAdapter.getCount() || tabNo == -1) {
                return;
            }
            // The base title comes from the adapter rather than the tab, so repeated calls never
            // stack counts. For example, tab 2 with itemCount 12 becomes the songs title followed
            // by "(12)".
            String newTabTitle = mTypePagerAdapter.getPageTitle(tabNo) + "(" + itemCount + ")";
            if(mTypeTabLayout.getTabAt(tabNo) != null) {
                mTypeTabLayout.getTabAt(tabNo).setText(newTabTitle);
            }
        }
    }
    /**
     * A single instance is handed to every page the adapter creates.
     */
    private Callback mCallback = new Callback();

    private ViewPager.OnPageChangeListener mOnPageChangeEvent = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Any multi-select action mode on the page being left is ended before the new page
            // takes over.
            if(mCrtPageFragment != null) {
                mCrtPageFragment.finishActionMode();
            }
            if(mTypePagerAdapter != null && position < mTypePagerAdapter.getCount()) {
                // getItem returns the instance cached in pageMap, so this is the same fragment the
                // pager displays.
                if(mTypePagerAdapter.getItem(position) instanceof BaseLocalFileFragment) {
                    mCrtPageFragment = (BaseLocalFileFragment)mTypePagerAdapter.getItem(position);
                    mCrtPageFragment.updateViewType();
                    if(mMenu != null) {
                        // The menu is re-prepared so it reflects the newly selected page.
                        doPrepareOptionsMenu(mMenu);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    private RecyclerView.OnScrollListener onHistoryScrollEvent = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any scroll of the history list drops focus from the search box, which also hides the
            // keyboard.
            if(mSearchView != null) {
                mSearchView.clearFocus();
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    private SearchHistoryCursorAdapter.OnItemClickListener onHistoryClickEvent = new SearchHistoryCursorAdapter.OnItemClickListener() {
        @Override
        public void onItemClicked(Cursor cursor) {
            String keyword = mHistoryAdapter.getSuggestFromCursor(cursor);
            // An empty suggestion is ignored. Otherwise setQuery with submit true runs
            // onQueryTextSubmit just as typing and pressing search would.
            if(!keyword.isEmpty()) {
                mSearchView.setQuery(keyword, true);
            }
        }
    };

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {}

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_download_folder;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() { return true; }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.local_search_menu, menu);
        mMenu = menu;
        MenuItem searchItem = menu.findItem(R.id.action_search);
        setupSearchView(searchItem);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // Whether the history list is visible decides between hiding the page items and letting
        // the current page prepare the menu.
        boolean isHistory = (mHistoryView.getVisibility() == View.VISIBLE);
        updateMenuItemList(isHistory);
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Returns false when no page is selected yet.
        return (mCrtPageFragment != null) ? mCrtPageFragment.onOptionsItemSelected(item) : false;
    }

    @Override
    public boolean processBackPressed() {
        // Before any search, back is not consumed. If the history list covers existing results,
        // back closes it and restores the last submitted keyword without resubmitting. Otherwise
        // the caller handles back.
        if(mSearchKeyword == null) {
            return false;
        }
        if(mHistoryView.getVisibility() == View.VISIBLE) {
            switchSearchHistory(false);
            mSearchView.setQuery(mSearchKeyword, false);
            return true;
        }
        return false;
    }

    public boolean doSupportInvalidateOptionsMenu() {
        if(mSearchView == null) {
            return false;
        }

        // An empty query counts as nothing to refresh, and false is returned without touching the
        // menu.
        if(mSearchView.getQuery().toString().isEmpty()) {
            return false;
        }

        doInvalidateOptionsMenu();
        return true;
    }

    public boolean doInvalidateOptionsMenu() {
        // Before onCreateOptionsMenu has run there is no menu to refresh, so false is returned.
        if(mMenu == null) {
            return false;
        }
        doPrepareOptionsMenu(mMenu);
        return true;
    }

    private void setupSearchView(MenuItem searchMenuItem) {
        SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView)searchMenuItem.getActionView();
        // The searchable configuration is looked up by the hosting activity's component name.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each submit replaces the adapter with one built for the new keyword, so pages
                // and the pageMap cache start fresh.
                mSearchView.clearFocus();
                mAppBarLayout.setVisibility(View.VISIBLE);
                mSearchKeyword = query;
                mTypePagerAdapter = new TypePagerAdapter(getChildFragmentManager(), query);
                mTypeViewPager.setOffscreenPageLimit(TAB_ID_LIST.length);
                mTypeViewPager.setHorizontalScrollBarEnabled(false);
                mTypeViewPager.setAdapter(mTypePagerAdapter);
                // Closing history and syncing the selected page are posted so they run after the
                // pager has applied the new adapter.
                mTypeViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        switchSearchHistory(false);
                        mOnPageChangeEvent.onPageSelected(mTypeViewPager.getCurrentItem());
                    }
                });
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(mActivity,
                        "com.zendavel.qmusic.downloadfoldermanager.search.SearchHistoryProvider",
                        1);
                suggestions.saveRecentQuery(query, null);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus opens the history list; losing focus changes nothing here.
                if(hasFocus) {
                    switchSearchHistory(true);
                }
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view is turned into a back press, and returning false
                // keeps the action view expanded.
                mActivity.onBackPressed();
                return false;
            }
        });

        // The search view opens expanded. When a keyword exists, its text is restored without
        // submitting and the results are shown instead of the history.
        searchMenuItem.expandActionView();
        if(mSearchKeyword != null) {
            mSearchView.setQuery(mSearchKeyword, false);
            mSearchView.clearFocus();
            switchSearchHistory(false);
        }
    }

    private void updateMenuItemList(boolean isHistory) {
        if(mMenu == null) {
            return;
        }
        // In history mode the loop hides every menu item but the search, and the page fragment is
        // not consulted.
        if(isHistory) {
            for(int i = 0; i < mMenu.size(); i++) {
                MenuItem menuItem = mMenu.getItem(i);
                if(menuItem.getItemId() != R.id.action_search) {
                    menuItem.setVisible(false);
                }
            }
        } else if(mCrtPageFragment != null) {
            // When no page is selected yet, outside history mode the menu is left unchanged.
            mCrtPageFragment.onPrepareOptionsMenu(mMenu);
        }
    }

    private void switchSearchHistory(boolean isOpen) {
        if(isOpen) {
            // Opening the history hides the tabs and reloads its cursor before redrawing the list.
            mAppBarLayout.setVisibility(View.GONE);
            mHistoryView.setVisibility(View.VISIBLE);
            mHistoryAdapter.updateHistoryCursor("");
            mHistoryAdapter.notifyDataSetChanged();
        } else {
            // On close, the tabs come back only if a search has been submitted; before that the
            // screen shows neither list nor tabs.
            if(mSearchKeyword != null) {
                mAppBarLayout.setVisibility(View.VISIBLE);
            }
            mSearchView.clearFocus();
            mHistoryView.setVisibility(View.GONE);
        }
        // The menu is updated on every switch so its items match the mode just entered.
        updateMenuItemList(isOpen);
    }

    private Cursor getRecentSuggestions(String keyword) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                                               .authority("com.zendavel.qmusic.downloadfoldermanager.search.SearchHistoryProvider");
        builder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        Uri uri = builder.build();
        String[] selectionArgs = new String[]{ keyword };
        String selection = " ?";

        try {
            return mActivity.getContentResolver().query(uri, null, selection, selectionArgs, null);
        } catch(Exception e) {
            DebugLog.log(e.toString());
            return null;
        }
    }

    private class TypePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The title order matches the positions in getItem and the tab numbers in Callback.
         */
        private String[] tabTitleList = new String[]{};
        /**
         * Caches each page by position, so getItem returns the same fragment and onPageSelected
         * can cast and use it.
         */
        private Map<Integer, Fragment> pageMap = new HashMap<>();
        private String keyword = null;

        public TypePagerAdapter(FragmentManager fm, String searchKeyword) {
            super(fm);
            Context context = getContext();
            keyword = searchKeyword;
            tabTitleList = new String[] { context.getString(R.string.str_artist),
                                          context.getString(R.string.str_album),
                                          context.getString(R.string.str_songs),
                                          context.getString(R.string.str_genre),
                                          context.getString(R.string.local_playlist),
                                          context.getString(R.string.str_unclassified)
            };
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside the six titles fall back to the base adapter's title.
            return position < tabTitleList.length && position > -1 ? tabTitleList[position] : super.getPageTitle(position);
        }

        @Override
        public Fragment getItem(int position) {
            if(pageMap.containsKey(position)) {
                return pageMap.get(position);
            }

            BaseLocalFileFragment fragment;
            switch(position) {
                case 1: {
                    fragment = new LocalAlbumFragment();
                    break;
                }
                case 3: {
                    fragment = new LocalGenreFragment();
                    break;
                }
                case 4: {
                    fragment = new LocalPlaylistFragment();
                    break;
                }
                case 5: {
                    fragment = new ExternalSongFragment();
                    break;
                }
                case 0: {
                    fragment = new LocalArtistFragment();
                    break;
                }
                // Position 2, and any position without its own case, creates a song page.
                case 2:
                default: {
                    fragment = new LocalSongFragment();
                    break;
                }
            }
            // The keyword and callback are set before the fragment is returned, so the page has
            // both before the pager attaches it.
            fragment.setSearchKeyword(keyword);
            fragment.setSearchCallback(mCallback);
            pageMap.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Always six pages, one per entry in TAB_ID_LIST.
            return TAB_ID_LIST.length;
        }
    }
}
