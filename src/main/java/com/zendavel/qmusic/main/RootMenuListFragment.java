/*
 * Hosts the drawer menu. It inflates the menu layout, binds a new, empty ExpandableDrawerAdapter
 * to the layout's ExpandableListView, and exposes the root view, the list and the adapter so
 * callers can fill in data and selection. The two click setters search the inflated root, so they
 * depend on onCreateView having run.
 */
package com.zendavel.qmusic.main;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zendavel.qmusic.R;

public class RootMenuListFragment extends Fragment {
    private View mRootView = null;

    private ExpandableListView mExpandableListView = null;
    private ExpandableDrawerAdapter mExpandableDrawerAdapter = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View returnedView = null;

        mRootView = inflater.inflate(R.layout.component_root_menu, container, false);

        if (mRootView == null) {
            returnedView = null;
        } else {
            // The adapter starts with no data; callers fill it through getExpandableDrawerAdapter
            // and its list setters.
            mExpandableDrawerAdapter = new ExpandableDrawerAdapter(getActivity());
            mExpandableListView = (ExpandableListView) mRootView.findViewById(R.id.view_RootMenuList);

            // Set up adapter
            mExpandableListView.setAdapter(mExpandableDrawerAdapter);

            returnedView = mRootView;
        }

        return returnedView;
    }

    public View getRootView() {
        return mRootView;
    }

    public ExpandableListView getExpandableListView() {
        return mExpandableListView;
    }

    public ExpandableDrawerAdapter getExpandableDrawerAdapter() {
        return mExpandableDrawerAdapter;
    }

    public void setTransferStatusClickListener(final View.OnClickListener clickListener) {
        // Uses mRootView from onCreateView; if the layout lacks this view, no listener is set and
        // nothing is reported.
        View transferClickView = mRootView.findViewById(R.id.transferStatus);
        if(transferClickView != null){
            transferClickView.setOnClickListener(clickListener);
        }
    }

    public void setSettingsClickListener(final View.OnClickListener clickListener){
        // As with the transfer view, a missing settings view is skipped without error.
        View settingsClickView = mRootView.findViewById(R.id.settings);
        if(settingsClickView != null){
            settingsClickView.setOnClickListener(clickListener);
        }
    }
}
