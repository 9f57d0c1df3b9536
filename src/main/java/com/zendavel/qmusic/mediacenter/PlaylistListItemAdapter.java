/*
 * Turns a list of string-keyed maps into PlaylistListItem rows for a list view. Each bind copies
 * the adapter-wide edit mode, more-button flag, slave-info flag and the three listeners into the
 * row, so setter changes show only when rows are next bound. Rows come in through the constructors
 * or setViewList, and later pages through addMoreItemData. The listener from getOnScrollListener
 * messages a handler as the user nears the end, so its owner can fetch and append more.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistListItemAdapter extends BaseAdapter{
	
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Backing rows; getList returns this same list, so outside edits change what the adapter
	 * shows.
	 */
	private ArrayList<HashMap<String, Object>> mItemList;
	private PlaylistListItem.ActionNotifyListener mListener;
	private PlaylistListItem.SlaveMenuVisibleListener mSlaveMenuVisibleListener;
	private PlaylistListItem.SelectedListener mSelectedListener;
	private Boolean mEditModeTurnOn = false;
	private Boolean moreBtnVisiable = true;
	private AbsListView.OnScrollListener mListViewOnScrollListener;
	private Handler mLoadMoreDataHandler = null;
	private boolean mAddMoreData = false;
	/**
	 * Row count just before the last append, reported by getCount only while mAddMoreData is true.
	 */
	private int mBeforeaddMoreDataItemListSize = 0;
	private boolean mPlaylistSlaveInfoShow = false;
	private MusicStationAPI mMusicStationAPI = null;
	
	/**
	 * Starts empty with its own scroll listener and a MusicStationAPI that getView consults on
	 * every bind.
	 */
	public PlaylistListItemAdapter(Context context) {
		mItemList = new ArrayList<HashMap<String, Object>>();
		mListViewOnScrollListener = new ListViewOnScrollListener();
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMusicStationAPI = new MusicStationAPI(context);
	}
	
	/**
	 * A null list leaves the adapter empty.
	 */
	public PlaylistListItemAdapter(Context context, ArrayList<HashMap<String, Object>> itemList) {
		this(context);
		if (itemList != null) {
			setViewList(itemList);
		}
	}

    /**
     * Listeners may be null; each is handed to every row as given.
     */
    public PlaylistListItemAdapter(Context context, ArrayList<HashMap<String, Object>> itemList,
                                   PlaylistListItem.ActionNotifyListener listener,
                                   PlaylistListItem.SlaveMenuVisibleListener slaveMenuVisibleListener,
                                   PlaylistListItem.SelectedListener selectedListener)
    {
        this(context, itemList);
        mListener = listener;
        mSlaveMenuVisibleListener = slaveMenuVisibleListener;
        mSelectedListener = selectedListener;
    }

	/**
	 * Appends rather than replaces and skips null entries, so [a, null, b] adds two rows; itemList
	 * itself must not be null.
	 */
	public void setViewList(ArrayList<HashMap<String, Object>> itemList) {
		for (HashMap<String, Object> item : itemList) {
			if (item != null) {
				mItemList.add(item);
			}
		}
	}
	
	public ArrayList<HashMap<String, Object>> getList() {
		return mItemList;
	}
	
	public void setEditModeTurnOn(boolean turnOn) {
		mEditModeTurnOn = turnOn;
	}
	
	public void setMoreBtnVisibility(boolean visiable) {
		moreBtnVisiable = visiable;
	}
	
	public AbsListView.OnScrollListener getOnScrollListener() {
		return mListViewOnScrollListener;
	}
	
	@Override
	public int getCount() {
		// While an append is running the count stays at the old size: 20 rows plus a page of 10
		// reports 20 during the append and 30 after.
		if (mAddMoreData) {
			return mBeforeaddMoreDataItemListSize;
		}else {
			return mItemList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled convertView is cast to PlaylistListItem and every setter is applied again,
	 * because the view may still hold an earlier row's state.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = mItemList.get(position);
		PlaylistListItem listItem;
	    if (convertView == null) {
	    	listItem = (PlaylistListItem)mInflater.inflate(R.layout.widget_listitem_playlist, null, false);
	    } else {
	    	listItem = (PlaylistListItem)convertView;
	    }
	    
	    listItem.setEditMode(mEditModeTurnOn);
	    listItem.setData(data);
	    listItem.setActionNotifyListener(mListener);
	    listItem.setSlaveMenuVisibleListener(mSlaveMenuVisibleListener);
        listItem.setSelectedListener(mSelectedListener);
	    // In edit mode the more button is left as setEditMode set it.
	    if (!mEditModeTurnOn) {
	    	listItem.setMoreButtonVisibility(moreBtnVisiable);
	    }
	    listItem.setSlaveInfoVisibility(mPlaylistSlaveInfoShow);
	    
	    if (mMusicStationAPI != null) {
	    	// When the check returns 1 the edit button is shown and the share button is left
	    	// alone; otherwise sharing is enabled only if canPublicPlaylistManager is true.
	    	if (CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1) {
		    	listItem.setEditImageBtnVisiblity(true);
		    }else {
				if (!mMusicStationAPI.canPublicPlaylistManager()) {
		    		listItem.setSharePlaylistBtnEnable(false);
			    }else {
			    	listItem.setSharePlaylistBtnEnable(true);
			    }
		    }
	    }
	    
	    return listItem;
	}
	
	/**
	 * A null page is ignored; afterwards getCount reports the full new total.
	 */
	public void addMoreItemData(final ArrayList<HashMap<String, Object>> itemList){
		if (mItemList != null) {
			if (itemList != null) {
				mAddMoreData = true;
				mBeforeaddMoreDataItemListSize = mItemList.size();
				mItemList.addAll(itemList);
				mAddMoreData = false;
			}
		}
	}
	
	public void setLoadMoreDataListener(Handler handler) {
		mLoadMoreDataHandler = handler;
	}
	
	public void setSlaveInfoVisibility(boolean show) {
		mPlaylistSlaveInfoShow = show;
	}
	
	class ListViewOnScrollListener implements AbsListView.OnScrollListener {
		private int prevoiusViewFirstPosition = 0;
        private int lastViewFirstPosition  = 0;
        private int visibleItemCount  = 0;
        private int firstVisibleItem  = 0;
	
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        Log.i("onScroll: ", "visibleItemCount: " + visibleItemCount + ", firstVisibleItem: " + firstVisibleItem);
	        
	        this.firstVisibleItem = firstVisibleItem;
	        this.visibleItemCount = visibleItemCount;
	        
			// Fires near the end of the list. With totalItemCount 20, firstVisibleItem 10 and
			// visibleItemCount 8, 18 > 17 sends message 3. It fires again on each onScroll call
			// while this holds, and an empty list (0 > -3) always fires.
			if (firstVisibleItem + visibleItemCount > totalItemCount - 3) {
				if (mLoadMoreDataHandler != null) {
					mLoadMoreDataHandler.sendEmptyMessage(3);
				}
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
	        case SCROLL_STATE_IDLE:
	            Log.i("onScrollStateChanged", "SCROLL_STATE_IDLE");
	            break;
	        case SCROLL_STATE_TOUCH_SCROLL:
	            Log.i("onScrollStateChanged", "SCROLL_STATE_TOUCH_SCROLL");
	            prevoiusViewFirstPosition = view.getFirstVisiblePosition();
	            break;
	        case SCROLL_STATE_FLING:
	            Log.i("onScrollStateChanged", "SCROLL_STATE_FLING");
	            break;

	        default:
	            break;
			}
		}
	}
}
