/*
 * Wraps a SlideGallery of ThumbnailListItem views and copies the selected item's title, artist and
 * type or favorite icon into labels beside it. Child views are found lazily by init(), so the
 * inflated layout must contain these ids before the first public call that needs them. setAdapter
 * attaches a SpinnerAdapter and restores mCurrentPage. Each selection then goes through
 * onItemSelected, which updates the labels, the icon and the now-playing badge, records the item
 * and position, and tells the adapter which position is selected. The adapter is cast to
 * SpotlightThumbnailListAdapter in onItemSelected and setNowPlayingPosition.
 */
package com.zendavel.qmusic.uicomponent;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.home.SpotlightThumbnailListAdapter;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.debugtools.DebugLog;

public class SlideThumbnailGallery extends RelativeLayout implements OnItemSelectedListener {

	private SlideGallery	mGallery;
	private SpinnerAdapter	adapterData;
	private TextView		mTextViewMainItemName, mTextViewSlaveItemName;
	private ImageView		mImageViewSlideThumbType;
	/**
	 * setAdapter restores this page, and setCurrentPage resets it to 0 when it is out of range for
	 * the adapter.
	 */
	private int				mCurrentPage = 0;
	private QCL_AudioEntry	mItemData;
	private int				mPosition;
	/**
	 * -1 never matches a gallery position, which starts at 0, so no badge is shown until
	 * setNowPlayingPosition is called.
	 */
	private int				mNowPlayingPosition = -1;
	/**
	 * This stays null until init has run, and onConfigurationChanged uses that to decide whether
	 * to run init first.
	 */
	private RelativeLayout	mAlbumArtistInfo = null;
	
	
	public SlideThumbnailGallery(Context context) {
		super(context);
	}
	
	public SlideThumbnailGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlideThumbnailGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration paramConfiguration) {
		super.onConfigurationChanged(paramConfiguration);
		// init must run before the visibility change below, or mAlbumArtistInfo would be null.
		if(mAlbumArtistInfo == null){
			init();
		}
		// The album/artist block is shown in portrait and hidden in landscape, the same rule init
		// applies when it first runs.
		if(paramConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT){
			mAlbumArtistInfo.setVisibility(View.VISIBLE);
		}else{
			mAlbumArtistInfo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Looks up the children by id and wires the gallery's selection back to this view. reset calls
	 * it on every run, so the views are fetched again and the listener is registered again each
	 * time. Selecting the name label lets a marquee ellipsize scroll the text.
	 */
	private void init(){
		mGallery = (SlideGallery)findViewById(R.id.gallery_SlideThumbnail);
		mGallery.setOnItemSelectedListener(this);
        mGallery.setAnimationDuration(500);
        
        mTextViewMainItemName = (TextView)findViewById(R.id.textView_MainName);
        mTextViewMainItemName.setSelected(true);
        mTextViewSlaveItemName = (TextView)findViewById(R.id.textView_SlaveName);
        mImageViewSlideThumbType = (ImageView)findViewById(R.id.imageView_SlideThumbType);
        
        mAlbumArtistInfo = (RelativeLayout) findViewById(R.id.relativeLayout_AlbumArtist);
        
        if (getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT){
			mAlbumArtistInfo.setVisibility(View.VISIBLE);
		}else{
			mAlbumArtistInfo.setVisibility(View.GONE);
		}
	}
	
	public synchronized void setAdapter(Context context, SpinnerAdapter adapter) {
		if(mGallery == null)
			init();
		adapterData = adapter;
		// The labels and icon go back to their defaults when the gallery already holds items or
		// the new adapter is null or empty. For example, a first call with 5 items on an empty
		// gallery skips the reset.
		if(mGallery.getCount()>0 || adapterData == null || adapterData.getCount() == 0){
			reset();
		}
		mGallery.setAdapter(adapterData);
		// The previous page is selected again. If the new adapter is shorter, for example
		// mCurrentPage 7 with 3 items, setCurrentPage falls back to 0.
		setCurrentPage(mCurrentPage);
	}
	
	public synchronized int getCount() {
		if(mGallery == null)
			init();
		return mGallery.getCount();
	}
	
	public synchronized void setCurrentPage(int page) {
		if(mGallery != null && adapterData != null){
			DebugLog.log("currentpage" + page + "(mGallery.getChildCount() - 1): " + (mGallery.getChildCount() - 1)  + "adapterData.getCount(): " + adapterData.getCount() );
		}
		
		// With a null or empty adapter, nothing is selected and mCurrentPage keeps its value. For
		// page 3 with a count of 3, the check 3 > 2 sends it to 0.
		if (adapterData != null && adapterData.getCount() > 0) {
			if (page > adapterData.getCount() - 1 || page < 0) {
				mCurrentPage = 0;
			} else {
				mCurrentPage = page;
			}
			mGallery.setSelection(mCurrentPage, true);
		}
	}
	
	public synchronized void reset() {
		// init runs here without the null check the other methods use, so the child views and
		// listener are refreshed every time.
		init();
		mGallery.setAdapter(null);
		setMainItemName(getResources().getString(R.string.str_title));
		setSlaveItemName(getResources().getString(R.string.str_artist));
		mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre));
		mItemData = null;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		if(mGallery == null)
			init();
		mGallery.setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		if(mGallery == null)
			init();
		mGallery.setOnItemLongClickListener(listener);
	}
	
	/**
	 * Calls the listener set through setOnItemLongClickListener directly with the selected view
	 * and its position, and passes the gallery's id as the id argument. A listener must be
	 * registered before this is called.
	 */
	public void performItemLongClick() {
		if(mGallery == null)
			init();
		OnItemLongClickListener longClickListener = mGallery.getOnItemLongClickListener();
		longClickListener.onItemLongClick(mGallery, mGallery.getSelectedView(), mGallery.getPositionForView(mGallery.getSelectedView()), mGallery.getId());
	}
	
	/**
	 * Returns the selected child View, not the adapter's data item.
	 */
	public synchronized Object getSelectedItem() {
		if(mGallery == null)
			init();
		return mGallery.getSelectedView();
	}
	
	public void setScrollDisable(boolean disenableScroll){
		if(mGallery == null)
			init();
		mGallery.setScrollDisable(disenableScroll);
	}
	
	public void setMainItemName(String name) {
		if(mTextViewMainItemName != null && name != null){
			mTextViewMainItemName.setText(name);
	        mTextViewMainItemName.setSelected(true);
		}
	}
	
	/**
	 * Album entries show their album artist, and all others show their artist.
	 */
	public void setSlaveItemName(QCL_AudioEntry itemData) {
		if(mTextViewSlaveItemName != null && itemData != null){
			String name = itemData.getArtist();
			if(itemData.getFileType() != null && itemData.getFileType().equals("album")){
				name = itemData.getAlbumArtist();
			}
			setSlaveItemName(name);
		}
	}
	
	public void setSlaveItemName(String name) {
		if(mTextViewSlaveItemName != null && name != null)
			mTextViewSlaveItemName.setText(name);
	}

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
			int position, long id) {
		if(selectedItemView != null){
			String	titleName;
			// Every child view the adapter returns must be a ThumbnailListItem, or this cast
			// throws.
			ThumbnailListItem tListItem = (ThumbnailListItem)selectedItemView;
			QCL_AudioEntry item = tListItem.getThumbnailData();
			titleName = tListItem.getItemTtileName();
			// Only an empty title falls back to the file name. A null title reaches
			// setMainItemName, which ignores null, so the previous label stays.
			if (titleName != null && titleName.equals("")){
				titleName = tListItem.getItemFileName();
				titleName = StringUtil.cvtEmptyString(selectedItemView.getContext(), titleName);
			}
			setMainItemName(titleName);
			setSlaveItemName(item);
			
			// Album and artist entries get a sidebar type icon. Other entries take their icon from
			// the favorite flag: "1" shows the pressed favorite, "invalid" shows a disabled one
			// and turns the view off, and any other value shows the plain button. A null flag
			// leaves the icon as it was.
			if(item.getFileType() != null && item.getFileType().equals("album")){
				mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_ico_albums));
			}else if(item.getFileType() != null && item.getFileType().equals("artist")){
				mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.sidebar_ico_artist));
			}else if(item.getFavorite() != null){
				if(item.getFavorite().equals("1")){
					mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre_pressed));
					mImageViewSlideThumbType.setEnabled(true);
				}else if(item.getFavorite().equals("invalid")){
					mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_disable_largre));
					mImageViewSlideThumbType.setEnabled(false);
				}else{
					mImageViewSlideThumbType.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre));
					mImageViewSlideThumbType.setEnabled(true);
				}
			}
			tListItem.scaleImageViewThumbnail();
			// The badge is shown only when this position equals the one stored by
			// setNowPlayingPosition.
			if(position == mNowPlayingPosition){
				tListItem.showNowPlayingIcon(true);
				DebugLog.log("showNowPlayingIcon position: " + mNowPlayingPosition);
			}else{
				tListItem.showNowPlayingIcon(false);
				DebugLog.log("non-showNowPlayingIcon position: " + mNowPlayingPosition);
			}
			mItemData = item;
			mPosition = position;
			// The adapter learns the new selected position and redraws so its items can reflect
			// it.
			if(adapterData != null){
				((SpotlightThumbnailListAdapter)adapterData).setItemSelectedPosition(position);
				((SpotlightThumbnailListAdapter)adapterData).notifyDataSetChanged();
			}
		}
	}
	
	public QCL_AudioEntry getItemData() {
		return mItemData;
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public void setTextViewSlaveItemVisibility(int visibility) {
		if(mTextViewSlaveItemName != null)
			mTextViewSlaveItemName.setVisibility(visibility);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
	
	/**
	 * The position is stored for later comparisons in onItemSelected and forwarded to the adapter,
	 * which then redraws.
	 */
	public void setNowPlayingPosition(int position){
		mNowPlayingPosition = position;
		if(adapterData != null){
			((SpotlightThumbnailListAdapter)adapterData).setNowPlayingPosition(position);
			((SpotlightThumbnailListAdapter)adapterData).notifyDataSetChanged();
		}
	}

	/**
	 * When no view is passed, this falls back to the gallery's selected view, which must exist at
	 * that point.
	 */
	public void showNowPlayingIcon(View selectedItemView) {
		if(selectedItemView != null){
			ThumbnailListItem tListItem = (ThumbnailListItem)selectedItemView;
			tListItem.showNowPlayingIcon(true);
		}else if(mGallery != null){
			ThumbnailListItem tListItem = (ThumbnailListItem)mGallery.getSelectedView();
			tListItem.showNowPlayingIcon(true);
		}
	}
	
	public void disableNowPlayingIcon(View selectedItemView) {
		if(selectedItemView != null){
			ThumbnailListItem tListItem = (ThumbnailListItem)selectedItemView;
			tListItem.showNowPlayingIcon(false);
		}else if(mGallery != null){
			ThumbnailListItem tListItem = (ThumbnailListItem)mGallery.getSelectedView();
			tListItem.showNowPlayingIcon(false);
		}
	}
}
