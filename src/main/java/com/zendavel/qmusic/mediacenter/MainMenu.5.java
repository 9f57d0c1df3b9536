package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.ViewFlipper;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.slidingmenu.QHorizontalScrollView;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.serverlogin.LoginServerInfo;
import com.zendavel.qmusic.serverlogin.ServerLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MainMenu extends Activity
{
	private ViewFlipper mMainMenuContent;
	
	private MainMenuContentInterface mCurrentViewContentInterface;

	private TitleBar titlebar;
	private QHorizontalScrollView scrollView;
	private View menuList;
	private ListView sidebarList;

	private boolean mMenuOut = false;
	private SimpleAdapter adapter;
	
	private boolean mSelectAll = false;
	private boolean mEditModeTurnOn = false;
	
	private RelativeLayout mMainMenuPlayCtrl;

	private TitlebarLeftBtnViewFlipperBackOnClickListener mTitlebarLeftBtnViewFlipperBackListener;
	private View viewTitlebarLeftBtnViewFlipperBack;

	private Handler handler = new Handler();

	private MusicStationAPI mMusicStationAPI = null;
	private AudioPlayerService mAudioPlayerService = null;
	private DownloadService mDownloadService = null;

	private ArrayList<HashMap<String, Object>> mSongList = new ArrayList<HashMap<String, Object>>();
	private LinkedList<ArrayList<HashMap<String, Object>>> mSongLinkedList = new LinkedList<ArrayList<HashMap<String, Object>>>();

	private int mCurrentPage = 1;
	private int mPageSize = 100;
	
	/**
	 * Change Menu list button functionality based upon current view
	 * @param turnOn 
	 */
	private void editModeStatusChange(boolean turnOn)
	{
		if(mCurrentViewContentInterface != null)
			mCurrentViewContentInterface.setEditModeTurnOn(turnOn);
		
		// With edit mode off, album, artist, genre and playlist flippers get the back button and
		// play control only on their detail pages. Their list pages keep whatever left button they
		// had.
		if(turnOn) //EDIT MODE ON
		{
			// Select-all starts cleared, to match the "off" icon set below.
			mSelectAll = false;
			
			//ENABLE SELECT ALL BUTTON
			
			//hide play control
			mMainMenuPlayCtrl.setVisibility(View.GONE);
				
			titlebar.setLeftBtnImg(this, R.drawable.navi_ico_select_all_off);
			titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnSelectAllOnClickListener());
			
		}
		else //EDIT MODE OFF
		{
			
			//DISABLE SELECT ALL //ENABLE SIDE MENU
		
			if((mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_albums)|| 
					(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_artist)||
						(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_genre) ||
							(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_personal_playlist) ||
								(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_share_playlist) )
			{
				//ENABLE BACK BUTTONS on detail views only
				if(((ViewFlipper)mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_albumatrist_detail ||
						((ViewFlipper)mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_genre_detail||
							((ViewFlipper)mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_playlist_detail)
				{
					//show player control
					mMainMenuPlayCtrl.setVisibility(View.VISIBLE);
					titlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
					titlebar.setLeftBtnOnClickListener(mTitlebarLeftBtnViewFlipperBackListener);
				}
			}
			
			
			else
			{	
				//show player control
				mMainMenuPlayCtrl.setVisibility(View.VISIBLE);
				
				// An empty stack means the top level, so the left button opens the side bar.
				// Otherwise it steps back through the stored song lists.
				if( mSongLinkedList.size()==0)
				{
					titlebar.setLeftBtnImg(this, R.drawable.navi_ico_side_bar);
					titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView, menuList));
				}
				else
				{
					titlebar.setLeftBtnImg(this, R.drawable.navi_ico_back);
					titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnBackOnClickListener(mSongList, false));					
				}
							
			}
		}
	}

	/**
	 * Switches current output mode to NAS Streaming
	 */
	private void outputModeChangeToStreaming()
	{		
		// This does nothing while the player service is null, so the icon and the popup stay
		// unchanged.
		if(mAudioPlayerService != null)
		{
			mAudioPlayerService.switchOutputMode(1, CommonResource.getOutputDeviceInfo());
			outputModeIconChange(1);
			CommonResource.initDeviceOutputPopupWindow(MainMenu.this);
		}
	}
	
	private void mainMenuScrolling(HorizontalScrollView scrollView, View menu, boolean menuOut) 
	{
		// Before the first layout pass the measured width can be 0, so the "out" scroll would not
		// move.
		int menuWidth = menu.getMeasuredWidth();
		menu.setVisibility(View.VISIBLE);
		if (!menuOut) 
		{
			int left = 0;
			scrollView.scrollTo(left, 0);
		} 
		else 
		{
			int left = menuWidth;
			scrollView.scrollTo(left, 0);
		}
	}

	private void initSideBarList()
	{
		sidebarList = (ListView) menuList.findViewById(R.id.listView_mainmenu_commonlist);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		int sidebarPicsLength;
		// This has to use the same version check as getSidebarPicsType and getSidebarTypeStringID,
		// or the item count and the per-item lookups can come from different arrays.
		if(mMusicStationAPI != null &&  CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1)
			sidebarPicsLength = sideBarPicsNew.length;
		else
			sidebarPicsLength = sideBarPics.length;
		
		for (int i = 0; i < sidebarPicsLength; i++) 
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("pic", getSidebarPicsType(i));
			item.put("itemType", getResources().getString(getSidebarTypeStringID(i)));
			list.add(item);
		}
		adapter = new SidebarListAdapter(this, list, 
				R.layout.widget_listitem_menulist, new String[] { "pic", "itemType" },
				new int[] { R.id.imageView_sidebar_icon, R.id.textView_sidebar_type });

		sidebarList.setAdapter(adapter);
		sidebarList.setOnItemClickListener(new SideBarListItemClickListener());
	}
	
	class SidebarListAdapter extends SimpleAdapter
	{
		public SidebarListAdapter(Context context,List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);
			getSidebarPicsType(position);

			return v;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Returning false makes ListView ask isEnabled for each row.
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			int picsType = getSidebarPicsType(position);
			
			// Every item stays enabled, also the shared playlist without manager rights
			if( mMusicStationAPI!=null && picsType == R.drawable.sidebar_ico_share_playlist
					&& !mMusicStationAPI.canPublicPlaylistManager())
			{
			}
			return true;
		}


	}
	
	private int getSidebarPicsType(int position)
	{
		int getType=0;
		// A negative position returns 0 and is never used as an index.
		if(position < 0)
			return getType;
		
		// The old array is always indexed first. A position must therefore be valid for
		// sideBarPics even when sideBarPicsNew supplies the result, or this throws.
		getType = sideBarPics[position];
		
		if( mMusicStationAPI!=null &&  CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1)
		{
			getType = sideBarPicsNew[position];
		}
		return getType;
	}
	
	private int getSidebarTypeStringID(int position)
	{
		int getID=0;
		if(position < 0)
			return getID;
		getID = sideBarTypeString[position];
		
		if( mMusicStationAPI!=null &&  CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1)
		{
			getID = sideBarTypeStringNew[position];
		}
		return getID;
	}
	
	private void gotoHomePage()
	{
		if (mCurrentViewContentInterface != null)
		{
			DebugLog.log("contentInterfaceFinalize()");
			// The current content is finalized before the title bar and flipper are reset to the
			// home state.
			mCurrentViewContentInterface.contentInterfaceFinalize();
		}

		if (titlebar != null)
		{

			titlebar.setTitleIMG(R.drawable.navi_logo);

			titlebar.setLeftBtnImg(this, R.drawable.navi_ico_side_bar);
			titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView, menuList));

			checkTitleBarRightBtnAudioOutputMode();
			
		}
		if(mMainMenuContent != null )
			mMainMenuContent.setDisplayedChild(0);
		
		reSet();
	}
	private void checkTitleBarRightBtnAudioOutputMode()
	{
		// Modes 0 to 3 each pick an icon. Any other value keeps the previous icon, but the button
		// is still made visible.
		if(CommonResource.getRenderDeviceOutputMode() == 0)
		{
			titlebar.setRightBtnImg(MainMenu.this, R.drawable.btn_streaming_multiroom);
		}
		else if(CommonResource.getRenderDeviceOutputMode() == 1)
		{
			titlebar.setRightBtnImg(MainMenu.this, R.drawable.btn_nas_output__multiroom);
		}
		else if(CommonResource.getRenderDeviceOutputMode() == 2)
		{
			titlebar.setRightBtnImg(MainMenu.this, R.drawable.btn_dlna_multiroom);
		}
		else if(CommonResource.getRenderDeviceOutputMode() == 3)
		{
			titlebar.setRightBtnImg(MainMenu.this, R.drawable.btn_qairplay_multiroom);
		}
		
		titlebar.setRightBtnVisibility(View.VISIBLE);
	}
	
	/** 
	 * Creates the logout, error, time up and permission dialogs by id
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		// Once the activity is finishing, no dialog is built and null is returned. Ids not listed
		// below also return null.
		if(this.isFinishing())
			return dialog;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DebugLog.log("onCreateDialog(int id) = " + id);
		switch(id)
		{
		case 1:
			builder.setMessage(getResources().getString(R.string.str_logout, 
					(String) LoginServerInfo.readLoginServerInfo(MainMenu.this).get("name")))
					.setCancelable(false)
					.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Downloads are cleared and login info is reset before the login
							// screen opens. CLEAR_TOP plus finish leaves no main menu behind.
							mDownloadService.clearAllDownloadList();
							LoginServerInfo.resetLoginServerInfo(MainMenu.this);
							
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						
							intent.setClass(MainMenu.this, ServerLogin.class);
							MainMenu.this.startActivity(intent);
							MainMenu.this.finish();
						}
					})
					.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
	       	break;
		// The same logout flow as id 1, shown instead of it when downloads are still pending.
		case 8:
			builder.setMessage(getResources().getString(R.string.str_downloading_in_progress_confirm, 
					(String) LoginServerInfo.readLoginServerInfo(MainMenu.this).get("name")))
					.setCancelable(false)
					.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							mDownloadService.clearAllDownloadList();
							LoginServerInfo.resetLoginServerInfo(MainMenu.this);
							
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						
							intent.setClass(MainMenu.this, ServerLogin.class);
							MainMenu.this.startActivity(intent);
							MainMenu.this.finish();
						}
					})
					.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
	       	break;
		case 2:
			builder.setTitle(R.string.str_get_random_song_failed)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			dialog = builder.create();
	        break;
		case 4:
			builder.setTitle(R.string.str_get_random_LIST_failed)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			
			dialog = builder.create();
	        break;
		case 3:
			builder.setTitle(R.string.str_get_my_favorite_failed)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			
			dialog = builder.create();
	        break;
		case 5:
			builder.setTitle(R.string.str_get_recently_uploaded_failed)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			dialog = builder.create();
	        break;
		
		case 7:
			builder.setTitle("Time Up")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});
			dialog = builder.create();
	        break;       
		
		case 9:
			builder.setTitle(getResources().getString(R.string.str_device_error))
			.setMessage(getResources().getString(R.string.str_device_error_info))
			.setCancelable(false)
			.setPositiveButton(R.string.str_retry, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Retry always falls back to NAS streaming output.
					outputModeChangeToStreaming();
				}
			})
			.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
								
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						// Cancel sets the local cover, switches to streaming, then sets the
						// current song's cover, in that order.
						setLocalAudioCover();
						outputModeChangeToStreaming();	
						setCurrentSongAudioCover();						
					}
			});
			dialog = builder.create();
	       	break;
		case 10:
			builder.setTitle(getResources().getString(R.string.you_do_not_have_permission_to_perform_this_action))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() 
			{
							
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			
			dialog = builder.create();
	        break;       			
		}
		
		return dialog;
	}
	
	class TitlebarLeftBtnOnClickListener implements View.OnClickListener
	{
		boolean menuOut = false;
		HorizontalScrollView scrollView;
		View menulist;

		public TitlebarLeftBtnOnClickListener(HorizontalScrollView scrollView, 
				View menulist)
		{
			this.scrollView = scrollView;
			this.menulist = menulist;
		}

		@Override
		public void onClick(View v)
		{
			// The toggle reads the activity-wide mMenuOut, so every listener instance shares one
			// side bar state.
			if (mMenuOut == false)
				openSideBar();
			else
				closeSideBar();
		}
	}
	
	class TitlebarLeftBtnSelectAllOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{    
			// Select-all toggles only while a content view is attached. The icon always mirrors
			// mSelectAll.
			if(mCurrentViewContentInterface != null)
		    {
				mSelectAll = !mSelectAll;
				mCurrentViewContentInterface.setSelectAll(mSelectAll);
				
				if(mSelectAll)
				{
					titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_select_all_on);
				}
				else
				{
					titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_select_all_off);
				}
				
		    }
		}
	}
	
	private void getAudioList(int type)
	{
		ProgressDialog.sendEmptyMessage(1);

		Runnable r = new Runnable()
		{	
			@Override
			public void run()
			{
				new Thread(new Runnable(){
					@Override
					public void run()
					{
						ArrayList<HashMap<String, Object>> audioList = new ArrayList<HashMap<String, Object>>();
						int result = -1;
						if(type==1)
						{
							DebugLog.log("audioList : " + audioList);
							result = mMusicStationAPI.getRandomList(audioList, 4, 20);
						}
						else if(type==2)
							result = mMusicStationAPI.getMyFavorite(audioList);
						else if(type==3)
							result = mMusicStationAPI.getRandomPlayistSongs(audioList);
						else if(type==4)
							{
								result = mMusicStationAPI.getMusicList(audioList, 6,mPageSize,mCurrentPage);
							}
						// A call that returns 0 but yields an empty list is still treated as a
						// failure, so playback is never started on an empty queue.
						if (result == 0 && audioList.size()>0)
						{
							if(mAudioPlayerService != null)
							{
								// The fetched list replaces the whole playlist, and playback
								// starts from its first entry.
								mAudioPlayerService.clearPlaylist();
								mAudioPlayerService.enqueue(audioList, 2);
								mAudioPlayerService.play(audioList.get(0));
							}
							
							uiInfoUpdataHandler.sendEmptyMessage(1);
						}
						else
						{
							DebugLog.log("Get audio list failed");
							// The failure path has to come back to the UI thread to dismiss the
							// loading message (2) and show a dialog. Types 1, 2, 3 and 4 map to
							// dialogs 2, 3, 4 and 5.
							MainMenu.this.runOnUiThread(new Runnable(){
								@Override
								public void run()
								{
									ProgressDialog.sendEmptyMessage(2);
									DebugLog.log("showDialog type = " + type);
									if(type==1)
										showDialog(2);
									else if(type==2)
										showDialog(3);
									else if(type==3)
										showDialog(4);
									else if(type==4)
										showDialog(5);
								}
							});
						}
					}
				}).start();
			}
		};
		// Loading is shown first. The fetch runs on a new thread after a 50 ms delay, so the
		// network call never blocks the UI thread.
		handler.postDelayed(r, 50L);
	}
	
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// While the progress dialog is showing, Back only dismisses it (message 2). Other keys go
		// to the default handling.
		if (!progressDialogIsShowing())
		{
			stopAction();
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				// Back inside these flippers needs a recorded flipper. After one step back it is
				// nulled, so the next Back is handled by the branches below.
				if (((mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_albums)|| 
						(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_artist) ||
							(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_genre)||
								(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_personal_playlist) ||
									(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_share_playlist))
						&& viewTitlebarLeftBtnViewFlipperBack != null)
				{
					if(mEditModeTurnOn)
					{
						// Edit mode is left through the right button's own handler before the view
						// flips back.
						titlebar.getRightBtn().performClick();
					}
					mCurrentViewContentInterface.contentInterfaceFinalize();
					
					((ViewFlipper)viewTitlebarLeftBtnViewFlipperBack).showPrevious();
					
					
					//Restore the previous song list
					//when flipper returns to the previous view
					if(mSongLinkedList.size()>0)
					{
						mSongList.clear();
						// The list was just cleared, so the insert index is 0. mSongLinkedList
						// works as a stack of earlier song lists: take the last entry, then pop
						// it.
						mSongList.addAll(mSongList.size(),mSongLinkedList.getLast());
						mSongLinkedList.removeLast();
					}
					// The content interface is re-read after the flip, because the visible child
					// has changed.
					mCurrentViewContentInterface = getContentInterface(mMainMenuContent);
					
					titlebar.setLeftBtnImg(this, R.drawable.navi_ico_side_bar);
					titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView, menuList));
					titlebar.setRightBtnVisibility(View.INVISIBLE);
					
					viewTitlebarLeftBtnViewFlipperBack = null;
					
					reSet();
					
					return true;
				}
				
				
				else if (mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_folder
						&& mSongLinkedList.size() > 0)
				{
					if (mSongLinkedList.size() > 0)
					{
						mSongList.clear();
						mSongList.addAll(mSongList.size(), mSongLinkedList.getLast());
						mSongLinkedList.removeLast();
						getContentInterface(mMainMenuContent).update(MainMenu.this, mSongList, new FolderListItemOnClickListener(),
								new ItemSlaveMenuButtonOnClickListener());
						reSet();
					}
					
					if (mSongLinkedList.size() == 0)
					{
						titlebar.setLeftBtnImg(this, R.drawable.navi_ico_side_bar);
						titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView, menuList));
					}
					
					return true;
				}
				else if (mMenuOut)
				{
					closeSideBar();
					return true;
				}
				else if (mMainMenuContent.getCurrentView().getId() != R.id.include_mainmenu_homepage)
				{
					// This falls through to the return true below, so Back never leaves the
					// activity from a non-home page.
					gotoHomePage();
				}
				else
				{
					// With unfinished downloads, exit waits for confirmation in dialog 8.
					if (mDownloadService != null && mDownloadService.getUncompletedTaskCount() > 0)
						showDialog(8);
					else
					{
						exitMainMenuActivity();
                        
					}
					return true;
				}
				
				return true;
			}
		}
		else
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				stopAction();
				ProgressDialog.sendEmptyMessage(2);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}


}
