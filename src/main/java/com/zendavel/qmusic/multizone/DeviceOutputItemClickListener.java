/*
 * Callbacks for the output-device list: each gets the clicked view and the adapter's live item
 * list, plus a header title for refresh or a row position for the other actions.
 */
package com.zendavel.qmusic.multizone;

import android.view.View;

import java.util.ArrayList;

public interface DeviceOutputItemClickListener {
	public void refreshAction(View view, ArrayList<DeviceOutputPopupItemModel> items, String title);
	public void itemSelectAction(View view, ArrayList<DeviceOutputPopupItemModel> items, int position);
	public void playlistOutputToAction(View view, ArrayList<DeviceOutputPopupItemModel> items, int position);
	public void disconnectAction(View view, ArrayList<DeviceOutputPopupItemModel> items, int position);
}
