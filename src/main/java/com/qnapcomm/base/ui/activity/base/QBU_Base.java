package com.qnapcomm.base.ui.activity.base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The root of the QBU activities. It keeps the app-wide toolbar look ({@link ToolbarDefaultLayout})
 * that the toolbar activities apply, and the activity's action bar once a toolbar supplies one.
 */
public abstract class QBU_Base extends AppCompatActivity {

    /**
     * How a toolbar looks: its background (a drawable or colour resource) drawn with an alpha of
     * 0..255, and, when the navigation icon is used, the icon shown for the home button.
     */
    public static class ToolbarDefaultLayout {
        public boolean mShowNavigationIcon;
        public int mBackgroundResId;
        public int mNavigationIconResId;
        public int mBackgroundAlpha = 255;

        public ToolbarDefaultLayout(boolean showNavigationIcon, int backgroundResId, int navigationIconResId) {
            mShowNavigationIcon = showNavigationIcon;
            mBackgroundResId = backgroundResId;
            mNavigationIconResId = navigationIconResId;
        }

        public ToolbarDefaultLayout(boolean showNavigationIcon, int backgroundResId, int navigationIconResId, int backgroundAlpha) {
            this(showNavigationIcon, backgroundResId, navigationIconResId);
            mBackgroundAlpha = backgroundAlpha;
        }
    }

    private static ToolbarDefaultLayout sToolbarDefaultLayout = null;

    /**
     * Set up by the toolbar activities; null until one has a toolbar.
     */
    protected ActionBar mActionBar = null;

    /**
     * Sets the look every QBU toolbar starts with, for the whole app.
     */
    public static void setToolbarDefaultLayout(ToolbarDefaultLayout layout) {
        sToolbarDefaultLayout = layout;
    }

    /**
     * The look set by {@link #setToolbarDefaultLayout}, or null when none was set.
     */
    public static ToolbarDefaultLayout getToolbarDefaultLayout() {
        return sToolbarDefaultLayout;
    }

    /**
     * Shows or hides the home button as an "up" button.
     */
    public void setActionBarDisplayHomeAsUpEnabled(boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enable);
            actionBar.setHomeButtonEnabled(enable);
        }
    }
}
