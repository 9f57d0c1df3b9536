package com.qnapcomm.base.ui.activity.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.qnapcomm.base.ui.activity.base.QBU_Base;
import com.qnapcomm.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * The base of the QBU fragments. Its view is the layout of {@link #getIdFragmentContentLayout()},
 * set up by {@link #init(ViewGroup)} and released by {@link #deinit()}. Its options menu, back
 * press and configuration changes go to the do... hooks, and a {@link QBU_Toolbar} host takes
 * the toolbar's title, subtitle and look from it.
 */
public abstract class QBU_BaseFragment extends Fragment {

    /**
     * The layout of the fragment's view.
     */
    protected abstract int getIdFragmentContentLayout();

    /**
     * Sets up the views of the inflated layout.
     */
    protected abstract boolean init(ViewGroup rootView);

    /**
     * Releases what init set up, when the view goes.
     */
    protected abstract void deinit();

    /**
     * Whether the fragment adds items to the options menu.
     */
    protected abstract boolean hasFragmentOptionsMenu();

    /**
     * Asked first on back press while the fragment is shown; true means handled.
     */
    public abstract boolean processBackPressed();

    /**
     * The toolbar title while the fragment is shown; null keeps the current one.
     */
    public abstract String getActionBarTitleString();

    /**
     * The toolbar subtitle while the fragment is shown; null shows none.
     */
    public abstract String getActionBarSubtitleString();

    protected abstract void doConfigurationChanged(Configuration newConfig);

    protected abstract void doCreateOptionsMenu(Menu menu, MenuInflater inflater);

    protected abstract void doPrepareOptionsMenu(Menu menu);

    protected abstract boolean doOptionsItemSelected(MenuItem item);

    /**
     * The toolbar look while the fragment is shown; null means the app's default.
     */
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
        return null;
    }

    /**
     * Called when a back stack change leaves the fragment on top of the main container (it was
     * added, or a back step shows it again).
     */
    public void onFragmentResume() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * The fragment manager the fragment was added with.
     */
    public FragmentManager getParentFragmentManager() {
        return requireFragmentManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(hasFragmentOptionsMenu());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getIdFragmentContentLayout(), container, false);
        ViewGroup rootView;
        if (view instanceof ViewGroup) {
            rootView = (ViewGroup) view;
        } else {
            rootView = new FrameLayout(inflater.getContext());
            rootView.addView(view);
        }
        init(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof QBU_Toolbar) {
            ((QBU_Toolbar) getActivity()).onFragmentActivityCreated(this, savedInstanceState);
        }
    }

    @Override
    public void onDestroyView() {
        deinit();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        doConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        doCreateOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        doPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (doOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
