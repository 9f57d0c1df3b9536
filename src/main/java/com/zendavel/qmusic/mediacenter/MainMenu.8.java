package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ViewFlipper;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenu extends Activity {
	private Handler handler = new Handler();
	private TitleBar titlebar;
	private ViewFlipper mMainMenuContent;
	private MainMenuContentInterface mCurrentViewContentInterface;
	private DownloadService mDownloadService = null;
	private ArrayList<HashMap<String,Object>>	mSongList = new ArrayList<HashMap<String,Object>>();
	private int mCurrentPage = 1;// Keep track of current pages
	private int	mSpecificListType = 0;// for playlist
	private String mSpecificListLinkId = "";
	private Thread mListItemOnClickActionThread = null;
	private String	mCurrentPlaylistOwnerID = "";
	
	
	private TitlebarLeftBtnViewFlipperBackOnClickListener mTitlebarLeftBtnViewFlipperBackListener;

	
	/**
	 * Every click starts playback, whatever the list type; the type is only reported back through
	 * getListType.
	 */
	class SongListOnClickListener implements ContentListOnClickListener {
		int listType = 4;
		
		public SongListOnClickListener(int listType){
			this.listType = listType;
		}
		
		public void actionNotify(HashMap<String,Object> item, ContentInfo contentInfo) {
			actionPlaybackAudio(item, contentInfo);
		}
		
		public int getListType() {
			return listType;
		}
	}
	
	Runnable r = new Runnable() {
		public void run() {
			// Does nothing when the now-playing list is null or empty.
			if(mNowPlayingList!=null && mNowPlayingList.size()>0)
				CommonResource.addSongListToNowPlaying(MainMenu.this, mNowPlayingList, resultHandler, false);
		}
	};
	
	class ImageButtonRandomSongOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			getAudioList(1);
		}
	}
	
	class ImageButtonRandomListOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			getAudioList(3);
		}
	}	
	
	class ImageButtonRecentlyUploadedOnClickListener implements View.OnClickListener {
		public void onClick(View arg0) {
			getAudioList(4);
		}
	}	
	
	class ImageViewCurrentPlayAlbumOnClickListener implements View.OnClickListener {
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(MainMenu.this, AudioPlayer.class);
			MainMenu.this.startActivity(intent);
		}
	}

	
	class LogoutButtonOnClickListener implements View.OnClickListener {
		public void onClick(View arg0) {
			// warn about unfinished downloads before leaving
			if(mDownloadService!=null && mDownloadService.getUncompletedTaskCount()>0) {
				showDialog(8);
				return;
			}
			exitMainMenuActivity();
		}
	}
	
	class PlayListItemOnClickListener implements ContentListOnClickListener {
		int listType = 8;
		
		public PlayListItemOnClickListener(int listType){
			this.listType = listType;
			// Constructing this listener also overwrites the activity's mSpecificListType, so the
			// most recently created one decides the type used for the detail song list below.
			MainMenu.this.mSpecificListType = listType;
		}
		public int getListType() {
			return listType;
		}
		
		public void actionNotify(final HashMap<String,Object> item, ContentInfo contentInfo) {
			// Clicks only act while the personal or shared playlist page is showing; on any other
			// page this listener does nothing.
			if(mMainMenuContent.getCurrentView().getId()==R.id.include_mainmenu_personal_playlist
				|| mMainMenuContent.getCurrentView().getId()==R.id.include_mainmenu_share_playlist) {
				ProgressDialog.sendEmptyMessage(1);
				titlebar.setLeftBtnImg(MainMenu.this, R.drawable.navi_ico_back);
				mTitlebarLeftBtnViewFlipperBackListener = new TitlebarLeftBtnViewFlipperBackOnClickListener((ViewFlipper)mMainMenuContent.getCurrentView(), mSongList, true);
				titlebar.setLeftBtnOnClickListener(mTitlebarLeftBtnViewFlipperBackListener);
				titlebar.setRightBtnVisibility(View.VISIBLE);
				// The owner is kept because the remove-from-playlist command later gets song data
				// without an owner field and checks against this value instead.
				mCurrentPlaylistOwnerID = (String)item.get("owner");
				((ViewFlipper)mMainMenuContent.getCurrentView()).showNext();
				
				final Handler updateHandler = new Handler() {
					public void handleMessage(Message msg) {
						// This Handler is created here on the UI thread, so messages sent from the
						// worker thread are handled on the main looper, and the list is only
						// rebound there.
						if(Looper.myLooper() == Looper.getMainLooper()) {
							int what = msg.what;
							// The list is rebound only if the nested flipper still shows the
							// detail page; if the user has already gone back, nothing is rebound
							// but the progress message is still sent.
							if(((ViewFlipper)mMainMenuContent.getCurrentView()).getCurrentView().getId() == R.id.include_mainmenu_playlist_detail) {
								mCurrentViewContentInterface = getContentInterface(mMainMenuContent);
								mCurrentViewContentInterface.update(MainMenu.this, mSongList, new SongListOnClickListener(mSpecificListType), new ItemSlaveMenuButtonOnClickListener());
								mCurrentViewContentInterface.setLoadMoreDataListener(loadMoreSpecificListDataHandler);
							}
							ProgressDialog.sendEmptyMessage(2);
						}
					}
				};
				mListItemOnClickActionThread = new Thread(new Runnable() {
					public void run() {
						// Paging restarts at page 1 so that load-more for this playlist does not
						// continue from a previous list.
						mCurrentPage = 1;
						String linkID = (String)item.get("LinkID");
						DebugLog.log("playbackLinkID = "+linkID);
						// The stored link id changes only for a non-empty value, so an item
						// without one keeps the previous id, while the raw value is still passed
						// on.
						if(linkID != null && linkID.equals("") == false)
							mSpecificListLinkId = linkID;
						updatePlayListDetail(listType , linkID);
						updateHandler.sendEmptyMessage(0);
					}
				});
				mListItemOnClickActionThread.start();
			}
		}
	}

	class ItemSlaveMenuButtonOnClickListener implements ItemSlaveMenuBtnActionNotifyListener{
		public void actionExecuted(int command, int position, HashMap<String, Object> fileData) {
			ProgressDialog.sendEmptyMessage(1);
			Context context = getApplicationContext();
			switch(command){
			case 1: // play this
				ContentListOnClickListener.ContentInfo contentInfo = new ContentListOnClickListener.ContentInfo();
				contentInfo.position = position;
				actionPlaybackAudio(fileData, contentInfo);
				break;
			case 2: // add to now playing
				ArrayList<HashMap<String,Object>> arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.add(fileData);
				CommonResource.addSongListToNowPlaying(MainMenu.this, arrayListData, resultHandler);
				break;
			case 3: // toggle my favorite
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.add(fileData);
				boolean isMyFavorite = ((String)fileData.get("favorite")).equals("1");
				if(!isMyFavorite)
					CommonResource.addToMyFavorite(MainMenu.this, arrayListData, resultHandler);
				else
					CommonResource.removeFromMyFavorite(MainMenu.this, arrayListData, mSongList, resultHandler);
				break;
			case 4: // download
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.add(fileData);
				CommonResource.addToDownload(MainMenu.this, arrayListData, resultHandler);
				break;
			case 5: // add to playlist
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.add(fileData);
				CommonResource.addToPlaylist(MainMenu.this, arrayListData, resultHandler);
				break;
			case 6: // share playlist
				CommonResource.sharePlaylist(context, fileData, resultHandler);
				break;
			case 7: // delete playlist
				String userID = CommonResource.getUserID();
				String username = CommonResource.getUserName();
				boolean isGranted = true;
				String ownerId = (String)fileData.get("owner");
				if(ownerId != null && ownerId.equals("") == false) {
					// Allowed when the owner is null or empty, matches the user ID ignoring case,
					// or the user name is exactly "admin"; otherwise the dialog is shown instead.
					if(ownerId.equalsIgnoreCase(userID) == false && (username == null || username.equals("admin") == false)) {
						isGranted = false;
						showDialog(10);
					}
				
				}
				if(isGranted)
					CommonResource.deletePlaylist(context,fileData,resultHandler);
				break;
			case 8: // remove from my favorite
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.add(fileData);
				CommonResource.removeFromMyFavorite(MainMenu.this, arrayListData, mSongList, resultHandler);
				break;	
			case 9: { // album: add to playlist
				final ArrayList<HashMap<String,Object>> albumSongList = new ArrayList<HashMap<String,Object>>();
				// The album's songs are copied into a separate list, which the delayed task then
				// works on.
				albumSongList.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
				Runnable r = new Runnable() {
					public void run() {
						CommonResource.addToPlaylist(MainMenu.this, albumSongList, resultHandler);
					}
				};
				// The add starts half a second later on the UI thread, after this method has
				// already sent its progress and refresh messages below.
				handler.postDelayed(r, 500);
				break;
			}
			case 10: // album: add to now playing
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
				CommonResource.addSongListToNowPlaying(MainMenu.this, arrayListData, resultHandler);
				break;	
			case 11: // album: add to my favorite
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
				CommonResource.addToMyFavorite(MainMenu.this, arrayListData, resultHandler);
				break;
			case 12: // album: download
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
				CommonResource.addToDownload(MainMenu.this, arrayListData, resultHandler);
				break;
			case 13: // album: remove from my favorite
				arrayListData = new ArrayList<HashMap<String,Object>>();
				arrayListData.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
				CommonResource.removeFromMyFavorite(MainMenu.this, arrayListData, mSongList, resultHandler);
				break;	
			case 20:
				//remove from playlist
				userID = CommonResource.getUserID();
				username = CommonResource.getUserName();
				isGranted = true;
				ownerId = mCurrentPlaylistOwnerID;
				if(ownerId != null && ownerId.equals("") == false) {
					if(ownerId.equalsIgnoreCase(userID) == false && (username == null || username.equals("admin") == false)) {
						isGranted = false;
						// Unlike the other denial branches, this one posts the dialog to the UI
						// thread.
						MainMenu.this.runOnUiThread(new Runnable() {
							public void run() {
								showDialog(10);
							}
						});
					}		
				}
				if(isGranted){
					arrayListData = new ArrayList<HashMap<String,Object>>();
					arrayListData.addAll((ArrayList<HashMap<String,Object>>)fileData.get("ArraySongList"));
					
					CommonResource.multiFileDeleteFromPlaylist(context, arrayListData, mSongList, mSpecificListLinkId, resultHandler);
				}
				break;
			case 21:
				//Edit playlist
				userID = CommonResource.getUserID();
				username = CommonResource.getUserName();
				isGranted = true;
				ownerId = (String)fileData.get("owner");
				if(ownerId != null && ownerId.equals("") == false) {
					if(ownerId.equalsIgnoreCase(userID) == false && (username == null || username.equals("admin") == false)) {
						String editByOther = (String)fileData.get("editbyo");
						// A playlist owned by someone else can still be edited by a non-admin, but
						// only when "editbyo" is exactly "0".
						if(editByOther != null && editByOther.equals("0")) {
							isGranted = true;
						} else {
							isGranted = false;
							showDialog(10);
						}
					}
				
				}
				if(isGranted) {
					Intent intent = new Intent();
					intent.setClass(MainMenu.this, EditPlaylist.class);
					intent.putExtra("PlaylistInfo", fileData);
					startActivityForResult(intent, 1);
				}
				break;
			case 15: // play the content list
				CommonResource.playbackPlaylist(context, fileData, resultHandler);
				break;
			default:
				break;
			}
			// These two messages are sent after every command, including denied, delayed and
			// unknown ones.
			ProgressDialog.sendEmptyMessage(2);
			uiInfoUpdataHandler.sendEmptyMessage(21);
		}
		
	}

}
