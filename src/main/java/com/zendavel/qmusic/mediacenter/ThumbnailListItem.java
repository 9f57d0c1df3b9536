/*
 * Lays out one list row: a thumbnail image plus a now-playing marker, and it keeps the file name,
 * title and artist of the map bound to it. The child views are looked up lazily by the first
 * setThumbnailData or showNowPlayingIcon call. That same lookup picks a square default thumbnail
 * size from the window dimensions in SystemConfig. The two scale methods then switch the thumbnail
 * between that default and a larger size, and they do nothing until a default has been chosen.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.setting.SystemConfig;

import java.util.HashMap;

public class ThumbnailListItem extends RelativeLayout{
	
	private HashMap<String, Object> data = null;
	private String dataFileName = "";
	private String dataTitleName = "";
	private String dataArtistName = "";
	
	private ImageView imageViewThumbnail = null;
	private ImageView imageViewNowPlaying = null;
	/**
	 * Last bitmap passed to setImageViewBitmap; null means the placeholder drawable is shown.
	 */
	private Bitmap thumbBitmap = null;
	private Integer imageIds[] = { R.drawable.thumbnail_view_song_large };
	
	/**
	 * Stay 0 until init picks a size; both scale methods do nothing while either one is 0.
	 */
	private int imageViewThumbnailWidthDefault = 0;
	private int imageViewThumbnailHeighDefault = 0;

	public ThumbnailListItem(Context context) {
		super(context);
	}
	
	public ThumbnailListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ThumbnailListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Needs the children to be inflated already. Both window sides must pass a threshold, so the
	 * smaller side decides the size: 720x1280 passes 480 but not 800 and gets 400; 800x1280 also
	 * gets 400, since 800 is not above 800; 240x320 gets 50. A side of 0 or less leaves the
	 * defaults at 0.
	 */
	private void init(){
		imageViewThumbnail = (ImageView)findViewById(R.id.imageView_Thumbnail);
		imageViewNowPlaying = (ImageView)findViewById(R.id.imageView_NowPlaying);
		if(SystemConfig.WINDOW_WIDTH>0 && SystemConfig.WINDOW_HEIGHT>0){
			if(SystemConfig.WINDOW_WIDTH>240 && SystemConfig.WINDOW_HEIGHT>240){
				if(SystemConfig.WINDOW_WIDTH>320 && SystemConfig.WINDOW_HEIGHT>320){
					if(SystemConfig.WINDOW_WIDTH>480 && SystemConfig.WINDOW_HEIGHT>480){
						if(SystemConfig.WINDOW_WIDTH>800 && SystemConfig.WINDOW_HEIGHT>800){
							imageViewThumbnailHeighDefault = 540;
							imageViewThumbnailWidthDefault = 540;
						}
						else{
							imageViewThumbnailHeighDefault = 400;
							imageViewThumbnailWidthDefault = 400;
						}
					}
					else{
						imageViewThumbnailHeighDefault = 240;
						imageViewThumbnailWidthDefault = 240;
					}
				}
				else{
					imageViewThumbnailHeighDefault = 110;
					imageViewThumbnailWidthDefault = 110;
				}
			}
			else{
				imageViewThumbnailHeighDefault = 50;
				imageViewThumbnailWidthDefault = 50;
			}
		}
	}
	
	public void setThumbnailData(HashMap<String, Object> data) {
		// The lookup runs once, on the first call; later calls only replace the data.
		if(imageViewThumbnail == null)
			init();
		this.data = data;
		// data must be non-null, and the values under these keys must be Strings or null, or the
		// casts throw.
		this.dataFileName = (String) data.get("FileName");
		this.dataTitleName = (String) data.get("Title");
		this.dataArtistName = (String) data.get("Artist");
	}

	public HashMap<String, Object> getThumbnailData() {
		return data;
	}

	public String getItemFileName() {
		return dataFileName;
	}
	
	public String getItemTtileName() {
		return dataTitleName;
	}
	
	public String getItemArtistName() {
		return dataArtistName;
	}

	public ImageView getThumbnailImageView() {
		return imageViewThumbnail;
	}

	/**
	 * A null bitmap falls back to the placeholder drawable; either way the thumbnail view must
	 * already have been looked up.
	 */
	public void setImageViewBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			imageViewThumbnail.setImageBitmap(bitmap);
		}
		else {
			imageViewThumbnail.setImageResource(imageIds[0]);
		}
		this.thumbBitmap = bitmap;
	}
	
	public void setImageResource(int resourceID) {
		imageViewThumbnail.setImageResource(resourceID);
	}	
	
	public Bitmap getImageViewBitmap() {
		// With no stored bitmap, the placeholder is decoded again on every call, so each call
		// returns a new Bitmap.
		if (this.thumbBitmap != null) return this.thumbBitmap;
		else return BitmapFactory.decodeResource(getResources(), imageIds[0]);
	}

	public void showNowPlayingIcon(boolean turnOn) {
		if(imageViewNowPlaying == null)
			init();
		if (turnOn) {
			imageViewNowPlaying.setVisibility(View.VISIBLE);
			// Moves the marker above its siblings so the thumbnail does not cover it.
			imageViewNowPlaying.bringToFront();
		} else {
			// INVISIBLE keeps the marker's layout space, so the row does not shift when the marker
			// is toggled.
			imageViewNowPlaying.setVisibility(View.INVISIBLE);
		}
	}

	public void scaleImageViewThumbnail(){
		
		// Maps each default to a larger square: 50 to 90, 110 to 160, 240 to 300, 400 to 500, 540
		// to 660; for example a 400 default becomes 500x500. Any other non-zero default keeps its
		// own size.
		if(imageViewThumbnailWidthDefault!=0&&imageViewThumbnailHeighDefault!=0){
			int newHeigh = imageViewThumbnailHeighDefault;
			int newWidth = imageViewThumbnailWidthDefault;
			if(imageViewThumbnailWidthDefault==50||imageViewThumbnailHeighDefault==50){
				newHeigh = 90;
				newWidth = 90;
			}
			else if(imageViewThumbnailWidthDefault==110||imageViewThumbnailHeighDefault==110){
				newHeigh = 160;
				newWidth = 160;
			}
			else if(imageViewThumbnailWidthDefault==240||imageViewThumbnailHeighDefault==240){
				newHeigh = 300;
				newWidth = 300;
			}
			else if(imageViewThumbnailWidthDefault==400||imageViewThumbnailHeighDefault==400){
				newHeigh = 500;
				newWidth = 500;
			}
			else if(imageViewThumbnailWidthDefault==540||imageViewThumbnailHeighDefault==540){
				newHeigh = 660;
				newWidth = 660;
			}
			imageViewThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
			// The new RelativeLayout.LayoutParams carry no positioning rules, so any rules set in
			// the layout file are replaced along with the size.
			imageViewThumbnail.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeigh));
		}
		
	}
	public void scaleImageViewThumbnailToOriginalSize(){
		if(imageViewThumbnailWidthDefault!=0&&imageViewThumbnailHeighDefault!=0){
			imageViewThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
			// Returns to the default size chosen in init, with fresh params as in
			// scaleImageViewThumbnail.
			imageViewThumbnail.setLayoutParams(new RelativeLayout.LayoutParams(imageViewThumbnailWidthDefault, imageViewThumbnailHeighDefault));
		}
	}
}
