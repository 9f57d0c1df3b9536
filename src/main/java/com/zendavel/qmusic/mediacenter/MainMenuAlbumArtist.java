/*
 * Shows album or artist entries in a ListView and passes row clicks and row actions to the
 * listeners given to update. Each update copies the data, builds a new adapter, keeps the old
 * scroll position, and binds child views on the first call, so update must run before the
 * edit-mode or select-all calls. In edit mode a bottom menu shows how many rows are checked.
 * Paging runs through an internal handler given to the adapter: for what 3 it forwards a copy,
 * with the list type attached, to the outside handler while fewer rows are loaded than the first
 * row's TotalCounts.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenuAlbumArtist extends RelativeLayout implements MainMenuContentInterface{
	private Context mContext = null;
	private ListView mListViewSongs;
	private RelativeLayout mMainMenuEditModeMenu;
	private ArrayList <HashMap<String,Object>>mSongList;
	private ContentListOnClickListener mListener;
	private ItemSlaveMenuBtnActionNotifyListener mActionNotifyListener;
	private Boolean mEditModeTurnOn = false;
	private AlbumArtistListItemAdapter mAdapter; 
	/**
	 * Checked-row count shown in the edit-mode menu. Any edit-mode change resets it to zero, and
	 * row clicks raise or lower it.
	 */
	private int mIsSelectedFileCount = 0;
	private TextView mTextViewFileSelectedCount;
	private TextView mEmptyText = null;
	/**
	 * Loading footer, inflated once in init and reused across updates.
	 */
	private View mloadingView = null;
	/**
	 * Outside handler that gets forwarded load-more requests. It stays null until
	 * setLoadMoreDataListener is called.
	 */
	private Handler mLoadMoreSongHandler = null;
	/**
	 * Taken from the listener in update and sent as arg1 of each forwarded load-more request.
	 */
	private int mListType = 2;
    
	/**
	 * No constructor binds child views. That happens lazily in init, which runs from the first
	 * update.
	 */
	public MainMenuAlbumArtist(Context context) {
		super(context);
	}
	
	public MainMenuAlbumArtist(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MainMenuAlbumArtist(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Needs mContext set and the layout's children already present. update sets mContext just
	 * before calling this.
	 */
	private void init()
	{
		mListViewSongs= (ListView) findViewById(R.id.listView_mainmenu_commonlist);
		
		mMainMenuEditModeMenu = (RelativeLayout) findViewById(R.id.include_editmode_bottommenu);
		mTextViewFileSelectedCount = (TextView)mMainMenuEditModeMenu.findViewById(R.id.textView_fileNum);
		mMainMenuEditModeMenu.setVisibility(RelativeLayout.GONE);
		mEmptyText =  (TextView) findViewById(R.id.textView_Empty);
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mloadingView = mInflater.inflate(R.layout.widget_loading, null);	
	}
	
	
	
	@Override
	public void contentInterfaceFinalize() {
		DebugLog.log("finalize() called");
		if (mAdapter!=null){
			try {
				// Releases the adapter and then resets it. A Throwable from either call is logged,
				// not rethrown.
				mAdapter.finalize();
				mAdapter.reset();
			} catch (Throwable e) {
				DebugLog.log(e);
			}
		}
	}

	@Override
	public void update(Context context,ArrayList<HashMap<String,Object>> contentData,ContentListOnClickListener listener,ItemSlaveMenuBtnActionNotifyListener actionNotifyListener) {
		
		// A null list view marks the first update, which stores the context and binds the views
		// once.
		if (mListViewSongs==null)
		{
			mContext = context;
			init();
		}
		mListener = listener;
		mActionNotifyListener = actionNotifyListener;
		// A fresh copy, so addMoreData can grow it without touching the caller's list. Its size
		// drives the load-more check and the select-all count.
		mSongList = new ArrayList<HashMap<String,Object>>();
		if (contentData != null)
			mSongList.addAll(contentData);
		// listener must not be null, since its list type is read here.
		mListType = listener.getListType();
		
		// Keep the scroll position of the previous adapter
		int lastPosition = 0;
		// The old adapter's last scroll position is read before it is released, then applied to
		// the new adapter through setSelection.
		if (mAdapter!=null){
			lastPosition = mAdapter.getScrollLastPosition();
			try {
				DebugLog.log("mAdapter.finalize() called");
				mAdapter.finalize();
			} catch (Throwable e) {
				DebugLog.log(e);
			}
		}
		mAdapter = new AlbumArtistListItemAdapter(context, contentData, new ItemActionNotifyListener(),new ItemOnClickListener());

		// Removing before adding keeps a single loading footer across repeated updates. The footer
		// is added before setAdapter, the order that older ListView versions require.
		if (mloadingView != null)
			mListViewSongs.removeFooterView(mloadingView);

		mListViewSongs.addFooterView(mloadingView);
		mListViewSongs.setAdapter(mAdapter);
		mListViewSongs.setSelection(lastPosition);
        mListViewSongs.setEmptyView(findViewById(R.id.linearLayout_Empty));
        mListViewSongs.setOnScrollListener(mAdapter.getOnScrollListener());
        
        // The footer starts hidden and becomes visible only when a load-more request is forwarded.
        mloadingView.setVisibility(View.GONE);
        
    	if (contentData!=null && contentData.size()!=0)
    		mEmptyText.setVisibility(View.GONE);
    	else
    		mEmptyText.setVisibility(View.VISIBLE);
	}

	@Override
	public void setEditModeTurnOn(boolean turnOn) {
		mEditModeTurnOn = turnOn;
		Log.e("setEditModeTurnOn",Boolean.toString(turnOn));
		mAdapter.setEditModeTurnOn(turnOn);
		mAdapter.notifyDataSetChanged();
		mIsSelectedFileCount = 0;
		mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
		
		if (turnOn)
			mMainMenuEditModeMenu.setVisibility(RelativeLayout.VISIBLE);
		else
			mMainMenuEditModeMenu.setVisibility(RelativeLayout.GONE);
	}

	@Override
	public void setSelectAll(boolean selectAll) {
		// Ignored outside edit mode. Select all sets the counter to the number of loaded rows (25
		// loaded rows gives 25), not to TotalCounts.
		if (mEditModeTurnOn && mAdapter!=null){
			mAdapter.setSelectAll(selectAll);
			mAdapter.notifyDataSetChanged();
			if (selectAll)
			{
				mIsSelectedFileCount = mSongList.size();
				mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
			}
			else
			{
				mIsSelectedFileCount = 0;
				mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
			}
		}
	}
	
	/**
	 * Passes row actions on unchanged to the listener given to update.
	 */
	class ItemActionNotifyListener implements AlbumArtistListItem.ActionNotifyListener
	{
		@Override
		public void actionExecuted(int command, int position,
				HashMap<String, Object> fileData) {
	
			mActionNotifyListener.actionExecuted(command, position, fileData);
			
		}
		
	}
	
	class ItemOnClickListener implements AlbumArtistListItem.ListItemOnClickListener
	{
		@Override
		public void notifyItemOnClick(AlbumArtistListItem item) {
			// In edit mode the counter rises by one when the row reports itself selected and falls
			// by one otherwise. Outside edit mode the row's data and current bitmap go to the
			// content listener.
			if (mEditModeTurnOn){
				if (item.checkItemSelected())
					mIsSelectedFileCount += 1;
				else
					mIsSelectedFileCount -= 1;
				mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
			}else {
                ContentListOnClickListener.ContentInfo contentInfo = new ContentListOnClickListener.ContentInfo();
                contentInfo.bitmap = item.getImageViewBitmap();
				mListener.actionNotify(item.getData(),contentInfo);
			}
		}
		
	}

	@Override
	public void notifyLoadMoreDataCompleted() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			mloadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void addMoreData(ArrayList<HashMap<String, Object>> content) {
        if(mSongList != null) {
            mSongList.addAll(content);
            mAdapter.addMoreItemData(content);
        }
	}

	@Override
	public void setLoadMoreDataListener(Handler handler) {
		this.mLoadMoreSongHandler = handler;
		if (mAdapter != null)
			mAdapter.setLoadMoreDataListener(loadMoreDataListHandler);
	}
	
	@Override
	public void notifyDataSetChange() {
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	// Requests the next page while fewer items are loaded than the reported total
	private Handler loadMoreDataListHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// TotalCounts is read as a string from the first loaded row and stays "0" when there
			// are no rows. Example: TotalCounts 120 with 50 rows loaded forwards a request and
			// shows the footer, while 120 loaded rows removes the footer.
			case 3:
				String totalCounts = "0";
				int intTotalCounts = 0;
				if(mSongList != null) {
					if (mSongList.size() > 0) {
						HashMap<String, Object> obj = mSongList.get(0);
						totalCounts = (String)obj.get("TotalCounts");
					}
				}
				// An empty TotalCounts counts as zero, so no further page is requested.
				if (totalCounts.equals(""))
					intTotalCounts = 0;
					else
						intTotalCounts = Integer.parseInt(totalCounts);
				
				if (intTotalCounts>mSongList.size() && intTotalCounts!=0){
					// The incoming message is copied into a new one because it is recycled once
					// handleMessage returns and cannot be sent again.
					Message newMsg = Message.obtain();
					newMsg.copyFrom(msg);
					newMsg.arg1 = mListType;
					mloadingView.setVisibility(View.VISIBLE);
					mLoadMoreSongHandler.sendMessage(newMsg);
				}else
				{
					if (mloadingView != null)
						mListViewSongs.removeFooterView(mloadingView);
				}
				
				break;

			default:
				break;
			}
			
		}
	};

}
