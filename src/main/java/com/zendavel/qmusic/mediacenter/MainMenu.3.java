package com.zendavel.qmusic.mediacenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.common.ToastErrorMessage;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioErrorListener;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.mediacenter.audioplayer.AudioPlayerStatusListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenu extends Activity {

	// class variables
	private RelativeLayout mainMenuContent;
	private Handler handler = new Handler();
	private MusicStationAPI mMusicStationAPI = null;
	private ProgressBar progressBar = null;
	private ProgressBar progressBar_Loading = null;
	private ProgressBar mSlideThumbnailLoadingBar = null;
	private ImageButton imageButtonPlayCtrl;
	private TextView textViewPlayCtrlAlbum = null;
	private TextView textViewPlayCtrlArtist = null;
	private TextView textViewPlayCtrlDuration = null;
	private AudioPlayerService mAudioPlayerService = null;
	private DownloadService mDownloadService = null;
	private ArrayList<HashMap<String, Object>> mSongList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mNowPlayingList = new ArrayList<HashMap<String, Object>>();
	private boolean mMainMenuPageOn = false;

	private int mTotalSongConuts = 0;
	/**
	 * Pages are numbered from 1. Each load-more step asks for the next page of mPageSize items.
	 */
	private int mCurrentPage = 1;
	private int mPageSize = 100;
	private boolean isLoadMoreDataLoading = false;
	private String mSpecificListLinkId = "";

	/**
	 * One-shot request to reload the current song's cover once the player reports ready.
	 */
	private boolean mOutputDeviceChangeResetAudioThumb = false;

	/**
	 * init() runs only once the player service is bound, after both listeners are attached to it.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder binder) {
			mAudioPlayerService = ((AudioPlayerService.ServiceBinder) binder).getService();
			mAudioPlayerService.setOnPlayerStatusChangeListener(mAudioPlayerStatusListener);
			mAudioPlayerService.setOnAudioErrorListener(mAudioErrorListener);
			init();
		}

		public void onServiceDisconnected(ComponentName classname) {
			mAudioPlayerService = null;
		}
	};

	private ServiceConnection mDownloadServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder binder) {
			mDownloadService = ((DownloadService.DownloadServiceBinder) binder).getService();

		}

		public void onServiceDisconnected(ComponentName classname) {
			mDownloadService = null;
		}
	};

	private AudioErrorListener mAudioErrorListener = new AudioErrorListener() {

		@Override
		public boolean onAudioError(final int what, int extra) {
			// The error may arrive off the UI thread, so the toast and dialog are posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (what) {
					case -1:
						Toast.makeText(MainMenu.this, R.string.str_noNetwork, Toast.LENGTH_SHORT).show();
						break;
					case -4:
						showDialog(9);
						break;
					default:
						break;
					}
				}
			});
			// Returning true marks every error code as handled, including those ignored by the
			// switch.
			return true;
		}

	};

	private AudioPlayerStatusListener mAudioPlayerStatusListener = new AudioPlayerStatusListener() {

		@Override
		public void onPlayerStatusChanged(int mediaPlayerStatus) {
			// The player status is passed on as the message's what value.
			MainMenu.this.playbackStatusHandler.sendEmptyMessage(mediaPlayerStatus);
		}

		@Override
		public void notifyChange(int listUpdate) {

		}
	};

	/**
	 * The loading overlay counts as showing exactly when its view is found inside mainMenuContent.
	 */
	private boolean progressDialogIsShowing() {
		boolean isShowing = false;
		if (mainMenuContent != null) {
			View loadingView = mainMenuContent.findViewById(R.id.relativelayout_loading);
			if (loadingView != null)
				isShowing = true;
		}
		return isShowing;
	}

	Runnable getRandomListRunnable = new Runnable() {
		@Override
		public void run() {
			// Touches a view, so this must be posted to the UI thread.
			MainMenu.this.mSlideThumbnailLoadingBar.setVisibility(View.VISIBLE);
			getRandomList();
		}
	};

	Runnable getSongListRunnable = new Runnable() {
		@Override
		public void run() {
			getSongList();
		}
	};

	Runnable getAlbumListRunnable = new Runnable() {
		@Override
		public void run() {
			getAlbumList();
		}
	};

	Runnable getArtistListRunnable = new Runnable() {
		@Override
		public void run() {
			getArtistList();
		}
	};

	Runnable getGenreListRunnable = new Runnable() {
		@Override
		public void run() {
			getGenreList();
		}
	};

	Runnable getFolderListRunnable = new Runnable() {
		@Override
		public void run() {
			getFolderList();
		}
	};

	Runnable getRecentlyAddedRunnable = new Runnable() {
		@Override
		public void run() {
			getRecentlyAddedList();
		}
	};

	Runnable getFavoriteRunnable = new Runnable() {
		@Override
		public void run() {
			getFavoriteList();
		}
	};

	Runnable getPersonalPlayListRunnable = new Runnable() {
		@Override
		public void run() {
			getPersonalPlayList();
		}
	};

	Runnable getSharelPlayListRunnable = new Runnable() {
		@Override
		public void run() {
			getSharePlayList();
		}
	};

	Runnable updateProgressRunnable = new Runnable() {

		@Override

		public void run() {
			// Polls about once a second for as long as mMainMenuPageOn stays true, so it must run
			// on its own thread. Views are touched only inside the Runnable posted to handler.
			while (mMainMenuPageOn) {
				if (mAudioPlayerService != null) {
					int currentPosition = 0;
					int minute = 0;
					int second = 0;
					int total = 0;
					if (mAudioPlayerService.getQueue() != null && mAudioPlayerService.getQueue().size() > 0 && mAudioPlayerService.getCurrentFile() != null) {
						currentPosition = mAudioPlayerService.getCurrentPosition();
						// Splits milliseconds into minute and second. For example, 125000 ms gives
						// 2 minutes and 5 seconds.
						minute = currentPosition / 1000 / 60;
						second = currentPosition / 1000 % 60;
						total = mAudioPlayerService.getDuration();
						// no known duration: show the placeholder instead of the time
						if (total == 0 && currentPosition >= 0) {
							currentPosition = -1;
							total = -1;
						}
					}
					final int finalProgressBarPosition = currentPosition;
					final int finalMinute = minute;
					final int finalSecond = second;
					final int finalProgressBarMax = total;
					handler.post(new Runnable() {
						public void run() {
							// -1 for both position and max is the marker set above for an unknown
							// duration. It empties the bar and shows "--:--".
							if (finalProgressBarMax == -1 && finalProgressBarPosition == -1) {
								progressBar.setMax(0);
								progressBar.setProgress(0);
								textViewPlayCtrlDuration.setText("--:--");
							} else {
								progressBar.setMax(finalProgressBarMax);
								progressBar.setProgress(finalProgressBarPosition);
								// Pads single digits with a leading zero, so 2 and 5 show as
								// "02:05". A minute value above 99 is shown in full.
								textViewPlayCtrlDuration.setText(new StringBuilder().append(finalMinute > 9 ? finalMinute : "0" + finalMinute).append(":").append(finalSecond > 9 ? finalSecond : "0" + finalSecond).toString());
							}
							// Falls back to the file name when the title is empty.
							textViewPlayCtrlAlbum.setText(mAudioPlayerService.getTitleName().equals("") ? mAudioPlayerService.getFileName() : mAudioPlayerService.getTitleName());
							textViewPlayCtrlArtist.setText(mAudioPlayerService.getArtistName());
							if (textViewPlayCtrlAlbum.getText().equals("")) {
								textViewPlayCtrlAlbum.setText(R.string.str_title);
							}
							// An empty artist becomes "unknown" when a real title is shown. If the
							// title is only the placeholder, the artist becomes the artist
							// placeholder too.
							if (textViewPlayCtrlArtist.getText().equals("")) {
								if (!textViewPlayCtrlAlbum.getText().equals(getString(R.string.str_title))) {
									textViewPlayCtrlArtist.setText(R.string.str_unknown);
								} else {
									textViewPlayCtrlArtist.setText(R.string.str_artist);
								}
							}
						}
					});
					if (mAudioPlayerService.isNowPlayinglistReady()) {
						// A ready now-playing list with a null or empty queue sends message 4 to
						// ProgressDialog.
						if (mAudioPlayerService.getQueue() == null || (mAudioPlayerService.getQueue() != null && mAudioPlayerService.getQueue().size() == 0))
							ProgressDialog.sendEmptyMessage(4);
						// The one-shot flag is cleared here, on the polling thread, before the
						// cover refresh is posted, so the refresh runs once for each time the flag
						// is set.
						if (mAudioPlayerService.isPlayerStatusReady() && mOutputDeviceChangeResetAudioThumb) {
							mOutputDeviceChangeResetAudioThumb = false;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setCurrentSongAudioCover();
								}
							});

						}
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					DebugLog.log(e);
				}
			}
		}
	};

	private View.OnTouchListener playCtrlEvent = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mAudioPlayerService != null) {
					// While pressed, status 1 shows the pause image. Every other status shows the
					// play image.
					if (mAudioPlayerService.getCurrentPlayerStatus() == 2) {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play_pressed);
					} else if (mAudioPlayerService.getCurrentPlayerStatus() == 1) {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause_pressed);
					} else {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play_pressed);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mAudioPlayerService != null) {
					if (mAudioPlayerService.getCurrentPlayerStatus() == 2) {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play_pressed);
					} else if (mAudioPlayerService.getCurrentPlayerStatus() == 1) {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_pause_pressed);
					} else {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play_pressed);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mAudioPlayerService != null) {
					// Status 1 pauses. Status 2 always plays. Statuses 3 and 0 play only when the
					// queue has items. Any other case just resets the button image.
					if (mAudioPlayerService.getCurrentPlayerStatus() == 1) {
						mAudioPlayerService.pause();

					} else if (mAudioPlayerService.getCurrentPlayerStatus() == 2 || ((mAudioPlayerService.getCurrentPlayerStatus() == 3 || mAudioPlayerService.getCurrentPlayerStatus() == 0) && mAudioPlayerService.getQueue() != null && mAudioPlayerService.getQueue().size() > 0)) {
						try {
							mAudioPlayerService.play();
						} catch (Exception e) {
							// When play() throws, stop() is called only if the status is still 1.
							DebugLog.logE("Audio player service play error");
							if (mAudioPlayerService.getCurrentPlayerStatus() == 1)
								mAudioPlayerService.stop();
						}
					} else {
						imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
					}
				} else {
					DebugLog.logE("playCtrlEventAudio service does not create");
					imageButtonPlayCtrl.setBackgroundResource(R.drawable.bg_home_playcontrol_play);
				}
				break;
			}
			// Returns false so the touch is not consumed and the view's normal handling still
			// runs.
			return false;
		}
	};

	Runnable r = new Runnable() {
		@Override
		public void run() {
			// An empty or null now-playing list adds nothing.
			if (mNowPlayingList != null && mNowPlayingList.size() > 0)
				CommonResource.addSongListToNowPlaying(MainMenu.this, mNowPlayingList, resultHandler, false);
		}
	};

	private ArrayList<HashMap<String, Object>> loadMoreMusicData(int listTypeMode, int pageSize, int currentPage) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int result = 0;

		if (mMusicStationAPI == null)
			mMusicStationAPI = new MusicStationAPI(this);

		if (mMusicStationAPI != null) {
			// Makes at most eleven calls, and a result of 0 stops early. The count is checked
			// before the result, so the eleventh call always ends with the retry-failed toast.
			for (int reTryCount = 0; reTryCount <= 10; reTryCount++) {
				result = mMusicStationAPI.getMusicList(list, listTypeMode, pageSize, currentPage);
				DebugLog.log("result = " + result);
				if (reTryCount == 10) {
					ToastErrorMessage.makeText(this, R.string.str_retry_failed, Toast.LENGTH_LONG);
					break;
				} else if (result == 0) {
					break;
				}
			}
		}

		return list;
	}

	private void getMoreMusicData(final int listTypeMode) {
		isLoadMoreDataLoading = true;
		getMoreMusicDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Once every song counted in mTotalSongConuts is loaded, no request is made and
				// the loading flag is cleared here.
				if (mSongList.size() >= mTotalSongConuts) {
					isLoadMoreDataLoading = false;
					return;
				}
				// The page is advanced before the fetch and rolled back on null. This way a failed
				// page is requested again next time.
				ArrayList<HashMap<String, Object>> subList = loadMoreSongs(listTypeMode, mPageSize, ++mCurrentPage);
				if (subList == null) {
					--mCurrentPage;
				}
				Message msg = Message.obtain();

				if (msg != null) {
					msg.arg1 = listTypeMode;
					msg.obj = subList;
					// Both the list type and the page go to the handler in one message. arg1
					// carries the type and obj carries the new items.
					msg.what = 1;

					DebugLog.log("list size" + subList.size());
					loadMoreMusicDataHandler.sendMessage(msg);
				}
			}
		});
		getMoreMusicDataThread.start();
	}

	private ArrayList<HashMap<String, Object>> loadMoreSpecificListData(int listTypeMode, int pageSize, int currentPage) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int result = 0;

		if (mMusicStationAPI == null)
			mMusicStationAPI = new MusicStationAPI(this);

		if (mMusicStationAPI != null) {
			// Same retry rule as loadMoreMusicData: at most eleven calls, and the toast is shown
			// after the last one.
			for (int reTryCount = 0; reTryCount <= 10; reTryCount++) {
				result = mMusicStationAPI.getSpecificList(list, mSpecificListLinkId, listTypeMode, pageSize, currentPage);
				DebugLog.log("result = " + result);
				if (reTryCount == 10) {
					ToastErrorMessage.makeText(this, R.string.str_retry_failed, Toast.LENGTH_LONG);
					break;
				} else if (result == 0) {
					break;
				}
			}
		}

		return list;
	}

	private void getMoreSpecificListData(final int listTypeMode) {
		isLoadMoreDataLoading = true;
		getMoreMusicDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Unlike getMoreMusicData, there is no total-count check, so each call requests
				// the next page.
				ArrayList<HashMap<String, Object>> subList = loadMoreSpecificListData(listTypeMode, mPageSize, ++mCurrentPage);
				if (subList == null) {
					--mCurrentPage;
				}
				Message msg = Message.obtain();

				if (msg != null) {
					msg.arg1 = listTypeMode;
					msg.obj = subList;
					msg.what = 1;

					DebugLog.log("list size" + subList.size());
					loadMoreSpecificListDataHandler.sendMessage(msg);
				}
			}
		});
		getMoreMusicDataThread.start();
	}

	private Thread getMoreMusicDataThread = null;
	private ImageLoadingListener mLoadImageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Showing the bar is skipped when it is already visible. Every other outcome
					// (failed, complete, cancelled) hides it.
					if (progressBar_Loading != null && !progressBar_Loading.isShown()) {
						progressBar_Loading.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressBar_Loading != null) {
						progressBar_Loading.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressBar_Loading != null) {
						progressBar_Loading.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressBar_Loading != null) {
						progressBar_Loading.setVisibility(View.GONE);
					}
				}
			});
		}
	};

	private ImageLoadingListener mSlideThumbnailListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same rule as mLoadImageListener, but for the slide thumbnail bar.
					if (mSlideThumbnailLoadingBar != null && !mSlideThumbnailLoadingBar.isShown()) {
						mSlideThumbnailLoadingBar.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSlideThumbnailLoadingBar != null) {
						mSlideThumbnailLoadingBar.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSlideThumbnailLoadingBar != null) {
						mSlideThumbnailLoadingBar.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mSlideThumbnailLoadingBar != null) {
						mSlideThumbnailLoadingBar.setVisibility(View.GONE);
					}
				}
			});
		}
	};
}
