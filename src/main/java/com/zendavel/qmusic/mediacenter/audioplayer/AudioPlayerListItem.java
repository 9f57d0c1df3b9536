/*
 * A list row view for one track. It shows a title or file name, an artist and a thumbnail, plus a
 * hidden sub-menu of favorite, download and delete buttons and a selection checkbox used in edit
 * mode. The adapter supplies a track map and position through setData, and the row lazily binds
 * its child views the first time that call or setSlaveMenuVisibility runs. Clicks on the buttons
 * become numbered commands sent to an ActionNotifyListener. Row taps and checkbox clicks go to a
 * SelectedListener, and opening the sub-menu goes to a SlaveMenuVisibleListener.
 */
package com.zendavel.qmusic.mediacenter.audioplayer;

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

/**
 * Several members (setItemChecked, checkItemSelected, getImageViewThumbnail,
 * setBackgroundResource) read child fields directly, so they need init to have run first, normally
 * through setData.
 */
public class AudioPlayerListItem extends RelativeLayout
{
	private TextView textViewMainInfo;
	private TextView textViewSlaveInfo;
	private RelativeLayout relativeLayoutListItemSongs;
	private ImageView imageViewThumbnail;
	private ImageButton imageBtnMyFavorite;
	private ImageButton imageBtnAddToDownload;
	private ImageButton imageBtnDelete;
	private ImageButton imageBtnMore;
	private CheckBox checkBoxSelected;
	private FrameLayout frameLayoutSelected;
	/**
	 * Only index 0 is read; it is the placeholder thumbnail set on every setData.
	 */
	private Integer[] imageIds = { 
		R.drawable.thumbnail_view_song_large
		};
	private ActionNotifyListener listener;
	/**
	 * Position in the adapter's list, sent back with every command so the adapter can find the
	 * matching record.
	 */
	private int position;
	private RelativeLayout slaveMenu;
	private HashMap<String, Object> data;
	private SlaveMenuVisibleListener slaveMenuVisibleListener;
	private SelectedListener selectedListener;
	/**
	 * setData reads this flag, so setEditMode must be called before setData for the layout to
	 * match.
	 */
	private Boolean editModeTurnOn = false;
	
	public AudioPlayerListItem(Context context) 
	{
		super(context);
	}

	public AudioPlayerListItem(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public AudioPlayerListItem(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
    }
	
	/**
	 * Looks up child views inside this inflated layout and attaches click handlers; the null
	 * checks in setData and setSlaveMenuVisibility make it run once per view instance.
	 */
	private void init()
	{
		relativeLayoutListItemSongs = (RelativeLayout)findViewById(R.id.relativeLayout_ListItem_Songs);
		textViewMainInfo = (TextView) findViewById(R.id.textView_MainInfo);
		textViewSlaveInfo = (TextView) findViewById(R.id.textView_SlaveInfo);
		textViewSlaveInfo.setVisibility(View.VISIBLE);
		// A tap anywhere on the row counts as a selection tap, and in edit mode it also toggles
		// the checkbox.
		setOnClickListener(new ItemOnclicklistener());
		slaveMenu =  (RelativeLayout) findViewById(R.id.relativeLayout_ListItem_SlaveMenu);
		imageViewThumbnail = (ImageView) findViewById(R.id.imageView_ListItem_Icon);
		imageBtnMyFavorite = (ImageButton) findViewById(R.id.imageButton_AddToMyFavorite);
		imageBtnMyFavorite.setOnClickListener(new ImageBtnMyFavoriteOnClicklistener());
	    imageBtnAddToDownload = (ImageButton) findViewById(R.id.imageButton_AddToDownload);
	    imageBtnAddToDownload.setOnClickListener(new ImageBtnAddToDownloadOnClicklistener());
	    imageBtnDelete = (ImageButton) findViewById(R.id.imageButton_Delete);
	    imageBtnDelete.setOnClickListener(new ImageBtnDeleteOnClicklistener());
	    
	    imageBtnMore = (ImageButton) findViewById(R.id.imageButton_More);
	    imageBtnMore.setOnClickListener(new ImageBtnMoreOnClickListener());
	    
	    checkBoxSelected = (CheckBox) findViewById(R.id.checkBox_selected);
	    checkBoxSelected.setOnClickListener(new CheckBoxSelectedOnClicklistener());
	    frameLayoutSelected = (FrameLayout) findViewById(R.id.frameLayout_Selected);
	}

	public void setSlaveMenuVisibility(boolean visible)
	{
		if(slaveMenu == null)
		{
			init();
		}
		if(visible)
		{
			slaveMenu.setVisibility(RelativeLayout.VISIBLE);
		}
		else
		{
			slaveMenu.setVisibility(RelativeLayout.GONE);
		}
	}
	
	public void setActionNotifyListener(ActionNotifyListener listener)
	{
		this.listener = listener;
	}
	
	public void setSlaveMenuVisibleListener(SlaveMenuVisibleListener listener)
	{
		slaveMenuVisibleListener = listener;
	}
	
	public void setSelectedListener(SelectedListener listener)
	{
		selectedListener = listener;
	}
	
	/**
	 * Fills the row from a track map. The main text uses Title, falling back to FileName when the
	 * title is null or empty. For example, Title "" and FileName "a.mp3" shows "a.mp3".
	 */
	public void setData(HashMap<String, Object> data, int position)
	{
		if(textViewMainInfo == null)
		{
			init();
		}
		
		this.data = data;
		this.position = position;
		
		String name = (String) data.get(AudioInfo.FILE_NAME);
		String title = (String) data.get(AudioInfo.TITLE);
		if(title == null || title.equals("") == true)
		{
			textViewMainInfo.setText(name);
		}
		else
		{
			textViewMainInfo.setText(title);
		}
		String artist = (String)data.get(AudioInfo.ARTIST);
		if(artist == null || artist.equals("") == true)
		{
			textViewSlaveInfo.setText("");
		}
		else
		{
			textViewSlaveInfo.setText(artist);
		}
		String isLocalFile = (String) data.get(AudioInfo.IS_LOCAL);
		String fileType = (String) data.get(AudioInfo.FILE_TYPE);
		// Resets to the placeholder on every bind so a recycled row doesn't keep the previous
		// track's image until the adapter's loader replaces it.
		imageViewThumbnail.setImageResource(imageIds[0]);
		
		// Edit mode shows the checkbox frame and hides both the sub-menu and the More button, so
		// the menu can't be opened while selecting.
		if(editModeTurnOn)
		{
			frameLayoutSelected.setVisibility(FrameLayout.VISIBLE);
			slaveMenu.setVisibility(RelativeLayout.GONE);
			imageBtnMore.setVisibility(RelativeLayout.GONE);
		}
		else
		{
			frameLayoutSelected.setVisibility(FrameLayout.GONE);
			imageBtnMore.setVisibility(RelativeLayout.VISIBLE);
		}
		
		// Local files and radio entries can't be added to favorites or downloads. Both buttons are
		// disabled, and the favorite icon is left as it was.
		if((isLocalFile!= null && isLocalFile.equals("true")) || ( fileType!= null && fileType.equals("radio")))
		{
			imageBtnMyFavorite.setEnabled(false);
			imageBtnAddToDownload.setEnabled(false);
		}
		else
		{
			imageBtnMyFavorite.setEnabled(true);
			imageBtnAddToDownload.setEnabled(true);
			String isFavorite = (String)data.get(AudioInfo.FAVORITE);
			// The icon reflects the current flag; the adapter flips the flag in its list when a
			// favorite command passes through it.
			if(isFavorite!= null && isFavorite.equals("1"))
    		{
    			imageBtnMyFavorite.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre_pressed));
    		}
    		else
    		{
    			imageBtnMyFavorite.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_listitem_slave_myfavorite));
    		}
		}
	}
	
	public HashMap<String, Object> getData()
	{
		return data;
	}
	
	public int getPosition()
	{
		return position;
	}
	
	public void setEditMode(boolean turnOnEditMode)
	{
		editModeTurnOn = turnOnEditMode;
	}
	
	public boolean checkItemSelected()
	{
		return checkBoxSelected.isChecked();
	}

	public void setItemChecked(boolean checked)
	{
		checkBoxSelected.setChecked(checked);
	}
	public void setImageViewBitmap(Bitmap bitmap)
	{
		imageViewThumbnail.setImageBitmap(bitmap);
	}
	
	public ImageView getImageViewThumbnail()
	{
		return imageViewThumbnail;
	}
	
	public interface ActionNotifyListener
	{
		void actionExecuted(int commandId, int position, HashMap<String, Object> data);
	}
	
	public interface SlaveMenuVisibleListener
	{
		void notifySlaveMenuVisible(AudioPlayerListItem item);
	}
	
	public interface SelectedListener
	{
		void notifyItemSelected(AudioPlayerListItem item);
	}
	
	class ItemOnclicklistener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// The toggle happens before notifying, so the listener reads the new checkbox state. A
			// SelectedListener must already be set.
			if(editModeTurnOn)
				checkBoxSelected.toggle();
			selectedListener.notifyItemSelected(AudioPlayerListItem.this);
			relativeLayoutListItemSongs.setPressed(true);
		}
	}
	
	class ImageBtnMyFavoriteOnClicklistener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// The choice follows the flag in the row's own map. With favorite "1", a tap sends
			// command 8; any other value, or no value, sends 3.
			String isFavorite = (String)data.get(AudioInfo.FAVORITE);
			// 8 removes from favorites, 3 adds to favorites
			if(isFavorite!= null && isFavorite.equals("1"))
			{
				listener.actionExecuted(8, position, new HashMap<String, Object>(data));
			}
			else
			{
				listener.actionExecuted(3, position, new HashMap<String, Object>(data));
			}
		}
	}
	
	class ImageBtnAddToDownloadOnClicklistener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			listener.actionExecuted(4, position, new HashMap<String, Object>(data));
		}
	}
	
	class ImageBtnDeleteOnClicklistener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// Delete passes the row's own map, while the other commands pass a fresh copy.
			listener.actionExecuted(19, position, data);
		}
	}
	
	class ImageBtnMoreOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// The button works as a toggle; the visible-listener is told only when the menu opens,
			// not when it closes.
			if(slaveMenu.getVisibility() == RelativeLayout.VISIBLE)
			{
				slaveMenu.setVisibility(RelativeLayout.GONE);
			}
			else
			{
				slaveMenu.setVisibility(RelativeLayout.VISIBLE);
				if(slaveMenuVisibleListener!= null)
					slaveMenuVisibleListener.notifySlaveMenuVisible(AudioPlayerListItem.this);
			}
		}
	}
	
	class CheckBoxSelectedOnClicklistener implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			// The checkbox toggles itself on click; the listener is told only in edit mode.
			if(editModeTurnOn)
				selectedListener.notifyItemSelected(AudioPlayerListItem.this);
		}
	}

	/**
	 * Backgrounds go to the inner song layout rather than to this view, so init must have run
	 * before the adapter calls this.
	 */
	@Override
	public void setBackgroundResource(int resid) 
	{
		relativeLayoutListItemSongs.setBackgroundResource(resid);
	}
}
