/*
 * Wraps a SlideGallery of thumbnails with a title line, a subtitle line and a type or favourite
 * icon that follow the selection. Child views are found lazily by init, which most entry points
 * run when mGallery is null, so the inflated layout must hold those ids first. setAdapter clears
 * stale labels, installs the adapter and restores the remembered page. Each selection reaches
 * onItemSelected, which fills the labels from the selected ThumbnailListItem, picks the icon, sets
 * the now-playing badge and passes the position to the adapter, which is cast to
 * ThumbnailListAdapter. The now-playing position is kept both here and in that adapter.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.uicomponent.SlideGallery;

import java.util.HashMap;

public class SlideThumbnailGallery extends RelativeLayout 
								   implements AdapterView.OnItemSelectedListener {
	
	private SlideGallery mGallery;
	/**
	 * Last position reported by onItemSelected; reset leaves it unchanged.
	 */
	private int mPosition;
	private TextView mTextViewMainItemName;
	private TextView mTextViewSlaveItemName;
	private ImageView mImageViewSlideThumbType;
	private HashMap<String, Object> mItemData;
	private SpinnerAdapter adapterData;
	/**
	 * Page restored on every setAdapter; setCurrentPage replaces an out-of-range value with 0.
	 */
	private int mCurrentPage = 0;
	/**
	 * -1 matches no position, so no badge shows until a position is set.
	 */
	private int mNowPlayingPosition = -1;
	
	public SlideThumbnailGallery(Context context) {
		super(context);
	}
	
	public SlideThumbnailGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	}
	
	public SlideThumbnailGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
	}
	
	/**
	 * Also registers this view as selection listener with a 500 ms animation; reset reruns it each
	 * time.
	 */
	private void init() {
		mGallery = (SlideGallery) findViewById(R.id.gallery_SlideThumbnail);
		mGallery.setOnItemSelectedListener(this);
		mGallery.setAnimationDuration(500);
		mTextViewMainItemName = (TextView) findViewById(R.id.textView_MainName);
		mTextViewMainItemName.setSelected(true);
		mTextViewSlaveItemName = (TextView) findViewById(R.id.textView_SlaveName);
		mImageViewSlideThumbType = (ImageView) findViewById(R.id.imageView_SlideThumbType);
	}

	/**
	 * Resets when the gallery already has items or the new adapter is empty, so old labels and
	 * icon do not linger; a first adapter of 5 items on an empty gallery skips the reset.
	 */
	public synchronized void setAdapter(Context context, SpinnerAdapter adapter) {
		if (mGallery == null) {
			init();
		}
		adapterData = adapter;
        if (mGallery.getCount() > 0 || adapterData.getCount() == 0) {
        	reset();
		}
        mGallery.setAdapter(adapterData);
        setCurrentPage(mCurrentPage);
	}
	
	public synchronized int getCount() {
		if (mGallery == null) {
			init();
		}
		return mGallery.getCount();
	}
	
	/**
	 * With 5 items, page 4 is kept while 7 or -1 become 0; a null or empty adapter changes neither
	 * mCurrentPage nor the selection.
	 */
	public synchronized void setCurrentPage(int currentPage) {
		if (mGallery != null && adapterData != null){ 
			DebugLog.log("currentpage" + currentPage +"(mGallery.getChildCount() - 1): "+ (mGallery.getChildCount() - 1) +"adapterData.getCount(): " + adapterData.getCount());
		}
		
		if (adapterData != null && adapterData.getCount() > 0) {
			if (currentPage <= (adapterData.getCount() - 1) && currentPage >= 0) {
	        	mCurrentPage = currentPage;
		    } else {
		    	mCurrentPage = 0;
	        }
			mGallery.setSelection(mCurrentPage, true);
	    }
	}
	
	/**
	 * Detaches the adapter, restores the placeholder title, artist and default favourite icon, and
	 * drops mItemData.
	 */
	public synchronized void reset() {
		init();
		mGallery.setAdapter(null);
		if (mTextViewMainItemName != null) {
			mTextViewMainItemName.setText(getResources().getString(R.string.str_title));
		}
		if (mTextViewSlaveItemName != null) {
			mTextViewSlaveItemName.setText(getResources().getString(R.string.str_artist));
		}
		mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre)); 
		mItemData = null;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onitemclicklistener) {
		
		if (mGallery == null) {
			init();
		}
		mGallery.setOnItemClickListener(onitemclicklistener);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onitemlongclicklistener) {
		if (mGallery == null) {
			init();
		}
		mGallery.setOnItemLongClickListener(onitemlongclicklistener);
	}
	
	/**
	 * Simulates a long click on the selected view through the listener set with
	 * setOnItemLongClickListener, which must already be set; the gallery's view id is passed as
	 * the row id.
	 */
	public void performItemLongClick() {
		if (mGallery == null) {
			init();
		}
		mGallery.getOnItemLongClickListener().onItemLongClick(mGallery, mGallery.getSelectedView(), mGallery.getPositionForView(mGallery.getSelectedView()), mGallery.getId());
	}
	
	/**
	 * Returns the selected child View, not adapter data; getItemData gives the row map.
	 */
	public synchronized Object getSelectedItem(){
		if (mGallery == null) {
			init();
		}
		return mGallery.getSelectedView();
	}
	
	public void setScrollDisable(boolean disable) {
		if (mGallery == null) {
			init();
		}
		mGallery.setScrollDisable(disable);
	}
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		// A null view leaves the previous labels and mItemData in place.
		if (view != null){
			
			HashMap<String, Object> itemData = ((ThumbnailListItem)view).getThumbnailData();
			String itemArtistName = ((ThumbnailListItem)view).getItemArtistName();
			String itemTitleName = ((ThumbnailListItem)view).getItemTtileName();
			
			// Only an empty title falls back to the file name; a null title is shown as is.
			if (itemTitleName != null && itemTitleName.equals("")) {
				itemTitleName = ((ThumbnailListItem)view).getItemFileName();
			}
			
			mTextViewMainItemName.setText(itemTitleName);
			mTextViewSlaveItemName.setText(itemArtistName);
			
			// Album and artist rows get a type icon; otherwise favourite "1", "invalid" or any
			// other value picks the pressed, disabled or normal icon, and only "invalid" makes it
			// unclickable. With neither key present the previous icon stays.
			if (itemData.get("FileType") != null && itemData.get("FileType").equals("album")) {
				mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_ico_albums));
			}else if(itemData.get("FileType") != null && itemData.get("FileType").equals("artist")){
				mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_ico_artist));
			}else if (itemData.get("favorite") != null) {
				if (itemData.get("favorite").equals("1")) {
					mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre_pressed)); 
					mImageViewSlideThumbType.setEnabled(true);
				} else if (itemData.get("favorite").equals("invalid")){
					mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_disable_largre));
					mImageViewSlideThumbType.setEnabled(false);
				}else {
					mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre)); 
					mImageViewSlideThumbType.setEnabled(true);
				}
			}
			
			((ThumbnailListItem)view).scaleImageViewThumbnail();
			
			if (position == mNowPlayingPosition) {
				((ThumbnailListItem)view).showNowPlayingIcon(true);
				DebugLog.log("showNowPlayingIcon position: " + mNowPlayingPosition);
			}else {
				((ThumbnailListItem)view).showNowPlayingIcon(false);
				DebugLog.log("non-showNowPlayingIcon position: " + mNowPlayingPosition);
			}

			mItemData = itemData;
			mPosition = position;
			// The adapter gets the selected position and is notified so every row redraws its
			// selection state.
			if (adapterData != null) {
				((ThumbnailListAdapter)adapterData).setItemSelectedPosition(mPosition);
				((ThumbnailListAdapter)adapterData).notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	public HashMap<String, Object> getItemData() {
		return mItemData;
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public void setTextViewSlaveItemVisibility(int visibility) {
		if (mTextViewSlaveItemName != null) {
			mTextViewSlaveItemName.setVisibility(visibility);
		}
	}
	
	/**
	 * The badge on the current selection changes only on the next onItemSelected or an explicit
	 * showNowPlayingIcon call.
	 */
	public void setNowPlayingPosition(int position) {
		mNowPlayingPosition = position;
		if (adapterData != null) {
			((ThumbnailListAdapter)adapterData).setNowPlayingPosition(position);
			((ThumbnailListAdapter)adapterData).notifyDataSetChanged();
		}
	}
	
	/**
	 * A null view falls back to the gallery's selected view.
	 */
	public void showNowPlayingIcon(View view) {
		if (view != null) {
			((ThumbnailListItem)view).showNowPlayingIcon(true);
		}else if (mGallery != null) {
			((ThumbnailListItem)mGallery.getSelectedView()).showNowPlayingIcon(true);
		}
	}
	
	/**
	 * Same fallback to the selected view as showNowPlayingIcon.
	 */
	public void disableNowPlayingIcon(View view) {
		if (view != null) {
			((ThumbnailListItem)view).showNowPlayingIcon(false); 
		}else if (mGallery != null) {
			((ThumbnailListItem)mGallery.getSelectedView()).showNowPlayingIcon(false);
		}
	}
	
}
