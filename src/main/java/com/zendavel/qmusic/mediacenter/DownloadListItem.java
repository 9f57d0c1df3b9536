/*
 * A row in the download list that shows a file's name, a status icon and label, a percentage while
 * downloading, and, in edit mode, a selection checkbox. setData binds the row's data and status.
 * It must run before any other method that touches child views, because those views are looked up
 * on its first call. Selection changes from the checkbox, a row tap or setItemChecked are reported
 * to the registered DownloadListSelectedListener.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.transferstatus.DownloadService;

import java.util.HashMap;

public class DownloadListItem extends RelativeLayout{
	/**
	 * Status codes accepted by setData; any other value leaves the icon, label and percentage as
	 * they were before.
	 */
	public static final int DOWNLOAD_STATUS_FAILED = -1;
	public static final int DOWNLOAD_STATUS_WAITING = 1;
	public static final int DOWNLOAD_STATUS_DOWNLOADING = 2;
	public static final int DOWNLOAD_STATUS_COMPLETED = 3;
	
	private Handler handler = new Handler();
	private TextView textViewMainInfo;
	private TextView textViewSlaveInfo;
	private TextView textViewPercentage;
	private ImageView imageViewStatus;
	private CheckBox checkBoxSelected;
	private FrameLayout frameLayoutSelected;
	private HashMap<String, Object> data;
	private Boolean editModeTurnOn = false;
	private DownloadService downloadService;
	private int status;
	private int position;
	
	public DownloadListItem(Context context) {
		super(context);
	}

	public DownloadListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DownloadListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Looks up the child views in the inflated layout and attaches click handlers to the checkbox
	 * and the whole row; setData runs it once, while textViewMainInfo is still null.
	 */
	private void init(){
		textViewMainInfo = (TextView)findViewById(R.id.textView_MainInfo);
		textViewSlaveInfo = (TextView)findViewById(R.id.textView_SlaveInfo);
		textViewPercentage = (TextView)findViewById(R.id.textView_Percentage);
		checkBoxSelected = (CheckBox)findViewById(R.id.checkBox_selected);
		checkBoxSelected.setOnClickListener(new CheckBoxSelectedOnClicklistener());
		frameLayoutSelected = (FrameLayout)findViewById(R.id.frameLayout_Selected);
		imageViewStatus = (ImageView)findViewById(R.id.imageView_status);
		setOnClickListener(new ItemOnclicklistener());
	}
	
	/**
	 * Example: 42 shows "42%" in green. Visibility is not changed here, so the text shows only
	 * while setData has made it visible for the downloading status.
	 */
	public void setProgressPercentage(int percentage){
		textViewPercentage.setText(new StringBuilder(String.valueOf(percentage)).append("%").toString());
		textViewPercentage.setTextColor(Color.GREEN);

	}
	
	public void setData(HashMap<String, Object> data, int position, int status, DownloadService downloadService){
		if(textViewMainInfo == null){
			init();
		}
		this.downloadService = downloadService;
		this.data = data;
		this.position = position;
		this.status = status;
		// The name is read from the "FileName" key and must be a String or the cast fails.
		String name = (String) data.get("FileName");
		textViewMainInfo.setText(name);
		
		// A flag set through setEditMode takes effect only here, so a row must be bound again to
		// show or hide its checkbox.
		if(editModeTurnOn){
			frameLayoutSelected.setVisibility(View.VISIBLE);
		}else{
			frameLayoutSelected.setVisibility(View.GONE);
		}
		
		if(status == DOWNLOAD_STATUS_WAITING){
			imageViewStatus.setBackgroundResource(R.drawable.transferstats_ico_waiting);
			textViewSlaveInfo.setText(R.string.str_waiting);
			textViewSlaveInfo.setTextColor(Color.BLUE);
			textViewPercentage.setVisibility(View.GONE);
		}else if(status == DOWNLOAD_STATUS_DOWNLOADING){
			imageViewStatus.setBackgroundResource(R.drawable.transferstats_ico_downloading);
			textViewSlaveInfo.setText(R.string.str_downloading);
			textViewSlaveInfo.setTextColor(Color.GREEN);
			textViewPercentage.setVisibility(View.VISIBLE);
		}else if(status == DOWNLOAD_STATUS_COMPLETED){
			imageViewStatus.setBackgroundResource(R.drawable.transferstats_ico_complete);
			textViewSlaveInfo.setText(R.string.str_completed);
			textViewSlaveInfo.setTextColor(Color.GRAY);
			textViewPercentage.setVisibility(View.GONE);
		}else if(status == DOWNLOAD_STATUS_FAILED){
			// Failed rows reuse the waiting icon and are told apart by the red failed label.
			imageViewStatus.setBackgroundResource(R.drawable.transferstats_ico_waiting);
			textViewSlaveInfo.setText(R.string.str_failed);
			textViewSlaveInfo.setTextColor(Color.RED);
			textViewPercentage.setVisibility(View.GONE);
		}
	}
	
	public HashMap<String, Object> getData(){
		return data;
	}
	
	public int getPosition(){
		return position;
	}
	
	public void setEditMode(boolean turnOnEditMode){
		editModeTurnOn = turnOnEditMode;
	}
	
	public boolean checkItemSelected(){
		return checkBoxSelected.isChecked();
	}
	
	/**
	 * Notifies the listener even outside edit mode, unlike the two click handlers.
	 */
	public void setItemChecked(boolean isChecked){
		checkBoxSelected.setChecked(isChecked);
		if(selectedListener != null){
			selectedListener.notifyItemSelected(this);
		}
	}
	
	/**
	 * Null until setDownloadListSelectedListener is called; every notify site checks for null.
	 */
	private DownloadListSelectedListener selectedListener;
	
	public void setDownloadListSelectedListener(DownloadListSelectedListener listener){
		selectedListener = listener;
	}
	
	public interface DownloadListSelectedListener{
		void notifyItemSelected(DownloadListItem item);
	}
	
	class CheckBoxSelectedOnClicklistener implements OnClickListener{

		/**
		 * The checkbox has already flipped by the time this runs, so the listener sees the new
		 * state; outside edit mode the click is not reported.
		 */
		@Override
		public void onClick(View v) {
			if(editModeTurnOn){
				DebugLog.log("checkBoxSelected: "+checkBoxSelected.isChecked());
				if(selectedListener != null){
					selectedListener.notifyItemSelected(DownloadListItem.this);
				}
			}
		}
		
	}
	
	class ItemOnclicklistener implements OnClickListener{

		/**
		 * In edit mode, tapping the row flips the checkbox. toggle does not fire the checkbox's
		 * click listener, so the listener is notified only once.
		 */
		@Override
		public void onClick(View v) {
			if(editModeTurnOn){
				checkBoxSelected.toggle();
				if(selectedListener != null){
					selectedListener.notifyItemSelected(DownloadListItem.this);
				}
			}
		}
	}

}
