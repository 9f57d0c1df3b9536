/*
 * Lists the calls a main-menu content view must support: loading data and listeners, edit mode and
 * select all, release, and paged loading driven through a handler.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

public interface MainMenuContentInterface {
	public void contentInterfaceFinalize();
	public void update(Context context, ArrayList<HashMap<String, Object>> contentData ,ContentListOnClickListener listener, ItemSlaveMenuBtnActionNotifyListener actionNotifyListener);
	public void setEditModeTurnOn(boolean turnOn);
	public void setSelectAll(boolean selectAll);
	public void notifyLoadMoreDataCompleted();
	public void addMoreData(ArrayList<HashMap<String, Object>> content);
	public void setLoadMoreDataListener(Handler handler);
	public void notifyDataSetChange();
}
