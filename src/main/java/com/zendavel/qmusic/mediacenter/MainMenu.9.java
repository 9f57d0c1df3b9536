package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.SimpleAdapter;
import android.widget.ViewFlipper;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.slidingmenu.QHorizontalScrollView;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.ActionCommandController;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.mediacenter.search.SearchActivity;
import com.zendavel.qmusic.serverlogin.LocalFolder;
import com.zendavel.qmusic.setting.SystemSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MainMenu extends Activity {
	private TitleBar titlebar;
	private View btnSlide;
	private Handler handler = new Handler();
	private AudioPlayerService mAudioPlayerService = null;
	private MusicStationAPI mMusicStationAPI = null;
	private DownloadService mDownloadService = null;
	private ArrayList<HashMap<String, Object>> mSongList = new ArrayList<HashMap<String, Object>>();
	private LinkedList<ArrayList<HashMap<String, Object>>> mSongLinkedList = new LinkedList<ArrayList<HashMap<String, Object>>>();
	private MainMenuContentInterface mCurrentViewContentInterface;
	private ViewFlipper mMainMenuContent;
	private View menuList;
	private QHorizontalScrollView scrollView;
	private boolean mMenuOut = false;
	private boolean mEditModeTurnOn = false;
	private boolean mSelectAll = false;
	private int mTotalSongConuts = 0;
	private int mCurrentPage = 1;
	private int mSpecificListType = 0;
	private View viewTitlebarLeftBtnViewFlipperBack;

	Runnable getSongListRunnable = new Runnable() {
		public void run() {
			getSongList();
		}
	};

	Runnable getAlbumListRunnable = new Runnable() {
		public void run() {
			getAlbumList();
		}
	};

	Runnable getArtistListRunnable = new Runnable() {
		public void run() {
			getArtistList();
		}
	};

	Runnable getGenreListRunnable = new Runnable() {
		public void run() {
			getGenreList();
		}
	};

	Runnable getFolderListRunnable = new Runnable() {
		public void run() {
			getFolderList();
		}
	};

	Runnable getRecentlyAddedRunnable = new Runnable() {
		public void run() {
			getRecentlyAddedList();
		}
	};

	Runnable getFavoriteRunnable = new Runnable() {
		public void run() {
			getFavoriteList();
		}
	};

	Runnable getPersonalPlayListRunnable = new Runnable() {
		public void run() {
			getPersonalPlayList();
		}
	};

	Runnable getSharelPlayListRunnable = new Runnable() {
		public void run() {
			getSharePlayList();
		}
	};

	static class SizeCallbackForMenu implements QHorizontalScrollView.SizeCallback {
		int btnWidth;
		int btnPadding;
		View btnSlide;
		public SizeCallbackForMenu(View btnSlide) {
			super();
			this.btnSlide = btnSlide;
		}
		@Override
		public void onGlobalLayout() {
			// Width and padding come from the last layout pass. Until one has run, getViewSize
			// sees both as 0.
			btnWidth = btnSlide.getMeasuredWidth();
			// A left offset of 0 falls back to a padding of 30 px.
			btnPadding = btnSlide.getLeft()==0?30:btnSlide.getLeft();
			DebugLog.log("btnWidth="+btnWidth);
		}
		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) {
			// Other views keep the full size. For idx 0 with w=720, btnWidth=60 and padding 30,
			// the menu gets 720 - 60 - 60 = 600.
			dims[0] = w;
			dims[1] = h;
			final int menuPadding = btnPadding;
			// the menu view leaves room for the slide button and its padding on both sides
			if (idx == 0)
				dims[0] = w - btnWidth - menuPadding * 2;
		}
	}

	class SideBarListItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ProgressDialog.sendEmptyMessage(1);
			int sideBarType = getSidebarPicsType(position);
			// entries that open another activity keep the current lists
			if (sideBarType != R.drawable.sidebar_ico_local_folders && sideBarType != R.drawable.sidebar_ico_setting
					&& sideBarType != R.drawable.sidebar_ico_transfer_status
					&& sideBarType != R.drawable.sidebar_ico_logout && sideBarType != R.drawable.sidebar_ico_search) {
				mSongLinkedList.clear();
				mSongList.clear();
			}
			closeSideBar();
			stopAction();
			switch (sideBarType) {
			case R.drawable.sidebar_ico_albums:
				// Loading runs 500 ms later on the activity's handler, after the sidebar is closed
				// and any running action is stopped.
				handler.postDelayed(getAlbumListRunnable, 500L);
				titlebar.setTitle(R.string.str_album);
				break;
			case R.drawable.sidebar_ico_artist:
				handler.postDelayed(getArtistListRunnable, 500L);
				titlebar.setTitle(R.string.str_artist);
				break;
			case R.drawable.sidebar_ico_folders:
				handler.postDelayed(getFolderListRunnable, 500L);
				titlebar.setTitle(R.string.str_folders);
				break;
			case R.drawable.sidebar_ico_genre:
				handler.postDelayed(getGenreListRunnable, 500L);
				titlebar.setTitle(R.string.str_genre);
				break;
			case R.drawable.sidebar_ico_home:
				uiInfoUpdataHandler.sendEmptyMessage(1);
				titlebar.setTitleIMG(R.drawable.navi_logo);
				break;
			case R.drawable.sidebar_ico_local_folders: {
				Intent intent = new Intent();
				intent.setClass(MainMenu.this, LocalFolder.class);
				intent.putExtra("MODE", 0);
				intent.setAction("localfolder");
				startActivity(intent);
				// Entries that open another activity return here, which skips the view switch,
				// reSet and the paging reset below.
				return;
			}
			case R.drawable.sidebar_ico_logout:
				// Logging out with unfinished downloads shows a dialog instead of exiting.
				if (mDownloadService != null && mDownloadService.getUncompletedTaskCount() > 0) {
					showDialog(8);
					return;
				}
				exitMainMenuActivity();
				return;
			case R.drawable.sidebar_ico_personal_playlist:
				handler.postDelayed(getPersonalPlayListRunnable, 500L);
				if (CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1) {
					titlebar.setTitle(R.string.playlist);
					break;
				}
				titlebar.setTitle(R.string.str_personal_playlist);
				break;
			case R.drawable.sidebar_ico_recently_added:
				handler.postDelayed(getRecentlyAddedRunnable, 500L);
				titlebar.setTitle(R.string.str_recently_added);
				break;
			case R.drawable.sidebar_ico_search: {
				Intent intent = new Intent();
				intent.setClass(MainMenu.this, SearchActivity.class);
				startActivity(intent);
				return;
			}
			case R.drawable.sidebar_ico_setting: {
				Intent intent = new Intent();
				intent.setClass(MainMenu.this, SystemSetting.class);
				startActivity(intent);
				return;
			}
			case R.drawable.sidebar_ico_share_favorite:
				handler.postDelayed(getFavoriteRunnable, 500L);
				titlebar.setTitle(R.string.str_my_favorite);
				break;
			case R.drawable.sidebar_ico_share_playlist:
				handler.postDelayed(getSharelPlayListRunnable, 500L);
				titlebar.setTitle(R.string.str_shared_playlist);
				break;
			case R.drawable.sidebar_ico_song:
				handler.postDelayed(getSongListRunnable, 500L);
				titlebar.setTitle(R.string.str_songs);
				break;
			case R.drawable.sidebar_ico_transfer_status: {
				Intent intent = new Intent();
				intent.setClass(MainMenu.this, TransferStatus.class);
				startActivity(intent);
				return;
			}
			default:
				break;
			}
			// The sidebar position is also the ViewFlipper child index, so the sidebar order must
			// match the order of the flipper's children.
			mMainMenuContent.setDisplayedChild(position);
			// Home uses the right button for audio output. Album, artist, genre and playlist views
			// keep the edit button hidden; INVISIBLE still holds its layout space.
			if (sideBarType == R.drawable.sidebar_ico_home) {
				checkTitleBarRightBtnAudioOutputMode();
			} else if (sideBarType != R.drawable.sidebar_ico_albums && sideBarType != R.drawable.sidebar_ico_artist
					&& sideBarType != R.drawable.sidebar_ico_genre
					&& sideBarType != R.drawable.sidebar_ico_personal_playlist
					&& sideBarType != R.drawable.sidebar_ico_share_playlist) {
				titlebar.setRightBtnImg(MainMenu.this, R.drawable.navi_ico_edit);
				titlebar.setRightBtnVisibility(View.VISIBLE);
			} else {
				titlebar.setRightBtnImg(MainMenu.this, R.drawable.navi_ico_edit);
				titlebar.setRightBtnVisibility(View.INVISIBLE);
			}
			reSet();
			// Any entry that switched the content view, home included, starts paging again from
			// page 1 with no known total.
			if (sideBarType != R.drawable.sidebar_ico_logout && sideBarType != R.drawable.sidebar_ico_transfer_status
					&& sideBarType != R.drawable.sidebar_ico_setting
					&& sideBarType != R.drawable.sidebar_ico_local_folders) {
				mTotalSongConuts = 0;
				mCurrentPage = 1;
			}
		}
	}

		class SidebarListAdapter extends SimpleAdapter {

		public SidebarListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		} 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			getSidebarPicsType(position);

			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			int picTypeResID = getSidebarPicsType(position);

			if( ( picTypeResID == R.drawable.sidebar_ico_share_playlist) &&
					( mMusicStationAPI!=null && mMusicStationAPI.canPublicPlaylistManager()==false)) {
			}
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled for each row.
			return false;
		}
	};
		
private Thread mSlideThumbnailGalleryOnItemClickThread = null;
private ActionCommandController mSlideThumbnailGalleryOnItemClickThreadACC = new ActionCommandController();
 /**
  * Stops current playback, loads the tapped album's or artist's songs off the UI thread, then
  * replaces the playlist and plays its first song.
  */
 class SlideThumbnailGalleryOnItemClickListener implements AdapterView.OnItemClickListener { 
	public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id) {
		final HashMap<String, Object> itemData = ((ThumbnailListItem) view).getThumbnailData();

        Animation anim = AnimationUtils.loadAnimation(MainMenu.this, R.anim.translate);
        view.startAnimation(anim);
        // Cancel the previous run's controller before stopping playback and creating a new one. A
        // thread still loading from an earlier click then skips its enqueue and play.
        mSlideThumbnailGalleryOnItemClickThreadACC.cancel();
        if (mAudioPlayerService != null)
        	mAudioPlayerService.stop();
        MainMenu.this.resetAudioController();
        mSlideThumbnailGalleryOnItemClickThreadACC = new ActionCommandController();
		mSlideThumbnailGalleryOnItemClickThread = new Thread(new Runnable() {
			public void run() {
				// Read the controller once so every cancellation check below refers to the
				// controller of this run, even after a later click replaces the field.
				ActionCommandController acc = mSlideThumbnailGalleryOnItemClickThreadACC;
				String linkID = (String) itemData.get("LinkID"); 
				// Album is the default type (2). Only "artist" selects 1, so any other FileType
				// loads as an album.
				int listType = 2;
				String fileType = (String) itemData.get("FileType");
				if (fileType.equalsIgnoreCase("album"))
					listType = 2;
				else if (fileType.equalsIgnoreCase("artist"))
					listType = 1;

				// These checks sit between slow steps so a newer click can stop this run before it
				// changes the playlist or starts playback.
				if( acc.isCancelled() == false ) {
					updateSongListDetail(listType, linkID);

					if( acc.isCancelled() == false ) {
						if (mSongList != null && mSongList.size() > 0) {
							if (mAudioPlayerService != null) {
								mAudioPlayerService.stop();
								mAudioPlayerService.clearPlaylist();
								mAudioPlayerService.enqueue(mSongList, 2);
								if( acc.isCancelled() == false ) {
									mAudioPlayerService.play(mSongList.get(0));
								}
							}
						} else {
							DebugLog.logE("Thumbnail Gallery get song list failed");
						} 
					}
				}
			}
		});
		mSlideThumbnailGalleryOnItemClickThread.start(); 
	}
};

 
 /**
  * The listType of 4 is always replaced by the constructor argument.
  */
 class SongListOnClickListener implements ContentListOnClickListener {
	 int listType = 4;
	 public SongListOnClickListener(int listType) {
		 this.listType = listType;
	 }
	 
	public void actionNotify(HashMap<String, Object> item, ContentInfo action) {
		actionPlaybackAudio(item, action);
	}

	public int getListType() {
		return listType;
	} 
};

 class TitlebarLeftBtnBackOnClickListener implements View.OnClickListener {
	ArrayList<HashMap<String, Object>> songList = new ArrayList<HashMap<String, Object>>();

	/**
	 * The list is copied, so later changes to the caller's list do not alter the saved level. With
	 * addTo the copy is pushed onto the history when the listener is built, not when it is
	 * clicked.
	 */
	public TitlebarLeftBtnBackOnClickListener(ArrayList<HashMap<String, Object>> songList, boolean addTo) {
		this.songList.addAll(songList);
		if (addTo) {
			mSongLinkedList.add(this.songList);
			DebugLog.log("mSongLinkedList size = " + mSongLinkedList.size());
		}
	}

	public void onClick(View v) {
		if (!progressDialogIsShowing()) {
			stopAction();
			// mSongLinkedList is used as a stack: the most recently pushed list becomes the shown
			// list and is dropped from the history.
			if (mSongLinkedList.size() > 0) {
				mSongList.clear();
				mSongList.addAll(mSongList.size(), mSongLinkedList.getLast());
				mSongLinkedList.removeLast();
				// Only the folder view is refilled here; other views are only reset.
				if (mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_folder)
					getContentInterface(mMainMenuContent).update(MainMenu.this, mSongList, new FolderListItemOnClickListener(), new ItemSlaveMenuButtonOnClickListener());
				reSet();
			}
			// Once the history is empty, the left button goes back to toggling the sidebar.
			if (mSongLinkedList.size() == 0) {
				titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_side_bar);
				titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView,menuList));
			}
		}
		else
			ProgressDialog.sendEmptyMessage(2);
	}
}

 class TitlebarLeftBtnOnClickListener implements View.OnClickListener {
	boolean menuOut = false;
	HorizontalScrollView scrollView;
	View menulist;

	public TitlebarLeftBtnOnClickListener(HorizontalScrollView scrollView,View menulist) {
		this.scrollView = scrollView;
		this.menulist = menulist;
	}
	public void onClick(View v) {
		if (!mMenuOut) {
			openSideBar();
		} else {
			closeSideBar();
		}
	}
}

class TitlebarLeftBtnViewFlipperBackOnClickListener implements View.OnClickListener {
	ArrayList<HashMap<String, Object>> songList = new ArrayList<HashMap<String, Object>>();
	View view;
	int saveTotalSongs = 0;
	/**
	 * Builds a back step out of a flipper detail view. It saves the current list (optionally
	 * pushed as a history level) and the song total, which onClick restores.
	 */
	public TitlebarLeftBtnViewFlipperBackOnClickListener(View view, ArrayList<HashMap<String, Object>> songList, boolean AddToMenuList) {
		this.view = view;
		viewTitlebarLeftBtnViewFlipperBack = view;
		this.songList.addAll(songList); 
		// The total is captured now so that going back restores the count of the outer list, not
		// the detail list.
		saveTotalSongs = mTotalSongConuts;
		if (AddToMenuList) { 
			mSongLinkedList.add(this.songList); 
			DebugLog.log("mSongLinkedList size = " + mSongLinkedList.size());
		}
	}

	public void onClick(View v) { 
		// This runs before the progress check, so it runs even when the back press is otherwise
		// ignored.
		stopAction();
		
		if (!progressDialogIsShowing()) {
			if (mSongLinkedList.size() > 0) { 
				mSongList.clear();
				mSongList.addAll(mSongList.size(), mSongLinkedList.getLast());
				mSongLinkedList.removeLast();  
			} 
			((ViewFlipper)view).showPrevious();  

			// Playlist views need the playlist item listener; every other detail view uses the
			// album/artist listener. Both get the current mSpecificListType.
			mCurrentViewContentInterface = getContentInterface(mMainMenuContent);
			if (mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_personal_playlist || mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_share_playlist)
				mCurrentViewContentInterface.update(MainMenu.this, mSongList, new PlayListItemOnClickListener(mSpecificListType), new ItemSlaveMenuButtonOnClickListener());
			else
				mCurrentViewContentInterface.update(MainMenu.this, mSongList, new AlbumeArtistListItemOnClickListener(mSpecificListType), new ItemSlaveMenuButtonOnClickListener());
			mTotalSongConuts = saveTotalSongs;
			mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreMusicDataHandler);
			titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_side_bar);
			titlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener(scrollView,menuList));
			titlebar.setRightBtnVisibility(View.INVISIBLE);
			reSet();
			viewTitlebarLeftBtnViewFlipperBack = null;
		}
		else
			ProgressDialog.sendEmptyMessage(2); 
	}
}

 class TitlebarLeftBtnSelectAllOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if(mCurrentViewContentInterface != null) {
				// Select-all only toggles when a content view is active. The icon follows the new
				// state.
				mSelectAll = !mSelectAll;
				mCurrentViewContentInterface.setSelectAll(mSelectAll);
				if(mSelectAll) {
					titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_select_all_on);
				} else {
					titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_select_all_off);
				}
			}
		}
	}

 class TitlebarRightBtnOnClickListener implements View.OnClickListener {

	public void onClick(View v) {   
		// On the home page the right button opens the output popup instead of toggling edit mode.
		if(mMainMenuContent.getCurrentView().getId() == R.id.include_mainmenu_homepage) {
			 CommonResource.deviceOutputPopupWindowsShowAsDropDown(v, -30, 0);
		} else {
			mEditModeTurnOn = !mEditModeTurnOn ? true : false;
			editModeStatusChange(mEditModeTurnOn); 
		} 
	}

}

}
