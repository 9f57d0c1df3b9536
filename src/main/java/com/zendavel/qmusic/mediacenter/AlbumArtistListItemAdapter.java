/*
 * Feeds a list view with rows, each a string-keyed map, drawn into recycled AlbumArtistListItem
 * views. getView fills each row, cancels any pending thumbnail load on a reused view, then starts
 * a cached image load from the row's ImagePath or shows a fixed drawable for genre rows. The
 * scroll listener from getOnScrollListener records the first visible row and, near the end of the
 * list, posts a message to the handler set through setLoadMoreDataListener; new rows then arrive
 * through addMoreItemData. In edit mode, clicks record selection by position instead of reaching
 * the outer click listener.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class AlbumArtistListItemAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * Rows in display order; the constructors and setViewList drop null rows, and getItem and
	 * getView index this list directly by position.
	 */
	private ArrayList<HashMap<String, Object>> mItemList = new ArrayList<HashMap<String, Object>>();

	private Boolean mEditModeTurnOn = false;
	/**
	 * Selection state keyed by row position, filled by setSelectAll and by row clicks in edit
	 * mode; a key refers to whatever row sits at that index.
	 */
	private Map<Integer, Boolean> mIsSelectedItem = new HashMap<Integer, Boolean>();
	private AlbumArtistListItem.ActionNotifyListener mListener;
	private AlbumArtistListItem.ListItemOnClickListener mListItemOnClickListener;

	private int mScrollState;
	private AbsListView.OnScrollListener mListViewOnScrollListener = new ListViewOnScrollListener();
	/**
	 * Maps each thumbnail path to the last position that asked for it in getView; a path shown in
	 * two rows keeps only the later position.
	 */
	private volatile HashMap<String, Integer> mTaskMap = new HashMap<String, Integer>();
	private ImageLoader mImageLoader;

	private Integer[] mImageIds = { R.drawable.thumbnail_view_song_large, R.drawable.thumbnail_folder, };

	private Handler mLoadMoreDataHandler = null;
	private boolean mAddMoreData = false;
	private int mBeforeaddMoreDataItemListSize = 0;
	private int mLastPosition = 0;
	private MusicStationAPI mMusicStationAPI = null;
	/**
	 * Thumbnail load options: memory and disk caching, an integer downsampling factor on decode,
	 * and RGB_565 bitmaps, which use two bytes per pixel instead of four.
	 */
	private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
								.cacheInMemory(true)
								.cacheOnDisc(true)
								.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.build();

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	public AlbumArtistListItemAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMusicStationAPI = new MusicStationAPI(mContext);
		mImageLoader = CommonResource.getImageLoaderInstance(mContext);
	}

	/**
	 * Copies the given rows into the adapter's own list and skips null entries; a null list leaves
	 * the adapter empty.
	 */
	public AlbumArtistListItemAdapter(Context context, ArrayList<HashMap<String, Object>> listItems) {
		this(context);
		if (null != listItems) {
			for (HashMap<String, Object> list : listItems) {
				if (null != list) {
					mItemList.add(list);
				}				
			}
		}
	}

	public AlbumArtistListItemAdapter(Context context, ArrayList<HashMap<String, Object>> listItems, AlbumArtistListItem.ActionNotifyListener listner, AlbumArtistListItem.ListItemOnClickListener listItemOnClickListener) {
		this(context, listItems);
		mListener = listner;
		mListItemOnClickListener = listItemOnClickListener;
	}

	/**
	 * Appends to the current rows rather than replacing them; null entries are skipped.
	 */
	public void setViewList(ArrayList<HashMap<String, Object>> list) {
		for (HashMap<String, Object> item : list) {
			if (null != item) {
				mItemList.add(item);
			}		
		}
	}

	public ArrayList<HashMap<String, Object>> getList() {
		return mItemList;
	}

	public void setEditModeTurnOn(boolean editMode) {
		mEditModeTurnOn = editMode;
	}

	/**
	 * Gives every current position from 0 to size-1 the same value; outside edit mode the call
	 * does nothing, so edit mode must be turned on first.
	 */
	public void setSelectAll(boolean selectAll) {
		if (false == mEditModeTurnOn) {
			return;
		}
		for (int I = 0; I < mItemList.size(); I++) {
			mIsSelectedItem.put(I, selectAll);
		}
	}

	/**
	 * While addAll runs, mAddMoreData makes getCount keep reporting the old size. For example, 20
	 * rows plus 10 new ones report 20 during the append and 30 once the flag clears.
	 */
	public void addMoreItemData(ArrayList<HashMap<String, Object>> list) {
		if (mItemList == null || list == null) {
			return;
		}
		mAddMoreData = true;
		mBeforeaddMoreDataItemListSize = mItemList.size();

		mItemList.addAll(list);

		mAddMoreData = false;
	}

	public void setLoadMoreDataListener(Handler loadMoreDataHandler) {
		mLoadMoreDataHandler = loadMoreDataHandler;
	}

	public AbsListView.OnScrollListener getOnScrollListener() {
		return mListViewOnScrollListener;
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

	@SuppressWarnings("static-access")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AlbumArtistListItem listItem;
		HashMap<String, Object> dataEveryRow = mItemList.get(position);
		if (null == convertView) {
			listItem = (AlbumArtistListItem) mInflater.inflate(R.layout.widget_listitem_albumartist, null, false);
		}
		else {
			listItem = (AlbumArtistListItem) convertView;			
		}

		// setting each elements in listItem
		listItem.setEditMode(mEditModeTurnOn);
		listItem.setData(dataEveryRow, position);
		listItem.setActionNotifyListener(mListener);
		listItem.setListItemOnClickListener(new AlbumArtistListItemOnClickListener());

		// Drops a load still pending for the row this view showed before.
		mImageLoader.cancelDisplayTask(listItem.getImageViewThumbnail());
		// Rows with a null or empty ImagePath skip both the task map and any thumbnail update.
		if (dataEveryRow.get("ImagePath") != null && !dataEveryRow.get("ImagePath").equals("")) {
			mTaskMap.put((String)dataEveryRow.get("ImagePath"), position);
			
			if (!((String)dataEveryRow.get("FileType")).equalsIgnoreCase("genre")) {
				// Non-genre rows turn the path into a download URI through the station API and
				// load it asynchronously into the thumbnail with the shared options.
				String dowloadImagePath = mMusicStationAPI.getImagePathUri((String)dataEveryRow.get("ImagePath"), false);
				mImageLoader.displayImage(dowloadImagePath, 
										  listItem.getImageViewThumbnail(), 
										  mImageOptions);
			}
			else if (((String)dataEveryRow.get("FileType")).equalsIgnoreCase("genre")) {
				// Genre rows decode the folder drawable synchronously on each bind instead of
				// loading an image from the server.
				listItem.setImageViewBitmap(BitmapFactory.decodeResource(this.mContext.getResources(), this.mImageIds[1]));
			}
		}
		return listItem;
	}

	class ListViewOnScrollListener implements AbsListView.OnScrollListener {
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;
		private int visibleItemCount = 15;
		private int firstVisibleItem = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			DebugLog.log("onScroll: visibleItemCount: " + visibleItemCount + ", firstVisibleItem: " + firstVisibleItem);
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;

			mLastPosition = firstVisibleItem;

			// near the end of the list: ask for more data
			if (firstVisibleItem + visibleItemCount > totalItemCount - 3) {
				if (mLoadMoreDataHandler != null) {
					mLoadMoreDataHandler.sendEmptyMessage(3);
				}
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			// Touch start saves the first visible position and idle saves it again, so the logged
			// comparison shows whether the list moved toward higher positions.
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					DebugLog.log("onScrollStateChangedSCROLL_STATE_IDLE");
					lastViewFirstPosition = view.getFirstVisiblePosition();
					DebugLog.log("Scroll up: " + (lastViewFirstPosition - prevoiusViewFirstPosition > 0));
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					DebugLog.log("onScrollStateChangedSCROLL_STATE_TOUCH_SCROLL");
					prevoiusViewFirstPosition = view.getFirstVisiblePosition();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					DebugLog.log("onScrollStateChangedSCROLL_STATE_FLING");
					break;
			}
		}

	}

	/**
	 * Holds the first visible position from the latest onScroll call; reset sets it back to 0.
	 */
	public int getScrollLastPosition() {
		return mLastPosition;
	}

	public void reset() {
		mLastPosition = 0;
	}

	class AlbumArtistListItemOnClickListener implements AlbumArtistListItem.ListItemOnClickListener {

		@Override
		public void notifyItemOnClick(AlbumArtistListItem item) {
			// In edit mode a click only records the row's selection state; otherwise it goes to
			// the outer listener if one is set.
			if (mEditModeTurnOn) {
				mIsSelectedItem.put(item.getPosition(), item.checkItemSelected());  
			}
			else if (mListItemOnClickListener != null) {
				mListItemOnClickListener.notifyItemOnClick(item);
			}

		}
	}
}
