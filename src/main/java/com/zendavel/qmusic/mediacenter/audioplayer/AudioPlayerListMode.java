/*
 * Shows a song list in a ListView with two bottom bars: a list-mode bar and an edit-mode bar whose
 * buttons act on the checked rows. update() binds a fresh adapter and wires inner listener objects
 * that send row actions, slave-menu events and selection events back here. It also restores a
 * remembered scroll position. setEditModeTurnOn() swaps which bar is visible and resets the
 * selected counter, which ItemSelectedListener then keeps in step with row taps. Button and row
 * events go outward as integer codes through the ItemSlaveMenuBtnActionNotifyListener passed to
 * update(). update() must run before the edit-mode methods, since they use the adapter and the
 * views it sets up.
 */
package com.zendavel.qmusic.mediacenter.audioplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.mediacenter.ContentListOnClickListener;
import com.zendavel.qmusic.mediacenter.ItemSlaveMenuBtnActionNotifyListener;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioPlayerListMode extends RelativeLayout {

	private ListView mListViewSongs;
	private RelativeLayout	mEditModeMenu;
	private RelativeLayout  mListModeBottomMenu;
	/**
	 * Kept in step with the adapter's edit flag; setSelectAll and ItemSelectedListener check it to
	 * decide whether taps count as selections.
	 */
	private Boolean			mEditModeTurnOn			= false;	
	/**
	 * Running count of checked rows, shown in mTextViewFileSelectedCount. It is reset to 0
	 * whenever edit mode changes and set to the list size on select-all.
	 */
	private int 			mIsSelectedFileCount = 0;
	private TextView    	mTextViewFileSelectedCount;
	private AudioPlayerListItemAdapter mAdapter;
	private ItemSlaveMenuBtnActionNotifyListener mActionNotifyListener;
	private ContentListOnClickListener mListener;
	/**
	 * The same list handed to the adapter; actionExecuted reads the selected songs from it by
	 * adapter index.
	 */
	private ArrayList<HashMap<String, Object>> mSongList;
	private ImageButton mImageBtnAddToNowPlaying = null;
	private ImageButton mImageBtnAddToMyFavorite = null;
    private ImageButton mImageBtnRemoveFromMyFavorite = null;
    private ImageButton mImageBtnAddToDownload = null;
    private ImageButton mImageBtnAddToPlaylist = null;
	private ImageButton mImageBtnMultiDelete = null;
    
	private ImageButton mImageBtnSave = null;
	private ImageButton mImageBtnEdit = null;
	private ImageButton mImageBtnDelete = null;

	/**
	 * Row to scroll to on the next update(); -1 means leave the scroll alone. It starts at 0, so
	 * the first update shows the top of the list.
	 */
	private int			mFirstViewPosition = 0; 
	
	public AudioPlayerListMode(Context context) {
		super(context);
	}

public void update(Context context, ArrayList<HashMap<String, Object>> contentData, ContentListOnClickListener listener, 
			ItemSlaveMenuBtnActionNotifyListener actionNotifyListener) {
		
		// Views are looked up on the first call only, once the child layout exists for
		// findViewById to search.
		if(mListViewSongs == null) {
			init();
		}
		
		// The old adapter's finalize is called directly to release it before a replacement is
		// built. Any Throwable is logged and swallowed so the rebind still happens.
		if (mAdapter != null) {
			try 
        	{
				DebugLog.log("mAdapter.finalize() called");
        		mAdapter.finalize();
        	} 
        	catch (Throwable e) 
        	{	
        		DebugLog.log(e);
        	}        		
		}
		
		mListener = listener;
		mActionNotifyListener = actionNotifyListener;
		mSongList = contentData;
		// A new adapter is built on every call, wired to fresh inner listeners that report back to
		// this view.
		mAdapter = new AudioPlayerListItemAdapter(context, contentData, new ItemActionNotifyListener(), new ItemSlaveMenuVisibleListener(), new ItemSelectedListener());
		mListViewSongs.setAdapter(mAdapter);
		// Scroll events go to the adapter's own listener.
		mListViewSongs.setOnScrollListener(mAdapter.getOnScrollListener());
		
		
		if(mFirstViewPosition >= 0) {
			
			if (mSongList != null) {
				// Clamped to the list size: a saved position of 8 with 5 songs becomes 5.
				if (mFirstViewPosition > mSongList.size()) {
					mFirstViewPosition = mSongList.size();
				}
			  }
			
			mListViewSongs.setSelection(mFirstViewPosition);
			// Reset to -1 so the restore happens once; later updates keep the scroll unless a row
			// action saves a position again.
			mFirstViewPosition = -1;
		}
	}

	public AudioPlayerListMode(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioPlayerListMode(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    
    /**
     * Precondition: update() must have run, because the adapter and the count text are used
     * without null checks. Both enabling and disabling clear the counter to 0 and refresh the rows
     * so the adapter redraws in the new mode.
     */
    public void setEditModeTurnOn(boolean turnOn)
	{
    	mEditModeTurnOn = turnOn;
    	
    	DebugLog.log("setEditModeTurnOn: " + turnOn);    	    	
    	mAdapter.setEditModeTurnOn(turnOn);
    	mAdapter.notifyDataSetChanged();
		
		mIsSelectedFileCount = 0;
    	mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
		
    	// Only one bottom bar is visible at a time: the edit bar in edit mode, the list bar
    	// otherwise.
    	if(turnOn)
    	{
    		mEditModeMenu.setVisibility(View.VISIBLE);
    		mListModeBottomMenu.setVisibility(View.GONE);
    	}
    	else
    	{
    		mEditModeMenu.setVisibility(View.GONE);
    		mListModeBottomMenu.setVisibility(View.VISIBLE);
    	}		   
	}
    
    public void setSelectAll(boolean isSelectAll)
    {
    	// Ignored outside edit mode, or before update() has created an adapter.
    	if (!mEditModeTurnOn || mAdapter == null)
    		return;
    	mAdapter.setSelectAll(isSelectAll);    	    	
    	mAdapter.notifyDataSetChanged();
    	
    	if (isSelectAll)
    	{
    		// Every row counts as selected, so a list of 12 songs shows "12".
    		mIsSelectedFileCount = mSongList.size();
    		mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
    	}
    	else
    	{
    		mIsSelectedFileCount = 0;
    		mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));    		
    	}
    }
    
    public void notifyDataSetChanged() {
    	if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
    }
    
    public void setSelection(int index) {
    	// Negative indexes, and calls made before init(), are ignored.
    	if (index >= 0 && mListViewSongs != null) {
			mListViewSongs.setSelection(index);
    	}
    }
    
    /**
     * Expects this layout to already contain these ids. The add-to-now-playing and add-to-playlist
     * buttons are hidden and get no click listener here. The other edit-bar buttons map to
     * actionExecuted codes.
     */
    private void init() {
    	mListViewSongs = (ListView) findViewById( R.id.listView_mainmenu_commonlist );
    	
        //bottom menu
    	mEditModeMenu = (RelativeLayout) findViewById(R.id.include_AudioPlayer_EditMode_BottomMenu);
    	mEditModeMenu.setVisibility(View.GONE);
    	// The count text is searched inside the edit bar only.
    	mTextViewFileSelectedCount = (TextView) mEditModeMenu.findViewById( R.id.textView_fileNum );
    	
    	mImageBtnAddToNowPlaying = (ImageButton)findViewById(R.id.imageButton_AddToNowPlaying);
    	mImageBtnAddToNowPlaying.setVisibility(View.GONE);
    	
        // Add to my favorite
    	mImageBtnAddToMyFavorite = (ImageButton) findViewById(R.id.imageButton_AddToMyFavorite);
    	mImageBtnAddToMyFavorite.setOnClickListener(new EditModeAddToMyFavoriteOnClickListener());
    	
        // Remove from my favorite
    	mImageBtnRemoveFromMyFavorite = (ImageButton) findViewById(R.id.imageButton_RemoveFromMyFavorite);	        	
    	mImageBtnRemoveFromMyFavorite.setOnClickListener(new EditModeRemoveFromMyFavoriteOnClickListener());
    	
        //AddToDownload
    	mImageBtnAddToDownload = (ImageButton) findViewById(R.id.imageButton_AddToDownload);
    	mImageBtnAddToDownload.setOnClickListener(new EditModeAddToDownloadOnClickListener());
    	
    	mImageBtnAddToPlaylist = (ImageButton) findViewById(R.id.imageButton_AddToPlaylist);
    	mImageBtnAddToPlaylist.setVisibility(View.GONE);

        //mImageBtnMultiDelete
    	mImageBtnMultiDelete = (ImageButton) findViewById(R.id.imageButton_MultiDelete);
    	mImageBtnMultiDelete.setOnClickListener(new EditModeMultiDeleteOnClickListener());
    	mImageBtnMultiDelete.setVisibility(View.VISIBLE);
    	
        //List Mode Bottom Menu
    	mListModeBottomMenu = (RelativeLayout) findViewById(R.id.relativeLayout_AudioPlayerListItem_BottomMenu);
    	mListModeBottomMenu.setVisibility(View.VISIBLE);
    	mImageBtnSave = (ImageButton) findViewById(R.id.imageButton_Save);
    	mImageBtnSave.setOnClickListener(new SaveBtnOnClickListener());
    	mImageBtnEdit = (ImageButton) findViewById(R.id.imageButton_Edit);
    	mImageBtnEdit.setOnClickListener(new EditBtnOnClickListener());
    	mImageBtnDelete = (ImageButton) findViewById(R.id.imageButton_Delete);
    	mImageBtnDelete.setOnClickListener(new DeleteBtnOnClickListener());
	}
	
	/**
	 * Collects every row the adapter reports as checked, in list order, and sends them as one map
	 * under key "ArraySongList" with position -1. For codes 11 and 13 it also sets the "favorite"
	 * value in the adapter's row data. Example: with 3 songs and rows 0 and 2 checked, code 11
	 * sends a two-item list and sets "1" on each of those rows that has a favorite key.
	 */
	private void actionExecuted(int command)
    {
		// With no list bound, nothing is sent.
		if (mSongList != null) {
			
			ArrayList<HashMap<String, Object>> arraySongList = new ArrayList<HashMap<String, Object>>();
	
			for(int i = 0; i < mSongList.size(); i++)
			{
				if(mAdapter != null && mAdapter.checkItemIsSelected(i))
				{
					arraySongList.add(mSongList.get(i));
					
					// Rows without a favorite key are left without one.
					if(((HashMap<String, Object>) mAdapter.getList().get(i)).get("favorite") != null){
				     	// 11: add to my favorite, 13: remove from my favorite
				     	if (command == 11){
				          	((HashMap<String, Object>) mAdapter.getList().get(i)).put("favorite", "1");
				     	} else if (command == 13){
							((HashMap<String, Object>) mAdapter.getList().get(i)).put("favorite", "0");
				     	}
					}
				}
			}
			
			HashMap<String, Object> hashMapSongList = new HashMap<String, Object>();
			hashMapSongList.put("ArraySongList", arraySongList);
			
			if(mActionNotifyListener != null)
			    mActionNotifyListener.actionExecuted(command, -1, hashMapSongList);
		}
    }
	
	/**
	 * Sends code 10 for the checked rows when attached to a button.
	 */
	class EditModeAddToNowPlayingOnClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {	
        	actionExecuted(10);
        }
    }	
	
	/**
	 * Sends code 11 for the checked rows, which also marks them as favorites.
	 */
	class EditModeAddToMyFavoriteOnClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {	
        	actionExecuted(11);
        }
    }
	
	/**
	 * Sends code 13 for the checked rows, which also sets their favorite value to "0".
	 */
	class EditModeRemoveFromMyFavoriteOnClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {	
        	actionExecuted(13);
        }
    }	
	
	/**
	 * Sends code 12 for the checked rows.
	 */
	class EditModeAddToDownloadOnClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {	
        	actionExecuted(12);
        }
    }    	
	
	/**
	 * Sends code 14 for the checked rows.
	 */
	class EditModeMultiDeleteOnClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
        	actionExecuted(14);
        }
    }
	
    /**
     * Forwards row-level actions outward unchanged, after deciding whether the next update should
     * restore the scroll position.
     */
    class ItemActionNotifyListener implements AudioPlayerListItem.ActionNotifyListener
    {

		/**
		 * The position is stored before the event is forwarded, so it is already in place if the
		 * handler calls update().
		 */
		@Override
		public void actionExecuted(int action, int position, HashMap<String, Object> parent) {

			// only action 19 keeps the current scroll position for the next update
			if (action == 19) {
				mFirstViewPosition = mAdapter.getFirstVisibleItemPosition();
			} else {
				mFirstViewPosition = -1;
			}
			
			if(mActionNotifyListener != null)
			    mActionNotifyListener.actionExecuted(action, position, parent);
		}
    	
    }
    
    /**
     * Hides the slave menu on every visible row except the one that reported its menu shown. Every
     * ListView child is cast to AudioPlayerListItem.
     */
    class ItemSlaveMenuVisibleListener implements AudioPlayerListItem.SlaveMenuVisibleListener
    {
		@Override
		public void notifySlaveMenuVisible(AudioPlayerListItem item) {
			if (mListViewSongs != null) {
				for (int i = 0; i < mListViewSongs.getChildCount(); i++) {
		        	if(mListViewSongs.getChildAt(i) != item) {
		        		((AudioPlayerListItem)mListViewSongs.getChildAt(i)).setSlaveMenuVisibility(false);
		        	}
		        }
			}
		}
    }    
    
    class ItemSelectedListener implements AudioPlayerListItem.SelectedListener
    {
		@Override
		public void notifyItemSelected(AudioPlayerListItem item) {
			
			// In edit mode a tap toggles a row, so the counter rises or falls with the row's new
			// state. Outside edit mode the row data goes to the content listener and the rows are
			// refreshed.
			if(mEditModeTurnOn)
			{
				if(item.checkItemSelected())
					mIsSelectedFileCount++;
				else
					mIsSelectedFileCount--;
					
				mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
			}
			else {
				mListener.actionNotify(item.getData(), null);
				mAdapter.notifyDataSetChanged();
			}
		}
    	
    }
    
    /**
     * The list-bar buttons send codes 16, 17 and 18, each with position -1 and no data.
     */
    class SaveBtnOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			if(mActionNotifyListener != null)
				mActionNotifyListener.actionExecuted(16, -1, null);
		}   	
    }
    
    class EditBtnOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			if(mActionNotifyListener != null)
				mActionNotifyListener.actionExecuted(17, -1, null);
		}    	
    }
    
    class DeleteBtnOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			if(mActionNotifyListener != null)
				mActionNotifyListener.actionExecuted(18, -1, null);
		}    	
    }
}
