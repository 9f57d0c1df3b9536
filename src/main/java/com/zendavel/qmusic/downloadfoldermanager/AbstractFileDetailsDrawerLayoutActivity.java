/*
 * Base for activities that show a file-details drawer. onCreate inflates the subclass's drawer
 * layout and locks the details drawer closed. notifyFileInfoClick then builds a
 * FileDetailsController for the clicked item and opens the drawer, and locking the drawer again
 * releases that controller. The current controller is the state the lifecycle methods share: they
 * forward resume and pause to it and release it on destroy. Home and back close any open drawer
 * before the default handling runs.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

public abstract class AbstractFileDetailsDrawerLayoutActivity extends BaseActionBarActivity {
    protected DrawerLayout mDrawerLayoutContainer = null;
    protected View mFileDetailsDrawerView = null;
    protected FileDetailsController mFileDetailsController = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout from getDrawerLayoutId must contain drawer_layout_container and
        // file_details_drawer_container, and both are looked up only after setContentView has
        // inflated them.
        setContentView(getDrawerLayoutId());        // I. build drawer layout
        mDrawerLayoutContainer = (DrawerLayout) findViewById(R.id.drawer_layout_container);
        mFileDetailsDrawerView = findViewById(R.id.file_details_drawer_container);

        
        // While locked closed, the drawer cannot be swiped open; only openFileDetailsDrawer(true)
        // unlocks it.
        disableFileDetailsDrawerSlideOut(true);     // II. disable to drag from side to open drawer layout
        
        // III. set drawer listener
        if (getDrawerListener() != null)
            mDrawerLayoutContainer.setDrawerListener(getDrawerListener());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Releasing stops a folder's size thread before the activity goes away.
        if (mFileDetailsController != null) {
            mFileDetailsController.release();
            mFileDetailsController = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if (mFileDetailsController != null) {
            mFileDetailsController.onResume();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if (mFileDetailsController != null) {
            mFileDetailsController.onPause();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            // Returns true only when a drawer was actually closed; with no drawer open, the home
            // tap gets the base class handling.
            if (isDrawersOpen()) {
                closeDrawers();
                ret = true;
                break;
            }
            // no drawer open: fall through to the default handling
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        
        return ret;
    }
    
    @Override
    public void onBackPressed() {
        if (isDrawersOpen())
            closeDrawers();
        else
            super.onBackPressed();
    }
    
    public boolean isFileDetailsDrawerOpen() {
        // Gives false before the drawer view is found; whenever the view is set,
        // mDrawerLayoutContainer is expected to be set too.
        return mFileDetailsDrawerView == null ? false : mDrawerLayoutContainer.isDrawerOpen(mFileDetailsDrawerView);
    }
    
    public void openFileDetailsDrawer(boolean isOpen) {
        if (mDrawerLayoutContainer == null || mFileDetailsDrawerView == null)
            return;
        
        // Opening unlocks the drawer so the user can swipe it shut. Closing locks it again, which
        // also releases the controller.
        disableFileDetailsDrawerSlideOut(!isOpen);
        
        if (isOpen == false)
            mDrawerLayoutContainer.closeDrawer(mFileDetailsDrawerView);
        else {
            mDrawerLayoutContainer.openDrawer(mFileDetailsDrawerView);
            // reset the drawer content to the top
            ((ScrollView) mFileDetailsDrawerView).fullScroll(ScrollView.FOCUS_UP);
            ((ScrollView) mFileDetailsDrawerView).pageScroll(ScrollView.FOCUS_UP);
        }
    }

    public void disableFileDetailsDrawerSlideOut(boolean isDisable) {
        if (mDrawerLayoutContainer == null || mFileDetailsDrawerView == null)
            return;

        // Locking releases and drops the current controller, so later onResume and onPause calls
        // reach no controller; unlocking keeps it.
        if (isDisable && mFileDetailsController != null) {
            mFileDetailsController.release();
            mFileDetailsController = null;
        }
        mDrawerLayoutContainer.setDrawerLockMode(isDisable ? 
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, 
                mFileDetailsDrawerView);
    }
    
    public void notifyFileInfoClick(boolean isFolder, int itemPosition, QCL_FileItem item, Drawable icon, QCL_Server selServer, QCL_Session session) {
        if (mDrawerLayoutContainer == null || mFileDetailsDrawerView == null)
            return;
        
        // Replaces the current controller with one bound to the clicked item. build returns null
        // for a null item, and the drawer still opens.
        mFileDetailsController 
            = FileDetailsController.build(this, mFileDetailsDrawerView, isFolder, itemPosition, 
                    item, icon, selServer, session);
        openFileDetailsDrawer(true);
    }
    
    public abstract void closeDrawers();
    public abstract boolean isDrawersOpen();
    
    protected abstract int getDrawerLayoutId();
    protected abstract DrawerLayout.DrawerListener getDrawerListener();
}
