/*
 * Backs a list view with a list of song and folder entries held as string-keyed maps, producing a
 * SongListItem for each row and loading thumbnails through Universal Image Loader. Alongside the
 * entries it keeps per-position state that the rows cannot keep because their views are recycled:
 * selection flags in mIsSelectedItem and the single position whose slave menu is open. Each row's
 * callbacks go through inner listeners that update that state before forwarding to the listeners
 * given to the constructor. Its scroll listener asks for more data through a Handler as the end of
 * the list nears, and the caller appends the results with addMoreItemData.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SongListItemAdapter extends BaseAdapter  
{
	private ArrayList<HashMap<String, Object>> mItemList = new ArrayList<HashMap<String, Object>>();
	private Context mContext;
	private LayoutInflater mInflater;
	private Boolean 	mEditModeTurnOn 				= false;
	/**
	 * Selection flag per list index. Every append writes false for each new index, so getView and
	 * checkItemIsSelected find a flag for any index added by enqueue or addMoreItemData.
	 */
	private Map<Integer, Boolean> mIsSelectedItem 		= new HashMap<Integer, Boolean>();
	private int 		mScrollState 					= 0;
	private AbsListView.OnScrollListener mListViewOnScrollListener	= new ListViewOnScrollListener();
	private volatile HashMap<String, Integer> mTaskMap  = new HashMap<String, Integer>();
	private ImageLoader mImageLoader;
	private Handler mLoadMoreDataHandler 				= null;
	private SongListItem.SlaveMenuVisibleListener mSlaveMenuVisibleListener;	
	private SongListItem.SelectedListener mSelectedListener;
	private SongListItem.ActionNotifyListener mListener;
	/**
	 * While true, getCount reports mBeforeaddMoreDataItemListSize instead of the live size;
	 * addMoreItemData sets it only for the duration of its append loop.
	 */
	private boolean mAddMoreData 						= false;
	private int mBeforeaddMoreDataItemListSize 			= 0;
	/**
	 * Position whose slave menu is open, or -1 for none. getView opens the menu only on the row at
	 * this position, so a recycled view never carries an open menu to another row.
	 */
	private int mCurrentSlaveMenuVisiablePosition 		= -1;
	private int mFirstViewPosition						= 0;
	private MusicStationAPI mMusicStationAPI 			= null;
	/**
	 * Decodes thumbnails as RGB_565, two bytes per pixel, and caches them in memory and on disc.
	 */
	private DisplayImageOptions mImageOptions			= new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig( Bitmap.Config.RGB_565 ).build();
	
	public SongListItemAdapter(Context context){	
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMusicStationAPI = new MusicStationAPI(mContext);
		mImageLoader = CommonResource.getImageLoaderInstance(mContext);
	}
	
	public SongListItemAdapter(Context context,
			ArrayList<HashMap<String, Object>> initList){
		this(context);
		enqueue(initList);		
	}
	
	public SongListItemAdapter(Context context,
			ArrayList<HashMap<String, Object>> initList,
			SongListItem.ActionNotifyListener listener,
			SongListItem.SlaveMenuVisibleListener slaveMenuVisibleListener,
			SongListItem.SelectedListener listItemSelectedListener
			){
		this(context,initList);
		mListener = listener;
		mSlaveMenuVisibleListener = slaveMenuVisibleListener;
		mSelectedListener = listItemSelectedListener;
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}
	
	public void setViewList(ArrayList<HashMap<String, Object>> newList){
		enqueue(newList);
	}
	
	public ArrayList<HashMap<String, Object>> getList(){		
		return mItemList;
	}

 	/**
 	 * Entering edit mode closes any open slave menu; switching either way resets every selection
 	 * flag to false.
 	 */
 	public void setEditModeTurnOn(boolean turnOn){		
    	mEditModeTurnOn = turnOn;
    	if(turnOn)
    		mCurrentSlaveMenuVisiablePosition = -1;
    	clearData();
	}	
    
    /**
     * Acts only in edit mode and skips folders, so folder flags keep whatever value they had.
     */
    public void setSelectAll(boolean selectAll){
    	if(mEditModeTurnOn){
	    	for(int i=0;i<mItemList.size();i++){
	    		if(!((String)mItemList.get(i).get("FileType")).equalsIgnoreCase("folder"))
	    			mIsSelectedItem.put(i, selectAll);
	    	}
    	}
	}
    
    public boolean checkItemIsSelected(int position){
    	// Throws NullPointerException for a position with no flag, because the Boolean is unboxed.
    	return mIsSelectedItem.get(position);
    }
    
    private void clearData(){	
    	for(int i=0;i<mItemList.size();i++){
    		mIsSelectedItem.put(i, false);
    	}
	}	
	
    @Override
    public int getCount() {
    	return mAddMoreData ? mBeforeaddMoreDataItemListSize : mItemList.size();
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
    	// Edit mode is applied before setData because setData reads it to choose the layout. Fresh
    	// listeners are attached every time, since a recycled view may have served another row.
    	final HashMap<String, Object> data = mItemList.get(position);
    	SongListItem listItem;
    	if (convertView == null) {
    		listItem = (SongListItem)mInflater.inflate(R.layout.widget_listitem_songs, null,false);    		
        } else {
        	listItem = (SongListItem)convertView;        	
        }
        
        if(mCurrentSlaveMenuVisiablePosition ==  position)
        	listItem.setSlaveMenuVisibility(true);
        else
        	listItem.setSlaveMenuVisibility(false);
        
        listItem.setEditMode(mEditModeTurnOn);        
        listItem.setData(data,position);
        listItem.setActionNotifyListener(new ItemActionNotifyListener());
        listItem.setSlaveMenuVisibleListener(new ListItemSlaveMenuVisibleListener());
        listItem.setSelectedListener(new ListItemSelectedListener());
        // The check box is driven from mIsSelectedItem, not from whatever state the recycled view
        // had.
        listItem.setItemChecked(mIsSelectedItem.get(position));
        
    	// Only non-folder entries with a non-empty ImagePath get a remote thumbnail; other rows
    	// keep the resource that setData set, which also replaces any image a recycled view still
    	// showed.
    	if(((String)data.get("ImagePath")) != null && !((String)data.get("ImagePath")).equals("")){
    		mTaskMap.put((String)data.get("ImagePath"), position);	
			if(!((String)data.get("FileType")).equalsIgnoreCase("folder"))
			{
				String imagePathUri = mMusicStationAPI.getImagePathUri((String)data.get("ImagePath"),false);
				mImageLoader.displayImage(imagePathUri, listItem.getImageViewThumbnail(), mImageOptions);
			}		
    	}
    	return listItem;
    }
    
    public AbsListView.OnScrollListener getOnScrollListener(){
    	return mListViewOnScrollListener;
    }
    
    /**
     * Returns at once if either list is null. Otherwise it appends the non-null entries and gives
     * each one a false flag at the next index. For example, with 10 entries and a new list of 3
     * whose middle item is null, entries land at 10 and 11 and flags 10 and 11 are added.
     */
    public void addMoreItemData(ArrayList<HashMap<String, Object>> addMoreItemList){
    	if(mItemList == null || addMoreItemList==null)
    		return;		
    	mAddMoreData = true;
    	mBeforeaddMoreDataItemListSize = mItemList.size();
		int i = mItemList.size();
		for(HashMap<String, Object> item:addMoreItemList){
			if(item != null){
				mItemList.add(item);
				mIsSelectedItem.put(i, false);
				i++;
			}
		}		
    	mAddMoreData = false;
    }
    
    public void setLoadMoreDataListener(Handler loadMoreDataHandler){
    	mLoadMoreDataHandler = loadMoreDataHandler;
    }
    
    public int getFirstVisibleItemPosition(){
    	return mFirstViewPosition;
    }
    
    class ListViewOnScrollListener implements AbsListView.OnScrollListener{
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;
		private int visibleItemCount = 15;
		private int firstVisibleItem = 0;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			DebugLog.log("visibleItemCount: "+ visibleItemCount + ", firstVisibleItem: " + firstVisibleItem);
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			mFirstViewPosition = firstVisibleItem;
			// ask for more data when the end of the list comes near
			if(totalItemCount>=8 && ((firstVisibleItem+visibleItemCount) > totalItemCount-8) && mLoadMoreDataHandler != null)
				mLoadMoreDataHandler.sendEmptyMessage(3);			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				{
					DebugLog.log("onScrollStateChangedSCROLL_STATE_IDLE");
					System.gc();
					// Compares the first visible position at the end of a scroll with the one
					// saved when touch scrolling began; a larger value means the list moved toward
					// later items. The result is only logged.
					lastViewFirstPosition = view.getFirstVisiblePosition();
					
					if( (lastViewFirstPosition-prevoiusViewFirstPosition) > 0)
						DebugLog.log("Scroll up: true");
					else
						DebugLog.log("Scroll up: false");
					
					break;
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				{
					DebugLog.log("onScrollStateChangedSCROLL_STATE_TOUCH_SCROLL");
					prevoiusViewFirstPosition = view.getFirstVisiblePosition();
					break;
				}
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				{
					DebugLog.log("onScrollStateChangedSCROLL_STATE_FLING");
					break;
				}
				default:
					break;
			}			
		}
    }
    
    /**
     * Shared by the constructor and setViewList. It appends rather than replaces, skips nulls, and
     * continues the selection indexes from the current size; with 3 entries, a new list of 2 adds
     * flags 3 and 4.
     */
    private void enqueue(ArrayList<HashMap<String, Object>> newList){
		if(newList != null){
			int i = mItemList.size();
			for(HashMap<String, Object> item:newList){
				if(item != null){
					mItemList.add(item);
					mIsSelectedItem.put(i, false);
					i++;
					DebugLog.log("i: " + i);
				}
			}
		}
	}
    
    class ItemActionNotifyListener implements SongListItem.ActionNotifyListener{
		@Override
		public void actionExecuted(int actionCommandID, int position,
				HashMap<String, Object> data) {
			// Any action clears the open menu position, so the menu is closed the next time
			// getView draws that row.
			mCurrentSlaveMenuVisiablePosition = -1;
			if(data != null){
				switch (actionCommandID) {
				case SongListItem.ActionNotifyListener.MY_FAVORITE:
				{
					boolean isMyFavorite;
					// MY_FAVORITE flips the stored entry in mItemList, not the received copy: "1"
					// becomes "0", and anything else, a missing value included, becomes "1". The
					// copy passed on to mListener still holds the old value.
					if(((String)data.get("favorite")) != null && ((String)data.get("favorite")).equals("1")){
						isMyFavorite = true;
					}else{
						isMyFavorite = false;
					}
					
					if(isMyFavorite)
						((HashMap<String,Object>)mItemList.get(position)).put("favorite", "0");
					else
						((HashMap<String,Object>)mItemList.get(position)).put("favorite", "1");
					break;
				}
	
				default:
					break;
				}				
			}
			
			if(mListener!= null)
				mListener.actionExecuted(actionCommandID, position, data);
		}    	
    }
    
    class ListItemSlaveMenuVisibleListener implements SongListItem.SlaveMenuVisibleListener{
		@Override
		public void notifySlaveMenuVisible(SongListItem listItem) {
			int listItemPosition = listItem.getPosition();
			// The row has already toggled its menu, so its visibility tells whether to record this
			// position or clear it. Only one position is tracked, so opening another row's menu
			// moves the marker there. mSlaveMenuVisibleListener must have been given to the
			// constructor.
			if(listItem.getSlaveMenuVisibleStatus() == View.VISIBLE)
				mCurrentSlaveMenuVisiablePosition = listItemPosition;
			else
				mCurrentSlaveMenuVisiablePosition = -1;
			mSlaveMenuVisibleListener.notifySlaveMenuVisible(listItem);
		}
    	
    }
    
    class ListItemSelectedListener implements SongListItem.SelectedListener{
		@Override
		public void notifyItemSelected(SongListItem view) {
			mCurrentSlaveMenuVisiablePosition = -1;
			// Stores the row's current check state under its position, then forwards it;
			// mSelectedListener must have been given to the constructor.
			mIsSelectedItem.put(view.getPosition(), view.checkItemSelected());
			mSelectedListener.notifyItemSelected(view);
		}    	
    }
}
