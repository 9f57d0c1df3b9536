/*
 * Renders one row of the song list: a title, an artist line, a thumbnail, a selection check box
 * and a hidden slave menu of action buttons. Child views are looked up lazily by init the first
 * time setSlaveMenuVisibility or setData runs, so one of those two must come before any other
 * method that touches a child view. setData reads the entry's Title, Artist and FileType keys and
 * lays the row out as a folder or file row, in edit or normal mode. Taps are turned into callbacks
 * on three listener interfaces that the owner supplies.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qmusic.R;

import java.util.HashMap;

public class SongListItem extends RelativeLayout 
{
	private RelativeLayout slaveMenu;
	private ImageButton imageBtnPlay;
	private ImageButton imageBtnAddToNowPlaying;
	private ImageButton imageBtnAddToDownload;
	private ImageButton imageBtnAddToPlaylist;
	private ImageButton imageBtnMyFavorite;
	private ImageButton imageBtnMore;
	private TextView textViewMainInfo;
	private TextView textViewSlaveInfo;
	private ImageView imageViewThumbnail;
	private ActionNotifyListener listener;
	private SlaveMenuVisibleListener slaveMenuVisibleListener;
	private SelectedListener selectedListener;
	private CheckBox checkBoxSelected;
	private FrameLayout frameLayoutSelected;
	/**
	 * Set by setEditMode and read by setData and the click handlers, so it must be set before
	 * setData for the row to be laid out for the right mode.
	 */
	private Boolean 	editModeTurnOn 				= false;
	/**
	 * Index 0 is the thumbnail for file rows and index 1 the one for folder rows; setData picks
	 * between them.
	 */
	private Integer[] imageIds = {
			R.drawable.thumbnail_view_song_large,
			R.drawable.thumbnail_folder
	};	
	/**
	 * The entry last passed to setData; the click handlers read FileType and favorite from it, so
	 * it must be bound before the row is tapped.
	 */
	private HashMap<String, Object> data;
	private int position;
	
	public SongListItem(Context context) {
		super(context);
	}

	public SongListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SongListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Finds the children of the inflated layout and attaches the click handlers. It is called from
	 * setSlaveMenuVisibility or setData rather than from a constructor, because the children are
	 * added after the constructor has run.
	 */
	private void init(){
		textViewMainInfo = (TextView)findViewById(R.id.textView_MainInfo);
		textViewSlaveInfo = (TextView)findViewById(R.id.textView_SlaveInfo);
		// A tap on the row itself goes to ItemOnclicklistener, which acts differently in edit
		// mode.
		this.setOnClickListener(new ItemOnclicklistener());
		slaveMenu = (RelativeLayout)findViewById(R.id.relativeLayout_ListItem_SlaveMenu);	
		imageViewThumbnail = (ImageView)findViewById(R.id.imageView_ListItem_Icon);
        imageBtnPlay = (ImageButton)findViewById(R.id.imageButton_Play);
        imageBtnPlay.setOnClickListener(new ImageBtnSlaveMenuPlayOnClicklistener());
        imageBtnAddToNowPlaying = (ImageButton)findViewById(R.id.imageButton_AddToNowPlaying);
        imageBtnAddToNowPlaying.setOnClickListener(new ImageBtnAddToNowPlayingOnClicklistener());
        imageBtnMyFavorite = (ImageButton)findViewById(R.id.imageButton_MyFavorite);
        imageBtnMyFavorite.setOnClickListener(new ImageBtnMyFavoriteOnClicklistener());
        imageBtnAddToDownload = (ImageButton)findViewById(R.id.imageButton_AddToDownload);
        imageBtnAddToDownload.setOnClickListener(new ImageBtnAddToDownloadOnClicklistener());
        imageBtnAddToPlaylist = (ImageButton)findViewById(R.id.imageButton_AddToPlaylist);
        imageBtnAddToPlaylist.setOnClickListener(new ImageBtnAddToPlaylistOnClicklistener());
        imageBtnMore = (ImageButton)findViewById(R.id.imageButton_More);
        imageBtnMore.setOnClickListener(new ImageBtnMoreOnClickListener());
        checkBoxSelected = (CheckBox)findViewById(R.id.checkBox_selected);          
        checkBoxSelected.setOnClickListener(new CheckBoxSelectedOnClicklistener());        
        frameLayoutSelected = (FrameLayout)findViewById(R.id.frameLayout_Selected);
	}
	
	public void setSlaveMenuVisibility(boolean visible){
		// slaveMenu doubles as the marker that init has already run.
		if(slaveMenu==null)
			init();		
		if(visible)
			slaveMenu.setVisibility(View.VISIBLE);
		else
			slaveMenu.setVisibility(View.GONE);		
	}
	
	public void setActionNotifyListener(ActionNotifyListener listener){
		this.listener = listener;
	}
	
	public void setSlaveMenuVisibleListener(SlaveMenuVisibleListener listener){
		this.slaveMenuVisibleListener = listener;
	}
	
	public void setSelectedListener(SelectedListener listener){
		this.selectedListener = listener;
	}
	
	/**
	 * Binds an entry to the row. FileType must be present, since its value is compared without a
	 * null check; Title and Artist may be null. For example, FileType "radio" shows the file
	 * thumbnail but disables the favorite and download buttons, while "folder" shows the folder
	 * thumbnail.
	 */
	public void setData(HashMap<String, Object> data, int position){	
		if(textViewMainInfo==null)
			init();
		
		this.data = data;
		this.position = position;
		String title = (String)data.get("Title");
		textViewMainInfo.setText(title);
		
		String artist = (String)data.get("Artist");
		textViewSlaveInfo.setText(artist);
		
		String fileType = (String)data.get("FileType");
		if(fileType.equalsIgnoreCase("folder"))
			imageViewThumbnail.setImageResource(imageIds[1]);
		else
			imageViewThumbnail.setImageResource(imageIds[0]);
		
		boolean isRadio = fileType.equalsIgnoreCase("radio");
		imageBtnMyFavorite.setEnabled(!isRadio);
		imageBtnAddToDownload.setEnabled(!isRadio);
		
		
		// In edit mode only file rows show the check box frame; folder rows set it INVISIBLE,
		// which keeps its space, and every row hides the slave menu and the more button.
		if(editModeTurnOn){
			// edit mode turn on
			if(!fileType.equalsIgnoreCase("folder")){
				frameLayoutSelected.setVisibility(View.VISIBLE);
				textViewSlaveInfo.setVisibility(View.VISIBLE);
			}else
				frameLayoutSelected.setVisibility(View.INVISIBLE);
			slaveMenu.setVisibility(View.GONE);
			imageBtnMore.setVisibility(View.GONE);
		}else{
			// edit mode turn off
			frameLayoutSelected.setVisibility(View.GONE);
			if(fileType.equalsIgnoreCase("folder")){
				textViewSlaveInfo.setVisibility(View.GONE);
				imageBtnMore.setVisibility(View.GONE);
				slaveMenu.setVisibility(View.GONE);
			}else{
				textViewSlaveInfo.setVisibility(View.VISIBLE);
				imageBtnMore.setVisibility(View.VISIBLE);
			}
		}
		
		
	}
	
	public HashMap<String, Object> getData(){
		return data;
	}
	
	public int getPosition(){
		return position;
	}
	
	/**
	 * Only stores the flag; the layout changes on the next setData call.
	 */
	public void setEditMode(boolean turnOnEditMode){		
		editModeTurnOn = turnOnEditMode;
	}
	
	/**
	 * Needs init to have run, since checkBoxSelected is null until then.
	 */
	public boolean checkItemSelected(){		
		return checkBoxSelected.isChecked();
	}
	
	public void setItemChecked(boolean checked){
		checkBoxSelected.setChecked(checked);
	}
	
	public void setImageViewBitmap(Bitmap bitmap){
		imageViewThumbnail.setImageBitmap(bitmap);
	}
	
	public void setImageResource(int resourceID){
		imageViewThumbnail.setImageResource(resourceID);
	}
	
	public ImageView getImageViewThumbnail(){
		return imageViewThumbnail;
	}
	
	/**
	 * Read by the adapter right after a toggle to learn whether this row's menu is now open.
	 */
	public int getSlaveMenuVisibleStatus(){
		return slaveMenu.getVisibility();
	}
	
	public void setMyFavorteBackgroundResource(int resid){
		imageBtnMyFavorite.setBackgroundResource(resid);
	}
	
	class ItemOnclicklistener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// In edit mode a tap on a file row toggles its check box and reports the new state,
			// and a tap on a folder does nothing. Outside edit mode folders report through the
			// slave menu listener and files through the selected listener; neither is
			// null-checked, so both must be set.
			if(editModeTurnOn){
				if(!((String)data.get("FileType")).equalsIgnoreCase("folder")){ 
					checkBoxSelected.toggle();
					selectedListener.notifyItemSelected(SongListItem.this);
				}
			}else{
				if( ((String)data.get("FileType")).equalsIgnoreCase("folder"))
					slaveMenuVisibleListener.notifySlaveMenuVisible(SongListItem.this);
				else
					selectedListener.notifyItemSelected(SongListItem.this);
			}
		}		
	}
	
	class CheckBoxSelectedOnClicklistener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The check box has already toggled itself before this runs, so only the report is
			// needed; the same edit mode and folder rules as a row tap apply.
			if(editModeTurnOn && !((String)data.get("FileType")).equalsIgnoreCase("folder"))
				selectedListener.notifyItemSelected(SongListItem.this);
		}		
	}
	
	class ImageBtnMoreOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {	
			// Refreshes the favorite button's background from the entry before the menu is shown;
			// only the string "1" counts as a favorite, and a missing value does not.
			if (data != null)
        	{
			  boolean isMyFavorite;
			  if(((String)data.get("favorite")) != null && ((String)data.get("favorite")).equals("1")){
				isMyFavorite = true;
			  }else{
				isMyFavorite = false;
			  }
			  if(isMyFavorite)
				imageBtnMyFavorite.setBackgroundResource(R.drawable.btn_add_favor_largre_pressed);
			  else
				imageBtnMyFavorite.setBackgroundResource(R.drawable.btn_listitem_slave_myfavorite);
        	}
			
			
			// Toggles the menu first, then notifies, so the listener sees the new visibility and
			// can record which row has it open.
			if(slaveMenu.getVisibility() == View.VISIBLE)
				slaveMenu.setVisibility(View.GONE);
			else
				slaveMenu.setVisibility(View.VISIBLE);
			
			if(slaveMenuVisibleListener != null)
				slaveMenuVisibleListener.notifySlaveMenuVisible(SongListItem.this);
						
		}
	}	
	
	class ImageBtnSlaveMenuPlayOnClicklistener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Each action button sends its constant, the row position and a shallow copy of the
			// entry, so a receiver that adds or removes keys does not change this row's map.
			if(listener != null)
				listener.actionExecuted(ActionNotifyListener.PLAY, position,new HashMap<String, Object>(data));
		}
	}
	
	class ImageBtnAddToDownloadOnClicklistener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(listener != null)
				listener.actionExecuted(ActionNotifyListener.ADD_TO_DOWNLOAD, position,new HashMap<String, Object>(data));
		}		
	}	
	
	class ImageBtnAddToPlaylistOnClicklistener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(listener != null)
				listener.actionExecuted(ActionNotifyListener.ADD_TO_PLAYLIST, position,new HashMap<String, Object>(data));
		}		
	}	
	
	class ImageBtnMyFavoriteOnClicklistener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(listener != null)
				listener.actionExecuted(ActionNotifyListener.MY_FAVORITE, position,new HashMap<String, Object>(data));			
		}		
	}
	
	class ImageBtnAddToNowPlayingOnClicklistener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(listener != null)
				listener.actionExecuted(ActionNotifyListener.ADD_TO_NOW_PLAYING, position,new HashMap<String, Object>(data));
		}
	}	
	
	/**
	 * Action ids passed as actionID, one per slave menu button, numbered 1 to 5.
	 */
	public interface ActionNotifyListener{
		static public final int PLAY 					= 0x00000001;
		public static final int ADD_TO_NOW_PLAYING 		= 0x00000002;
		public static final int MY_FAVORITE 			= 0x00000003;
		public static final int ADD_TO_DOWNLOAD 		= 0x00000004;
		public static final int ADD_TO_PLAYLIST 		= 0x00000005;
		public void actionExecuted(int actionID, int position, HashMap<String, Object> data);
	}
	
	public interface SlaveMenuVisibleListener{
		public void notifySlaveMenuVisible(SongListItem view);
	}
	
	public interface SelectedListener{
		public void notifyItemSelected(SongListItem view);
	}	
}
