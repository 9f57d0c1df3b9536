/*
 * Lists the user's playlists from the Music Station API so the songs handed over through setInfo
 * can be added to one of them, or passed on to a new-playlist screen. onCreate starts a background
 * thread that fills mPlaylist via getPlayList, then posts UPDATE_PLAYLIST to the main-thread
 * handler, which runs setFileList and updatePlaylistListLayout to show either the list or a
 * notice. Tapping a row starts another thread that checks size limits, calls addPlaylist and
 * reports back through the same handler, which either finishes with RESULT_OK or re-enables the
 * button and shows a toast. setInfo must be called before the activity starts, because onCreate
 * and the add thread read mArrayFileData without a null check.
 */
package com.zendavel.qmusic.playlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qdk.qtshttpapi.musicstation.QtsMusicStationDefineValue;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;
import com.qnapcomm.base.ui.widget.dialog.QBU_DialogManager;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.audioplayer.AudioPlayerManager;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;

import java.util.ArrayList;

/**
 * Screen for picking the playlist that receives the pending songs; all view changes happen in
 * handler messages on the main thread while network calls run on worker threads.
 */
public class SavePlaylistActivity extends BaseActionBarActivity {
    private static final int UPDATE_PLAYLIST = 1;
    private static final int UPDATE_FINISH_ACTIVITY = 2;
    private static final int UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER = 3;
    private static final int UPDATE_ERRORMESSAGE_FAILED = 4;

    /**
     * Static so the caller can hand over the song entries before starting the activity; also
     * passed to NewPlaylistActivity through its setInfo.
     */
    private static ArrayList<QCL_AudioEntry> mArrayFileData = null;

    private TextView mEmptyText = null;
    private TextView mPermissionText = null;
    private TextView mNumberofFiles = null;

    private ImageButton mNewPlaylistBtn = null;
    private LinearLayout mListViewLayout = null;
    private LinearLayout mNoticeTextViewLayout = null;
    private Activity mActivity = this;
    /**
     * Written by the loading thread in getPlayList and read on the main thread after
     * UPDATE_PLAYLIST arrives; the adapter is given this same list object.
     */
    private ArrayList<QCL_AudioEntry> mPlaylist = new ArrayList<QCL_AudioEntry>();
    /**
     * Only entries with a non-null, non-empty song ID are kept, so this can be shorter than
     * mArrayFileData.
     */
    private ArrayList<String> mSongIDList = new ArrayList<String>();
    private ListView mListView = null;
    private int mFileCount = 0;
    private MusicStationAPI mMusicStationAPI = null;

    private Thread mGetPlaylistThread = null;
    private Handler mLoadingHandler = null;
    private AudioPlayerManager mPlayerManager = null;

    private SavePlaylistAdapter mAdapter = null;

    private boolean mPublicPlaylistPermissionTextViewEnable = false;

    private QtsMusicStationDefineValue.MusicSortingType mSortType = QtsMusicStationDefineValue.MusicSortingType.DEFAULT;
    private QtsMusicStationDefineValue.SortingDirection mSortDirection = QtsMusicStationDefineValue.SortingDirection.ASC;



    /**
     * A null argument is replaced by an empty list, so later size() calls see zero instead of
     * failing, and the add thread then skips the API calls and finishes.
     */
    public static void setInfo(ArrayList<QCL_AudioEntry> addToPlaylistfileItems) {
        if (addToPlaylistfileItems!=null) {
            mArrayFileData = addToPlaylistfileItems;
        } else {
            mArrayFileData = new ArrayList<QCL_AudioEntry>();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_playlist);
        String loadString = getResources().getString(
                R.string.loading);
        mLoadingHandler = QBU_DialogManager.getWaitingDialogHandler(mActivity, loadString, false,new LoadingHandlerKeyBackListener());
        mMusicStationAPI = CommonResource.getMusicStationAPI();
        mPlayerManager = AudioPlayerManager.initialize(mActivity, mSelServer);

        initUI();

        // Sends UPDATE_PLAYLIST to the waiting-dialog handler before the fetch and
        // UPDATE_FINISH_ACTIVITY to it after, while the activity's own handler receives
        // UPDATE_PLAYLIST so the list is drawn on the main thread.
        mGetPlaylistThread = new Thread(new Runnable() {
            public void run() {
                mLoadingHandler.sendEmptyMessage(UPDATE_PLAYLIST);
                getPlayList();
                handler.sendEmptyMessage(UPDATE_PLAYLIST);
                mLoadingHandler.sendEmptyMessage(UPDATE_FINISH_ACTIVITY);
            }
        });

        mGetPlaylistThread.start();


        // Runs while the fetch thread is already going; it touches only mArrayFileData and
        // mSongIDList, not mPlaylist.
        for (int i = 0; i < mArrayFileData.size(); i++) {
            String SongID = mArrayFileData.get(i).getSongID();
            if (SongID != null && !SongID.equals(""))
                mSongIDList.add(SongID);
        }
        
        if (null != mActionBar)
        	mActionBar.setTitle(R.string.str_select_a_playlist);
        
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The fetch thread is interrupted if still alive, and every queued message is dropped so
        // no list update or finish request reaches the views after destruction.
        if (mGetPlaylistThread != null && mGetPlaylistThread.isAlive()) {
            mGetPlaylistThread.interrupt();
        }

        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Request code 1 is the one used to start NewPlaylistActivity; when that screen returns
     * RESULT_OK this picker closes too, while other results keep it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }

    }

    /**
     * Clears mPlaylist and refills it from the API, using one of two request patterns chosen by
     * checkAPPVersionSupport. When it returns 1, a single type-10 request is made and only the
     * entries getOwnerPlaylist keeps are added; otherwise the type-8 list comes first and, if
     * canPublicPlaylistManager is true, the type-9 list is appended after it. A null API leaves
     * the list empty, which later shows the notice view.
     */
    private void getPlayList() {
        QCL_AudioListInfo listInfo = new QCL_AudioListInfo();

        mPlaylist.clear();

        if (mMusicStationAPI != null) {
            if (CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1) {
                mMusicStationAPI.getPlaylist(listInfo, 10, 0, 0, mSortType, mSortDirection);
                ArrayList<QCL_AudioEntry> playlist = listInfo.getAudioEntryList();
                ArrayList<QCL_AudioEntry> ownerPlaylist = getOwnerPlaylist(playlist);

                if (playlist != null && ownerPlaylist.size() > 0)
                    mPlaylist.addAll(mPlaylist.size(), ownerPlaylist);
            }else{
                //private play list
                mMusicStationAPI.getPlaylist(listInfo, 8, 0, 0, mSortType, mSortDirection);
                ArrayList<QCL_AudioEntry> playlist = listInfo.getAudioEntryList();
                if (playlist != null && playlist.size() > 0)
                    mPlaylist.addAll(mPlaylist.size(), playlist);
                // Reset so the following type-9 request fills a fresh result rather than adding to
                // the type-8 entries already copied.
                listInfo.clear();

                //share play list
                if (mMusicStationAPI.canPublicPlaylistManager()) {
                    mMusicStationAPI.getPlaylist(listInfo, 9, 0, 0, mSortType, mSortDirection);
                    playlist = listInfo.getAudioEntryList();
                    if (playlist != null && playlist.size() > 0)
                        mPlaylist.addAll(mPlaylist.size(), playlist);
                }
            }
        }
    }

    /**
     * Keeps entries whose owner is non-empty and equals the current user ID ignoring case; when
     * the user name is exactly "admin", every entry with a non-empty owner is kept. For owners
     * "Bob", "alice" and "" with user ID "bob", only "Bob" survives; as admin, "Bob" and "alice"
     * do. Any exception is logged and the entries collected so far are returned.
     */
    private ArrayList<QCL_AudioEntry> getOwnerPlaylist(ArrayList<QCL_AudioEntry> playlist) {
        ArrayList<QCL_AudioEntry> ownerPlaylist = new ArrayList<QCL_AudioEntry>();

        try {
            if (playlist != null && playlist.size() > 0) {
                String userID = CommonResource.getUserID();
                String userName = CommonResource.getUserName();

                for (QCL_AudioEntry currItem : playlist) {
                    String ownerID = currItem.getOwner();

                    if (ownerID != null && !ownerID.equals("")) {
                        if (ownerID.equalsIgnoreCase(userID) || (userName != null && userName.equals("admin"))) {
                            ownerPlaylist.add(currItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ownerPlaylist;
    }

    /**
     * Returning false leaves every key, including Back, to the dialog's default handling.
     */
    private class LoadingHandlerKeyBackListener implements  DialogInterface.OnKeyListener{

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return false;
		}
    	
    }
    
    private void initUI() {
        mListView = (ListView) findViewById(R.id.MediaCenterListView);
        mListViewLayout = (LinearLayout) findViewById(R.id.MediaCenterListLayout);
        mEmptyText = (TextView) findViewById(R.id.textView_Empty);
        mPermissionText = (TextView) findViewById(R.id.textView_Permission);
        mNumberofFiles = (TextView) findViewById(R.id.FileNumbers);

        mNoticeTextViewLayout = (LinearLayout) findViewById(R.id.linearLayout_Empty);
        mNewPlaylistBtn = (ImageButton) findViewById(R.id.imageButton_NewPlaylistBtn);
        mNewPlaylistBtn.setOnClickListener(new NewPlaylistBtnOnClickListener());
        showSingleSelectMode();
    }

    /**
     * Long clicks and checked states are turned off so only a plain tap, handled by singleEvent,
     * selects a row. The adapter is normally still null at this point; the real one is set later
     * in updatePlaylistListLayout.
     */
    private void showSingleSelectMode() {
        try {
            if (mListView == null)
                mListView = (ListView) findViewById(R.id.MediaCenterListView);

            mListView.setLongClickable(false);
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mListView.setAdapter(mListView.getAdapter());
            mListView.setOnItemClickListener(singleEvent);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }


    /**
     * With append false the field is replaced by fileList; the handler passes mPlaylist itself, so
     * the reference stays the same. The counter, visibility and notice updates run only on the
     * main thread; updatePlaylistListLayout repeats that check itself.
     */
    private void setFileList(ArrayList<QCL_AudioEntry> fileList, int totalCount, boolean append) {
        mFileCount = totalCount;
        if (append && mPlaylist != null)
            mPlaylist.addAll(fileList);
        else
            mPlaylist = fileList;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            int fileListCount = 0;

            if (mPlaylist != null)
                fileListCount = mPlaylist.size();

            setNumberOfFilesText(fileListCount, mFileCount, false);
            mListView.setLongClickable(false);


            // Decides from fileList, not from mPlaylist, which view to show; an empty or null
            // result shows the notice.
            if (fileList != null && fileList.size() > 0) {
                initListView();
            } else {
                initNoFileNoticeView();
            }
        }

        updatePlaylistListLayout();

    }

    private void initListView() {
        if (mListViewLayout != null)
            mListViewLayout.setVisibility(View.VISIBLE);

        if (mNoticeTextViewLayout != null)
            mNoticeTextViewLayout.setVisibility(View.INVISIBLE);
    }

    private void initNoFileNoticeView() {
        if (mListViewLayout != null)
            mListViewLayout.setVisibility(View.INVISIBLE);

        if (mNoticeTextViewLayout != null)
            mNoticeTextViewLayout.setVisibility(View.VISIBLE);

        // With no API object the user is treated as lacking public-playlist rights, so the
        // permission text is shown instead of the plain empty text.
        mPublicPlaylistPermissionTextViewEnable = (mMusicStationAPI != null) ? mMusicStationAPI.canPublicPlaylistManager() : false;

        if (!mPublicPlaylistPermissionTextViewEnable) {
            mPermissionText.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.GONE);
        } else {
            mEmptyText.setVisibility(View.VISIBLE);
            mPermissionText.setVisibility(View.GONE);
        }
    }

    private void setNumberOfFilesText(int currentDataCount, int totalCount, boolean isGallery) {

        // For example, 4 loaded out of 4 gives "4/4" followed by the items string.
        String resultOfFiles = currentDataCount + "/" + totalCount + " " + getResources().getString(R.string.items);

        mNumberofFiles.setText(resultOfFiles);
    }

    private void updatePlaylistListLayout() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mPlaylist != null) {
                // The adapter is built once on the first update and reused afterwards with setData
                // and notifyDataSetChanged, so the list view keeps a single adapter.
                if (mAdapter == null) {
                    mAdapter = new SavePlaylistAdapter(mActivity, mSelServer, null, mPlaylist, R.layout.element_audio_list_listview_item, new String[]{"ItemImage", "ItemTitle",
                            "ItemText", "ItemSize", "listImage"}, new int[]{R.id.ItemImage, R.id.ItemTitle,
                            R.id.ItemText, R.id.ItemSize, R.id.listImage}, 0);
                    mAdapter.setListViewType(true);
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.setData(mPlaylist);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the song IDs, current playlists and pending entries to NewPlaylistActivity and starts
     * it with request code 1, which onActivityResult checks.
     */
    class NewPlaylistBtnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(SavePlaylistActivity.this, com.zendavel.qmusic.playlist.NewPlaylistActivity.class);
            intent.putExtra("server", mSelServer);

            NewPlaylistActivity.setInfo(mSongIDList, mPlaylist, mArrayFileData);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Created when the activity is constructed, on the main thread, so its messages run there; the
     * looper check guards the view code as well.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case UPDATE_PLAYLIST:
                        setFileList(mPlaylist, mPlaylist.size(), false);
                        break;
                    // Sends the finish code on to the waiting-dialog handler, then closes with
                    // RESULT_OK.
                    case UPDATE_FINISH_ACTIVITY:
                        mLoadingHandler.sendEmptyMessage(UPDATE_FINISH_ACTIVITY);
                        setResult(RESULT_OK);
                        finish();
                        break;
                    // The two error cases leave the activity open and re-enable the new-playlist
                    // button that the row click disabled.
                    case UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER:
                        mLoadingHandler.sendEmptyMessage(UPDATE_FINISH_ACTIVITY);
                        mNewPlaylistBtn.setEnabled(true);
                        Toast.makeText(mContext, R.string.the_maximum_number_of_songs_in_a_playlist, 0).show();
                        break;
                    case UPDATE_ERRORMESSAGE_FAILED:
                        mLoadingHandler.sendEmptyMessage(UPDATE_FINISH_ACTIVITY);
                        mNewPlaylistBtn.setEnabled(true);
                        Toast.makeText(mContext, R.string.str_failed, 0).show();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position must be valid for both the adapter and mPlaylist before an entry is
            // read from the list.
            if (position >= 0 && mAdapter != null && position < mAdapter.getCount() && mPlaylist != null && mPlaylist.size() >= 1 && position < mPlaylist.size()) {
                QCL_AudioEntry fileItem = mPlaylist.get(position);
                if (fileItem != null) {
                    final QCL_AudioEntry currentItem = fileItem;

                    // The new-playlist button stays disabled until an error message re-enables it
                    // or the activity finishes.
                    mLoadingHandler.sendEmptyMessage(UPDATE_PLAYLIST);
                    mNewPlaylistBtn.setEnabled(false);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String playlistName = currentItem.getFileName();
                            // A public value of "1" selects type 9 and anything else type 8; when
                            // checkAPPVersionSupport returns 1, type 10 replaces both and the size
                            // checks below are skipped.
                            int playlistType = (currentItem.getPublicValue().equals("1")) ? 9 : 8;
                            String playlistID = currentItem.getLinkID();

                            if(mMusicStationAPI != null && CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1){
                                playlistType = 10;
                            }

                            // With no API object or no pending entries nothing is sent and the
                            // activity finishes as on success.
                            if (mMusicStationAPI != null && mArrayFileData.size() > 0) {
                                if (playlistType != 10) {
                                    // Check current playlist size, if total items more than 600,
                                    // alert out max number
                                    if (mArrayFileData.size() > 600)
                                    {
                                        handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER);
                                        return;
                                    }else{

                                        QCL_AudioListInfo taskFileList = new QCL_AudioListInfo();

                                        // Each limit is checked separately: the incoming entries
                                        // and the target playlist's current entries must each be
                                        // at most 600, so 500 incoming with 400 existing passes
                                        // both checks. A non-zero return from getSpecificPlaylist
                                        // is reported as a general failure.
                                        if(0 != mMusicStationAPI.getSpecificPlaylist(taskFileList, playlistID, playlistType, 0, 0, true, mSortType, mSortDirection))
                                        {
                                            handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_FAILED);
                                            return;
                                        }else if (taskFileList.getAudioEntryList() != null && taskFileList.getAudioEntryList().size() > 600)
                                        {
                                            handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER);
                                            return;
                                        }
                                    }
                                }

                                // A result of -15 is shown as the maximum-number message, any
                                // other non-zero value as a failure, and 0 falls through to
                                // UPDATE_FINISH_ACTIVITY.
                                long addResult = mMusicStationAPI.addPlaylist(playlistName, playlistType, playlistID, mArrayFileData);
                                if (addResult == -15) {
                                    handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_OUTOF_MAX_NUMBER);
                                    return;
                                } else if (addResult != 0) {
                                    handler.sendEmptyMessage(UPDATE_ERRORMESSAGE_FAILED);
                                    return;
                                }
                            }
                            handler.sendEmptyMessage(UPDATE_FINISH_ACTIVITY);
                        }
                    }).start();
                }
            }

        }
    };

}
