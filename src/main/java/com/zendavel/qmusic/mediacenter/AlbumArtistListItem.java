/*
 * A list row that shows one album or artist from a data map: a title, a second line only for
 * albums, a default thumbnail, and a checkbox area shown in edit mode. Child views are looked up
 * on the first setData call, so setData must run before the thumbnail or checkbox accessors. A
 * click toggles the checkbox when edit mode is on, then hands the row to the
 * ListItemOnClickListener.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qmusic.R;

import java.util.HashMap;

public class AlbumArtistListItem extends RelativeLayout {
	
    /**
     * Values for the command argument of ActionNotifyListener.actionExecuted.
     */
    public static final int COMMAND_PLAY = 1;
    public static final int COMMAND_ADD_TO_NOWPLAYING = 2;
    public static final int COMMAND_ADD_TO_FAVORITE = 3;
    public static final int COMMAND_ADD_TO_DOWNLOAD = 4;
    public static final int COMMAND_ADD_TO_PLAYLIST = 5;
	private TextView textViewMainInfo;
	private TextView textViewSlaveInfo;
	private ImageView imageViewThumbnail;
	private Bitmap thumbBitmap;
	/**
	 * Read only in setData and on click, so calling setEditMode shows or hides the checkbox area
	 * only at the next setData.
	 */
	private Boolean editModeTurnOn = false;
	private CheckBox checkBoxSelected;
	private FrameLayout frameLayoutSelected;
	private ActionNotifyListener listener;
	private RelativeLayout slaveMenu;
	private HashMap<String, Object> data;
	private int position;
	private ListItemOnClickListener listItemOnClickListener;
	/**
	 * One default thumbnail; index 0 is used for every fallback.
	 */
	private Integer[] imageIds = {
			R.drawable.thumbnail_view_song_large
    };
	
	public AlbumArtistListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	public AlbumArtistListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AlbumArtistListItem(Context context) {
		super(context);
	}
	
	/**
	 * Not called from the constructors, because the child views are looked up with findViewById
	 * and must already be present. It runs once, from the first setData.
	 */
	private void init(){
		
		textViewMainInfo = (TextView) findViewById(R.id.textView_MainInfo_AlbumArtist);
		textViewSlaveInfo= (TextView) findViewById(R.id.textView_SlaveInfo_AlbumArtist);
		setOnClickListener(new ItemOnclicklistener());
		
		imageViewThumbnail = (ImageView) findViewById(R.id.imageView_ListItem_Icon_AlbumArtist);
		checkBoxSelected = (CheckBox) findViewById(R.id.checkBox_selected_AlbumArtist);
		frameLayoutSelected = (FrameLayout) findViewById(R.id.frameLayout_Selected_AlbumArtist);
	}
	
	public void setActionNotifyListener(ActionNotifyListener listener){
		this.listener = listener;
	}
	
	public void setListItemOnClickListener(ListItemOnClickListener listener) {
		listItemOnClickListener = listener;
	}
	
	
	/**
	 * "FileType" must be present. Only "album" rows show the Albumartist line; other rows hide it.
	 * A null or empty FileName shows str_unknown. The default thumbnail is set on every bind.
	 * position is the row's adapter position, which getPosition gives back.
	 */
	public void setData(HashMap<String, Object> data, int position) {
		// A null main text view marks that init has not run yet.
		if (textViewMainInfo == null) {
			init();
		}
		
		this.data = data;
		this.position = position;
		String fileName = (String) data.get("FileName");
		String albumartist = (String) data.get("Albumartist");
		String fileType = (String) data.get("FileType");
		
		// equalsIgnoreCase means "Album" or "ALBUM" also show the second line.
		if (!fileType.equalsIgnoreCase("album")) {
			if (fileName != null && !fileName.equals("")) {
				textViewMainInfo.setText(fileName);
			} else {
				textViewMainInfo.setText(R.string.str_unknown);
			}
			textViewSlaveInfo.setVisibility(View.GONE);
		}else {
			if (fileName != null && !fileName.equals("")) {
				textViewMainInfo.setText(fileName);
			} else {
				textViewMainInfo.setText(R.string.str_unknown);
			}
			textViewSlaveInfo.setText(albumartist);
			textViewSlaveInfo.setVisibility(View.VISIBLE);
		}
		
		imageViewThumbnail.setImageResource(imageIds[0]);
		
		if (editModeTurnOn) {
			frameLayoutSelected.setVisibility(View.VISIBLE);
		} else {
			frameLayoutSelected.setVisibility(View.GONE);
		}
		
	}
	
	public HashMap<String, Object> getData() {
		return data;
	}
	
	public void setEditMode(boolean turnOnEditMode){
		editModeTurnOn = turnOnEditMode;
	}
	
	public boolean checkItemSelected(){
		return checkBoxSelected.isChecked();
	}
	
	public int getPosition(){
		return position;
	}
	
	public void setImageViewBitmap(Bitmap bitmap){
		if(bitmap != null){
			imageViewThumbnail.setImageBitmap(bitmap);
		}else{
			imageViewThumbnail.setImageResource(imageIds[0]);
		}
		// A null bitmap is stored too, so getImageViewBitmap falls back to the default thumbnail.
		thumbBitmap = bitmap;
	}
	
	public ImageView getImageViewThumbnail(){
		return imageViewThumbnail;
	}
	
	public void setImageResource(int resourceID){
		imageViewThumbnail.setImageResource(resourceID);
	}
	
	public Bitmap getImageViewBitmap(){
		if(this.thumbBitmap != null){
			return thumbBitmap;
		}
		// With no bitmap set, this decodes a new Bitmap from the resource on every call.
		return BitmapFactory.decodeResource(getResources(), imageIds[0]);
	}
	
	
	public interface ActionNotifyListener{
		void actionExecuted(int command, int position, HashMap<String, Object> data);
	}
	
	public interface ListItemOnClickListener{
	      public void notifyItemOnClick( AlbumArtistListItem item );
	}
	
	class ItemOnclicklistener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if( editModeTurnOn )
				checkBoxSelected.toggle();
			// The toggle happens before the notify call, so the listener sees the new checked
			// state. A ListItemOnClickListener must be set before the first click.
			AlbumArtistListItem.this.listItemOnClickListener.notifyItemOnClick( AlbumArtistListItem.this );
		}
	}
}
