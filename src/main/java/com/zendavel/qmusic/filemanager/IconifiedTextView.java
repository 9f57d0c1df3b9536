/*
 * Builds one row of a local-folder file list: it inflates the row layout, lets the caller fill in
 * icon, name, info, time, colours, sizes, checkbox and background, and keeps a list position and a
 * data map for the caller. Taps are routed outward. A row tap and a long-press context menu go to
 * the ListItemOnClickListener. The More button toggles a secondary button menu and reports when it
 * opens. Play and Add-to-now-playing report a command code with the stored position to the
 * ActionNotifyListener, so the matching listeners must be set before the user can tap.
 */
package com.zendavel.qmusic.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qmusic.R;

import java.util.HashMap;

public class IconifiedTextView extends RelativeLayout {
	
	/**
	 * Command codes passed as the first argument of ActionNotifyListener.actionExecuted.
	 */
	public static final int COMMAND_PLAY = 0;
	public static final int COMMAND_ADD_TO_NOWPLAYING = 1;
	
	private RelativeLayout mFileListItemFrame;
	private ImageView mIcon;
	private TextView mName;
	private TextView mInfo;
	private TextView mTime;
	private CheckBox mCheckBox;
	private RelativeLayout mSlaveMenu;
	private ImageButton mImageBtnMore;
	private ImageButton mImageBtnPlay;
	private ImageButton mImageBtnAddToNowPlaying;
	
	private ActionNotifyListener mListener;
	private ListItemOnClickListener mListItemOnClickListener;
	private SlaveMenuVisibleListener slaveMenuVisibleListener;
	/**
	 * Row index sent with every Play or Add command; stays 0 until setPosition is called.
	 */
	private int mPosition = 0;
	/**
	 * Caller-owned row data; this class only stores and returns it.
	 */
	private HashMap<String,Object> mData;
	
	/**
	 * Only used to switch long-click, and with it the context menu, off while editing.
	 */
	private Boolean mEditModeTurnOn = false;
	
	public IconifiedTextView(Context context, IconifiedText aIconifiedText){
		super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.widget_listitem_localfolder, this, true);
        mFileListItemFrame = (RelativeLayout)findViewById(R.id.relativeLayout_FileListItem_Frame);
        mIcon = (ImageView)findViewById(R.id.ImageView_Icon);
        mName = (TextView)findViewById(R.id.TextView_Name);
        mInfo = (TextView)findViewById(R.id.TextView_Info);
        mTime = (TextView)findViewById(R.id.TextView_Time);
        mCheckBox = (CheckBox)findViewById(R.id.CheckBox_MultiSelect);
        mSlaveMenu = (RelativeLayout)findViewById(R.id.relativeLayout_ListItem_SlaveMenu_LocalFolder);
        mImageBtnMore = (ImageButton)findViewById(R.id.imageButton_More_LocalFolder);
        mImageBtnMore.setOnClickListener(new ImageMoreOnClickListener());
        mImageBtnPlay = (ImageButton)findViewById(R.id.imageButton_Play_LocalFolder);
        mImageBtnPlay.setOnClickListener(new ImageBtnSlaveMenuPlayOnClicklistener());
        mImageBtnAddToNowPlaying = (ImageButton)findViewById(R.id.imageButton_AddToNowPlaying_LocalFolder);
        mImageBtnAddToNowPlaying.setOnClickListener(new ImageBtnAddToNowPlayingOnClicklistener());
        // setOnCreateContextMenuListener also makes the row long-clickable, which setEditMode can
        // later undo.
        setOnClickListener(new ItemOnclicklistener());
        setOnCreateContextMenuListener(new ItemOnLongClicklistener());
	}
	
	public ImageView getImageView(){
		return mIcon;
	}
	
	public void setName(String words){
		mName.setText(words);
	}
	
	public void setInfo(String info){
		mInfo.setText(info);
	}
	
	public void setIcon(Drawable bullet){
		mIcon.setImageDrawable(bullet);
	}
	
	public void setIcon(Bitmap bitmap){
		mIcon.setImageBitmap(bitmap);
	}
	
	public void setTime(String time){
		mTime.setText(time);
	}
	
	public void setCheckBoxVisible(boolean visible){
        mCheckBox.setVisibility(visible? View.VISIBLE : View.GONE);
	}
	
	public void setNameColor(int color){
		mName.setTextColor(color);
	}
	
	public void setInfoColor(int color){
		mInfo.setTextColor(color);
	}
	
	public void setTimeColor(int color){
		mTime.setTextColor(color);
	}
	
	public void setNameTextSize(int size){
		mName.setTextSize(size);
	}
	
	public void setInfoTextSize(int size){
		mInfo.setTextSize(size);
	}
	
	public void setTimeTextSize(int size){
		mTime.setTextSize(size);
	}
	
	public void setChecked(boolean checked){
		mCheckBox.setChecked(checked);
	}
	
	public void setBackground(int resid){
		mFileListItemFrame.setBackgroundResource(resid);
	}
	
	public void setPosition(int position){
		mPosition = position;
	}
	
	
	public int getPosition(){
		return mPosition;
	}
	
	public void setSlaveMenuVisibility(boolean visible){
		if(visible){
			mSlaveMenu.setVisibility(View.VISIBLE);
		}else{
			mSlaveMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the View visibility constant, VISIBLE or GONE when only this class changes it.
	 */
	public int getSlaveMenuVisibility(){
		return mSlaveMenu.getVisibility();
	}
	
	public void setImageMoreButtonVisibility(boolean visible){
		if(visible){
			mImageBtnMore.setVisibility(View.VISIBLE);
		}else{
			mImageBtnMore.setVisibility(View.GONE);
		}
	}
	
	public interface ActionNotifyListener{
		public void actionExecuted(int action,int position);
	}
	
	public void setActionNotifyListener(ActionNotifyListener listener){
		mListener = listener;
	}
	
	public interface ListItemOnClickListener{
		public void notifyItemOnClick(IconifiedTextView itemview);
		public void onCreateContextMenu(ContextMenu menu,View storageItem,IconifiedTextView item);
	}
	
	public void setListItemOnClickListener(ListItemOnClickListener listener){
		mListItemOnClickListener = listener;
	}
	
	public interface SlaveMenuVisibleListener{
		public void notifySlaveMenuVisible(IconifiedTextView itemview);
	}
	
	public void setSlaveMenuVisibleListener(SlaveMenuVisibleListener listener){
		slaveMenuVisibleListener = listener;
	}
	
	public void setData(HashMap<String,Object> data){
		mData = data;
	}
	
	public HashMap<String,Object> getData(){
		return mData;
	}
	
	/**
	 * Edit mode on turns long-click off, so a long press no longer opens the context menu; turning
	 * it off allows it again.
	 */
	public void setEditMode(boolean turnOnEditMode){
		mEditModeTurnOn = turnOnEditMode;
		setLongClickable(!mEditModeTurnOn);
	}
	
	/**
	 * Toggles the secondary menu; the listener is told only when it opens, never when it closes.
	 * Any state other than GONE counts as shown and is hidden.
	 */
	class ImageMoreOnClickListener implements OnClickListener{
		public void onClick(View v) {
			if(mSlaveMenu.getVisibility() == View.GONE){
				mSlaveMenu.setVisibility(View.VISIBLE);
				if(slaveMenuVisibleListener != null){
					slaveMenuVisibleListener.notifySlaveMenuVisible(IconifiedTextView.this);
				}
			}else{
				mSlaveMenu.setVisibility(View.GONE);
			}		
		}
	}
	
	class ImageBtnSlaveMenuPlayOnClicklistener implements OnClickListener{
		public void onClick(View v) {
			// Expects setActionNotifyListener to have been called; no null check here.
			mListener.actionExecuted(COMMAND_PLAY, mPosition);
		}
	}
	
	class ImageBtnAddToNowPlayingOnClicklistener implements OnClickListener{
		public void onClick(View v) {
			mListener.actionExecuted(COMMAND_ADD_TO_NOWPLAYING, mPosition);
		}
	}
	
	class ItemOnclicklistener implements OnClickListener{
		public void onClick(View v) {
			// Passes this row itself, so the listener can read getPosition and getData; expects
			// setListItemOnClickListener to have been called.
			mListItemOnClickListener.notifyItemOnClick(IconifiedTextView.this);
		}
	}
	
	class ItemOnLongClicklistener implements OnCreateContextMenuListener{
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// Forwards the menu and the pressed view together with this row, so the listener can
			// build items for that entry.
			mListItemOnClickListener.onCreateContextMenu(menu,v,IconifiedTextView.this);
		}
	}
}
