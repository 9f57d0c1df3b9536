/*
 * Shows playlists in a ListView and passes row selections and row actions to the listeners given
 * to update. Each update builds a new adapter from a copy of the data, binds child views on the
 * first call, and applies the stored more-button, slave-info and permission-text settings, so
 * setters called afterwards take effect only on the next update. Opening one row's slave menu
 * closes it on the other visible rows. Load-more messages with what 3 go through an internal
 * handler that forwards a copy to the outside handler while fewer rows are loaded than the first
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

import com.zendavel.qmusic.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenuPlaylist extends RelativeLayout implements MainMenuContentInterface { 
	private Context mContext = null;
	private ListView mListViewSongs;
	private ArrayList <HashMap<String,Object>>mSongList;
	private ContentListOnClickListener mListener;
	private ItemSlaveMenuBtnActionNotifyListener mActionNotifyListener;

	private Boolean mEditModeTurnOn = false;
    /**
     * Stored more-button setting, applied to the new adapter in update only while edit mode is
     * off.
     */
    private Boolean moreBtnVisibility = true;
	private PlaylistListItemAdapter mAdapter; 
	private TextView mEmptyText = null;
	private TextView mPermissionText = null;
	private View mloadingView = null;
	private Handler mLoadMoreDataHandler = null;
	private int mListType = 8;
    
    /**
     * Both flags are read only in update, so changes show on the next update.
     */
    private boolean mPlaylistslaveInfoShow = false;
    private boolean mPublicPlaylistPermissionTextViewEnable = false;
	
	public MainMenuPlaylist(Context context) {
		super(context);
	}
	
	public MainMenuPlaylist(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MainMenuPlaylist(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Needs mContext set, which update does first. The loading footer is inflated once here and
	 * reused.
	 */
	private void init()
	{
		mListViewSongs= (ListView) findViewById(R.id.listView_mainmenu_commonlist);
		
		mEmptyText =  (TextView) findViewById(R.id.textView_Empty);
		mPermissionText = (TextView) findViewById(R.id.textView_Permission);
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mloadingView = mInflater.inflate(R.layout.widget_loading, null);	
	}
	
	
	
	/**
	 * Has no work here, since each update simply replaces the adapter.
	 */
	@Override
	public void contentInterfaceFinalize() {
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
		// A local copy, grown by addMoreData and compared with TotalCounts when deciding on
		// another page.
		mSongList = new ArrayList<HashMap<String,Object>>();
		if (contentData != null)
			mSongList.addAll(contentData);
		mListType = listener.getListType();
		    
		// No scroll position is carried over from the previous adapter.
		mAdapter = new PlaylistListItemAdapter(context, contentData, new ItemActionNotifyListener(), new ItemSlaveMenuVisibleListener(), new ItemSelectedListener());
		// Removing before adding keeps one loading footer across updates, and it is added before
		// setAdapter.
		if (mloadingView != null)
			mListViewSongs.removeFooterView(mloadingView);

		mListViewSongs.addFooterView(mloadingView);
		mListViewSongs.setAdapter(mAdapter);
        mListViewSongs.setEmptyView(findViewById(R.id.linearLayout_Empty));
        mListViewSongs.setOnScrollListener(mAdapter.getOnScrollListener());
        mloadingView.setVisibility(View.GONE);
        
        // While edit mode is on, the stored more-button setting is not applied to the new adapter.
        if (!mEditModeTurnOn) {
        	mAdapter.setMoreBtnVisibility(moreBtnVisibility);
        }
        
    	// With rows present both texts are hidden. With no rows, the permission text replaces the
    	// empty text when it has been enabled.
    	if (contentData!=null && contentData.size()!=0){
    		mEmptyText.setVisibility(View.GONE);
    		mPermissionText.setVisibility(View.GONE);
    	}else{
    		if (mPublicPlaylistPermissionTextViewEnable){
    			mPermissionText.setVisibility(View.VISIBLE);
        		mEmptyText.setVisibility(View.GONE);
    		}
    		else{
    			mEmptyText.setVisibility(View.VISIBLE);
    			mPermissionText.setVisibility(View.GONE);
    		}
    	}

        mAdapter.setSlaveInfoVisibility(mPlaylistslaveInfoShow);
	}


	
	/**
	 * Only stored. It reaches the adapter on the next update, and only outside edit mode.
	 */
	public void setMoreBtnVisibility(boolean visiable) {
        moreBtnVisibility = visiable;
    }
	
	/**
	 * Has no selection counter or bottom menu. mAdapter must already exist, so update has to run
	 * first.
	 */
	@Override
	public void setEditModeTurnOn(boolean turnOn) {
		mEditModeTurnOn = turnOn;
		Log.i("setEditModeTurnOn",Boolean.toString(turnOn));
		mAdapter.setEditModeTurnOn(turnOn);
		mAdapter.notifyDataSetChanged();

	}
	
	/**
	 * Select all has no effect in this view.
	 */
	@Override
	public void setSelectAll(boolean selectAll) {

	}
	
	class ItemActionNotifyListener implements PlaylistListItem.ActionNotifyListener
	{
		@Override
		public void actionExecuted(int command, int position,
				HashMap<String, Object> fileData) {
	
			// Passes row actions on unchanged to the listener given to update.
			mActionNotifyListener.actionExecuted(command, position, fileData);
			
		}
	}
	
	class ItemSlaveMenuVisibleListener implements PlaylistListItem.SlaveMenuVisibleListener
	{

		// Hides the slave menu of every other visible item
		@Override
		public void notifySlaveMenuVisible(PlaylistListItem item) {
			if (mListViewSongs!=null){
				// Only rows currently attached to the list are reached. The item that opened its
				// menu is skipped and keeps it open, and so is the loading footer.
				for (int i=0;i<mListViewSongs.getChildCount();i++)
				{
					if (mListViewSongs.getChildAt(i)!=item && mListViewSongs.getChildAt(i) instanceof PlaylistListItem)
						((PlaylistListItem)mListViewSongs.getChildAt(i)).setSlaveMenuVisibility(false);
				}
			}
		}
		
	}
	
	class ItemSelectedListener implements PlaylistListItem.SelectedListener
	{
		@Override
		public void notifyItemSelected(PlaylistListItem item) {
			
			// Sends the row's data with an empty ContentInfo, so no bitmap goes along.
			mListener.actionNotify(item.getData(),new ContentListOnClickListener.ContentInfo());
			
		}
		
	}

	@Override
	public void notifyLoadMoreDataCompleted() {
		// Refreshes the rows after a page arrives and hides the footer again.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			mloadingView.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void addMoreData(ArrayList<HashMap<String, Object>> content) {
        // Appends to both the local copy and the adapter. Does nothing before the first update.
        if(mSongList != null) {
            mSongList.addAll(content);
            mAdapter.addMoreItemData(content);
        }
	}

	@Override
	public void setLoadMoreDataListener(Handler handler) {
		// The adapter gets the internal handler, and only if an adapter already exists.
		this.mLoadMoreDataHandler = handler;
		if (mAdapter != null)
			mAdapter.setLoadMoreDataListener(loadMoreDataHandler);
	}

    public void setPlaylistSlaveInfoShow(boolean show) {
        mPlaylistslaveInfoShow = show;
    }
    
    public void setPublicPlaylistPermissionTextShow(boolean show) {
        mPublicPlaylistPermissionTextViewEnable = show;
    }
	
	// Requests the next page while fewer items are loaded than the reported total
	private Handler loadMoreDataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Example: TotalCounts 40 with 20 rows loaded forwards a copy with arg1 set to the
			// list type and shows the footer. With 40 rows loaded, or none, the footer is removed.
			case 3:
				String totalCounts = "0";
				int intTotalCounts = 0;
				if(mSongList != null) {
					if(mSongList.size() > 0) {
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
					// The incoming message is recycled after handleMessage returns, so a copy is
					// sent instead.
					Message newMsg = Message.obtain();
					newMsg.copyFrom(msg);
					newMsg.arg1 = mListType;
					mloadingView.setVisibility(View.VISIBLE);
					mLoadMoreDataHandler.sendMessage(newMsg);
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

	@Override
	public void notifyDataSetChange() {
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

}
