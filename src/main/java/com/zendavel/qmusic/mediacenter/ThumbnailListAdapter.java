/*
 * Feeds a list view from a list of string-keyed maps, one row per map. Data enters through the
 * constructor, which appends non-null maps, or through setArrayListData and setListData. getView
 * binds the map at a position to an inflated or recycled row, then starts an asynchronous
 * thumbnail load through the shared image loader, or shows a built-in drawable when the map has no
 * image path. The selected and now-playing positions are only stored by their setters and take
 * effect the next time rows are bound.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.uicomponent.ThumbnailListItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ThumbnailListAdapter extends BaseAdapter {
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Backing rows; getCount, getItem and getView all index this list by position.
	 */
	private ArrayList<HashMap<String, Object>> mListData = new ArrayList<HashMap<String, Object>>();
	private HashMap<Integer, Bitmap> mImageList = new HashMap<Integer, Bitmap>();
	private MusicStationAPI mMusicStationAPI = null;
	private Integer mImageIds[] = { R.drawable.thumbnail_view_song_large };
	
	private volatile HashMap<String, Integer> mTaskMap = new HashMap<String, Integer>();
	/**
	 * Starts at 0, so the first row is drawn enlarged until another position is set.
	 */
	private int mItemSelectedPosition = 0;
	/**
	 * -1 matches no position, because positions start at 0, so no row shows the now-playing icon
	 * until one is set.
	 */
	private int mNowPlayingPosition = -1;
	
	/**
	 * True only while setArrayListData swaps the contents; getView skips all binding while it is
	 * set.
	 */
	private boolean mDataChange = false;
	private boolean mFinalized = false;
	private ImageLoadingListener mLoadImageListener = null;
	ImageLoader mImageLoader = null;
	/**
	 * Shared by every displayImage call; RGB_565 stores two bytes per pixel with no alpha, and
	 * IN_SAMPLE_INT decodes large images down by a whole-number sample factor.
	 */
	DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();
	
	public ThumbnailListAdapter(Context context, ArrayList<HashMap<String, Object>> arrayData, ImageLoadingListener loadImageListener) {
		mContext = context;
		// Only touches mListData, so it can run before the inflater and loader are set; a null
		// list leaves the adapter empty.
		this.enqueue(arrayData);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMusicStationAPI	= new MusicStationAPI(context);
		mLoadImageListener = loadImageListener;
		mImageLoader = CommonResource.getImageLoaderInstance(mContext);
	}

	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it changes when rows move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailListItem itemView = null;
		HashMap<String, Object> data = null;
		if(!mDataChange){
			data = mListData.get(position);
			// A recycled row is reused as is; otherwise a new one is inflated without attaching it
			// to the parent.
			if (convertView == null){
				itemView = (ThumbnailListItem) mInflater.inflate(R.layout.widget_listitem_slidethumbnail, null, false);
			}
			else{
				itemView = (ThumbnailListItem)convertView;
			}
			itemView.setThumbnailData(CommonResource.rowToAudioEntry(data));
			
			
			String imagePath = (String) data.get("ImagePath");
			// A missing or empty path takes the else branch and shows the placeholder.
			if (imagePath!=null && !imagePath.equals("")) {
				String imagePathStr = mMusicStationAPI.getImagePathUri(imagePath, true);
				// The loader caches in memory and on disc under the image's URL.
				mImageLoader.displayImage(imagePathStr, itemView.getThumbnailImageView(), mImageOptions, mLoadImageListener);
			} else {
				// A recycled row may still have a pending load from the row it showed before;
				// cancelling it keeps that image from replacing the placeholder.
				mImageLoader.cancelDisplayTask(itemView.getThumbnailImageView());
				itemView.getThumbnailImageView().setImageResource(mImageIds[0]);
			}
			
			// Every bound row is set to one size or the other, because a recycled row may still be
			// enlarged from its previous position.
			if (position == mItemSelectedPosition) {
				itemView.scaleImageViewThumbnail();
			} else {
				itemView.scaleImageViewThumbnailToOriginalSize();
			}
			if (position == mNowPlayingPosition) {
				itemView.showNowPlayingIcon(true);
			} else {
				itemView.showNowPlayingIcon(false);
			}
		}	
		return itemView;
	}
	
	/**
	 * Appends each non-null map and skips nulls, so [a, null, b] adds a and b; a null list clears
	 * the data instead.
	 */
	private void enqueue(ArrayList<HashMap<String, Object>> itemList) {
		if (itemList != null) {
			for (HashMap<String, Object> item : itemList) {
				if (item != null)
					mListData.add(item);
			}
		}else{
			mListData.clear();
		}
	}
	
	public void setListData(int position, HashMap<String, Object> itemData){
		// Throws IndexOutOfBoundsException when the position is not an existing row.
		mListData.set(position, itemData);
		this.notifyDataSetChanged();
	}
	
	public void setArrayListData(ArrayList<HashMap<String, Object>> arrayData){
		mDataChange = true;
		mListData.clear();
		mListData.addAll(arrayData);
		mDataChange = false;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Stored only; the change shows once the list binds its rows again, for example after
	 * notifyDataSetChanged.
	 */
	public void setItemSelectedPosition(int position) {
		mItemSelectedPosition = position;
	}
	
	public void setNowPlayingPosition(int position) {
		mNowPlayingPosition = position;
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}
}
