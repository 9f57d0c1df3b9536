package com.qnapcomm.base.ui.activity.drawertoolbar;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zendavel.qmusic.R;

/**
 * The main frame with a second drawer on the right (the view qbu_right_drawer_container) beside
 * the slide menu. Whether a swipe may open the right drawer is set by
 * {@link #defaultOnRightDrawerLocked()}; {@link #openRightDrawer(boolean)} opens or closes it
 * either way.
 */
public abstract class QBU_DrawerWithRight extends QBU_MainFrameWithSlideMenu {

    protected View mRightDrawer = null;

    /**
     * True keeps the right drawer from opening by a swipe.
     */
    protected abstract boolean defaultOnRightDrawerLocked();

    @Override
    protected int getIdFrameLayout() {
        return R.layout.qbu_drawer_with_right;
    }

    @Override
    protected void initFrame() {
        super.initFrame();
        mRightDrawer = findViewById(R.id.qbu_right_drawer_container);
        mDrawerLayout.setDrawerLockMode(defaultOnRightDrawerLocked() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
    }

    public void openRightDrawer(boolean open) {
        if (mDrawerLayout == null) {
            return;
        }
        if (open) {
            mDrawerLayout.openDrawer(GravityCompat.END, false);
        } else {
            mDrawerLayout.closeDrawer(GravityCompat.END, false);
        }
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END, false);
            return;
        }
        super.onBackPressed();
    }
}
