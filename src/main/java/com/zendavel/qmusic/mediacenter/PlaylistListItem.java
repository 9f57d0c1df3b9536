/*
 * Draws one playlist row: its name, a shared or personal label, a selection checkbox in edit mode
 * and a hidden action menu opened by the More button. Child views are looked up lazily by the
 * first setData or setSlaveMenuVisibility call, so the row's layout must already be inflated;
 * setMoreButtonVisibility, checkItemSelected, setSlaveInfoVisibility and setEditImageBtnVisiblity
 * need that lookup to have happened. Menu buttons send a fixed action code, position -1 and a copy
 * of the row data to the ActionNotifyListener, then close the menu. setEditMode only stores the
 * flag, so it takes effect on the next setData.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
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

public class PlaylistListItem extends RelativeLayout
{
	private TextView textViewMainInfo;
	private TextView textViewSlaveInfo;
	private RelativeLayout slaveMenu;
	private ImageView imageViewThumbnail;
	private ImageButton imageBtnPlay;
	private ImageButton imageBtnSharePlaylist;
	private ImageButton imageBtnEditPlaylist;
	private ImageButton imageBtnDelete;
	private ImageButton imageBtnMore;
	/**
	 * The same single drawable is used as the thumbnail for every row.
	 */
	private Integer[] imageIds = {R.drawable.thumbnail_view_song_large};
	private HashMap<String, Object> data;
	private ActionNotifyListener listener;
	private SlaveMenuVisibleListener slaveMenuVisibleListener;
	private CheckBox checkBoxSelected;
	private FrameLayout frameLayoutSelected;
	/**
	 * Read by setData and the row click; setEditMode changes it without redrawing.
	 */
	private Boolean editModeTurnOn = false;
	private SelectedListener selectedListener;
    /**
     * Only read when the menu opens, so changes apply on the next opening.
     */
    private Boolean sharePlaylistBtnEnable = true;
	
	public PlaylistListItem(Context context)
	{
		super(context);
	}

	public PlaylistListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public PlaylistListItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Attaches every click listener once, including the one on the whole row.
	 */
	private void init()
	{
		textViewMainInfo = (TextView)findViewById(R.id.textView_MainInfo_Playlist);
		textViewSlaveInfo = (TextView)findViewById(R.id.textView_SlaveInfo_Playlist);
		this.setOnClickListener(new ItemOnclicklistener());
		
		slaveMenu = (RelativeLayout)findViewById(R.id.relativeLayout_ListItem_SlaveMenu_Playlist);
		imageViewThumbnail = (ImageView)findViewById(R.id.imageView_ListItem_Icon_Playlist);
		imageBtnPlay = (ImageButton)findViewById(R.id.imageButton_Play_Playlist);
		imageBtnPlay.setOnClickListener(new ImageBtnSlaveMenuPlayOnClicklistener());
		imageBtnSharePlaylist = (ImageButton)findViewById(R.id.imageButton_SharePlaylist_Playlist);
		imageBtnSharePlaylist.setOnClickListener(new ImageBtnSharePlaylistOnClickListener());
		imageBtnEditPlaylist = (ImageButton)findViewById(R.id.imageButton_Edit_Playlist);
		imageBtnEditPlaylist.setOnClickListener(new ImageBtnEditPlaylistOnClickListener());
		imageBtnDelete = (ImageButton)findViewById(R.id.imageButton_delete_Playlist);
		imageBtnDelete.setOnClickListener(new ImageBtnDeleteOnClickListener());
		imageBtnMore = (ImageButton)findViewById(R.id.imageButton_More_Playlist);
		imageBtnMore.setOnClickListener(new ImageBtnMoreOnClickListener());
		checkBoxSelected = (CheckBox)findViewById(R.id.checkBox_selected_Playlist);
		frameLayoutSelected = (FrameLayout)findViewById(R.id.frameLayout_Selected_Playlist);
	}
	
	/**
	 * May be the first call on a fresh row, hence the lazy lookup.
	 */
	public void setSlaveMenuVisibility(boolean visible)
	{
		if(slaveMenu == null)
		{
			init();
		}
			
		if(visible)
		{
			slaveMenu.setVisibility(View.VISIBLE);
		}
		else
		{
			slaveMenu.setVisibility(View.GONE);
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

	public void setData(HashMap<String, Object> data)
	{
		if(textViewMainInfo == null)
		{
			init();
		}
		this.data = data;
		
		// Both "FileName" and "Public" must be present as strings; "Public" of "1" shows the
		// shared label, and any other value the personal one.
		String songName = (String)data.get("FileName");
		String isPublic = (String)data.get("Public");
	
		textViewMainInfo.setText(songName);
		if(isPublic.equals("1"))
		    textViewSlaveInfo.setText(this.getResources().getString(R.string.str_shared_playlist));
		else
		    textViewSlaveInfo.setText(this.getResources().getString(R.string.str_personal_playlist));
		
		imageViewThumbnail.setImageResource(imageIds[0]);
		
		// In edit mode the menu and More button are hidden and the checkbox shown; outside edit
		// mode the menu keeps its current state.
		if(editModeTurnOn == true)
		{
			frameLayoutSelected.setVisibility(View.VISIBLE);
			slaveMenu.setVisibility(View.GONE);
			imageBtnMore.setVisibility(View.GONE);
		}
		else
		{
			frameLayoutSelected.setVisibility(View.GONE);
			imageBtnMore.setVisibility(View.VISIBLE);
		}
	}
	public void setMoreButtonVisibility( boolean visiable){
	    if(visiable==true)
	    {
	        imageBtnMore.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	        imageBtnMore.setVisibility(View.GONE);
	    }
	}
	
	
	public HashMap<String, Object> getData()
	{
		return this.data;
	}

	public void setEditMode(boolean turnOnEditMode)
	{
		editModeTurnOn = turnOnEditMode;
	}
	
	/**
	 * The checkbox only changes through the row click in edit mode.
	 */
	public boolean checkItemSelected()
	{
		return checkBoxSelected.isChecked();
	}
	
	public void setSlaveInfoVisibility(boolean show)
	{
		if(show)
		{
			this.textViewSlaveInfo.setVisibility(View.VISIBLE);
		}
		else 
		{
			this.textViewSlaveInfo.setVisibility(View.GONE);
		}
	}
	
	class ImageBtnDeleteOnClickListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// Each menu action gets a new HashMap, so the listener can add or remove keys without
			// changing this row's map.
			listener.actionExecuted(7, -1, new HashMap<String, Object>(data));
			slaveMenu.setVisibility(View.GONE);
		}
	}
	
	class ImageBtnSharePlaylistOnClickListener implements OnClickListener
   {
       public void onClick(View v)
       {
           listener.actionExecuted(6, -1, new HashMap<String, Object>(data));
           slaveMenu.setVisibility(View.GONE);
       }
   }
	class ImageBtnEditPlaylistOnClickListener implements OnClickListener
    {
        public void onClick(View v)
        {
            listener.actionExecuted(21, -1, new HashMap<String, Object>(data));
            slaveMenu.setVisibility(View.GONE);
        }
    }
	class ImageBtnMoreOnClickListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// A second click closes the menu; opening recomputes whether sharing is enabled.
			if(slaveMenu.getVisibility() == View.VISIBLE)
			{
				slaveMenu.setVisibility(View.GONE);
			}
			else
			{
				slaveMenu.setVisibility(View.VISIBLE);

                boolean isPublic = ((String)data.get("Public")).equals("1");
                // Share is disabled for public playlists or when turned off by
                // setSharePlaylistBtnEnable, and enabled otherwise.
                imageBtnSharePlaylist.setEnabled(!isPublic && sharePlaylistBtnEnable);
                
				// Optional; the host can use this to close other rows' menus.
				if(slaveMenuVisibleListener != null)
				{
					slaveMenuVisibleListener.notifySlaveMenuVisible(PlaylistListItem.this);
				}
			}
		}
	}
	
	class ItemOnclicklistener implements OnClickListener
	{
		public void onClick(View v)
		{
			// In edit mode a click only toggles the checkbox and does not notify selectedListener;
			// outside edit mode selectedListener must be set.
			if(editModeTurnOn==true)
				checkBoxSelected.toggle();
			else
				selectedListener.notifyItemSelected(PlaylistListItem.this);
		}
	}
	
	class ImageBtnSlaveMenuPlayOnClicklistener implements OnClickListener
	{
		public void onClick(View v)
		{
			listener.actionExecuted(15, -1, new HashMap<String, Object>(data));
			slaveMenu.setVisibility(View.GONE);
		}
	}
	
	public interface SlaveMenuVisibleListener
	{
		void notifySlaveMenuVisible(PlaylistListItem item);
	}
	
	public interface ActionNotifyListener
	{
		void actionExecuted(int action, int position, HashMap<String, Object> songData);
	}
	
	public interface SelectedListener
	{
		void notifyItemSelected(PlaylistListItem item);
	}

    /**
     * Affects the share button the next time the menu is opened, not at once.
     */
    public void setSharePlaylistBtnEnable(boolean enable)
    {
        this.sharePlaylistBtnEnable = enable;
    }

    /**
     * The edit and share buttons take turns: share becomes INVISIBLE, keeping its space, when edit
     * is shown, and edit becomes GONE when share is shown.
     */
    public void setEditImageBtnVisiblity(boolean show)
    {
        if (show) {
            imageBtnEditPlaylist.setVisibility(View.VISIBLE);
            imageBtnSharePlaylist.setVisibility(View.INVISIBLE);
        } else {
            imageBtnEditPlaylist.setVisibility(View.GONE);
            imageBtnSharePlaylist.setVisibility(View.VISIBLE);
        }
    }
}
