package com.qnapcomm.base.ui.activity.toolbar;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.qnapcomm.base.ui.activity.base.QBU_Base;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;
import com.qnapcomm.base.ui.widget.permission.QBU_DynamicPermission;
import com.zendavel.qmusic.R;

/**
 * An activity with a toolbar over a main content area. The content area holds the subclass's
 * layout ({@link #getIdMainContentLayout()}), and fragments go into its main container
 * ({@link #getIdMainContainerView()}). The toolbar takes its title, subtitle and look from the
 * QBU fragment shown in the main container, and back presses go to that fragment first.
 * A layout set later with setContentView also goes into the content area, under the toolbar.
 */
public abstract class QBU_Toolbar extends QBU_Base {

    protected Toolbar mToolbar = null;
    protected ViewGroup mMainContentView = null;

    private QBU_DynamicPermission mQbuDynamicPermission = null;
    private boolean mRelayoutActionMode = false;
    private boolean mSystemBarDimmedMode = false;
    private int mNormalStatusBarColor = 0;
    private ToolbarDefaultLayout mCurrentToolbarLayout = null;
    private Drawable mToolbarBackgroundBeforeOverlap = null;
    private boolean mToolbarOverlapped = false;

    //======================================================================================
    // Hooks for subclasses
    //======================================================================================

    /**
     * Called at the end of onCreate, once the toolbar and the content layout are in place.
     */
    protected abstract boolean initMainFrameControl(Bundle savedInstanceState);

    /**
     * The layout put into the content area; 0 leaves the area empty, and then it is the main
     * container itself.
     */
    protected int getIdMainContentLayout() {
        return 0;
    }

    /**
     * The id of the view fragments are put into.
     */
    protected int getIdMainContainerView() {
        return R.id.qbu_main_content;
    }

    /**
     * The whole frame: it must hold a Toolbar with id qbu_toolbar and a ViewGroup with id
     * qbu_main_content.
     */
    protected int getIdFrameLayout() {
        return R.layout.qbu_toolbar_frame;
    }

    /**
     * Gives the toolbar the app-wide look set by setToolbarDefaultLayout.
     */
    protected boolean initCustomActionBar() {
        applyToolbarLayout(getToolbarDefaultLayout());
        return true;
    }

    /**
     * Asked on back press after the fragment in the main container; true means handled.
     */
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * Finds the frame's views: the toolbar becomes the action bar, and the content layout goes
     * into the content area. Frames with more views extend this.
     */
    protected void initFrame() {
        mToolbar = findViewById(R.id.qbu_toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();

        mMainContentView = findViewById(R.id.qbu_main_content);
        int contentLayout = getIdMainContentLayout();
        if (contentLayout != 0) {
            getLayoutInflater().inflate(contentLayout, mMainContentView, true);
        }
    }

    //======================================================================================
    // Activity
    //======================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar is the action bar, so the window must not add its own. Asked before
        // super.onCreate: fragments restored there (after a re-creation) may already install
        // the window's content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        super.setContentView(getIdFrameLayout());
        initFrame();
        initCustomActionBar();

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getVisibleFragmentFromMainContainer();
                if (fragment instanceof QBU_BaseFragment && fragment.isAdded()) {
                    updateToolbarByFragment((QBU_BaseFragment) fragment);
                    ((QBU_BaseFragment) fragment).onFragmentResume();
                }
                invalidateOptionsMenu();
            }
        });

        initMainFrameControl(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        if (mMainContentView == null) {
            super.setContentView(layoutResID);
            return;
        }
        mMainContentView.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, mMainContentView, true);
    }

    @Override
    public void setContentView(View view) {
        if (mMainContentView == null) {
            super.setContentView(view);
            return;
        }
        mMainContentView.removeAllViews();
        mMainContentView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getVisibleFragmentFromMainContainer();
        if (fragment instanceof QBU_BaseFragment && fragment.isAdded()
                && ((QBU_BaseFragment) fragment).processBackPressed()) {
            return;
        }
        if (processBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mQbuDynamicPermission != null) {
            mQbuDynamicPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        if (mRelayoutActionMode && mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        if (mRelayoutActionMode && mToolbar != null) {
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    //======================================================================================
    // Fragments of the main container
    //======================================================================================

    /**
     * Called by a QBU fragment once its activity is created. A fragment shown in the main
     * container sets the toolbar's title, subtitle and look.
     */
    public void onFragmentActivityCreated(Fragment fragment, Bundle savedInstanceState) {
        if (fragment instanceof QBU_BaseFragment && fragment.getParentFragment() == null
                && fragment.getId() == getIdMainContainerView()) {
            updateToolbarByFragment((QBU_BaseFragment) fragment);
        }
    }

    public void replaceFragmentToMainContainer(Fragment fragment) {
        replaceFragmentToMainContainer(fragment, false);
    }

    /**
     * Puts the fragment in place of the container's fragments; with addToBackStack, back brings
     * them again.
     */
    public void replaceFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(getIdMainContainerView(), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Puts the fragment over the container's fragments; with addToBackStack, back removes it.
     */
    public void addFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(getIdMainContainerView(), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * The top fragment of the main container, or null.
     */
    public Fragment getVisibleFragmentFromMainContainer() {
        return getSupportFragmentManager().findFragmentById(getIdMainContainerView());
    }

    //======================================================================================
    // Toolbar
    //======================================================================================

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * The theme's action bar height in pixels.
     */
    public float getAttrActionBarSize() {
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimension(value.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * With overlap, the toolbar's background is drawn behind the whole frame (so it runs on under
     * the top of the content) with the given alpha (0..1), and the toolbar itself is clear.
     * Without, the toolbar gets its own look back.
     */
    public void setOverlapToolbarBackground(boolean overlap, float alpha) {
        View root = findViewById(R.id.qbu_toolbar_frame_root);
        if (root == null || mToolbar == null) {
            return;
        }
        ToolbarDefaultLayout layout = getCurrentToolbarLayout();
        if (overlap) {
            Drawable background = null;
            if (layout != null && layout.mBackgroundResId != 0) {
                background = ContextCompat.getDrawable(this, layout.mBackgroundResId);
            }
            if (background != null) {
                background = background.mutate();
                background.setAlpha(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255));
            }
            root.setBackground(background);
            if (!mToolbarOverlapped) {
                mToolbarBackgroundBeforeOverlap = mToolbar.getBackground();
                mToolbarOverlapped = true;
            }
            mToolbar.setBackgroundColor(Color.TRANSPARENT);
        } else {
            root.setBackground(null);
            if (mToolbarOverlapped) {
                mToolbar.setBackground(mToolbarBackgroundBeforeOverlap);
                mToolbarOverlapped = false;
            }
            applyToolbarLayout(layout);
        }
    }

    /**
     * With overlay on, the content starts at the top of the frame and the toolbar lies over it;
     * off, the content starts below the toolbar.
     */
    public void enableActionBarOverlay2(boolean enable) {
        if (mMainContentView == null || !(mMainContentView.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMainContentView.getLayoutParams();
        if (enable) {
            params.removeRule(RelativeLayout.BELOW);
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.qbu_toolbar);
        }
        mMainContentView.setLayoutParams(params);
    }

    /**
     * With relayout on, the toolbar is hidden while an action mode bar is shown and comes back
     * when the action mode ends.
     */
    public void enableRelayoutActionMode(boolean enable) {
        mRelayoutActionMode = enable;
    }

    /**
     * Lays the frame out under a clear status bar (the navigation bar stays), or back below a
     * normal one.
     */
    public void enableSystemBarDimmedModeHasNaviBar(boolean enable) {
        Window window = getWindow();
        View decor = window.getDecorView();
        if (enable) {
            if (!mSystemBarDimmedMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mNormalStatusBarColor = window.getStatusBarColor();
                window.setStatusBarColor(Color.TRANSPARENT);
            }
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            if (mSystemBarDimmedMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(mNormalStatusBarColor);
            }
            decor.setSystemUiVisibility(0);
        }
        mSystemBarDimmedMode = enable;
    }

    /**
     * Hides the status bar and dims the system bars (full screen), or shows them again.
     */
    public void fullscreenOnSystemBarDimmedMode(boolean fullscreen) {
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        int fullscreenFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (fullscreen) {
            flags |= fullscreenFlags;
        } else {
            flags &= ~fullscreenFlags;
        }
        decor.setSystemUiVisibility(flags);
    }

    //======================================================================================
    // Permissions
    //======================================================================================

    public QBU_DynamicPermission getQbuDynamicPermission() {
        return mQbuDynamicPermission;
    }

    /**
     * The permission request whose results this activity passes on.
     */
    public void setQbuDynamicPermission(QBU_DynamicPermission permission) {
        mQbuDynamicPermission = permission;
    }

    //======================================================================================
    // Inside
    //======================================================================================

    private ToolbarDefaultLayout getCurrentToolbarLayout() {
        return mCurrentToolbarLayout != null ? mCurrentToolbarLayout : getToolbarDefaultLayout();
    }

    private void updateToolbarByFragment(QBU_BaseFragment fragment) {
        ToolbarDefaultLayout layout = fragment.getToolbarFragmentCustomLayout();
        applyToolbarLayout(layout != null ? layout : getToolbarDefaultLayout());
        if (mActionBar != null) {
            String title = fragment.getActionBarTitleString();
            if (title != null) {
                mActionBar.setTitle(title);
            }
            mActionBar.setSubtitle(fragment.getActionBarSubtitleString());
        }
    }

    /**
     * Gives the toolbar the background (with its alpha) and the home icon of the layout; null
     * changes nothing.
     */
    private void applyToolbarLayout(ToolbarDefaultLayout layout) {
        if (layout == null || mToolbar == null) {
            return;
        }
        mCurrentToolbarLayout = layout;
        if (layout.mBackgroundResId != 0) {
            Drawable background = ContextCompat.getDrawable(this, layout.mBackgroundResId);
            if (background != null) {
                background = background.mutate();
                background.setAlpha(layout.mBackgroundAlpha);
            }
            mToolbar.setBackground(background);
        }
        if (layout.mShowNavigationIcon && layout.mNavigationIconResId != 0 && mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(layout.mNavigationIconResId);
        }
    }
}
