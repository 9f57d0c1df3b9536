/*
 * Hosts the download-folder screen as six tabs in a ViewPager: artist, album, songs, genre, local
 * playlist and unclassified. On setup it checks the folder status and either builds the pager or
 * shows the no-file layout with a toast. A page-change listener keeps track of the current
 * BaseLocalFileFragment, and this fragment's options-menu creation, preparation and item handling
 * are all passed on to that page. A granted storage permission, a successful folder-permission
 * result and the refresh action reload tab fragments through TypePagerAdapter, which caches every
 * page it creates by position.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.PermissionCallback;
import com.qnapcomm.base.ui.activity.base.QBU_Base;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadFolderFragment extends QBU_BaseFragment {
    /**
     * Only the length of this array is used, as the page count. Its six entries match the six tab
     * titles and the cases 0 to 5 in getItem.
     */
    private final int[] TAB_ID_LIST = new int[]{0, 1, 2, 3, 4, 5};
    private TabLayout mTypeTabLayout = null;
    private ViewPager mTypeViewPager = null;
    private TypePagerAdapter mTypePagerAdapter = null;
    /**
     * The page whose options menu and action mode this fragment drives. It stays null until a page
     * has been selected.
     */
    private BaseLocalFileFragment mCrtPageFragment = null;
    private boolean mInit;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_download_folder;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // initUI runs once per view: deinit clears the flag when the view goes, so a view made
        // again (detach and attach, or a return from the back stack) is set up too.
        if (!mInit) {
            initUI(rootView);
            mInit = true;
        }
        return true;
    }

    /**
     * Status codes 0 and 2 build the pager. Codes 1 and 3 show the no-storage toast and code 4
     * shows the folder-missing toast. Any other code shows the empty layout with no toast.
     */
    private void initUI(ViewGroup rootView) {
        mTypeTabLayout = rootView.findViewById(R.id.tabs_type);
        mTypeViewPager = rootView.findViewById(R.id.viewpager_content);
        View layout_no_file = rootView.findViewById(R.id.layout_no_file);

        int statusCode = FileListManagerUtil.checkDownloadFolderAvailableSize(getContext(), 0L);
        if (statusCode == 0 || statusCode == 2) {
            // The adapter is reused when the view is built again, so its cache of page fragments
            // survives.
            if (mTypePagerAdapter == null) {
                mTypePagerAdapter = new TypePagerAdapter(getChildFragmentManager());
            }
            // Keeps up to three pages on each side of the current one alive.
            mTypeViewPager.setOffscreenPageLimit(3);
            mTypeViewPager.setHorizontalScrollBarEnabled(false);
            mTypeViewPager.setAdapter(mTypePagerAdapter);
            mTypeViewPager.addOnPageChangeListener(mOnPageChangeEvent);
            mTypeTabLayout.setupWithViewPager(mTypeViewPager);
            // The listener is not called for the page shown at start. Posting the call runs it
            // once the pager is set up, so mCrtPageFragment is set and the menu reflects the first
            // page.
            mTypeViewPager.post(new Runnable() {
                @Override
                public void run() {
                    mOnPageChangeEvent.onPageSelected(mTypeViewPager.getCurrentItem());
                }
            });
            // Creates the unclassified tab, or reloads it if it already exists.
            mTypePagerAdapter.updateExternalSongFragment();

        } else {
            mTypeTabLayout.setVisibility(View.GONE);
            layout_no_file.setVisibility(View.VISIBLE);

            // The app's label is read from its resource and inserted into the no-storage message.
            ApplicationInfo appInfo = getContext().getApplicationInfo();
            int stringId = appInfo.labelRes;
            String appName = getContext().getString(stringId);
            switch (statusCode){
                case 1:
                case 3:
                    CommonResource.toastMessage(getContext(), getContext().getString(R.string.no_available_storage, appName), Toast.LENGTH_SHORT);
                    break;
                case 4:
                    CommonResource.toastMessage(getContext(), getContext().getString(R.string.folder_does_not_exist), Toast.LENGTH_SHORT);
                    break;
            }

        }
    }

    @Override
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
        return new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.nav_action_ham, 200);
    }

    /**
     * The cast requires the host activity to be a QBU_Toolbar. onDestroy turns the overlap off
     * again.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((QBU_Toolbar) getActivity()).setOverlapToolbarBackground(true, 1.0f);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        ((QBU_Toolbar) getActivity()).setOverlapToolbarBackground(false, 0);
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_download_folder);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    private ViewPager.OnPageChangeListener mOnPageChangeEvent = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Ends the previous page's action mode before another page takes over.
            if (mCrtPageFragment != null) {
                mCrtPageFragment.finishActionMode();
            }
            // getItem returns the cached instance from pageMap, so this is the same fragment the
            // pager shows.
            if (mTypePagerAdapter != null && position < mTypePagerAdapter.getCount()) {
                if (mTypePagerAdapter.getItem(position) instanceof BaseLocalFileFragment) {
                    mCrtPageFragment = (BaseLocalFileFragment) mTypePagerAdapter.getItem(position);
                    // The options menu is invalidated so that doCreateOptionsMenu runs again and
                    // is passed to the new page.
                    mCrtPageFragment.updateViewType();
                    if(getActivity()!=null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void deinit() {
        mInit = false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Until a page has been selected, the menu stays empty.
     */
    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mCrtPageFragment != null) {
            mCrtPageFragment.doCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        if (mCrtPageFragment != null) {
            mCrtPageFragment.doPrepareOptionsMenu(menu);
        }
    }

    /**
     * Refresh first rescans the unclassified tab and then also passes the item on to the current
     * page. The page's result is returned, or false when no page is set.
     */
    @Override
    protected boolean doOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            if (mTypePagerAdapter != null) {
                mTypePagerAdapter.updateExternalSongFragment();
            }
        }
        if (mCrtPageFragment != null) {
            return mCrtPageFragment.doOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Always returns false, so this fragment never takes the back press.
     */
    @Override
    public boolean processBackPressed() {
        boolean lReturn = false;
        return lReturn;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Only when storage permission is missing is it requested. On a grant, the unclassified
        // tab is reloaded as long as the download-folder permission check also passes.
        boolean hasPermission = CommonResource.hasStoragePermission(getActivity());
        if(!hasPermission) {
            CommonResource.checkStoragePermission(getActivity(), new PermissionCallback() {
                @Override
                public void checkPermissionStatus(boolean grantPermission) {
                    if (grantPermission) {
                        if (CommonResource.hasDownloadFolderPermission(DownloadFolderFragment.this, getActivity())) {
                            if (!hasPermission && mTypePagerAdapter != null) {
                                mTypePagerAdapter.updateExternalSongFragment();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only request code 102 is handled. CommonResource processes the result and calls back
        // with the chosen folder path.
        switch (requestCode){
            case 102:
                CommonResource.downloadFolderPermissionActivityResult(getContext(), getActivity(), new DownloadFolderPermissionListener(){
                    @Override
                    public void afterGetDownloadPermission(String path) {
                        // An empty or null path changes nothing.
                        if (path != null && !path.isEmpty()) {
                            if (getFragmentManager() != null) {
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                // With reordering off, the detach and the attach are both carried
                                // out instead of being merged away. The view is rebuilt, and init
                                // runs initUI again because deinit cleared mInit.
                                ft.setReorderingAllowed(false);
                                ft.detach(DownloadFolderFragment.this).attach(DownloadFolderFragment.this).commit();
                                updateLocalFileFragment();
                                updateExternalSongFragment();
                                updateLocalPlaylistFragment();
                            }
                        }
                    }
                }, requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // How the permission UI reacts to a configuration change is left to CommonResource.
        CommonResource.downloadFolderPermissionUiOnConfigChange(getContext(), this, newConfig);
    }

    /**
     * These public refresh methods do nothing until the adapter has been created in initUI.
     */
    public void updateLocalFileFragment(){
        if (mTypePagerAdapter != null) {
            mTypePagerAdapter.updateLocalFileFragment();
        }
    }
    public void updateLocalPlaylistFragment(){
        if (mTypePagerAdapter != null) {
            mTypePagerAdapter.updateLocalPlaylistFragment();
        }
    }
    public void updateExternalSongFragment(){
        if (mTypePagerAdapter != null) {
            mTypePagerAdapter.updateExternalSongFragment();
        }
    }

    /**
     * Builds the tab pages and caches each fragment it makes in pageMap by position. getItem
     * therefore returns one instance per position, and the update methods reach only pages that
     * have already been created.
     */
    private class TypePagerAdapter extends FragmentStatePagerAdapter {
        private String[] tabTitleList = new String[]{};
        private Map<Integer, Fragment> pageMap = new HashMap<>();

        public TypePagerAdapter(FragmentManager fm) {
            super(fm);
            Context context = getContext();
            tabTitleList = new String[]{
                    context.getString(R.string.str_artist),
                    context.getString(R.string.str_album),
                    context.getString(R.string.str_songs),
                    context.getString(R.string.str_genre),
                    context.getString(R.string.local_playlist),
                    context.getString(R.string.str_unclassified)
            };
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past the title list fall back to the parent's title.
            int targetListLength = tabTitleList.length;
            if (position < targetListLength) {
                return tabTitleList[position];
            }
            return super.getPageTitle(position);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // A cached page is returned as it is, so that page's state and the references held by
            // the update methods stay valid.
            if (pageMap.containsKey(position)) {
                return pageMap.get(position);
            }
            Fragment pageFragment;
            switch (position) {
                case 0:
                    pageFragment = new LocalArtistFragment();
                    break;
                case 1:
                    pageFragment = new LocalAlbumFragment();
                    break;
                case 2:
                    pageFragment = new LocalSongFragment();
                    break;
                case 3:
                    pageFragment = new LocalGenreFragment();
                    break;
                case 4:
                    pageFragment = new LocalPlaylistFragment();
                    break;
                case 5:
                    pageFragment = new ExternalSongFragment();
                    break;
                // Only reachable if getCount grows beyond six.
                default:
                    pageFragment = new LocalSongFragment();
                    break;
            }
            pageMap.put(position, pageFragment);
            return pageFragment;
        }

        @Override
        public int getCount() {
            return TAB_ID_LIST.length;
        }

        /**
         * Reloads only positions 0 to 3 (artist, album, songs and genre), and only those pages
         * that already exist and are BaseLocalFileFragment instances.
         */
        public void updateLocalFileFragment() {
            Iterator it = pageMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                switch (((int) pair.getKey())) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (pair.getValue() instanceof BaseLocalFileFragment) {
                            ((BaseLocalFileFragment) pair.getValue()).updateMediaList(false);
                        }
                        break;
                }
            }
        }

        public void updateLocalPlaylistFragment(){
            LocalPlaylistFragment localPlaylistFragment;
            // Position 4 is the local playlist tab. The result is null if that page has not been
            // created yet.
            localPlaylistFragment = (LocalPlaylistFragment) pageMap.get(4);
            if (localPlaylistFragment != null) {
                localPlaylistFragment.updateMediaList(false);
            }
        }

        public void updateExternalSongFragment() {
            ExternalSongFragment externalSongFragment;
            externalSongFragment = (ExternalSongFragment) pageMap.get(5);
            // If the unclassified tab (position 5) has not been created yet, instantiateItem makes
            // the adapter create it through getItem, which also caches it. An existing page is
            // reloaded instead.
            if (externalSongFragment == null) {
                instantiateItem(mTypeViewPager, 5);
            } else {
                externalSongFragment.updateMediaList(false);
            }
        }
    }
}
