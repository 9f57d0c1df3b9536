/*
 * Backs a list of downloads, each held as a data map, and asks DownloadService for each row's
 * status and the overall percentage every time a row is bound. A background thread posts a refresh
 * through a Handler once a second while downloads are unfinished, then posts one last refresh and
 * exits. Row selection is kept by position in a map that is reset on reload and on edit-mode
 * changes. Each row selection triggers a recount that switches the select-all state of the host
 * context, which must be a TransferStatus.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.transferstatus.DownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadListItemAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	private DownloadService mDownloadService;
	private Context mContext;
	private ArrayList<HashMap<String, Object>> mItemList = new ArrayList<HashMap<String, Object>>();
	private DownloadListItem.DownloadListSelectedListener mSelectedListener;
	/**
	 * Keyed by row position and filled with false for every index, so any bound or counted
	 * position has an entry.
	 */
	private Map<Integer, Boolean> mIsSelectedItem = new HashMap<Integer, Boolean>();
	private Boolean mEditModeTurnOn = false;
	/**
	 * Holds only the status of the row bound last; each getView call overwrites it.
	 */
	private int mStatus = 1;
	private Handler handler = new Handler();
	/**
	 * True only while updateDownloadList reloads; a running polling loop exits when it sees it.
	 */
	private boolean mUpdateItemList = false;
	private int count = 0;
	
	public DownloadListItemAdapter(Context c) {
		  mContext = c;
	      mInflater = (LayoutInflater)c.getSystemService(
	    	         Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public DownloadListItemAdapter(Context c, ArrayList<HashMap<String, Object>> item, DownloadService downloadService) {
		  this(c);
		  enqueue(item);
		  // Assigned before updateProgress starts, because the polling thread reads it.
		  mDownloadService = downloadService;
		  updateProgress();
		  
	}
	
	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DownloadListItem dItem = null;
		HashMap<String, Object> item = mItemList.get(position);
		if(convertView == null){
			// The layout's root view must be a DownloadListItem for this cast.
			convertView = mInflater.inflate(R.layout.widget_listitem_download, null, false);
			dItem = (DownloadListItem)convertView;
		}else
			dItem = (DownloadListItem)convertView;
		
		// Status is looked up by row position, so the service's order must match mItemList.
		mStatus = mDownloadService.getDownloadItemStatus(position);
		dItem.setEditMode(mEditModeTurnOn);		
		dItem.setData(item, position, mStatus, mDownloadService);
		dItem.setDownloadListSelectedListener(new listItemSelectedListener());
		dItem.setItemChecked(mIsSelectedItem.get(position));	
		dItem.setProgressPercentage(mDownloadService.getPercentageInfo());
		
		return convertView;
	}
	
	public void setEditModeTurnOn(boolean turn) {
		mEditModeTurnOn = turn;
		count = 0;
		clearSelectedData();
		notifyDataSetChanged();
	}
	
	public void updateDownloadList(){
		// Stops the current polling thread at its next check; a new one starts at the end.
		mUpdateItemList = true;
		if(mDownloadService!=null){
			mItemList.clear();
			mIsSelectedItem.clear();
			// The lists were just cleared, so enqueue numbers positions from 0 again.
			enqueue(mDownloadService.getDownloadFileList());
			clearSelectedData();
		}
		mUpdateItemList = false;
		
		updateProgress();
	}
	
	/**
	 * Does not refresh the view; rows pick up the change on the next refresh.
	 */
	public void setSelectAll(boolean isSelect){
		if(mEditModeTurnOn){
			for (int i=0; i< mItemList.size();i++){
				mIsSelectedItem.put(i, isSelect);
			}//end of for
		}//end of if
	}//end of method setSelectAll
	
	public void setSelectedListener(DownloadListItem.DownloadListSelectedListener listener) {
		mSelectedListener = listener;
	}
	
	public Map<Integer, Boolean> getSelectedItem() {
		return mIsSelectedItem;
	}
	
	/**
	 * Runs on the looper of the thread that built the adapter, not on the polling thread.
	 */
	private Handler notifyDataSetChangedHandler = new Handler() {
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
		}
	};
	
	private void updateProgress() {		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// With 3 unfinished downloads it refreshes every second; once the service reports
				// all complete, it sends one final refresh and ends.
				while(mUpdateItemList == false){
					
					if(mDownloadService!=null && mDownloadService.IsAllListDownloadCompleted()== false 
						&& mItemList != null && mItemList.size() > 0){
						notifyDataSetChangedHandler.sendEmptyMessage(0);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							DebugLog.log(e);
						}
					}else{
						notifyDataSetChangedHandler.sendEmptyMessage(0);
						break;
					}
				}//end of while
			}
		}).start();
	}//end of updateProgress

	
	private void enqueue(ArrayList<HashMap<String, Object>> list){
		int itemPosition =0;
		if(list!=null){

			for(HashMap<String, Object> map:list){
				// Null maps are skipped and take no position.
				if(map!=null){
					
					mItemList.add(map);
					mIsSelectedItem.put(itemPosition, false);
					itemPosition++;
				
				}
			}//end of for
			
			
		}//end of if
	}//end of enqueue
	
	private void clearSelectedData(){
		for (int i=0; i<mItemList.size(); i++){
			mIsSelectedItem.put(i, false);
		}//end of for
	}
	
	private Handler ListItemSelectedHandler = new Handler() {
		public void handleMessage(Message msg) {
			 count = 0;
			 if(mEditModeTurnOn==true){
				// Example: 4 rows with all 4 checked turns select-all on; 3 of 4 turns it off.
				for (int i=0; i< mIsSelectedItem.size();i++){
					if (mIsSelectedItem.get(i)==true){
						count++;
					}//end of if
				}//end of for
			    if (count==mIsSelectedItem.size()){
			    	((TransferStatus)mContext).setSelectAll(true);
					((TransferStatus)mContext).setTitleBarLeftBtnImage(R.drawable.navi_ico_select_all_on);
			    	
			    }else{
			    	((TransferStatus)mContext).setSelectAll(false);
					((TransferStatus)mContext).setTitleBarLeftBtnImage(R.drawable.navi_ico_select_all_off);
			    }
			 }
		}
	};
	
	class listItemSelectedListener implements DownloadListItem.DownloadListSelectedListener {

		@Override
		public void notifyItemSelected(DownloadListItem item) {
			// Records the row's own checked state before the outer listener is told.
			mIsSelectedItem.put(item.getPosition(), item.checkItemSelected());
			if (null != mSelectedListener) {
				mSelectedListener.notifyItemSelected(item);
			}//end of if
			
			ListItemSelectedHandler.sendEmptyMessage(0);	
		}		
	}//end of class listItemSelectedListener

}
