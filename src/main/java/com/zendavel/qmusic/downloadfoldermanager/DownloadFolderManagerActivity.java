/*
 * Hosts the downloaded-music screen. On setup it places a DownloadFolderFragment in the main
 * container, turns on the action bar's up arrow, and binds the mini player fragment, whose
 * visibility callbacks show or hide the layout that wraps it. Pages such as detail pages are
 * stacked on top by hiding the current page, and Back or the up arrow pops them. Menu rebuilds,
 * including those triggered when the drawer opens or closes, first pass through a visible
 * LocalSearchFragment, which can take over the request. Refresh calls go to the folder fragment
 * and to whichever list page is currently on top.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.audioplayer.MiniPlayerFragment;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.commonbase.CommonDefineValue;
import com.zendavel.qmusic.commonbase.FragmentCallback;
import com.zendavel.qmusic.detailinfo.DetailFragment;
import com.zendavel.qmusic.downloadfoldermanager.search.LocalSearchFragment;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

public class DownloadFolderManagerActivity extends BaseActionBarActivity implements DrawerLayout.DrawerListener, AudioPlayerManager.MiniPlayerViewCallback, FragmentCallback {

    private DownloadFolderFragment mDownloadFolderFragment = null;
    private MiniPlayerFragment mMiniPlayerFragment = null;
    private RelativeLayout mMiniPlayerLayout = null;

    //======================================================================================
    // Activity Override Function implement
    //======================================================================================
    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        // Kept in a field so that refresh calls can still reach the folder fragment after other
        // pages have been stacked over it.
        mDownloadFolderFragment = new DownloadFolderFragment();
        replaceFragmentToMainContainer(mDownloadFolderFragment);
        if(mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.qbu_download_folder);
        }

        mMiniPlayerLayout = (RelativeLayout) findViewById(R.id.download_folder_mini_player_layout);
        // The mini player is declared in the layout, so it is looked up rather than created. The
        // activity registers as its listener before initMiniPlayerStatus, so any show or hide
        // callback raised during that call reaches this activity.
        mMiniPlayerFragment = (MiniPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.download_folder_mini_player_container);
        mMiniPlayerFragment.setOnVisibilityListener(this);
        mMiniPlayerFragment.initMiniPlayerStatus();
        return true;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.content_container;
    }

    /**
     * The page below is hidden while the added one (a detail page, the search) lies over it, so that
     * its menu does not mix with the added page's; Back shows it again.
     */
    @Override
    public void addFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(getVisibleFragmentFromMainContainer()).add(getIdMainContainerView(), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Unlike commit, this does not throw if the activity state has already been saved. The
        // cost is that the change may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super pops the top page. The up arrow is then turned back on for the page that is shown
        // again.
        setActionBarDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_file_list_manager;
    }

    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    //===========================================================================================
    //music action bar implement
    //===========================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow acts exactly like Back and pops the stacked page.
        if(itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        super.onOptionsItemSelected(item);
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the player manager from calling the mini-player show and hide
        // callbacks on this destroyed activity.
        if(mPlayerManager != null) {
            mPlayerManager.removeMiniPlayerView(this);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float drawerSlideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Opening or closing the drawer rebuilds the menu. See invalidateOptionsMenu for the cases
        // where that rebuild is skipped.
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    public int getGridViewNumColumns(){
        int column = 0;
        int[] gridcolumn = new int[1];

        gridcolumn[0] = android.R.attr.numColumns;
        // Pick the column count style for the current orientation
        int orientation = this.getResources().getConfiguration().orientation;
        TypedArray ta ;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            ta = obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns , gridcolumn);
        }else{
            ta = obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns_Landscape , gridcolumn);
        }

        // The count falls back to 4 columns when the style sets no numColumns. recycle returns the
        // TypedArray to the system, so it must not be read after this line.
        column = ta.getInt(0, 4);
        ta.recycle();
        return column;
    }


    @Override
    public void isMiniPlayerShow() {
        // Called by the mini player fragment through the listener set in initMainFrameControl.
        mMiniPlayerLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void isMiniPlayerHide() {
        mMiniPlayerLayout.setVisibility(View.GONE);
    }

    @Override
    public void refreshVisiableFrament(){
        try{
            // The folder fragment is updated even when another page covers it, so it is current
            // when Back reveals it again.
            if(mDownloadFolderFragment != null) {
                mDownloadFolderFragment.updateLocalFileFragment();
            }
            Fragment fragment = getVisibleFragmentFromMainContainer();
            if(fragment instanceof BaseLocalFileFragment){
                ((BaseLocalFileFragment) fragment).updateMediaList(false);
            }
        }catch(Exception e){
            // A failure in either update is only logged, so a refresh request never crashes the
            // screen.
            DebugLog.log(e.toString());
        }
    }

    @Override
    public void refreshVisiableListView(){

    }

    @Override
    public void refreshTargetItem(QCL_AudioEntry entry){

    }

    @Override
    public void onDetailClicked(Fragment f) {
        // Only DetailFragment instances are stacked, each with a back-stack entry, so Back returns
        // to the list beneath.
        if(f instanceof DetailFragment) {
            addFragmentToMainContainer(f, true);
        }
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        Fragment topFragment = getVisibleFragmentFromMainContainer();

        // When a search page is on top and its method returns true, the activity's own menu is
        // left untouched.
        if(topFragment instanceof LocalSearchFragment) {
            if(((LocalSearchFragment)topFragment).doSupportInvalidateOptionsMenu())
                return;
        }

        super.supportInvalidateOptionsMenu();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Nothing is rebuilt while finishing, or when the top page is missing or not attached. A
        // search page on top can also claim the request.
        if(isFinishing()){
            return;
        }

        Fragment topFragment = getVisibleFragmentFromMainContainer();
        if(topFragment != null && topFragment.isAdded()){
            if(topFragment instanceof LocalSearchFragment) {
                if(((LocalSearchFragment)topFragment).doInvalidateOptionsMenu())
                    return;
            }
        } else {
            return;
        }

        super.invalidateOptionsMenu();
    }

    public void refreshLocalPlaylistFragment(){
        // Forwards to the folder fragment. The call does nothing before initMainFrameControl has
        // created that fragment.
        if(mDownloadFolderFragment != null) {
            mDownloadFolderFragment.updateLocalPlaylistFragment();
        }
    }

    @Override
    public void onFileItemClicked(QCL_AudioEntry data, CommonDefineValue.FragmentCase fragmentCase, String action) {

    }
}
