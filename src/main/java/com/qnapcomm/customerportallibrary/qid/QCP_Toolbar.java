/*
 * Wraps each customer portal activity in a shared frame holding a toolbar and a content container,
 * and gives every such activity one process-wide toolbar look. setToolbarDefaultLayout stores the
 * look in a static field that onCreate reads, so it takes effect only for activities created after
 * it is set. The setContentView overrides then put the subclass's layout into the container rather
 * than over the whole frame.
 */
package com.qnapcomm.customerportallibrary.qid;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zendavel.qmusic.R;

/**
 * The toolbar activity of the customer portal pages: a toolbar with the app-wide look set by
 * {@link #setToolbarDefaultLayout}, over the content area that setContentView fills.
 */
public abstract class QCP_Toolbar extends AppCompatActivity {

    /**
     * How the toolbar looks: its background (a drawable or colour resource) and, when the
     * navigation icon is used, the icon of the home button.
     */
    public static class ToolbarDefaultLayout {
        public boolean mShowNavigationIcon;
        public int mBackgroundResId;
        public int mNavigationIconResId;

        public ToolbarDefaultLayout(boolean showNavigationIcon, int backgroundResId, int navigationIconResId) {
            mShowNavigationIcon = showNavigationIcon;
            mBackgroundResId = backgroundResId;
            mNavigationIconResId = navigationIconResId;
        }
    }

    /**
     * Shared by every instance; null leaves the toolbar as the frame layout draws it.
     */
    private static ToolbarDefaultLayout sToolbarDefaultLayout = null;

    protected Toolbar mToolbar = null;
    private ViewGroup mContentView = null;

    public static void setToolbarDefaultLayout(ToolbarDefaultLayout layout) {
        sToolbarDefaultLayout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before any content is set, so this comes before the
        // frame goes in.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Subclasses must call super.onCreate before their own setContentView, or mContentView is
        // still null and their layout replaces the whole window.
        super.setContentView(R.layout.qbu_toolbar_frame);
        mToolbar = findViewById(R.id.qbu_toolbar);
        mContentView = findViewById(R.id.qbu_main_content);
        setSupportActionBar(mToolbar);

        ToolbarDefaultLayout layout = sToolbarDefaultLayout;
        ActionBar actionBar = getSupportActionBar();
        if (layout != null) {
            // A resource id of 0 means no background is set.
            if (layout.mBackgroundResId != 0) {
                Drawable background = ContextCompat.getDrawable(this, layout.mBackgroundResId);
                mToolbar.setBackground(background);
            }
            if (layout.mShowNavigationIcon && layout.mNavigationIconResId != 0 && actionBar != null) {
                actionBar.setHomeAsUpIndicator(layout.mNavigationIconResId);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Before onCreate has found the container, or when the frame lacks it, the call falls back
        // to replacing the window content.
        if (mContentView == null) {
            super.setContentView(layoutResID);
            return;
        }
        // Each call replaces what an earlier call put in the container; the toolbar stays.
        mContentView.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, mContentView, true);
    }

    @Override
    public void setContentView(View view) {
        if (mContentView == null) {
            super.setContentView(view);
            return;
        }
        mContentView.removeAllViews();
        mContentView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
