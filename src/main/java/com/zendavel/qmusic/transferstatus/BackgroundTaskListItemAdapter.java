/*
 * Adapter that turns background tasks into list rows. It holds its own copy of the task
 * references, so callers must call setData and then notifyDataSetChanged to show changes. Each row
 * is drawn by the task's item drawer, which receives the context and a recycled or freshly
 * inflated view.
 */
package com.zendavel.qmusic.transferstatus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.qmusic.R;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;

public class BackgroundTaskListItemAdapter extends BaseAdapter {
	/**
	 * Filled by copying from the caller's list. Later changes to that list do not show here until
	 * setData is called.
	 */
	ArrayList<BackgroundTask> mTasks = new ArrayList<BackgroundTask>();
	Context mContext;
	
	private LayoutInflater mInflater;
	
	public BackgroundTaskListItemAdapter(Context context, ArrayList<BackgroundTask> data){
        mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTasks.addAll(data);
        DebugLog.log("this.mTasks.size(): "+this.mTasks.size());
	}
	
	public void setData(ArrayList<BackgroundTask> data){
        mTasks.clear();
        mTasks.addAll(data);
	}
	
	@Override
	public int getCount() {
		return mTasks.size();
	}

	@Override
	public Object getItem(int position) {
		return mTasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow a task when setData reorders the list.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.element_background_task_list_item, null, false);
		}
		
		// If the position is out of range, the inflated or recycled view is returned without being
		// drawn.
		if ( position < mTasks.size() ) {
			BackgroundTaskItemDrawer itemDrawer = mTasks.get(position).getItemDrawer();
			itemDrawer.setContext(mContext);
			itemDrawer.setView(convertView);
			// The drawer's returned view becomes the row, so a drawer may replace the view it was
			// given.
			convertView = itemDrawer.draw();
		}
		
		return convertView;
	}
}
