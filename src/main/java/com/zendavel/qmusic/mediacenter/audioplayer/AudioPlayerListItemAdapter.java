/*
 * A ListView adapter over a growing list of track maps, which it displays through
 * AudioPlayerListItem rows. Records come in through enqueue, which appends them and gives each one
 * an unselected entry in a selection map keyed by list position. getView binds a row, restores its
 * checkbox state, highlights the track the audio service reports as current, and starts an async
 * thumbnail load. Row callbacks pass through small inner listeners that update the adapter's state
 * before forwarding them to the caller's listeners. A scroll listener tracks the first visible
 * position and can request more data near the end of the list.
 */
package com.zendavel.qmusic.mediacenter.audioplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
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
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AudioPlayerListItemAdapter extends BaseAdapter
{
	/**
	 * Backing list; it is only appended to, so position keys in mIsSelectedItem stay valid.
	 */
	private ArrayList<HashMap<String, Object>> mItemList = new ArrayList<HashMap<String, Object>>();
	private Context mContext;
	private LayoutInflater mInflater;

	private Boolean mEditModeTurnOn = false;
	/**
	 * Checkbox state per list position. getView and checkItemIsSelected unbox these values, so
	 * every position needs an entry; enqueue and clearData create them.
	 */
	private Map<Integer, Boolean> mIsSelectedItem = new HashMap<Integer, Boolean>();

	/**
	 * The service is fetched once at construction; if it is null then, getView never sets a row
	 * background.
	 */
	private AudioPlayerService mAudioPlayerService = CommonResource.getAudioService();
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private AbsListView.OnScrollListener mListViewOnScrollListener = new ListViewOnScrollListener();
	/**
	 * Maps each thumbnail path to the last position whose row requested it.
	 */
	private volatile HashMap<String, Integer> mTaskMap = new HashMap<String, Integer>();
	private Handler mLoadMoreDataHandler = null;
	
	private AudioPlayerListItem.ActionNotifyListener mListener;
	private AudioPlayerListItem.SlaveMenuVisibleListener mSlaveMenuVisibleListener;
	private AudioPlayerListItem.SelectedListener mSelectedListener;
	
	private int mFirstViewPosition = 0;
	
	private MusicStationAPI mMusicStationAPI = null;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();	 
			
	public AudioPlayerListItemAdapter(Context context)
	{
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMusicStationAPI = new MusicStationAPI(mContext);
		mImageLoader = CommonResource.getImageLoaderInstance(mContext);
	}
	
	/**
	 * Builds an adapter with no listeners and then appends the given records.
	 */
	public AudioPlayerListItemAdapter(Context context, ArrayList<HashMap<String, Object>> itemList)
	{
		this(context);
		enqueue(itemList);
	}

	public AudioPlayerListItemAdapter(Context context, 
			ArrayList<HashMap<String, Object>> data,
			AudioPlayerListItem.ActionNotifyListener listener,
			AudioPlayerListItem.SlaveMenuVisibleListener slaveMenuVisibleListener,
			AudioPlayerListItem.SelectedListener selectedListener)
	{
		this(context, data);
		mListener = listener;
		mSlaveMenuVisibleListener = slaveMenuVisibleListener;
		mSelectedListener = selectedListener;
	}
	
	@Override
	public void finalize() throws Throwable 
	{
		super.finalize();
	}
	
	/**
	 * Appends rather than replaces: 10 existing records plus setViewList of 5 gives 15.
	 */
	public void setViewList(ArrayList<HashMap<String, Object>> itemList)
	{
		enqueue(itemList);
	}
	
	public ArrayList<HashMap<String, Object>> getList()
	{
		return mItemList;
	}
	
	/**
	 * Switching edit mode either way resets every selection to false.
	 */
	public void setEditModeTurnOn(boolean turnOn)
	{
		mEditModeTurnOn = turnOn;
        clearData();
	}
	
	/**
	 * Has no effect outside edit mode, so callers must turn edit mode on first.
	 */
	public void setSelectAll(boolean selectAll)
	{
		if(mEditModeTurnOn)
		{
			for(int i =0; i<mItemList.size(); i++)
			{
				mIsSelectedItem.put(i, selectAll);
			}
		}
		else
			return;
	}
	
	public boolean checkItemIsSelected(int position)
	{
		return mIsSelectedItem.get(position);
	}
	
    /**
     * Overwrites only the keys 0 to size-1, which are all the keys enqueue ever creates.
     */
    private void clearData() 
    {
        for (int i = 0; i < mItemList.size(); i++) 
        {
            mIsSelectedItem.put(i, false);
        }
     } 
	
	public int getCount()
	{
		return mItemList.size();
	}

	public Object getItem(int position)
	{
		return mItemList.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Reused rows have their sub-menu closed, because it may have been left open for another
	 * track. Edit mode is applied before setData, which reads it to choose the layout. The row is
	 * highlighted when its position equals the service's current audio index.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		HashMap<String, Object> data = mItemList.get(position);
		AudioPlayerListItem listItem = null;
		if(convertView==null)
		{ 
				listItem = (AudioPlayerListItem) mInflater.inflate(R.layout.widget_listitem_audioplayer, null, false);
		}
		else
		{ 
			listItem = (AudioPlayerListItem) convertView;
			
			listItem.setSlaveMenuVisibility(false);
			
		}
		listItem.setEditMode(mEditModeTurnOn);
		listItem.setData(data, position);
		// New forwarding listeners are made on each bind; they hold no per-row state, because the
		// row passes itself or its position back.
		listItem.setActionNotifyListener(new ListItemActionNotifyListener());
		listItem.setSlaveMenuVisibleListener(new ListItemSlaveMenuVisibleListener());
		
		listItem.setSelectedListener(new ListItemSelectedListener());
		
		listItem.setItemChecked(mIsSelectedItem.get(position));
		
		if(mAudioPlayerService != null)
		{
			if(position == mAudioPlayerService.getCurrentAudioIndex())
			{
				listItem.setBackgroundResource(R.drawable.table_white_pressed);
			}
			else
			{
				listItem.setBackgroundResource(R.drawable.bg_listview_listitem);
			}
		}

		
		// A thumbnail is loaded only for a non-empty ImagePath; otherwise the placeholder set in
		// setData stays.
		if(data.get(AudioInfo.IMAGE_PATH)!=null && !((String)data.get(AudioInfo.IMAGE_PATH)).equals(""))
		{
			mTaskMap.put((String)data.get(AudioInfo.IMAGE_PATH), position);
			String imagePathUri = mMusicStationAPI.getImagePathUri((String) data.get(AudioInfo.IMAGE_PATH), false);
			mImageLoader.displayImage(imagePathUri,
					listItem.getImageViewThumbnail(), mImageOptions);
		}
		return listItem;
	}
	
	class ListItemSelectedListener implements AudioPlayerListItem.SelectedListener
	{
		@Override
		public void notifyItemSelected(AudioPlayerListItem item)
		{
			// Reads the checkbox after the row has toggled it, stores that in the selection map so
			// recycling restores it, and then forwards. The caller's SelectedListener must be
			// non-null.
			mIsSelectedItem.put(item.getPosition(), item.checkItemSelected());
			mSelectedListener.notifyItemSelected(item);
		}
	}
	
	class ListItemSlaveMenuVisibleListener implements AudioPlayerListItem.SlaveMenuVisibleListener
	{
		@Override
		public void notifySlaveMenuVisible(AudioPlayerListItem item)
		{
			// Forwards without a null check, so a SlaveMenuVisibleListener is required once a
			// row's menu can be opened.
			mSlaveMenuVisibleListener.notifySlaveMenuVisible(item);
		}
	}

	class ListItemActionNotifyListener implements AudioPlayerListItem.ActionNotifyListener
	{
		@Override
		public void actionExecuted(int commandId, int position, HashMap<String, Object> fileData)
		{
			// Keep the local favorite flag in sync: 8 removes, 3 adds
			if(commandId == 8)
				mItemList.get(position).put(AudioInfo.FAVORITE, "0");
			else if(commandId == 3)
				mItemList.get(position).put(AudioInfo.FAVORITE, "1");
			// The caller's listener is optional here, unlike the other two forwarders.
			if(mListener != null)
				mListener.actionExecuted(commandId, position, fileData);
		}
	}
	
	class ListViewOnScrollListener implements AbsListView.OnScrollListener
	{
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;
		private int visibleItemCount = 15;
		private int firstVisibleItem = 0;
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			DebugLog.log("visibleItemCount: "+visibleItemCount+", firstVisibleItem: "+firstVisibleItem);
			// For example, first 10, visible 8 and total 20 gives 18 > 17, so message 3 is sent.
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			mFirstViewPosition = firstVisibleItem;
			// Ask for more data when the end of the list is near
			if((firstVisibleItem+visibleItemCount) > (totalItemCount-3) && mLoadMoreDataHandler != null)
				mLoadMoreDataHandler.sendEmptyMessage(3);
		}
		
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// The latest scroll state is stored on the adapter.
			AudioPlayerListItemAdapter.this.mScrollState = scrollState;
			
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) 
			{
				Log.i("onScrollStateChanged", "SCROLL_STATE_IDLE");
				System.gc();
				// A TOUCH_SCROLL start saves the first position and IDLE compares against it; a
				// positive difference is logged as scrolling up.
				lastViewFirstPosition = view.getFirstVisiblePosition();
				DebugLog.log("Scroll up: " + ((lastViewFirstPosition-prevoiusViewFirstPosition)>0));
			} 
			else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) 
			{
				DebugLog.log("onScrollStateChangedSCROLL_STATE_TOUCH_SCROLL");
				prevoiusViewFirstPosition = view.getFirstVisiblePosition();
			} 
			else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) 
			{
				DebugLog.log("onScrollStateChangedSCROLL_STATE_FLING");
			}
		}
	}
	
	/**
	 * The caller must register this on its ListView so that getFirstVisibleItemPosition and the
	 * load-more request are kept up to date.
	 */
	public AbsListView.OnScrollListener getOnScrollListener()
	{
		return mListViewOnScrollListener;
	}

	public int getFirstVisibleItemPosition()
	{
		return mFirstViewPosition;
	}

	/**
	 * Null records are skipped, and selection keys continue from the current size. For example,
	 * with size 4 and input [a, null, b], a gets key 4 and b gets key 5.
	 */
	private void enqueue(ArrayList<HashMap<String, Object>> itemList) 
	{
		int n = mItemList.size();
		if(itemList == null)
			return; 
		for(HashMap<String, Object> item: itemList)
		{
			if(item != null)
			{
				mItemList.add(item);
				mIsSelectedItem.put(n, false);
				n++;
			}
		}
	}
}
