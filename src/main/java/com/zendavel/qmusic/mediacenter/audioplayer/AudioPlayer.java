/*
 * Runs the now-playing screen for a shared audio player service, showing the queue either as a
 * swipeable thumbnail gallery or as an editable list, with play, previous, next, loop, shuffle,
 * volume and seek controls. The service reports status codes and events through a listener. The
 * listener forwards them as messages to handlers, which change the views on the main thread. While
 * the page flag is set, a background thread polls the service once a second to drive the seek bar
 * and the empty-playlist and loading indicators. Favorite, download, playlist and delete actions
 * go through CommonResource, which reports result codes back to resultHandler. The service comes
 * from CommonResource in onCreate and may be null, so many paths check it first.
 */
package com.zendavel.qmusic.mediacenter.audioplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.debugtools.DebugToast;
import com.qnapcomm.common.library.util.QCL_NetworkCheck;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioErrorListener;
import com.zendavel.qmusic.audioplayer.AudioPlayerService;
import com.zendavel.qmusic.audioplayer.AudioPlayerStatusListener;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MemoryManager;
import com.zendavel.qmusic.common.ToastErrorMessage;
import com.zendavel.qmusic.common.uicomponent.TitleBar;
import com.zendavel.qmusic.common.uicomponent.VerticalSeekBar;
import com.zendavel.qmusic.mediacenter.ContentListOnClickListener;
import com.zendavel.qmusic.mediacenter.ItemSlaveMenuBtnActionNotifyListener;
import com.zendavel.qmusic.uicomponent.SlideThumbnailGallery;
import com.zendavel.qmusic.home.SpotlightThumbnailListAdapter;
import com.zendavel.qmusic.setting.SystemConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioPlayer extends Activity
{

  /**
   * Values passed to showPlaybackMode. The chosen mode is stored through
   * CommonResource.setAudioPlayerListItemMode, and onResume and the title bar toggle read it back
   * to pick the view.
   */
  private final static int AUDIOPLAYER_MODE_SLIDEGALLERY = 1;
  private final static int AUDIOPLAYER_MODE_LISTITEM = 2;

  /**
   * Message codes for handler: show or hide the SSL notice dialog, the playlist loading spinner
   * and the empty-playlist text.
   */
  private final static int PROGRESS_DIALOG_SSL_SHOW = 1;
  private final static int PROGRESS_DIALOG_SSL_DISMISS = 2;
  private final static int PROGRESS_LOADING_BAR_SHOW = 3;
  private final static int PROGRESS_LOADING_BAR_DISMISS = 4;
  private final static int PROGRESS_PLAYLIST_EMPTY_VIEW_SHOW = 5;
  private final static int PROGRESS_PLAYLIST_EMPTY_VIEW_DISMISS = 6;

  /**
   * Message codes for uiInfoUpdataHandler. The seek-progress code is sent by the polling thread,
   * by status 5 and after queue edits.
   */
  private final static int UIINFOUPDATE_EDITMODE = 1;
  private final static int UIINFOUPDATE_SEEKTIMEPROGRESS = 2;
  private final static int UIINFOUPDATE_SLIDE_THUMB_GALLERY = 3;
  private final static int UIINFOUPDATE_LIST_ITEM = 4;
  private final static int UIINFOUPDATE_PLAYSTATUS_BUTTON = 5;

  /**
   * Options menu ids. onCreateOptionsMenu gives them orders 1, 2 and 3, which sets their order in
   * the menu.
   */
  private final static int MENU_BUTTON_ADD_TO_FAVORITE = Menu.FIRST;
  private final static int MENU_BUTTON_REMOVE_FROM_NOW_PLAYING = Menu.FIRST + 1;
  private final static int MENU_BUTTON_DOWNLOAD = Menu.FIRST + 2;

  /**
   * Tags set on the control ImageViews. playCtrlEvent parses a tag back to an int to know which
   * button's pressed image to swap in. Loop and shuffle have no case there, so their images change
   * only through setLoopStatusButton and setShuffleButton.
   */
  private final static int TAG_BTN_PLAYER_PLAY_PAUSE = 0;
  private final static int TAG_BTN_PLAYER_PREVIOUS = 1;
  private final static int TAG_BTN_PLAYER_NEXT = 2;
  private final static int TAG_BTN_PLAYER_LOOP = 3;
  private final static int TAG_BTN_PLAYER_SHUFFLE = 4;
  private final static int TAG_BTN_PLAYER_VOLUME = 5;
  private final static int TAG_BTN_PLAYER_SHARE = 6;

  /**
   * Id for showDialog and onCreateDialog: a one-button notice that music in the local folder is
   * skipped.
   */
  private final static int DIALOG_CONFIRM_SKIP_DOWNLOAD_FOLDER_FILE = 0;

  /**
   * Assigned when the service is missing in initVolumeBar or setVolumeBar, and on each hardware
   * volume key. VolumeBarOnChangeListener writes through it only when the service is null.
   */
  private AudioManager mAudioManager = null;

  private TitleBar mTitlebar = null;

  private SlideThumbnailGallery mSlideThumbGallery = null;
  /**
   * Player taken from CommonResource.getAudioService in onCreate. When it is null, volume reads
   * and writes fall back to the music stream of AudioManager, and most actions do nothing.
   */
  private AudioPlayerService mAudioPlayerService = null;

  private ImageView mImageButtonPlayCtrl = null;
  private ImageView mImageButtonPrevious = null;
  private ImageView mImageButtonNext = null;
  private ImageView mImageButtonShuffle = null;
  private ImageView mImageButtonShare = null;
  private ImageView mImageButtonVolume = null;
  private ImageView mImageButtonLoop = null;
  /**
   * mProgressBarWaiting is shown only while setPlayerCtrlBtnStatus applies status 4.
   * mProgressBarWaitingPlaylistShow is the playlist loading spinner, which is driven through
   * handler and status messages.
   */
  private ProgressBar mProgressBarWaiting = null;
  private ProgressBar mProgressBarWaitingPlaylistShow = null;
  /**
   * Dialog for the SSL streaming notice. Each show builds a new one after dismissing the old one.
   */
  private ProgressDialog mSSLProgressDialog = null;
  private SeekBar mSeekTimeBar = null;
  private TextView mTextViewCurrentPosition = null;
  private TextView mTextViewAudioDuration = null;
  private TextView mTextViewEmptyMessage = null;

  /**
   * Edit mode turns on multi-selection in the list view and repurposes the title bar buttons.
   * editModeStatusUpdate is the only place that sets it.
   */
  private boolean mEditModeTurnOn = false;
  /**
   * True from onStart or onResume until onPause or onDestroy. The polling thread loops only while
   * it is true, so leaving the page stops the seek updates.
   */
  private boolean mAudioPlayerPageOn = false;
  private boolean mVolumeCtrlTurnOn = false;
  /**
   * Flipped by the left title button while in edit mode, then pushed to the list view as
   * select-all or clear-all.
   */
  private boolean mSelectAll = false;
  /**
   * Set by checkVolumeMute when the volume is zero or less. It chooses between the normal and the
   * mute pressed images in playCtrlEvent.
   */
  private boolean mVolumeMute = false;

  private RelativeLayout mRelativeLayoutPlayCtrl = null;
  private RelativeLayout mRelativeLayoutVolumCtrl = null;
  private VerticalSeekBar mSeekBarVolume = null;

  private AudioPlayerListMode mListItemMode = null;
  /**
   * The last non-negative index the service reported. updateSlideThumbGalleryPage falls back to it
   * when the index is negative and the output mode is 1.
   */
  private int mPreviousAudioIndex = 0;
  /**
   * Gallery adapter built over the service queue. resetSlideThumbGallery and
   * clearSlideThumbGalleryData replace it with a new one.
   */
  private SpotlightThumbnailListAdapter mAdapter = null;
  private HashMap<String, Object> mItemData = null;
  
  /**
   * Receives result codes from the CommonResource operations started on this page. Codes without a
   * case are ignored.
   */
  private Handler resultHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      if (Looper.myLooper() == Looper.getMainLooper())
      {
        switch (msg.what)
        {
        case 26:
          Toast.makeText(getApplicationContext(), R.string.str_error_selection, Toast.LENGTH_SHORT).show();
          break;
        case 27:
          Toast.makeText(getApplicationContext(), R.string.str_you_have_set_to_wifi_only, Toast.LENGTH_SHORT).show();
          break;
        case 29:
        case 30:
          CommonResource.updateDeviceOutputPopupWindows(CommonResource.getDeviceOutputPopupItems(), "Selected output device", true);
          // falls through to refresh the DLNA & AirPlay entries as well
        case 31:
        case 32:
          CommonResource.updateDeviceOutputPopupWindows(CommonResource.getDeviceOutputPopupItems(), "DLNA&Airplay", true);
          break;
        }
      }
    }
  };

  /**
   * View changes requested by the polling thread and by status messages. The thread posts here
   * because views may only be touched on the main thread.
   */
  private Handler handler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      if (Looper.myLooper() == Looper.getMainLooper())
      {
        switch (msg.what)
        {
        case PROGRESS_DIALOG_SSL_SHOW:
        {
          // A dialog that is already showing is dismissed first, so only one notice is on screen
          // at a time.
          if (mSSLProgressDialog != null && mSSLProgressDialog.isShowing())
          {
            mSSLProgressDialog.dismiss();
            mSSLProgressDialog = null;
          }

          CharSequence sslMessage = getString(R.string.online_streaming_playback_is_not_supported_in_the_ssl_mode);
          mSSLProgressDialog = new ProgressDialog(AudioPlayer.this);
          if (mSSLProgressDialog != null)
          {
            mSSLProgressDialog.setMessage(sslMessage);
            // Back cancels it but touches outside it don't. Any status other than 10 sends
            // PROGRESS_DIALOG_SSL_DISMISS, which removes it.
            mSSLProgressDialog.setCancelable(true);
            mSSLProgressDialog.setCanceledOnTouchOutside(false);
            mSSLProgressDialog.show();
          }
        }
          break;
        case PROGRESS_DIALOG_SSL_DISMISS:
          if (mSSLProgressDialog != null && mSSLProgressDialog.isShowing())
          {
            mSSLProgressDialog.dismiss();
          }
          // Cleared even when it wasn't showing, so the next show builds a new dialog.
          mSSLProgressDialog = null;
          break;
        case PROGRESS_LOADING_BAR_SHOW:
          mProgressBarWaitingPlaylistShow.setVisibility(View.VISIBLE);
          break;
        case PROGRESS_LOADING_BAR_DISMISS:
          mProgressBarWaitingPlaylistShow.setVisibility(View.GONE);
          break;
        case PROGRESS_PLAYLIST_EMPTY_VIEW_SHOW:
          mTextViewEmptyMessage.setVisibility(View.VISIBLE);
          break;
        case PROGRESS_PLAYLIST_EMPTY_VIEW_DISMISS:
          mTextViewEmptyMessage.setVisibility(View.GONE);
          break;
        }
      }
    }
  };

 
  /**
   * Runs on the main thread with a row posted from the favorite click thread or from
   * updateSlideThumbGalleryFavoriteInfo. msg.arg1 is the queue position and msg.obj is a row with
   * LinkID and favorite keys.
   */
  private Handler slideThumbGalleryFavoriteHandler = new Handler()
  {
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg)
    {
      HashMap<String, Object> itemData = (HashMap<String, Object>) msg.obj;
      int position = msg.arg1;
      // Copies the row's favorite flag onto the adapter's entry at that position, so the adapter
      // data carries the new flag.
      mAdapter.setListData(position, favoriteEntry((QCL_AudioEntry) mAdapter.getItem(position), itemData));
      // The large favorite icon changes only when the gallery's current item has the same LinkID,
      // so an update for another track leaves the icon alone.
      if(mSlideThumbGallery.getItemData().getLinkID().equals(itemData.get("LinkID")))
      {
        // Only the string "1" counts as a favorite. Null or any other value shows the plain icon.
        if (itemData.get("favorite") != null && itemData.get("favorite").equals("1"))
        {
          mImageViewMyFavorite.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre_pressed));
        }
        else
        {
          mImageViewMyFavorite.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_favor_largre));
        }
      }
    }
  };

  /**
   * entry with the favorite flag of row: the rows are copies of the queue's entries, so the flag
   * goes back onto the entry itself.
   */
  private static QCL_AudioEntry favoriteEntry(QCL_AudioEntry entry, HashMap<String, Object> row)
  {
    // Changes and returns the same entry object. A missing favorite key passes null to
    // setFavorite.
    entry.setFavorite((String) row.get("favorite"));
    return entry;
  }

  /**
   * Every view update requested by listener callbacks, the polling thread and the queue edits
   * passes through here on the main thread.
   */
  private Handler uiInfoUpdataHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      if (Looper.myLooper() == Looper.getMainLooper())
      {
        switch (msg.what)
        {
        case UIINFOUPDATE_LIST_ITEM:
          updateListItem();
          break;
        case UIINFOUPDATE_EDITMODE:
          // In edit mode the right button closes editing, the left button becomes select-all and
          // the second right button is hidden.
          if (mEditModeTurnOn == true)
          {
            mTitlebar.setRightBtnText(AudioPlayer.this, R.string.str_close);
            mTitlebar.setRightBtnOnClickListener(new TitlebarRightBtn1OnClickListener());
            mTitlebar.setLeftBtnImg(AudioPlayer.this, R.drawable.btn_selectall);
            mTitlebar.setRightBtnVisibility(View.VISIBLE);
            mTitlebar.setRightBtn1Visibility(View.INVISIBLE);
          }
          else
          {
            // Outside edit mode the title bar returns to the initTitleBar layout, chosen by
            // whether the device-output menu can be shown.
            mTitlebar.setRightBtnVisibility(View.VISIBLE);
            if (CommonResource.getCanShowDeviceOutputMenu())
            {
              mTitlebar.setRightBtnImg(AudioPlayer.this, R.drawable.btn_streaming_multiroom);
              mTitlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());
              mTitlebar.setRightBtn1Img(AudioPlayer.this, R.drawable.navi_ico_playlist);
              mTitlebar.setRightBtn1OnClickListener(new TitlebarRightBtn1OnClickListener());
              mTitlebar.setRightBtn1Visibility(View.VISIBLE);
            }
            else
            {
              mTitlebar.setRightBtnImg(AudioPlayer.this, R.drawable.navi_ico_playlist);
              mTitlebar.setRightBtnOnClickListener(new TitlebarRightBtn1OnClickListener());
              mTitlebar.setRightBtn1Visibility(View.INVISIBLE);
            }
            mTitlebar.setLeftBtnImg(AudioPlayer.this, R.drawable.navi_ico_zoom);
          }
          break;
        case UIINFOUPDATE_SEEKTIMEPROGRESS:
          if (mAudioPlayerService != null)
          {
            int audioDuration = mAudioPlayerService.getDuration();
            int currentPosition = mAudioPlayerService.getCurrentPosition();
            // A zero duration with a non-negative position counts as unknown. Both labels show
            // --:--, the bar max becomes 100 and seeking is disabled. For example, duration 0 and
            // position 0 give --:-- and --:--.
            if (audioDuration == 0 && currentPosition >= 0)
            {
              setAudioDuration(-1);
              setCurrentPosition(-1);
              mSeekTimeBar.setEnabled(false);
            }
            else
            {
              // The position is clamped to the duration so the bar never overruns. For example,
              // position 181500 with duration 180000 is shown as 03:00 of 03:00.
              if (currentPosition > audioDuration)
              {
                currentPosition = audioDuration;
              }
              setAudioDuration(audioDuration);
              setCurrentPosition(currentPosition);
              mSeekTimeBar.setEnabled(true);
            }
            // Refreshed on each progress update, so the loop icon follows the repeat mode the
            // service holds.
            setLoopStatusButton();
          }
          break;
        case UIINFOUPDATE_SLIDE_THUMB_GALLERY:
          initSlideThumbGallery();
          break;
        case UIINFOUPDATE_PLAYSTATUS_BUTTON:
          setPlayerCtrlBtnStatus(mAudioPlayerService.getCurrentPlayerStatus());
          break;
        }
      }
    }
  };

  /**
   * Error code -1 shows a no-network toast. Every code returns true, including the ones without a
   * case.
   */
  private AudioErrorListener mAudioErrorListener = new AudioErrorListener()
  {
    public boolean onAudioError(int what, int extra)
    {
      switch (what)
      {
      case -1:
        Toast.makeText(AudioPlayer.this, R.string.str_noNetwork, Toast.LENGTH_SHORT).show();
        break;
      }
      return true;
    }
  };

  /**
   * The service calls these. Each status or event is forwarded as a message, and the handlers make
   * the view changes on the main thread.
   */
  private AudioPlayerStatusListener mAudioPlayerStatusListener = new AudioPlayerStatusListener()
  {

    public void onPlayerStatusChanged(int mediaPlayerStatus)
    {
      playbackStatusHandler.sendEmptyMessage(mediaPlayerStatus);
    }

    @Override
    public void notifyChange(int event)
    {
      switch (event)
      {
      // Event 65536 rebuilds both the gallery and the list from the service queue. Other events
      // are ignored.
      case 65536:
        uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SLIDE_THUMB_GALLERY);
        uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_LIST_ITEM);
        break;
      }
    }

  };

  /**
   * Turns each status from the service into button states. Statuses without a case fall to
   * default, which applies status 0 and resets the progress.
   */
  private Handler playbackStatusHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      if (Looper.myLooper() == Looper.getMainLooper())
      {
        switch (msg.what)
        {
        case 1:
          setPlayerCtrlBtnStatus(1);
          break;
        case 2:
          setPlayerCtrlBtnStatus(2);
          break;
        case 3:
          setPlayerCtrlBtnStatus(3);
          // Status 3 also zeroes the position label and the seek bar.
          resetProgress();
          break;
        // Statuses 4 and 10 share the button state of 4. In list mode the list is also redrawn.
        case 4:
        case 10:
          setPlayerCtrlBtnStatus(4);
          if (CommonResource.isAudioPlayerListItemMode())
          {
            mListItemMode.notifyDataSetChanged();
          }
          break;
        case 5:
          setPlayerCtrlBtnStatus(5);
          // Status 5 also asks for an immediate seek bar refresh instead of waiting for the next
          // poll.
          uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
          break;
        case 9:
          setPlayerCtrlBtnStatus(9);
          break;
        case 11:
          // Status 11 shows the empty message and hides the loading spinner when the queue is null
          // or empty. Otherwise it hides the message.
          if ((mAudioPlayerService.getQueue() != null) && ((mAudioPlayerService.getQueue() != null) && (mAudioPlayerService.getQueue().size() != 0)))
          {
            mTextViewEmptyMessage.setVisibility(View.INVISIBLE);
          }
          else
          {
            mTextViewEmptyMessage.setVisibility(View.VISIBLE);
            mProgressBarWaitingPlaylistShow.setVisibility(View.GONE);
          }
          break;
        case 12:
          // Status 12 hides the spinner and then applies the service's current status rather than
          // 12 itself.
          mProgressBarWaitingPlaylistShow.setVisibility(View.GONE);
          setPlayerCtrlBtnStatus(mAudioPlayerService.getCurrentPlayerStatus());
          break;
        default:
          setPlayerCtrlBtnStatus(0);
          resetProgress();
          // An empty queue rebuilds the gallery, so the gallery matches the empty queue.
          if (mAudioPlayerService != null && mAudioPlayerService.getQueue().size() == 0)
          {
            initSlideThumbGallery();
          }
          break;
        }

        // status 10 brings up the SSL streaming notice, any other status hides it
        if (msg.what == 10)
        {
          handler.sendEmptyMessage(PROGRESS_DIALOG_SSL_SHOW);
        }
        else
        {
          handler.sendEmptyMessage(PROGRESS_DIALOG_SSL_DISMISS);
        }
      }
    }
  };

  /**
   * Poller started by seekTimeProgressUpdate. It is interrupted before a replacement starts and in
   * onDestroy.
   */
  private Thread mSeekTimeProgressUpdateThread = null;

  /**
   * Large favorite toggle inside the gallery, looked up in initSlideThumbGallery.
   * slideThumbGalleryFavoriteHandler sets its image.
   */
  private ImageView mImageViewMyFavorite = null;
  /**
   * Toggles the favorite flag of the gallery's current item on a worker thread. The new row is
   * then posted to slideThumbGalleryFavoriteHandler for the view change.
   */
  private View.OnClickListener ImageViewMyFavoriteOnClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      if (mSlideThumbGallery != null)
      {
        new Thread(new Runnable()
        {
          public void run()
          {
            // The entry is turned into a row (FileType, favorite and LinkID keys) before it goes
            // to CommonResource. No current item means nothing happens.
            HashMap<String, Object> mItemData = mSlideThumbGallery.getItemData() == null ? null : CommonResource.audioEntryToRow(mSlideThumbGallery.getItemData(), 0);
            if(mItemData != null)
            {
              String fileType = (String) mItemData.get("FileType");
              // Radio items can't be favorites, so the click is ignored.
              if (fileType != null && fileType.equals("radio"))
              {
                return;
              }
              
              ArrayList<HashMap<String, Object>> arrayListData = new ArrayList<HashMap<String, Object>>();
              arrayListData.add(mItemData);
              // The current flag is read from the entry, not the row. "1" removes the favorite and
              // anything else adds it, and the row then gets the opposite value.
              if (mSlideThumbGallery.getItemData().getFavorite() != null && mSlideThumbGallery.getItemData().getFavorite().equals("1"))
              {
                CommonResource.removeFromMyFavorite(AudioPlayer.this, arrayListData, resultHandler);
                mItemData.put("favorite", "0");
              }
              else
              {
                CommonResource.addToMyFavorite(AudioPlayer.this, arrayListData, resultHandler);
                mItemData.put("favorite", "1");
              }          
              // The entry takes the new flag and is written back into the service queue at the
              // gallery position, so later reads of the queue see it.
              mAudioPlayerService.changeAudioListStatus(mSlideThumbGallery.getPosition(), favoriteEntry(mSlideThumbGallery.getItemData(), mItemData));
              
              // Views can't be touched from this worker thread, so the result goes back through a
              // message.
              Message msg = Message.obtain();
              msg.arg1 = mSlideThumbGallery.getPosition();
              msg.obj = mItemData;
              slideThumbGalleryFavoriteHandler.sendMessage(msg);
            }
          }
        }).start();
      }
    }
  };
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    DebugLog.log("onCreate()");
    setContentView(R.layout.layout_audioplayer);

    // Without a service no listeners are registered, and the volume bar is built from the
    // AudioManager fallback.
    mAudioPlayerService = CommonResource.getAudioService();
    if(mAudioPlayerService != null)
    {
      mAudioPlayerService.setOnPlayerStatusChangeListener(mAudioPlayerStatusListener);
      mAudioPlayerService.setOnAudioErrorListener(mAudioErrorListener);
      int status = mAudioPlayerService.getCurrentPlayerStatus();
      DebugLog.log("audio player status: " + status);
      // A service that is already in status 10 shows the SSL notice at once, without waiting for a
      // status change.
      if(mAudioPlayerService.getCurrentPlayerStatus() == 10)
      {
        handler.sendEmptyMessage(PROGRESS_DIALOG_SSL_SHOW);
      }
    }
    initSlideThumbGallery();
    initListItem();
    initTitleBar();
    initPlayerCtrl();
    initVolumeBar();
    
    // handler and playbackStatusHandler use these two views. They are looked up after the init
    // calls.
    mProgressBarWaitingPlaylistShow = (ProgressBar) this.findViewById(R.id.progressBar_AudioPlayerWaiting);
    mTextViewEmptyMessage = (TextView) this.findViewById(R.id.textView_PlaylistEmpty);
    
    if(CommonResource.getCanShowDeviceOutputMenu())
    {
      CommonResource.checkDeviceOutputPopupWindow(this);
    }
    DebugToast.show(this, "Memory used: " + MemoryManager.getUsedMemory() + "MB", Toast.LENGTH_SHORT);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    DebugLog.log("onDestroy()");

    // Clearing the flag ends the polling loop at its next check, and the interrupt wakes it from
    // its sleep.
    mAudioPlayerPageOn = false;

    if (mSeekTimeProgressUpdateThread != null)
    {
      mSeekTimeProgressUpdateThread.interrupt();
    }

    // Pending messages are dropped so none of them runs against this activity's views after it is
    // destroyed.
    resultHandler.removeCallbacksAndMessages(null);
    handler.removeCallbacksAndMessages(null);
    slideThumbGalleryFavoriteHandler.removeCallbacksAndMessages(null);
    uiInfoUpdataHandler.removeCallbacksAndMessages(null);
    playbackStatusHandler.removeCallbacksAndMessages(null);
    recycleBackgroundResource();
    mTitlebar.destroy();
    System.gc();
  }
  @Override
  protected void onPause()
  {
    super.onPause();
    // Ends the polling loop. onResume starts a new thread.
    mAudioPlayerPageOn = false;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onResume()
  {
    super.onResume();
    // Must be set before seekTimeProgressUpdate below, or the new thread would leave its loop at
    // once.
    mAudioPlayerPageOn = true;

    try
    {
      if (mAudioPlayerService != null)
      {
        setPlayerCtrlBtnStatus(mAudioPlayerService.getCurrentPlayerStatus());
      }
      // Each init runs only when its view field is still null, so a page that is already built is
      // only refreshed.
      if (mSlideThumbGallery == null)
      {
        initSlideThumbGallery();
      }
      if (mListItemMode == null)
      {
        initListItem();
      }

      if (mTitlebar == null)
      {
        initTitleBar();
      }

      if (mRelativeLayoutPlayCtrl == null)
      {
        initPlayerCtrl();
      }

      if (mRelativeLayoutVolumCtrl == null)
      {
        initVolumeBar();
      }

      // Restarts polling, restores the list or gallery mode from CommonResource, and syncs the
      // gallery page and the loop and shuffle icons.
      seekTimeProgressUpdate();
      showPlaybackMode(CommonResource.isAudioPlayerListItemMode() == true ? AUDIOPLAYER_MODE_LISTITEM : AUDIOPLAYER_MODE_SLIDEGALLERY);
      updateSlideThumbGalleryPage();
      setLoopStatusButton();
      setShuffleButton();
    }
    catch (Exception e)
    {
      DebugLog.log(e);

      // Any failure while restoring relaunches this activity as a new task and finishes the
      // current one.
      Intent intent = new Intent();
      intent.setClass(this, AudioPlayer.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.startActivity(intent);
      finish();
    }

  }
  @Override
  protected void onStart()
  {
    super.onStart();

    // Set here as well as in onResume.
    mAudioPlayerPageOn = true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Volume keys are handled on key-up, so the default key-down adjustment is skipped.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Returns true for the volume and back keys. Other keys go to the default handling.
    boolean rtn = true;
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    {
      // Each key-up changes the music stream by a tenth of its range; see audioVolumeUp and
      // audioVolumeDown.
      audioVolumeUp();
    }
    else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    {
      audioVolumeDown();
    }
    else if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      if (mEditModeTurnOn)
      {
        editModeStatusUpdate(false);
      }
      else
      {
        // Outside edit mode, back acts like the left title button, which finishes the page.
        mTitlebar.getLeftBtn().performClick();
      }
    }
    else
    {
      rtn = super.onKeyUp(keyCode, event);
    }
    return rtn;
  }

  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuItem menuAddToFavorite = menu.add(0, MENU_BUTTON_ADD_TO_FAVORITE, 1, R.string.str_add_to_my_favorite);
    menuAddToFavorite.setIcon(R.drawable.btn_popup_add_to_favorite);

    MenuItem menuRemoveFromNewPlaying = menu.add(0, MENU_BUTTON_REMOVE_FROM_NOW_PLAYING, 2, R.string.str_remove_from_now_playing);
    menuRemoveFromNewPlaying.setIcon(R.drawable.btn_popup_remove);

    MenuItem menuDownload = menu.add(0, MENU_BUTTON_DOWNLOAD, 3, R.string.str_download);
    menuDownload.setIcon(R.drawable.btn_popup_download);

      // Disables actions from the current file. A radio entry disables favorite and download. No
      // service or no current file disables all three items.
      HashMap<String, Object> file = mAudioPlayerService == null || mAudioPlayerService.getCurrentFile() == null ? null : CommonResource.audioEntryToRow(mAudioPlayerService.getCurrentFile(), 0);
      if(file != null)
      {
        String fileType = (String) file.get("FileType");
        if (fileType != null && fileType.equals("radio"))
        {
          menuAddToFavorite.setEnabled(false);
          menuDownload.setEnabled(false);
        }
      }

      else
      {
        menuAddToFavorite.setEnabled(false);
        menuDownload.setEnabled(false);
        menuRemoveFromNewPlaying.setEnabled(false);
      }
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean rtn = true;
    switch (item.getItemId())
    {
    // Download and add-to-favorite both refuse local files. A local current file shows the skip
    // notice and nothing is queued.
    case MENU_BUTTON_DOWNLOAD:
      if (mAudioPlayerService != null)
      {
        HashMap<String, Object> file = mAudioPlayerService.getCurrentFile() == null ? null : CommonResource.audioEntryToRow(mAudioPlayerService.getCurrentFile(), 0);
        boolean hasLocalFile = checkFileAtDownloadFolderToRemove(file);
        if(hasLocalFile)
        {
          showDialog(DIALOG_CONFIRM_SKIP_DOWNLOAD_FOLDER_FILE);
          break;
        }
        ArrayList<HashMap<String, Object>> arrayListFile = new ArrayList<HashMap<String, Object>>();
        arrayListFile.add(file);
        CommonResource.addToDownload(AudioPlayer.this, arrayListFile, resultHandler);
      }

      break;
    case MENU_BUTTON_ADD_TO_FAVORITE:
      if (mAudioPlayerService != null)
      {
        HashMap<String, Object> file = mAudioPlayerService.getCurrentFile() == null ? null : CommonResource.audioEntryToRow(mAudioPlayerService.getCurrentFile(), 0);       
        boolean hasLocalFile = checkFileAtDownloadFolderToRemove(file);
        if(hasLocalFile)
        {
          showDialog(DIALOG_CONFIRM_SKIP_DOWNLOAD_FOLDER_FILE);
          break;
        }
        ArrayList<HashMap<String, Object>> arrayListFile = new ArrayList<HashMap<String, Object>>();
        arrayListFile.add(file);
        CommonResource.addToMyFavorite(AudioPlayer.this, arrayListFile, resultHandler);
        // Updates the gallery's favorite icon at once, without waiting for the result code.
        updateSlideThumbGalleryFavoriteInfo(arrayListFile, true);
      }
      break;
    case MENU_BUTTON_REMOVE_FROM_NOW_PLAYING:
      if (mAudioPlayerService != null)
      {
        // Removes the current entry from the service queue. The seek bar, the list and a newly
        // built gallery are refreshed afterwards.
        ArrayList<QCL_AudioEntry> deleteList = new ArrayList<QCL_AudioEntry>();
        deleteList.add(mAudioPlayerService.getCurrentFile());
        mAudioPlayerService.deletePlaylistItems(deleteList);
        uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
        updateListItem();
        resetSlideThumbGallery();
      }
      break;
    default:
      rtn = super.onOptionsItemSelected(item);
      break;
    }

    return rtn;
  }
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    DebugLog.log("onCreateDialog(int id) = " +id);
    // Only the skip notice is known here, and its button just closes it. Other ids return null.
    switch (id)
    {
    case DIALOG_CONFIRM_SKIP_DOWNLOAD_FOLDER_FILE:
      
      builder.setMessage(this.getResources().getString(R.string.str_skip_the_music_which_located_at_the_local_folder))
             .setCancelable(false)
             .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() 
             {
               public void onClick(DialogInterface dialog, int id) 
               {
                 dialog.cancel();
               }
             });
      dialog = builder.create();
      break;
     
     default:
       
       dialog = null;
       break;
    }
    return dialog;
    
  }
  /**
   * Sets the title and buttons. With the device-output menu, the right button opens the device
   * popup and the second right button toggles list or gallery. Without it, the right button does
   * the toggle. The left button leaves the page, or toggles select-all in edit mode.
   */
  private void initTitleBar()
  {
    mTitlebar = (TitleBar) findViewById(R.id.include_title_bar);
    mTitlebar.setTitle(R.string.str_now_playing);

    mTitlebar.setLeftBtnVisibility(View.VISIBLE);
    mTitlebar.setLeftBtnImg(this, R.drawable.navi_ico_zoom);
    mTitlebar.setLeftBtnOnClickListener(new TitlebarLeftBtnOnClickListener());

    if(CommonResource.getCanShowDeviceOutputMenu())
    {
      mTitlebar.setRightBtnVisibility(View.VISIBLE);
      mTitlebar.setRightBtnImg(this, R.drawable.btn_streaming_multiroom);
      mTitlebar.setRightBtnOnClickListener(new TitlebarRightBtnOnClickListener());
      mTitlebar.setRightBtn1Visibility(View.VISIBLE);
      mTitlebar.setRightBtn1Img(this, R.drawable.navi_ico_playlist);
      mTitlebar.setRightBtn1OnClickListener(new TitlebarRightBtn1OnClickListener());
    }
    else
    {
      mTitlebar.setRightBtnVisibility(View.VISIBLE);
      mTitlebar.setRightBtnImg(this, R.drawable.navi_ico_playlist);
      mTitlebar.setRightBtnOnClickListener(new TitlebarRightBtn1OnClickListener());
      mTitlebar.setRightBtn1Visibility(View.INVISIBLE);
    }
  }

  /**
   * In edit mode it re-sends the edit-mode title update and flips select-all. Otherwise it calls
   * the adapter's finalize, prints anything thrown, and finishes the activity.
   */
  class TitlebarLeftBtnOnClickListener implements View.OnClickListener
  {
    public void onClick(View v)
    {
      if (mEditModeTurnOn == true)
      {
        uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_EDITMODE);
        mSelectAll = !mSelectAll;
        mListItemMode.setSelectAll(mSelectAll);
      }
      else
      {
        if (mAdapter != null)
        {
          try
          {
            mAdapter.finalize();
          }
          catch (Throwable e1)
          {
            e1.printStackTrace();
          }

        }

        finish();
      }
    }

  }

  /**
   * Switches between list and gallery. In list mode with editing on, it leaves edit mode instead
   * of switching. Going to the list also hides the volume bar.
   */
  class TitlebarRightBtn1OnClickListener implements View.OnClickListener
  {
    public void onClick(View v)
    {
      int playbackMode = CommonResource.isAudioPlayerListItemMode() == true ? AUDIOPLAYER_MODE_LISTITEM : AUDIOPLAYER_MODE_SLIDEGALLERY;
      if (playbackMode == AUDIOPLAYER_MODE_LISTITEM)
      {
        if (mEditModeTurnOn == false)
        {
          showPlaybackMode(AUDIOPLAYER_MODE_SLIDEGALLERY);
        }
        else
        {
          editModeStatusUpdate(false);
        }
      }
      else
      {
        showPlaybackMode(AUDIOPLAYER_MODE_LISTITEM);
        mRelativeLayoutVolumCtrl.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Shows the device-output popup anchored to the button with an x offset of -30.
   */
  class TitlebarRightBtnOnClickListener implements View.OnClickListener
  {
    public void onClick(View v)
    {
      CommonResource.deviceOutputPopupWindowsShowAsDropDown(v, -30, 0);
    }
  }

  /**
   * The first call with a service builds the adapter over the queue and hooks up the item click
   * and the favorite icon. Later calls only swap in the current queue and reattach the adapter.
   * Without a service only the page sync runs.
   */
  private void initSlideThumbGallery()
  {
    mSlideThumbGallery = (SlideThumbnailGallery) findViewById(R.id.include_AudioPlayer_SlideThumbnail);

    if (mAudioPlayerService != null)
    {
      if (mAdapter == null)
      {
        mSlideThumbGallery.reset();
        mAdapter = new SpotlightThumbnailListAdapter(this, mAudioPlayerService.getQueue(), null);
        mSlideThumbGallery.setAdapter(this, mAdapter);
        mSlideThumbGallery.setScrollDisable(false);
        mSlideThumbGallery.setOnItemClickListener(new SlideThumbnailGalleryOnItemClickListener());
        mAdapter.notifyDataSetChanged();
        mImageViewMyFavorite = (ImageView)mSlideThumbGallery.findViewById(R.id.imageView_SlideThumbType);
        mImageViewMyFavorite.setOnClickListener(ImageViewMyFavoriteOnClickListener);
      }
      else
      {
        mAdapter.setArrayListData(mAudioPlayerService.getQueue());
        mSlideThumbGallery.setAdapter(this, mAdapter);
      }
    }
    updateSlideThumbGalleryPage();
  }

  /**
   * Builds a new adapter after entries are removed. Unlike the first build, it doesn't reattach
   * the click listeners or the favorite icon.
   */
  private void resetSlideThumbGallery()
  {
    if ((mAudioPlayerService != null) && (mSlideThumbGallery != null))
    {
      mSlideThumbGallery.reset();
      mAdapter = new SpotlightThumbnailListAdapter(this, mAudioPlayerService.getQueue(), null);
      mSlideThumbGallery.setAdapter(this, mAdapter);
      mAdapter.notifyDataSetChanged();
    }
    updateSlideThumbGalleryPage();
  }

  /**
   * Points the gallery at an empty list. playerInitDefaultInfo uses it when the output mode is not
   * 0.
   */
  private void clearSlideThumbGalleryData()
  {
    mSlideThumbGallery = (SlideThumbnailGallery) findViewById(R.id.include_AudioPlayer_SlideThumbnail);
    mSlideThumbGallery.reset();
    mAdapter = new SpotlightThumbnailListAdapter(this, new ArrayList<QCL_AudioEntry>(), null);
    mSlideThumbGallery.setAdapter(this, mAdapter);
    mSlideThumbGallery.setScrollDisable(false);
    mSlideThumbGallery.setOnItemClickListener(new SlideThumbnailGalleryOnItemClickListener());
    mAdapter.notifyDataSetChanged();
  }

  /**
   * A tap plays the entry returned by the gallery's getItemData and marks the tapped view as now
   * playing.
   */
  class SlideThumbnailGalleryOnItemClickListener implements AdapterView.OnItemClickListener
  {
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
      mAudioPlayerService.play(mSlideThumbGallery.getItemData());
      mSlideThumbGallery.showNowPlayingIcon(view);
    }
  }

  private void initListItem()
  {
    mListItemMode = (AudioPlayerListMode) this.findViewById(R.id.include_AudioPlayer_ListItemMode);
    updateListItem();
  }

  /**
   * Each control gets a click listener for its action, the shared playCtrlEvent touch listener for
   * pressed images, and a tag that tells them apart.
   */
  private void initPlayerCtrl()
  {
    mRelativeLayoutPlayCtrl = (RelativeLayout) this.findViewById(R.id.include_AudioPlayer_PlayCtrl);
    mImageButtonPlayCtrl = (ImageView) this.findViewById(R.id.imageButton_Play);
    mImageButtonPlayCtrl.setOnClickListener(new PlayCtrlOnClickListener());
    mImageButtonPlayCtrl.setOnTouchListener(playCtrlEvent);
    mImageButtonPlayCtrl.setTag(TAG_BTN_PLAYER_PLAY_PAUSE);
    
    mImageButtonPrevious = (ImageView) this.findViewById(R.id.imageButton_Previous);
    mImageButtonPrevious.setOnClickListener(new PreviousOnClickListener());
    mImageButtonPrevious.setOnTouchListener(playCtrlEvent);
    mImageButtonPrevious.setTag(TAG_BTN_PLAYER_PREVIOUS);
    
    mImageButtonNext = (ImageView) this.findViewById(R.id.imageButton_Next);
    mImageButtonNext.setOnClickListener(new NextOnClickListner());
    mImageButtonNext.setOnTouchListener(playCtrlEvent);
    mImageButtonNext.setTag(TAG_BTN_PLAYER_NEXT);
    
    mImageButtonShuffle = (ImageView) this.findViewById(R.id.imageButton_Shuffle);
    mImageButtonShuffle.setOnClickListener(new ShuffleOnClickListener());
    mImageButtonShuffle.setOnTouchListener(playCtrlEvent);
    mImageButtonShuffle.setTag(TAG_BTN_PLAYER_SHUFFLE);
    
    mImageButtonShare = (ImageView) this.findViewById(R.id.imageButton_Share);
    mImageButtonShare.setOnClickListener(new ShareOnClickListener());
    mImageButtonShare.setOnTouchListener(playCtrlEvent);
    mImageButtonShare.setTag(TAG_BTN_PLAYER_SHARE);
    
    mSeekTimeBar = (SeekBar) this.findViewById(R.id.seekBar_SeekTime);
    mSeekTimeBar.setOnSeekBarChangeListener(new SeekTimeBarChangeListener());
    mTextViewCurrentPosition = (TextView) this.findViewById(R.id.textView_CurrentPosition);
    mTextViewAudioDuration = (TextView) this.findViewById(R.id.textView_Duration);
    mImageButtonVolume = (ImageView) this.findViewById(R.id.imageButton_Volume);
    mImageButtonVolume.setOnClickListener(new VolumeBtnOnClickListener());
    mImageButtonVolume.setOnTouchListener(playCtrlEvent);
    mImageButtonVolume.setTag(TAG_BTN_PLAYER_VOLUME);
    mImageButtonLoop = (ImageView) this.findViewById(R.id.imageButton_Loop);
    mImageButtonLoop.setOnClickListener(new LoopOnClickListener());
    mImageButtonLoop.setOnTouchListener(playCtrlEvent);
    mImageButtonLoop.setTag(TAG_BTN_PLAYER_LOOP);

    // Starts hidden. It is shown only while status 4 is applied.
    mProgressBarWaiting = (ProgressBar) this.findViewById(R.id.progressBar_OperationProgressing);
    mProgressBarWaiting.setVisibility(View.INVISIBLE);
  }

  /**
   * The range and level come from the service when it exists, otherwise from the AudioManager
   * music stream. The mute icon follows the level.
   */
  private void initVolumeBar()
  {

    int currentVolume;
    int maxVolume;
    if(mAudioPlayerService != null)
    {
      currentVolume = mAudioPlayerService.getCurrentVolume();
      maxVolume = mAudioPlayerService.getMaxVolume();
    }
    else
    {
      mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    mRelativeLayoutVolumCtrl = (RelativeLayout) findViewById(R.id.include_volumebar);
    
    
    mSeekBarVolume = (VerticalSeekBar) findViewById(R.id.seekBar_VolumeBar);
    mSeekBarVolume.setMax(maxVolume);
    mSeekBarVolume.setProgress(currentVolume);
    mSeekBarVolume.setOnSeekBarChangeListener(new VolumeBarOnChangeListener());
    checkVolumeMute(currentVolume);
  }
  
  /**
   * Runs each time the volume bar opens, so the bar shows the current level even if it changed
   * while hidden.
   */
  private void setVolumeBar()
  {
    int currentVolume=0;
    int maxVolume;
    if(mAudioPlayerService != null)
    {
      currentVolume = mAudioPlayerService.getCurrentVolume();
      maxVolume = mAudioPlayerService.getMaxVolume();
    }
    else
    {
      mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    mSeekBarVolume.setMax(maxVolume);
    mSeekBarVolume.setProgressAndThumb(currentVolume);
    mSeekBarVolume.setOnSeekBarChangeListener(new VolumeBarOnChangeListener());
    checkVolumeMute(currentVolume);
  }
  
  /**
   * Zero or less counts as muted and shows the mute icon. The flag also picks the pressed image in
   * playCtrlEvent.
   */
  private void checkVolumeMute(int volume)
  {
    if (volume <= 0)
    {
      mVolumeMute = true;
      CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonVolume, R.drawable.btn_volume_mute);
    }
    else
    {
      mVolumeMute = false;
      CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonVolume, R.drawable.btn_volume);
    }
  }

  class VolumeBarOnChangeListener implements SeekBar.OnSeekBarChangeListener
  {
    /**
     * Every change, whether from the user or from code, is sent to the service or to the music
     * stream, and the mute icon is updated.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
      int currentVolume = progress;
      DebugLog.log("VolumeBarChange: " + progress);
      if (mAudioPlayerService != null)
      {
        mAudioPlayerService.setVolume(currentVolume);
      }
      else
      {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
      }
      checkVolumeMute(currentVolume);
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
  }

  /**
   * Raises the music stream by a tenth of its maximum, clamped to the maximum. With max 15 the
   * step is 1: 14 becomes 15, and 15 stays 15. A max below 10 gives step 0 and no change.
   */
  private void audioVolumeUp()
  {

    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    int step = (int) (maxVolume / 10);
    currentVolume += step;

    if (currentVolume > maxVolume)
    {
      currentVolume = maxVolume;
    }
    DebugLog.log("audioVolumeUp: Max: " + maxVolume + "currentVolume: " + currentVolume);
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
    
    int outputMode = 0;
    if(mAudioPlayerService != null)
    {
      outputMode = mAudioPlayerService.getOutputMode();
    }
    // The bar follows the stream only in output mode 0, or when there is no service.
    if(outputMode == 0)
    {
      mSeekBarVolume.setMax(maxVolume);
      mSeekBarVolume.setProgressAndThumb(currentVolume);
      mSeekBarVolume.setOnSeekBarChangeListener(new VolumeBarOnChangeListener());
    }
  }

  /**
   * Lowers the music stream by a tenth of its maximum, clamped at 0. With max 15, level 1 becomes
   * 0 and level 0 stays 0. A max below 10 gives step 0 and no change.
   */
  private void audioVolumeDown()
  {

    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    int step = (int) (maxVolume / 10);

    currentVolume -= step;

    if (currentVolume < 0)
    {
      currentVolume = 0;
    }
    DebugLog.log("audioVolumeDown: Max: " + maxVolume + "currentVolume: " + currentVolume);
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

    int outputMode = 0;
    if(mAudioPlayerService != null)
    {
      outputMode = mAudioPlayerService.getOutputMode();
    }
    if(outputMode == 0)
    {
      mSeekBarVolume.setMax(maxVolume);
      mSeekBarVolume.setProgressAndThumb(currentVolume);
      mSeekBarVolume.setOnSeekBarChangeListener(new VolumeBarOnChangeListener());
    }
  }
  /**
   * Replaces any running poller with one that checks the service once a second while the page flag
   * holds. It asks for a progress refresh in statuses 1 and 2 and, once the playlist is ready,
   * toggles the empty text and loading spinner. Views change only through handler messages.
   */
  private void seekTimeProgressUpdate()
  {
    if (mSeekTimeProgressUpdateThread != null)
    {
      mSeekTimeProgressUpdateThread.interrupt();
    }

    mSeekTimeProgressUpdateThread = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          while (mAudioPlayerPageOn)
          {
            if (mAudioPlayerService != null)
            {
              if (mAudioPlayerService.getCurrentPlayerStatus() == 1 || mAudioPlayerService.getCurrentPlayerStatus() == 2)
              {
                uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
              }
              
              if (mAudioPlayerService.isNowPlayinglistReady())
              {
                // A non-empty queue hides the empty text, and the spinner is hidden only once the
                // player status is ready. A null or empty queue shows the empty text and hides the
                // spinner.
                if ((mAudioPlayerService.getQueue() != null) && ((mAudioPlayerService.getQueue() == null) || (mAudioPlayerService.getQueue().size() != 0)))
                {
                  handler.sendEmptyMessage(PROGRESS_PLAYLIST_EMPTY_VIEW_DISMISS);
                  if (mAudioPlayerService.isPlayerStatusReady())
                  {
                    handler.sendEmptyMessage(PROGRESS_LOADING_BAR_DISMISS);
                  }
                }
                else
                {
                  handler.sendEmptyMessage(PROGRESS_PLAYLIST_EMPTY_VIEW_SHOW);
                  handler.sendEmptyMessage(PROGRESS_LOADING_BAR_DISMISS);
                }
              }
            }
            Thread.sleep(1000);
          }
        }
        catch (InterruptedException e)
        {
          // An interrupt during the sleep ends the thread. One that arrives during other work
          // takes effect at the next sleep.
          DebugLog.log(e);
        }
      }
    });

    mSeekTimeProgressUpdateThread.start();
  }

  class SeekTimeBarChangeListener implements SeekBar.OnSeekBarChangeListener
  {
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Seeks only when the drag ends, to the bar's progress. setAudioDuration sets the bar max to
     * the duration, so progress uses the same units.
     */
    public void onStopTrackingTouch(SeekBar seekBar)
    {
      if(mAudioPlayerService != null)
      {
        mAudioPlayerService.seek(seekBar.getProgress());
      }
    }

  }

  /**
   * Sets the bar max to the duration in milliseconds, or 100 for negative values, and formats
   * mm:ss with zero padding. -1 shows --:--. For example, 245000 gives 245 s, shown as 04:05.
   * Minutes above 99 show in full.
   */
  private void setAudioDuration(int audioDuration)
  {
    int audioDurationMinutes = (audioDuration / 1000) / 60;
    int audioDurationSeconds = (audioDuration / 1000) % 60;
    if(audioDuration > -1)
    {
      mSeekTimeBar.setMax(audioDuration);
    }
    else
    {
      mSeekTimeBar.setMax(100);
    }
    if(audioDuration == -1)
    {
      mTextViewAudioDuration.setText("--:--");
    }
    else
    {
      mTextViewAudioDuration.setText((audioDurationMinutes > 9 ? audioDurationMinutes : "0" + audioDurationMinutes) + ":" + (audioDurationSeconds > 9 ? audioDurationSeconds : "0" + audioDurationSeconds));
    }
  }

  /**
   * Negative positions set the bar to 0, and only -1 shows --:--. Other negatives show 00:00. For
   * example, 61000 shows 01:01 and 9000 shows 00:09.
   */
  private void setCurrentPosition(int currentPosition)
  {
    int currentMinutes = (currentPosition / 1000) / 60;
    int currentSeconds = (currentPosition / 1000) % 60;
    if(currentPosition > -1)
    {
      mSeekTimeBar.setProgress(currentPosition);
    }
    else
    {
      mSeekTimeBar.setProgress(0);
    }
    if(currentPosition == -1)
    {
      mTextViewCurrentPosition.setText("--:--");
    }
    else
    {
      mTextViewCurrentPosition.setText((currentMinutes > 9 ? currentMinutes : "0" + currentMinutes) + ":" + (currentSeconds > 9 ? currentSeconds : "0" + currentSeconds));
    }
  }

  class PlayCtrlOnClickListener implements View.OnClickListener
  {
    public void onClick(View v)
    {
      // Status 1 pauses. Any other status plays when the queue has entries and stops otherwise.
      if(mAudioPlayerService != null)
      {
        if (mAudioPlayerService.getCurrentPlayerStatus() == 1)
        {
          mAudioPlayerService.pause();
        }
        else
        {
          if (mAudioPlayerService.getQueue().size() > 0)
          {
            mAudioPlayerService.play();
          }
          else
          {
            mAudioPlayerService.stop();
          }
        }
      }
    }

  }

  /**
   * Swaps in pressed images on down and move and normal images on up. It returns false so the
   * click listeners still fire. The play/pause image shows pause only for status 1. Nothing
   * changes without a service.
   */
  private View.OnTouchListener playCtrlEvent = new View.OnTouchListener()
  {
    
    public boolean onTouch(View v, MotionEvent event)
    {
      
      switch(event.getAction())
      {
      case MotionEvent.ACTION_DOWN:
        if(mAudioPlayerService != null)
        {
          // The tag was stored as an Integer and is parsed back from its string form.
          switch(Integer.parseInt(v.getTag().toString()))
          {
          case TAG_BTN_PLAYER_PLAY_PAUSE:
            if(mAudioPlayerService.getCurrentPlayerStatus() == 2)
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_play_pressed);
            }
            else if (mAudioPlayerService.getCurrentPlayerStatus() == 1)
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_pause_pressed);
            }
            else
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_play_pressed);
          
            }
            break;
          case TAG_BTN_PLAYER_PREVIOUS:
            CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPrevious, R.drawable.btn_album_playcontrol_previous_pressed);           
            break;
          case TAG_BTN_PLAYER_NEXT:
            CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonNext, R.drawable.btn_album_playcontrol_next_pressed);
            break;
          case TAG_BTN_PLAYER_SHARE:
            CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonShare, R.drawable.btn_album_playcontrol_share_pressed);
            break;
          case TAG_BTN_PLAYER_VOLUME:
            if (!mVolumeMute)
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonVolume, R.drawable.btn_volume_pressed);
            }
            else
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonVolume, R.drawable.btn_volume_mute_pressed);
            }
            break;
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        if(mAudioPlayerService != null)
        {
          switch(Integer.parseInt(v.getTag().toString()))
          {
          case TAG_BTN_PLAYER_PLAY_PAUSE:
            if(mAudioPlayerService.getCurrentPlayerStatus() == 2)
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_play);
            }
            else if (mAudioPlayerService.getCurrentPlayerStatus() == 1)
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_pause);
            }
            else
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_play);
          
            }
            break;
          case TAG_BTN_PLAYER_PREVIOUS:
            CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPrevious, R.drawable.btn_album_playcontrol_previous);           
            break;
          case TAG_BTN_PLAYER_NEXT:
            CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonNext, R.drawable.btn_album_playcontrol_next);
            break;
          case TAG_BTN_PLAYER_SHARE:
            CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonShare, R.drawable.btn_album_playcontrol_share);
            break;
          case TAG_BTN_PLAYER_VOLUME:
            if (!mVolumeMute)
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonVolume, R.drawable.btn_volume);
            }
            else
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonVolume, R.drawable.btn_volume_mute);
            }
            break;
          }
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if(mAudioPlayerService != null)
        {
          switch(Integer.parseInt(v.getTag().toString()))
          {
          case TAG_BTN_PLAYER_PLAY_PAUSE:
            if(mAudioPlayerService.getCurrentPlayerStatus() == 2)
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_play_pressed);
            }
            else if (mAudioPlayerService.getCurrentPlayerStatus() == 1)
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_pause_pressed);
            }
            else
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_play_pressed);
          
            }
            break;
          case TAG_BTN_PLAYER_PREVIOUS:
            CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPrevious, R.drawable.btn_album_playcontrol_previous_pressed);           
            break;
          case TAG_BTN_PLAYER_NEXT:
            CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonNext, R.drawable.btn_album_playcontrol_next_pressed);
            break;
          case TAG_BTN_PLAYER_SHARE:
            CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonShare, R.drawable.btn_album_playcontrol_share_pressed);
            break;
          case TAG_BTN_PLAYER_VOLUME:
            if (!mVolumeMute)
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonVolume, R.drawable.btn_volume_pressed);
            }
            else
            {
              CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonVolume, R.drawable.btn_volume_mute_pressed);
            }
            break;
          }
        }
        break;
      }
      return false;
    }
  };
 
  
  class PreviousOnClickListener implements View.OnClickListener
  {
    public void onClick(View v)
    {
      // Asks the service for the previous track, then zeroes the progress and moves the gallery to
      // the service's index without waiting for a status message.
      if(mAudioPlayerService != null)
      {
        mAudioPlayerService.playPrevious();
        resetProgress();
        updateSlideThumbGalleryPage();
      }
    }
  }

  class NextOnClickListner implements View.OnClickListener
  {
    public void onClick(View v)
    {
      // Same steps as previous, for the next track.
      if(mAudioPlayerService != null)
      {
        mAudioPlayerService.playNext();
        resetProgress();
        updateSlideThumbGalleryPage();
      }
    }

  }

  class LoopOnClickListener implements View.OnClickListener
  {

    public void onClick(View v)
    {
      if(mAudioPlayerService != null)
      {
        int currentRepeatMode = mAudioPlayerService.getRepeatMode();
        // cycles 0 (no loop) -> 1 (single) -> 2 (all)
        int nextLoopStatus = (currentRepeatMode + 1) % 3;
        switch (nextLoopStatus)
        {
        case 0:
          mAudioPlayerService.setRepeatMode(0);
          break;
        case 1:
          mAudioPlayerService.setRepeatMode(1);
          break;
        case 2:
          mAudioPlayerService.setRepeatMode(2);
          break;
        }
        // The icon is refreshed right away from the mode the service now reports.
        setLoopStatusButton();
      }
    }

  }
  
  class ShuffleOnClickListener implements View.OnClickListener
  {

    public void onClick(View v)
    {
      if(mAudioPlayerService != null)
      {
        int currentShuffleMode = mAudioPlayerService.getShuffleMode();
        // Alternates between 0 and 1. For example, 1 becomes 0 and 0 becomes 1.
        int nextShuffleMode = (currentShuffleMode + 1) % 2;
        switch (nextShuffleMode)
        {
        case 0:
          mAudioPlayerService.setShuffleMode(0);
          break;
        case 1:
          mAudioPlayerService.setShuffleMode(1);
          break;
        }
        setShuffleButton();
      }
    }

  }

  class ShareOnClickListener implements View.OnClickListener
  {

    public void onClick(View v)
    {
      // Opens the options menu, whose favorite, remove and download items act on the current file.
      openOptionsMenu();
    }

  }

  /**
   * Shows the volume bar (include_volumebar) set to the current volume, or hides it when it is
   * showing.
   */
  class VolumeBtnOnClickListener implements View.OnClickListener
  {

    public void onClick(View v)
    {
      // The layout's visibility decides, not the flag, so a bar that the list-mode switch hid
      // opens again on the next click.
      mVolumeCtrlTurnOn = mRelativeLayoutVolumCtrl.getVisibility() != View.VISIBLE;
      if (mVolumeCtrlTurnOn)
      {
        setVolumeBar();
        mRelativeLayoutVolumCtrl.setVisibility(View.VISIBLE);
      }
      else
      {
        mRelativeLayoutVolumCtrl.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Applies per-status enable flags and the play/pause image. Statuses without a branch leave the
   * buttons as they were. Previous and next are enabled only by statuses 5 and 1 and disabled only
   * by 0. Status 4 blanks both time labels and shows the small spinner, and every other status
   * hides it. Ends by syncing the gallery page.
   */
  private void setPlayerCtrlBtnStatus(int playerStatus)
  {
    if (playerStatus == 5 || playerStatus == 1)
    {
      mImageButtonPlayCtrl.setEnabled(true);
      mSeekTimeBar.setEnabled(true);
      mImageButtonPrevious.setEnabled(true);
      mImageButtonNext.setEnabled(true);
      CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_pause);
    }
    else if (playerStatus == 4)
    {
      mImageButtonPlayCtrl.setEnabled(false);
      mSeekTimeBar.setEnabled(false);
      CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_play);
    }
    else if (playerStatus == 3 || playerStatus == 0)
    {
      mImageButtonPlayCtrl.setEnabled(true);
      if(playerStatus == 0)
      {
        mImageButtonPrevious.setEnabled(false);
        mImageButtonNext.setEnabled(false);
      }
      mSeekTimeBar.setEnabled(false);
      CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_play);
    }
    else if (playerStatus == 2)
    {
      CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonPlayCtrl, R.drawable.btn_album_playcontrol_play);
    }
    else if (playerStatus == 9)
    {
      mImageButtonPlayCtrl.setEnabled(false);
      mSeekTimeBar.setEnabled(false);
    }
    if(playerStatus == 4)
    {
      setCurrentPosition(-1);
      setAudioDuration(-1);
      mProgressBarWaiting.setVisibility(View.VISIBLE);
    }
    else
    {
      mProgressBarWaiting.setVisibility(View.INVISIBLE);
    }
    updateSlideThumbGalleryPage();

  }

  /**
   * Gallery mode shows the gallery and the transport bar. List mode hides them, refreshes the list
   * and scrolls it to the current index. Either choice is stored in CommonResource for the next
   * onResume.
   */
  private void showPlaybackMode(int mode)
  {
    switch (mode)
    {
    case AUDIOPLAYER_MODE_SLIDEGALLERY:
      mSlideThumbGallery.setVisibility(View.VISIBLE);
      mListItemMode.setVisibility(View.INVISIBLE);
      CommonResource.setAudioPlayerListItemMode(false);
      mRelativeLayoutPlayCtrl.setVisibility(View.VISIBLE);
      updateSlideThumbGalleryPage();
      break;
    case AUDIOPLAYER_MODE_LISTITEM:
      mSlideThumbGallery.setVisibility(View.INVISIBLE);
      updateListItem();
      mListItemMode.setVisibility(View.VISIBLE);
      CommonResource.setAudioPlayerListItemMode(true);
      mRelativeLayoutPlayCtrl.setVisibility(View.GONE);
      if (mAudioPlayerService != null)
      {
        mListItemMode.setSelection(mAudioPlayerService.getCurrentAudioIndex());
      }
      break;
    }
  }

  /**
   * Converts the queue to rows on each call and hands them to the list with new listeners. Without
   * a service the list keeps its old rows.
   */
  private void updateListItem()
  {
    if (mListItemMode == null)
    {
      mListItemMode = (AudioPlayerListMode) this.findViewById(R.id.include_AudioPlayer_ListItemMode);
    }
    if (mAudioPlayerService != null)
    {
      mListItemMode.update(this, CommonResource.audioEntryListToRows(mAudioPlayerService.getQueue()), new SongListOnClickListener(), new ItemSlaveMenuButtonOnClickListener());
    }
    
  }

  /**
   * Reports list type 4 through getListType. A tap plays the row through CommonResource, with
   * results going to resultHandler.
   */
  class SongListOnClickListener implements ContentListOnClickListener
  {

    int listType = 4;

    public void actionNotify(HashMap<String, Object> item, ContentInfo contentInfo)
    {
      CommonResource.playbackCurrentAudioFromPlaylist(item, resultHandler);
    }

    public int getListType()
    {
      return listType;
    }

  }

  /**
   * Moves the gallery to the service's current index and marks it as playing, and remembers any
   * non-negative index. For example, index 3 and then -1 in output mode 1 keeps page 3. In other
   * modes a -1 leaves the gallery unchanged.
   */
  private void updateSlideThumbGalleryPage()
  {
    if (mAudioPlayerService != null)
    {
      DebugLog.log("updateSlideThumbnail:  CurrentAudioIndex: " + mAudioPlayerService.getCurrentAudioIndex());
      int currentAudioIndex = mAudioPlayerService.getCurrentAudioIndex();
      if (currentAudioIndex >= 0)
      {
        mPreviousAudioIndex = currentAudioIndex;
        if (mSlideThumbGallery != null)
        {
          mSlideThumbGallery.setNowPlayingPosition(currentAudioIndex);
          mSlideThumbGallery.setCurrentPage(currentAudioIndex);
        }
        DebugLog.log("updateSlideThumbnail: setCurrentPage:  CurrentAudioIndex: " + mAudioPlayerService.getCurrentAudioIndex());
      }
      else
      {
        // no current index: keep showing the last known one for output mode 1
        if (mAudioPlayerService.getOutputMode() == 1)
        {
          if (mSlideThumbGallery != null)
          {
            mSlideThumbGallery.setNowPlayingPosition(mPreviousAudioIndex);
            mSlideThumbGallery.setCurrentPage(mPreviousAudioIndex);
          }
          DebugLog.log("updateSlideThumbnail:  CurrentAudioIndex: " + mAudioPlayerService.getCurrentAudioIndex() + "mPreviousAudioIndex: " + mPreviousAudioIndex);
        }
      }
    }
  }

  /**
   * Runs list menu commands. Single-row commands use fileData itself, and multi-selection commands
   * read its ArraySongList list. Local rows are removed from lists before favorites or downloads,
   * and the skip notice is shown when any were found.
   */
  class ItemSlaveMenuButtonOnClickListener implements ItemSlaveMenuBtnActionNotifyListener
  {

    @SuppressWarnings("unchecked")
    public void actionExecuted(int command, final int position, HashMap<String, Object> fileData)
    {
      switch (command)
      {
      // Command 1 plays the row.
      case 1:
        CommonResource.playbackCurrentAudio(AudioPlayer.this, fileData, resultHandler);
        break;
      // Command 3 adds one row to favorites unless it is local, and updates the gallery icon.
      case 3:
      {
        boolean hasLocalFile = checkFileAtDownloadFolderToRemove(fileData);
        if (hasLocalFile)
        {
          showDialog(DIALOG_CONFIRM_SKIP_DOWNLOAD_FOLDER_FILE);
        }
        ArrayList<HashMap<String, Object>> arrayListFile = new ArrayList<HashMap<String, Object>>();
        arrayListFile.add(fileData);
        if(!hasLocalFile)
        {
          CommonResource.addToMyFavorite(AudioPlayer.this, arrayListFile, resultHandler);
          updateSlideThumbGalleryFavoriteInfo(arrayListFile, true);
        }
      }
        break;
      // Command 4 downloads one row unless it is local.
      case 4:
      {
        boolean hasLocalFile = checkFileAtDownloadFolderToRemove(fileData);
        if (hasLocalFile)
        {
          showDialog(DIALOG_CONFIRM_SKIP_DOWNLOAD_FOLDER_FILE);
        }
        ArrayList<HashMap<String, Object>> arrayListFile = new ArrayList<HashMap<String, Object>>();
        arrayListFile.add(fileData);
        if(!hasLocalFile)
        {
          CommonResource.addToDownload(AudioPlayer.this, arrayListFile, resultHandler);
        }
      }
        break;
      // Command 16 copies the whole queue as rows, drops the local ones and adds the rest to a
      // playlist. When some were dropped, a notice is shown first and the add waits for its
      // button.
      case 16:
      {
        final ArrayList<HashMap<String, Object>> arrayListData = new ArrayList<HashMap<String, Object>>();
        arrayListData.addAll(CommonResource.audioEntryListToRows(mAudioPlayerService.getQueue()));
        boolean hasLocalFile = checkFileAtDownloadFolderToRemove(arrayListData);
        if(hasLocalFile)
        {
          new AlertDialog.Builder(AudioPlayer.this).setCancelable(false).setMessage(getResources().getString(R.string.str_skip_the_music_which_located_at_the_local_folder))
          .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
              if(arrayListData != null && arrayListData.size() > 0)
              {
                CommonResource.addToPlaylist(AudioPlayer.this, arrayListData, resultHandler);
              }
            }
            })
            .create().show();  
        }
        else
        {
          CommonResource.addToPlaylist(AudioPlayer.this, arrayListData, resultHandler);
        }
      }
        break;
      case 17:
        editModeStatusUpdate(true);
        break;
      // Command 18 asks before stopping playback and clearing the whole queue. The refresh runs
      // only in the OK handler.
      case 18:
        new AlertDialog.Builder(AudioPlayer.this).setMessage(R.string.str_delete_nowplayinglist).setCancelable(false).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            if(mAudioPlayerService != null)
            {
              mAudioPlayerService.stop();
              mAudioPlayerService.clearPlaylist();
              uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
              updateListItem();
              resetSlideThumbGallery();
              dialog.dismiss();
            }
          }
        }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
          }
        }).create().show();
        break;
        
      case 19:
        // Command 19 deletes one row through CommonResource and refreshes at once, without waiting
        // for resultHandler.
        if (mAudioPlayerService != null)
        {
          
          ArrayList<HashMap<String, Object>> deleteList = new ArrayList<HashMap<String, Object>>();
          deleteList.add(fileData);          
          CommonResource.deleteNowPlayingPlaylistItems(getApplicationContext(), deleteList, resultHandler);
          
          uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
          updateListItem();
          resetSlideThumbGallery();
        }
        break;
      case 14:
        // Command 14 deletes the selected rows the same way.
        if (mAudioPlayerService != null)
        {
          new ArrayList<HashMap<String, Object>>();
          ArrayList<HashMap<String, Object>> selectedList = (ArrayList<HashMap<String, Object>>) fileData.get("ArraySongList");
          CommonResource.deleteNowPlayingPlaylistItems(getApplicationContext(), selectedList, resultHandler);

          uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
          updateListItem();
          resetSlideThumbGallery();
        }
        break;
      // Command 11 adds the selected rows to favorites. The list has lost its local rows by the
      // time it is sent.
      case 11:
      {
        new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> arrayListData = (ArrayList<HashMap<String, Object>>) fileData.get("ArraySongList");
        boolean hasLocalFile = checkFileAtDownloadFolderToRemove(arrayListData);
        if(hasLocalFile)
        {
          showDialog(DIALOG_CONFIRM_SKIP_DOWNLOAD_FOLDER_FILE);
        }
        if(!hasLocalFile || (arrayListData != null && arrayListData.size() > 0))
        {
          CommonResource.addToMyFavorite(AudioPlayer.this, arrayListData, resultHandler);
        }
        updateSlideThumbGalleryFavoriteInfo(arrayListData, true);
      }
        break;
      // Command 12 ends early on a missing or empty selection. Otherwise the non-local rows are
      // downloaded. With Wi-Fi-only set and a network present but no Wi-Fi, a toast warns, and the
      // download is still requested.
      case 12:
      {
        new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> arrayListData1 = (ArrayList<HashMap<String, Object>>) fileData.get("ArraySongList");
        if (arrayListData1 == null || arrayListData1.size() <= 0)
        {
          break;
        }
        boolean hasLocalFile = checkFileAtDownloadFolderToRemove(arrayListData1);
        if(hasLocalFile)
        {
          showDialog(DIALOG_CONFIRM_SKIP_DOWNLOAD_FOLDER_FILE);
        }
        if (QCL_NetworkCheck.isNetworkAvailable(AudioPlayer.this) && SystemConfig.WIFI_ONLY)
        {
          if (!QCL_NetworkCheck.hasWifi(AudioPlayer.this))
          {
            ToastErrorMessage.makeText(AudioPlayer.this, R.string.str_you_have_set_to_wifi_only, Toast.LENGTH_SHORT);
          }
        }
        if(!hasLocalFile || (arrayListData1 != null && arrayListData1.size() > 0))
        {
          CommonResource.addToDownload(AudioPlayer.this, arrayListData1, resultHandler);
        }
      }
        break;
        
      // Command 13 removes the selected rows from favorites.
      case 13:
      {
        new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> arrayListData2 = (ArrayList<HashMap<String, Object>>) fileData.get("ArraySongList");
        boolean hasLocalFile = checkFileAtDownloadFolderToRemove(arrayListData2);
        if(hasLocalFile)
        {
          showDialog(DIALOG_CONFIRM_SKIP_DOWNLOAD_FOLDER_FILE);
        }
        if(!hasLocalFile || (arrayListData2 != null && arrayListData2.size() > 0))
        {
          CommonResource.removeFromMyFavorite(AudioPlayer.this, arrayListData2, resultHandler);
        }
        updateSlideThumbGalleryFavoriteInfo(arrayListData2, false);
      }
        break;
        
      // Command 8 removes one row from favorites without checking whether it is local.
      case 8:
      {
        ArrayList<HashMap<String, Object>> arrayListData3 = new ArrayList<HashMap<String, Object>>();
        arrayListData3.add(fileData);
        CommonResource.removeFromMyFavorite(AudioPlayer.this, arrayListData3, resultHandler);
        updateSlideThumbGalleryFavoriteInfo(arrayListData3, false);
      }
        break;
      }

      // every action except entering multi-selection leaves edit mode
      if (command != 17)
      {
        editModeStatusUpdate(false);
      }
    }

  }
  
  
  /**
   * Sets the favorite flag on each non-radio row in the given list itself. When a row's LinkID
   * matches the gallery's current item, it posts the row with the service's current index to
   * slideThumbGalleryFavoriteHandler. A null or empty list does nothing, and a negative index
   * posts nothing.
   */
  private void updateSlideThumbGalleryFavoriteInfo(ArrayList<HashMap<String, Object>> favoriteList, boolean addToFavorite)
  {
    if(favoriteList == null || favoriteList.size() <= 0)
    {
      return;
    }
    for(HashMap<String, Object> file: favoriteList)
    {
      String fileType = (String) file.get("FileType");
      if (fileType != null && fileType.equals("radio"))
      {
        continue;
      }
      if(addToFavorite)
      {
        file.put("favorite", "1");
      }
      else
      {
        file.put("favorite", "0");
      }
      int currentAudioIndex = mAudioPlayerService.getCurrentAudioIndex();
      if (currentAudioIndex >= 0)
      {
        if(mSlideThumbGallery.getItemData().getLinkID().equals(file.get("LinkID")))
        {
          Message msg = Message.obtain();
          msg.arg1 = currentAudioIndex;
          msg.obj = file;
          slideThumbGalleryFavoriteHandler.sendMessage(msg);
        }
      }      
    }
  }

  /**
   * Keeps the flag, the list's edit mode and the title bar in step. The title bar change is
   * queued, not applied at once.
   */
  private void editModeStatusUpdate(boolean editModeTurnOn)
  {
    mEditModeTurnOn = editModeTurnOn;
    mListItemMode.setEditModeTurnOn(mEditModeTurnOn);
    uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_EDITMODE);
  }

  /**
   * Zeroes only the position label and the bar. The duration label keeps its value.
   */
  private void resetProgress()
  {
    if(mTextViewCurrentPosition != null)
    {
      mTextViewCurrentPosition.setText("00:00");  
    }
    if(mSeekTimeBar != null)
    {
      mSeekTimeBar.setProgress(0);  
    }
    
  }

  
  /**
   * A repeat mode outside 0 to 2 leaves the icon unchanged.
   */
  private void setLoopStatusButton()
  {
    if(mAudioPlayerService != null)
    {
      switch (mAudioPlayerService.getRepeatMode())
      {
      case 0:
        CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonLoop, R.drawable.btn_album_playcontrol_loop_none);
        break;
      case 1:
        CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonLoop, R.drawable.btn_album_playcontrol_loop_one_pressed);
        break;
      case 2:
        CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonLoop, R.drawable.btn_album_playcontrol_loop_pressed);
        break;
      }
    }
  }
  
  /**
   * A shuffle mode other than 0 or 1 leaves the icon unchanged.
   */
  private void setShuffleButton()
  {
    if(mAudioPlayerService != null)
    {
      switch (mAudioPlayerService.getShuffleMode())
      {
      case 0:
        CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonShuffle, R.drawable.btn_album_playcontrol_shuffle);
        break;
      case 1:
        CommonResource.setViewBitmapDrawable(AudioPlayer.this, mImageButtonShuffle, R.drawable.btn_album_playcontrol_shuffle_pressed);
        break;
      }
    }
  }
  
  /**
   * Removes, in place, the rows whose IsLocal is the string "true" and returns whether any were
   * removed. For example, [A local, B] leaves [B] and returns true. Callers then send the
   * shortened list.
   */
  private boolean checkFileAtDownloadFolderToRemove(ArrayList<HashMap<String, Object>> fileList)
  {
    boolean hasLocalFile = false;
    ArrayList<HashMap<String, Object>> newFileList = new ArrayList<HashMap<String, Object>>();
    for(HashMap<String, Object> item: fileList)
    {
      String isLocal = (String) item.get("IsLocal");
      if(isLocal != null && isLocal.equals("true"))
      {
        hasLocalFile = true;
      }
      else
      {
        newFileList.add(item); 
      }
    }
    fileList.clear();
    fileList.addAll(newFileList);
    return hasLocalFile;
  }
  
  /**
   * Single-row form: reports whether the row is local without changing it. A null row gives false.
   */
  private boolean checkFileAtDownloadFolderToRemove(HashMap<String, Object> file)
  {
    boolean hasLocalFile = false;
    if(file != null)
    {
      String isLocal = (String) file.get("IsLocal");
      if(isLocal != null && isLocal.equals("true"))
      {
        hasLocalFile = true;
      }
    }
    return hasLocalFile;
  }
  
  /**
   * Clears the background drawables of three controls on destroy. Any exception is only logged.
   */
  private void recycleBackgroundResource()
  {
    try
    {
      if (mImageButtonPlayCtrl != null)
      {
        mImageButtonPlayCtrl.setBackgroundResource(0);
      }

      if (mImageButtonLoop != null)
      {
        mImageButtonLoop.setBackgroundResource(0);
      }

      if (mImageButtonShuffle != null)
      {
        mImageButtonShuffle.setBackgroundResource(0);
      }
    }
    catch (Exception e)
    {
      DebugLog.log(e);
    }
  }
  
  /**
   * Sets the right title button's icon for output modes 0 to 3. Other values leave the icon as it
   * is.
   */
  public void outputModeIconChange(int outputMode)
  {
    if(outputMode == 0)
    {
      mTitlebar.setRightBtnImg(this, R.drawable.btn_streaming_multiroom);
    }
    else if(outputMode == 1)
    {
      mTitlebar.setRightBtnImg(this, R.drawable.btn_nas_output__multiroom);
    }
    else if(outputMode == 2)
    {
      mTitlebar.setRightBtnImg(this, R.drawable.btn_dlna_multiroom);
    }
    else if(outputMode == 3)
    {
      mTitlebar.setRightBtnImg(this, R.drawable.btn_qairplay_multiroom);
    }
  }
  
  /**
   * Rebuilds the gallery and the list from the current queue.
   */
  public void refreshUI()
  {
    initSlideThumbGallery();
    initListItem();
  }
  
  /**
   * Blanks both time labels. If the output mode is not 0 it resets the service and empties the
   * gallery and list, otherwise it reloads them from the queue. Then it shows the loading spinner
   * and hides the empty text.
   */
  public void playerInitDefaultInfo()
  {
    setCurrentPosition(-1);
    setAudioDuration(-1);
    if(mAudioPlayerService != null)
    {
      if(mAudioPlayerService.getOutputMode() != 0)
      {
        mAudioPlayerService.reset();
        clearSlideThumbGalleryData();
        mListItemMode.update(AudioPlayer.this, new ArrayList<HashMap<String, Object>>(), new SongListOnClickListener(), new ItemSlaveMenuButtonOnClickListener());
      }
      else
      {
        refreshUI();
      }
    }
    handler.sendEmptyMessage(PROGRESS_LOADING_BAR_SHOW);
    handler.sendEmptyMessage(PROGRESS_PLAYLIST_EMPTY_VIEW_DISMISS);
    // Applying status 0 first disables previous and next. The service's real status applied next
    // may enable them again.
    setPlayerCtrlBtnStatus(0);
    setPlayerCtrlBtnStatus(mAudioPlayerService.getCurrentPlayerStatus());
  }
  
}
