/*
 * Hosts the main screen and its navigation drawer. onCreate builds a RootMenuListManager wired to
 * this activity's click listeners, plus an ActionBarDrawerToggle whose slide callbacks set
 * mTurnOnSlideFlag and invalidate the menu so onPrepareOptionsPanel can hide it. When a
 * left-drawer container fragment exists, orientationChanged (from onCreate, onConfigurationChanged
 * and checkLeftDrawerPanelStatus) shows or hides that fragment, locks or unlocks the drawer and
 * toggles the home-as-up button by orientation and SystemConfig.PIN_THE_LEFT_PANEL. It then posts
 * a delayed message that MsgHandler routes back to ensureItemVisible.
 */
package com.zendavel.qmusic.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentTransaction;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.zendavel.qmusic.setting.SettingsActivity;
import com.zendavel.qmusic.setting.SystemConfig;

public class BaseMainActivity extends BaseActionBarActivity implements View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener
{
    private final static String TAG = "BaseMainActivity - ";
    protected RootMenuListManager mRootMenuListManager = null;
    protected ActionBarDrawerToggle mDrawerToggle = null;
    
    protected DrawerLayout mDrawerLayoutContainer = null;
    
    protected MsgHandler mMsgHandler = null;
    
    /**
     * Set once in onCreate; when false, orientationChanged does nothing and the drawer listeners
     * close the drawer on each click.
     */
    protected boolean mHasLeftDrawerContainer = false;
    
    /**
     * When true, the home button acts as Back instead of toggling the drawer.
     */
    protected boolean mHomeAsUpIndicator = false;
    
    /**
     * True while the drawer has slid past 10 percent and until it returns to zero; isDrawersOpen
     * also treats it as open.
     */
    protected boolean mTurnOnSlideFlag = false;
    
    /**
     * Mirrors the home-as-up state set by orientationChanged; leftMenuUIProcess closes the drawer
     * only while it is true.
     */
    protected boolean mDisplayHomeAsUpEnabled = false;
    
    /**
     * Last orientation given to orientationChanged, replayed by checkLeftDrawerPanelStatus.
     */
    protected int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    
    public static boolean SUPPORT_ACTION_HOME_KEY_TO_FINISH = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        
        mMsgHandler = new MsgHandler(this);
        
        mDrawerLayoutContainer = (DrawerLayout) findViewById(R.id.drawerLayout_container);
        
        mRootMenuListManager = new RootMenuListManager(this, getSupportFragmentManager(), mSelServer);
        if (mRootMenuListManager != null)
        {
            // Decides whether orientation handling runs at all and whether menu clicks must close
            // a floating drawer.
            mHasLeftDrawerContainer = mRootMenuListManager.hasLeftDrawerContainerFragment();
            mRootMenuListManager.setOnGroupClickListener(this);
            mRootMenuListManager.setOnChildClickListener(this);
            mRootMenuListManager.setOnClickListener(this);
            mRootMenuListManager.setCustomChildLeafOnClickListener(this);
        }
        
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayoutContainer,
                R.drawable.ic_drawer,
                R.string.app_name,
                R.string.app_name
                )
        {
            public void onDrawerClosed(View view)
            {
                DebugLog.log("onDrawerClosed");
                invalidateOptionsMenu();
            }
            
            public void onDrawerOpened(View drawerView)
            {
                DebugLog.log("onDrawerOpened");
                invalidateOptionsMenu();
            }
            
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
                
                // Invalidates only on the transition past 0.1, not on every slide frame. For
                // example, offsets 0.05 then 0.2 then 0.5 set the flag and invalidate once, at
                // 0.2. Returning to 0 clears the flag and restores the menu.
                if ((slideOffset > 0.1) && !mTurnOnSlideFlag)
                {
                    mTurnOnSlideFlag = true;
                    invalidateOptionsMenu();
                }
                else if (slideOffset == 0)
                {
                    mTurnOnSlideFlag = false;
                    invalidateOptionsMenu();
                }
            };
        };
        
        mDrawerLayoutContainer.setDrawerListener(mDrawerToggle);
        
        // Applies the layout for the starting orientation, since onConfigurationChanged only
        // reports later changes.
        orientationChanged(getResources().getConfiguration().orientation);
    }
    
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu)
    {
        boolean result = false;
        if (mTurnOnSlideFlag)   //Hide Actionbar function button when turn on slide mode
        {
            int i = 0;
            MenuItem menuItem = null;
            
            for (i = 0; i < menu.size(); i++)
            {
                menuItem = menu.getItem(i);
                if (menuItem != null)
                {
                    menuItem.setVisible(false);
                }
            }
            
            // Returning false tells the framework not to display the panel while the drawer is
            // sliding.
            result = false;
        }
        else
        {
            result = super.onPrepareOptionsPanel(view, menu);
        }
        
        return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        
        int id = item.getItemId();
        // Home is tried in order: close an open drawer; finish in landscape when a left panel
        // exists and the static switch is on; go back when mHomeAsUpIndicator is set; otherwise
        // let the toggle open the drawer.
        if (id ==  android.R.id.home)
        {
            DebugLog.log(TAG + "Home button is clicked");
            if (isDrawersOpen())
            {
                closeDrawers();
            }
            else if (mHasLeftDrawerContainer && (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && SUPPORT_ACTION_HOME_KEY_TO_FINISH)
            {
                finish();
            }
            else if (mHomeAsUpIndicator)
            {
                onBackPressed();
            }
            else
            {
                mDrawerToggle.onOptionsItemSelected(item);
            }
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        
        if (mDrawerToggle != null)
        {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (mDrawerToggle != null)
        {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
        
        orientationChanged(newConfig.orientation);
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        leftMenuUIProcess(false);
        // Returning false lets the ExpandableListView keep its default click handling.
        return false;
    }
    
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        mRootMenuListManager.getMenuItemType(groupPosition, -1, true);
        
        leftMenuUIProcess(false);
        // Returning false keeps the list's default expand/collapse behavior for the group.
        return false;
    }
    
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The four home shortcuts close the floating drawer and refresh the menu like any
            // other navigation.
            case R.id.home_menu_songs:
            case R.id.home_menu_artist:
            case R.id.home_menu_album:
            case R.id.home_menu_genre:
                leftMenuUIProcess(false);
                break;
            
            default:
                break;
        }
    }
    
    public boolean isDrawersOpen()
    {
        // Returns false without a drawer layout. A drawer that is only partly dragged counts as
        // open through mTurnOnSlideFlag.
        boolean isOpen = (mDrawerLayoutContainer != null) &&
                (mDrawerLayoutContainer.isDrawerOpen(mRootMenuListManager.getDrawerView()) || mTurnOnSlideFlag);
        
        return isOpen;
    }
    
    public void checkLeftDrawerPanelStatus()
    {
        orientationChanged(mOrientation);
    }
    
    private void closeDrawers()
    {
        mDrawerLayoutContainer.closeDrawer(mRootMenuListManager.getDrawerView());
    }
    
    private int getHomeAsUpIndicatorDrawable(int orientation)
    {
        // Portrait shows the drawer icon; any other orientation shows the back arrow.
        int indicatorIndex = R.drawable.abc_ic_ab_back_holo_light;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            indicatorIndex = R.drawable.ic_drawer;
        }
        
        return indicatorIndex;
    }
    
    protected final int MSG_ORIENTATION_CHANGED = 100;
    
    protected final int TIMEOUT_ORIENTATION_CHANGED = 250;
    
    private void orientationChanged(int orientation)
    {
        mOrientation = orientation;
        if (mHasLeftDrawerContainer)
        {
            // Portrait always hides the left panel fragment; landscape shows it only when the
            // panel is pinned.
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            final RootMenuListFragment rootMenuListFragment = (RootMenuListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_left_drawer_container);

            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                ft.hide(rootMenuListFragment);
            }
            else
            {
                if (SystemConfig.PIN_THE_LEFT_PANEL)
                {
                    ft.show(rootMenuListFragment);
                }
                else
                {
                    ft.hide(rootMenuListFragment);
                }
            }
            
            // commitAllowingStateLoss keeps the commit from throwing if the activity state has
            // already been saved.
            ft.commitAllowingStateLoss();
            
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // In portrait the panel is hidden, so the drawer is unlocked and the home button
                // opens it.
                mDrawerLayoutContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeButtonEnabled(true);
                mDisplayHomeAsUpEnabled = true;
            }
            else
            {
                if (SystemConfig.PIN_THE_LEFT_PANEL)
                {
                    // A pinned landscape panel replaces the drawer, so an open drawer is closed,
                    // the drawer is locked closed and home-as-up is disabled.
                    if (isDrawersOpen())
                    {
                        closeDrawers();
                    }
                    mDrawerLayoutContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mActionBar.setDisplayHomeAsUpEnabled(false);
                    mActionBar.setHomeButtonEnabled(false);
                    mDisplayHomeAsUpEnabled = false;
                }
                else
                {
                    mDrawerLayoutContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    mActionBar.setHomeButtonEnabled(true);
                    mDisplayHomeAsUpEnabled = true;
                }
            }
            
            // Removing the pending message first merges rapid changes into one callback, 250 ms
            // after the last change.
            mMsgHandler.removeMessages(MSG_ORIENTATION_CHANGED);
            mMsgHandler.sendEmptyMessageDelayed(MSG_ORIENTATION_CHANGED, TIMEOUT_ORIENTATION_CHANGED);
        }
    }
    
    protected void ensureItemVisible(int orientation)
    {
        ListView listView = null;
        
        if (listView != null)
        {
            ensureItemVisible(listView, listView.getCheckedItemPosition());
        }
    }
    
    /**
     * Scrolls only when position is outside the visible rows. With first=10 and last=19, position
     * 5 selects row 5. Position 25 selects 1+25-9=17, which brings row 25 into view. Positions 10
     * to 18 leave the list unchanged.
     */
    private void ensureItemVisible(ListView listView, int position)
    {
        if ((listView != null) && (0 <= position) && (position < listView.getCount()))
        {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            if (position < first)
            {
                listView.setSelection(position);
            }
            else if (position >= last)
            {
                listView.setSelection(1 + position - (last - first));
            }
        }
    }
    
    /**
     * Closes the drawer only in floating-drawer mode and when not at a server root, then always
     * refreshes the menu list.
     */
    private void leftMenuUIProcess(boolean isServerRoot)
    {
        
        if (mDisplayHomeAsUpEnabled && !isServerRoot)
        {
            closeDrawers();
        }
        mRootMenuListManager.refreshUI();
    }
    
    private ExpandableListView.OnGroupClickListener drawerGroupClickEvent = new ExpandableListView.OnGroupClickListener()
    {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
        {
            boolean result = false;
            
            // The menu item type decides whether the floating drawer closes; every type except 11
            // closes it.
            final int type = mRootMenuListManager.getMenuItemType(groupPosition, -1, true);
            
            if (!mHasLeftDrawerContainer && (type != 11))
            {
                closeDrawers();
            }
            
            switch (type)
            {
            
                default:
                    result = false;
                    break;
            }
            
            return result;
        }
    };
    
    private ExpandableListView.OnChildClickListener drawerChildClickEvent = new ExpandableListView.OnChildClickListener()
    {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
        {
            // A floating drawer is closed before the child item is resolved; a pinned panel stays
            // in place.
            if (!mHasLeftDrawerContainer)
            {
                closeDrawers();
            }
            
            mRootMenuListManager.getMenuItemType(groupPosition, childPosition, true);
            return false;
        }
    };
    
    private View.OnClickListener drawerFunctionClickEvent = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.settings:
                {
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing SettingsActivity in the task and
                    // clears the activities above it, instead of stacking a new copy.
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(mContext, SettingsActivity.class);
                    startActivity(intent);
                    break;
                }
                
                default:
                    break;
            }
        }
    };
    
    private void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_ORIENTATION_CHANGED:
                // Uses the current resource orientation rather than a value carried in the
                // message.
                ensureItemVisible(this.getResources().getConfiguration().orientation);
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Static so it holds the activity only through this field. It forwards each message to the
     * activity's private handleMessage, on the looper of the thread that created it in onCreate.
     */
    private static class MsgHandler extends Handler
    {
        private BaseMainActivity baseMainActivity = null;
        
        public MsgHandler(BaseMainActivity object)
        {
            baseMainActivity = object;
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            baseMainActivity.handleMessage(msg);
        }
    }
    
}
