/*
 * Shows the output-device list as a full page. init finds the ListView, builds a
 * DeviceOutputAdapter over the item list given at construction, attaches a
 * DeviceOutputOnItemClickListener, and passes on the server host and port when server info is
 * present. setPopupItems swaps in a new list and redraws it. The page adds no menu items of its
 * own, hides every item it is given, and returns false for back presses.
 */
package com.zendavel.qmusic.multizone;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendavel.qmusic.R;
import com.qnapcomm.base.ui.activity.base.QBU_Base;
import com.qnapcomm.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.concurrent.CopyOnWriteArrayList;

public class MultiZoneFragment extends QBU_BaseFragment {
    
    private Activity mActivity = null;
    private ListView mListViewDeviceOutput = null;
    private DeviceOutputAdapter mDeviceOutputAdapter = null;
    private MultiZoneManager.ServerInfo mServerInfo = null;
    private CopyOnWriteArrayList<DeviceOutputPopupItemModel> mPopupItems = new CopyOnWriteArrayList<>();

    /**
     * As the FragmentManager makes the page again (after a rotation): the list the manager has.
     */
    public MultiZoneFragment() {
        // When there is no manager instance an empty list is used. mServerInfo stays null, so no
        // host or port reaches the adapter.
        this(null, null, MultiZoneManager.getInstance() != null ? MultiZoneManager.getInstance().getPopupItems() : new CopyOnWriteArrayList<DeviceOutputPopupItemModel>());
    }

    /**
     * The adapter passed here is replaced in init, so only the server info and the item list carry
     * through to the page.
     */
    public MultiZoneFragment(DeviceOutputAdapter deviceOutputAdapter, MultiZoneManager.ServerInfo mServerInfo, CopyOnWriteArrayList<DeviceOutputPopupItemModel> mPopupItems){
        mDeviceOutputAdapter = deviceOutputAdapter;
        this.mServerInfo = mServerInfo;
        this.mPopupItems = mPopupItems;

    }


    @Override
    protected void deinit() {

    }

    @Override
    public QBU_Base.ToolbarDefaultLayout getToolbarFragmentCustomLayout() {
        return new QBU_Base.ToolbarDefaultLayout(true, R.drawable.ic_bg_main, R.drawable.ic_icon_nav_menu_dark);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mActivity = getActivity();
        mListViewDeviceOutput = (ListView) rootView.findViewById(R.id.device_list_view);
        mListViewDeviceOutput.setDivider(null);
        mListViewDeviceOutput.setFadingEdgeLength(0);
        mListViewDeviceOutput.setBackgroundColor(getResources().getColor(R.color.general_background_color));
        // A new adapter is built on every init, over whichever list the fragment holds at that
        // moment.
        mDeviceOutputAdapter = new DeviceOutputAdapter(mActivity, mPopupItems);
        mDeviceOutputAdapter.setItemClickListener(new DeviceOutputOnItemClickListener());
        if (mServerInfo != null) {
            mDeviceOutputAdapter.setServerInfo(mServerInfo.hostIp, mServerInfo.hostPort);
        }
        mListViewDeviceOutput.setAdapter(mDeviceOutputAdapter);


        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_multi_zone;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.select_output_device);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }


    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden each time the menu is prepared, so none show while this page
        // is up.
        for (int i = 0 ; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(false);
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        return false;
    }


    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Must run after init, since it uses the adapter built there; before init,
     * mDeviceOutputAdapter is whatever the constructor received, possibly null.
     */
    public void setPopupItems(CopyOnWriteArrayList<DeviceOutputPopupItemModel> mPopupItems){
        this.mPopupItems = mPopupItems;
        mDeviceOutputAdapter.changeItems(mPopupItems);
        mDeviceOutputAdapter.notifyDataSetChanged();

    }
}
