/*
 * Builds a DrawerLayout frame around the toolbar frame and fills its left drawer, a RecyclerView
 * slide menu, from a list of SlideMenuItemInfo rows. initFrame wires the views and runs
 * updateSlideMenuMode, which runs again whenever the rows or the configuration change. That method
 * chooses between pinning the menu open beside the content and a normal drawer. The row list
 * drives the adapter, the mode choice and the home and back handling alike, and a tap on an entry
 * row stores its id so every row can redraw its selected state.
 */
package com.qnapcomm.base.ui.activity.drawertoolbar;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qnapcomm.base.ui.activity.fragment.QBU_SlideMenuBaseViewHolder;
import com.qnapcomm.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.qnapcomm.base.ui.activity.fragment.slidemenudata.SlideMenuItemInfo;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;
import com.qnapcomm.common.library.util.QCL_AndroidDevice;
import com.zendavel.qmusic.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The main frame: a DrawerLayout whose content is the toolbar frame (toolbar, content area, main
 * container) and whose left drawer is the slide menu. The slide menu opens from the home button
 * or an edge swipe once it has rows; without rows it stays shut. On a tablet in landscape it
 * stays open beside the content instead.
 */
public abstract class QBU_MainFrameWithSlideMenu extends QBU_Toolbar {

    protected DrawerLayout mDrawerLayout = null;
    protected RecyclerView mSlideMenu = null;

    /**
     * The caller's rows are copied into this list, so later edits to the caller's list show only
     * after setSlideMenuItemList is called again.
     */
    private final List<SlideMenuItemInfo> mSlideMenuItems = new ArrayList<>();
    private final SlideMenuAdapter mSlideMenuAdapter = new SlideMenuAdapter();
    /**
     * -1 until an entry row is tapped, so no row shows as selected unless an entry's mId is -1.
     */
    private int mSelectedMenuItemId = -1;

    @Override
    protected int getIdFrameLayout() {
        return R.layout.qbu_main_frame_with_slide_menu;
    }

    @Override
    protected void initFrame() {
        super.initFrame();
        mDrawerLayout = findViewById(R.id.qbu_drawer_layout);
        mSlideMenu = findViewById(R.id.qbu_slide_menu);
        mSlideMenu.setLayoutManager(new LinearLayoutManager(this));
        mSlideMenu.setAdapter(mSlideMenuAdapter);
        // Both callbacks go to onDrawerOpened for every drawer of the layout, the right drawer of
        // QBU_DrawerWithRight included.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                QBU_MainFrameWithSlideMenu.this.onDrawerOpened(drawerView.getId(), true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                QBU_MainFrameWithSlideMenu.this.onDrawerOpened(drawerView.getId(), false);
            }
        });
        // Needed here because a setSlideMenuItemList call made before initFrame skips the update
        // while mDrawerLayout is null.
        updateSlideMenuMode();
    }

    /**
     * A drawer (by its view id) opened or closed.
     */
    protected void onDrawerOpened(int drawerId, boolean isOpen) {
        // Rebuilds the options menu so it can follow the drawer's new state.
        invalidateOptionsMenu();
    }

    /**
     * Whether the slide menu stays open beside the content: on a tablet in landscape, when the
     * menu has rows.
     */
    public boolean willFixSlideMenuDisplayOnLandscapeMode() {
        // For example, a phone in landscape, a tablet in portrait or an empty row list each give
        // false.
        return !mSlideMenuItems.isEmpty()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && QCL_AndroidDevice.isTablet(this);
    }

    /**
     * Shows these rows in the slide menu.
     */
    public void setSlideMenuItemList(List<SlideMenuItemInfo> items) {
        mSlideMenuItems.clear();
        if (items != null) {
            mSlideMenuItems.addAll(items);
        }
        mSlideMenuAdapter.notifyDataSetChanged();
        updateSlideMenuMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSlideMenuMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer only when it can move. A pinned or empty menu falls
        // through to super.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null
                && !mSlideMenuItems.isEmpty() && !willFixSlideMenuDisplayOnLandscapeMode()) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START, false);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START, false);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A pinned menu is locked open, so the back press is not consumed and goes on to super.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)
                && !willFixSlideMenuDisplayOnLandscapeMode()) {
            mDrawerLayout.closeDrawer(GravityCompat.START, false);
            return;
        }
        super.onBackPressed();
    }

    private void updateSlideMenuMode() {
        if (mDrawerLayout == null) {
            return;
        }
        View mainFrame = findViewById(R.id.qbu_toolbar_frame_root);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mainFrame.getLayoutParams();
        if (willFixSlideMenuDisplayOnLandscapeMode()) {
            // The content is shifted by the menu's width so it sits beside the pinned drawer
            // rather than under it.
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.qbu_slide_menu_width);
            // No dimming of the content while the menu is pinned open.
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.START);
        } else {
            params.leftMargin = 0;
            mDrawerLayout.setScrimColor(0x99000000);
            // An empty menu is locked closed, so an edge swipe cannot open it either.
            mDrawerLayout.setDrawerLockMode(mSlideMenuItems.isEmpty() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
        }
        // Setting the params again makes the view lay out with the new margin.
        mainFrame.setLayoutParams(params);
    }

    private class SlideMenuAdapter extends RecyclerView.Adapter<QBU_SlideMenuBaseViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so onCreateViewHolder can look up its row by
            // viewType; for example, view type 3 inflates the layout of mSlideMenuItems.get(3).
            return position;
        }

        @Override
        public QBU_SlideMenuBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SlideMenuItemInfo info = mSlideMenuItems.get(viewType);
            View view = LayoutInflater.from(parent.getContext()).inflate(info.getLayoutResId(), parent, false);
            // A row without a holder class gets the base holder.
            Class<? extends QBU_SlideMenuBaseViewHolder> holderClass = info.getHolderClass() != null ? info.getHolderClass() : QBU_SlideMenuBaseViewHolder.class;
            try {
                // The holder class must declare a constructor taking a View; setAccessible also
                // allows a non-public one, and any failure becomes an IllegalStateException naming
                // the class.
                Constructor<? extends QBU_SlideMenuBaseViewHolder> constructor = holderClass.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return constructor.newInstance(view);
            } catch (Exception e) {
                throw new IllegalStateException(holderClass.getName() + " needs a (View) constructor", e);
            }
        }

        @Override
        public void onBindViewHolder(QBU_SlideMenuBaseViewHolder holder, int position) {
            final SlideMenuItemInfo info = mSlideMenuItems.get(position);
            final Object attached = info.getItemAttached();
            // Only entry rows can be selected, and only the one whose mId matches the stored id.
            boolean selected = attached instanceof SlideMenuItem && ((SlideMenuItem) attached).mId == mSelectedMenuItemId;
            // Clears the listener a reused holder kept from an earlier bind, in case bind sets
            // none.
            holder.itemView.setOnClickListener(null);
            holder.bind(info, selected);
            if (attached instanceof SlideMenuItem) {
                // Replaces the listener that bind set from the callback, so the selection is
                // recorded before the row's callback runs.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mSelectedMenuItemId = ((SlideMenuItem) attached).mId;
                        // Rebinds every row so the previously selected row drops its selected
                        // state.
                        notifyDataSetChanged();
                        // A pinned menu stays open after a tap.
                        if (!willFixSlideMenuDisplayOnLandscapeMode()) {
                            mDrawerLayout.closeDrawer(GravityCompat.START, false);
                        }
                        if (info.getCallback() != null) {
                            info.getCallback().onClick(view);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mSlideMenuItems.size();
        }
    }
}
