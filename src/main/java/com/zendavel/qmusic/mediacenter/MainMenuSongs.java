/*
 * Shows a song list in a ListView with a paging footer, an empty view and an edit mode where rows
 * can be multi-selected and acted on from a bottom menu. The first update() looks up the child
 * views. Each update() then copies the rows into mSongList and builds a fresh SongListItemAdapter
 * wired to the three inner item listeners. For paging, the adapter gets the internal
 * loadMoreSongHandler, which checks TotalCounts and either forwards the request to the host's
 * handler or drops the footer; addMoreData and notifyLoadMoreDataCompleted then take in the new
 * page. mIsSelectedFileCount follows row clicks and select-all, and the edit-menu buttons send the
 * selected rows to mActionNotifyListener from a background thread.
 */
package com.zendavel.qmusic.mediacenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenuSongs extends RelativeLayout implements MainMenuContentInterface
{
    /**
     * Set only on the first update(); updateMainMenuTitleBarLeftBtnImage casts it to MainMenu.
     */
    private Context mContext = null;
    
    /**
     * Holds the same row maps as the adapter, in the same order, because actionExecuted pairs
     * index i here with adapter item i; addMoreData appends to both to keep them aligned.
     */
    private ArrayList<HashMap<String, Object>> mSongList;
    private ListView mListViewSongs;
    
    private SongListItemAdapter mAdapter;
    private ContentListOnClickListener mListener;
    private ItemSlaveMenuBtnActionNotifyListener mActionNotifyListener;
    
    private Boolean mEditModeTurnOn = false;
    /**
     * Counts selected non-folder rows; it is reset to 0 whenever edit mode is switched on or off.
     */
    private int mIsSelectedFileCount = 0;
    
    private RelativeLayout mMainMenuEditModeMenu;
    private TextView mTextViewFileSelectedCount;
    private ImageButton mImageBtnAddToNowPlaying = null;
    private ImageButton mImageBtnAddToMyFavorite = null;
    private ImageButton mImageBtnRemoveFromMyFavorite = null;
    private ImageButton mImageBtnAddToDownload = null;
    private ImageButton mImageBtnAddToPlaylist = null;
    private ImageButton mImageBtnMultiDelete = null;

    private TextView mEmptyText = null;
    private View mloadingView = null;
    /**
     * The host's handler from setLoadMoreDataListener; it only receives requests that pass the
     * TotalCounts check below.
     */
    private Handler mLoadMoreSongHandler = null;
    /**
     * Copied from listener.getListType() on every update(); it chooses which edit buttons are
     * shown and which delete code is sent, and travels as arg1 of forwarded page requests.
     */
    private int mListType = 2;
    
    /**
     * Given to the adapter as its load-more listener; a no-arg Handler binds to the looper of the
     * thread that builds this view. Only what == 3 is acted on.
     */
    private Handler loadMoreSongHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case 3:
                {
                    String totalCounts;
                    // The server total is read from the first row only; an empty list counts as a
                    // total of "0".
                    if(mSongList != null && mSongList.size() > 0)
                        totalCounts = (String)mSongList.get(0).get("TotalCounts");
                    else
                        totalCounts = "0";
                    
                    int intTotalCounts;
                    // An empty TotalCounts means 0, and any other value must parse as an int.
                    // Example: TotalCounts "120" with 50 rows loaded forwards a request, while 120
                    // of 120 removes the footer.
                    if(totalCounts.equals(""))
                        intTotalCounts = 0;
                    else
                        intTotalCounts = Integer.parseInt(totalCounts);
                    
                    // More items remain on the server: forward the request with the current list type
                    if(intTotalCounts > mSongList.size() && intTotalCounts != 0)
                    {
                        // The incoming message is still being dispatched and can't be sent again,
                        // so a fresh Message copies its what and data before arg1 is replaced.
                        Message newMsg = Message.obtain();
                        newMsg.copyFrom(msg);
                        newMsg.arg1 = mListType;
                        mloadingView.setVisibility(View.VISIBLE);
                        mLoadMoreSongHandler.sendMessage(newMsg);
                        break;
                    }
                    // Nothing left to load, so the loading row is taken out of the list entirely.
                    if(mloadingView != null)
                        mListViewSongs.removeFooterView(mloadingView);
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    public MainMenuSongs(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MainMenuSongs(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MainMenuSongs(Context context)
    {
        super(context);
    }

    
    /**
     * Call with each new data set; the layout's children must already be inflated, since the first
     * call looks them up. listener must be non-null because its list type is read.
     */
    public void update(Context context, ArrayList<HashMap<String, Object>> contentData, ContentListOnClickListener listener, ItemSlaveMenuBtnActionNotifyListener actionNotifyListener)
    {
        if(mListViewSongs == null)
        {
            mContext = context;
            init();
        }
        
        if(mAdapter != null)
        {
            try {
                DebugLog.log("mAdapter.finalize() called");
                // Lets the previous adapter release its resources before it is replaced; any
                // Throwable is logged so the update still goes on.
                mAdapter.finalize();
            } catch (Throwable e) {
                DebugLog.log(e);
            }
        }
        
        mListener = listener;
        mActionNotifyListener = actionNotifyListener;
        
        // A new list each time, so pages loaded for the previous data are dropped.
        mSongList = new ArrayList<HashMap<String, Object>>();
        if (contentData != null)
            mSongList.addAll(contentData);
        
        mListType = listener.getListType();
        // The adapter is built on contentData itself, not on the mSongList copy; the paging
        // handler is not set here, so setLoadMoreDataListener has to be called again for this new
        // adapter.
        mAdapter = new SongListItemAdapter(context, contentData, new ItemActionNotifyListener(), new ItemSlaveMenuVisibleListener(), new ItemSelectedListener());
        // Removing first keeps a single footer across repeated updates; the footer is added before
        // setAdapter, the order older ListView versions require.
        if(mloadingView != null)
            mListViewSongs.removeFooterView(mloadingView);
        mListViewSongs.addFooterView(mloadingView);
        mListViewSongs.setAdapter(mAdapter);
        mListViewSongs.setEmptyView(findViewById(R.id.linearLayout_Empty));
        // Scroll events go to the adapter, which tracks the first visible position used when
        // closing other rows' menus.
        mListViewSongs.setOnScrollListener(mAdapter.getOnScrollListener());
        mloadingView.setVisibility(View.GONE);
        if(contentData!=null&&contentData.size()!=0)
            mEmptyText.setVisibility(View.GONE);
        else
            mEmptyText.setVisibility(View.VISIBLE);
    }

    
    
    /**
     * Same adapter cleanup as update() performs, for the host to call when this view is dropped;
     * mAdapter is kept, so a later update() finalizes it again.
     */
    public void contentInterfaceFinalize()
    {
        if(mAdapter != null)
        {
            try {
                DebugLog.log("mAdapter.finalize() called");
                mAdapter.finalize();
            } catch (Throwable e) {
                DebugLog.log(e);
            }
        }
    }
    
    /**
     * Needs update() to have run, since the adapter and the buttons are used directly. The
     * selection count restarts at 0 both when entering and leaving edit mode.
     */
    public void setEditModeTurnOn(boolean turnOnEditMode)
    {
        mEditModeTurnOn = turnOnEditMode;
        DebugLog.log("setEditModeTurnOn " + turnOnEditMode);
            
        mAdapter.setEditModeTurnOn(turnOnEditMode);
        mAdapter.notifyDataSetChanged();
        
        mIsSelectedFileCount = 0;
        mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
        if(turnOnEditMode)
        {
            mMainMenuEditModeMenu.setVisibility(View.VISIBLE);
        }
        else
        {
            mMainMenuEditModeMenu.setVisibility(View.GONE);
        }
        
        if(mListType==7)
        {
            mImageBtnAddToMyFavorite.setEnabled(false);
        }
        else
        {
            mImageBtnAddToMyFavorite.setEnabled(true);
        }
        
        // List types 8 and 9 swap the add-to-playlist button for multi-delete, matching the code
        // choice in EditModeMultiDeleteOnClickListener.
        if(mListType==8 || mListType==9)
        {
            mImageBtnMultiDelete.setVisibility(View.VISIBLE);
            mImageBtnAddToPlaylist.setVisibility(View.GONE);
            
        }
        else
        {
            mImageBtnMultiDelete.setVisibility(View.GONE);
            mImageBtnAddToPlaylist.setVisibility(View.VISIBLE);
        }

    }
    
    /**
     * Ignored outside edit mode. Select-all counts only rows whose FileType is not "folder", so 10
     * rows with 2 folders give a count of 8; each row needs a FileType string.
     */
    public void setSelectAll(boolean checkAll)
    {
        if(mEditModeTurnOn && mAdapter != null)
        {
            mAdapter.setSelectAll(checkAll);
            mAdapter.notifyDataSetChanged();
            
            if(checkAll)
            {
                mIsSelectedFileCount = 0;
                for(int i=0;i<mSongList.size();i++)
                {
                    if(!((String)mSongList.get(i).get("FileType")).equalsIgnoreCase("folder"))
                        mIsSelectedFileCount ++;
                }
                mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
            }
            else
            {
                mIsSelectedFileCount = 0;
                mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
            }
        }
    }
    
    @Override
    public void notifyDataSetChange() {
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Called once a forwarded page has been added, to refresh the rows and hide the spinner shown
     * when the request was sent.
     */
    @Override
    public void notifyLoadMoreDataCompleted()
    {
        if(mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();

            mloadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void addMoreData(ArrayList<HashMap<String, Object>> content) {
        if(mSongList!=null){
            mSongList.addAll(content);
            mAdapter.addMoreItemData(content);
        }
    }

    @Override
    public void setLoadMoreDataListener(Handler handler) {
        mLoadMoreSongHandler = handler;
        if(mAdapter != null)
        {
            mAdapter.setLoadMoreDataListener(loadMoreSongHandler);
        }
    }
    
    class ItemSlaveMenuVisibleListener implements SongListItem.SlaveMenuVisibleListener
    {
        public void notifySlaveMenuVisible(SongListItem item)
        {
            // Folder rows are opened through mListener instead of keeping a menu open.
            if(((String)item.getData().get("FileType")).equalsIgnoreCase("folder"))
            {
                mListener.actionNotify(item.getData(), new ContentListOnClickListener.ContentInfo());
            }
            else if(mListViewSongs != null)
            {
                // getCount includes the footer, so listViewCount - 1 is the loading row, which is
                // not a SongListItem and must not be cast.
                int listViewCount = mListViewSongs.getCount();
                
                // Hide the slave menu of every other visible item except the loading footer
                for(int i=0;i<mListViewSongs.getChildCount();i++)
                {
                    // Visible child i sits at adapter position firstVisible + i; for example, with
                    // first visible 20, child 3 is position 23.
                    if(mAdapter.getFirstVisibleItemPosition()+i != item.getPosition()&&mAdapter.getFirstVisibleItemPosition()+i != listViewCount-1)
                    {
                        ((SongListItem)mListViewSongs.getChildAt(i)).setSlaveMenuVisibility(false);
                    }
                }
            }
        }
    }
    
    class ItemActionNotifyListener implements SongListItem.ActionNotifyListener
    {
        public void actionExecuted(int action, int position, HashMap<String, Object> songData)
        {
            mActionNotifyListener.actionExecuted(action, position, songData);
        }
    }
    
    /**
     * In edit mode a click changes the selection count; otherwise it opens the row through
     * mListener with its position.
     */
    class ItemSelectedListener implements SongListItem.SelectedListener
    {
        public void notifyItemSelected(SongListItem item)
        {
            if(mEditModeTurnOn)
            {
                if(item.checkItemSelected())
                {
                    mIsSelectedFileCount ++;
                }
                else
                {
                    mIsSelectedFileCount --;
                }
                
                if(mEditModeTurnOn)
                    updateMainMenuTitleBarLeftBtnImage();
                // Example: with 3 file rows, the third selection makes the count equal the file
                // count and switches the title-bar icon to select-all on.
                mTextViewFileSelectedCount.setText(Integer.toString(mIsSelectedFileCount));
            }
            else
            {
                ContentListOnClickListener.ContentInfo contentInfo = new ContentListOnClickListener.ContentInfo();
                contentInfo.position = item.getPosition();
                mListener.actionNotify(item.getData(), contentInfo);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * mContext is cast to MainMenu, so this view must be hosted by that activity. The count is
     * compared against the file rows only, folders excluded.
     */
    private void updateMainMenuTitleBarLeftBtnImage()
    {
        if (mContext != null && mSongList != null )
        {
            int fileRowCount = 0;
            for(int i=0;i<mSongList.size();i++)
            {
                if(!((String)mSongList.get(i).get("FileType")).equalsIgnoreCase("folder"))
                    fileRowCount ++;
            }
            // Example: 5 rows with 1 folder give fileRowCount 4, so select-all turns on once 4
            // rows are selected.
            if(fileRowCount == mIsSelectedFileCount)
            {
                ((MainMenu)mContext).setSelectAll(true);
                ((MainMenu)mContext).setTitleBarLeftBtnImage(R.drawable.navi_ico_select_all_on);
            }
            else
            {
                ((MainMenu)mContext).setSelectAll(false);
                ((MainMenu)mContext).setTitleBarLeftBtnImage(R.drawable.navi_ico_select_all_off);
            }
        }
    }
    
    /**
     * Each edit-menu button passes one fixed action code to actionExecuted; only multi-delete
     * picks its code by list type.
     */
    class EditModeAddToNowPlayingOnClickListener implements OnClickListener
    {
        public void onClick(View v)
        {
            actionExecuted(10);
            
        }
    }
    
    class EditModeAddToMyFavoriteOnClickListener implements OnClickListener
    {
        public void onClick(View v)
        {
            actionExecuted(11);
        }
    }
    
    class EditModeRemoveFromMyFavoriteOnClickListener implements OnClickListener
    {
        public void onClick(View v)
        {
            actionExecuted(13);
        }
    }
    
    class EditModeAddToDownloadOnClickListener implements OnClickListener
    {
        public void onClick(View v)
        {
            actionExecuted(12);
        }
    }
    
    class EditModeAddToPlaylistOnClickListener implements OnClickListener
    {
        public void onClick(View v)
        {
            actionExecuted(9);
            
        }
    }
    
    class EditModeMultiDeleteOnClickListener implements OnClickListener
    {
        public void onClick(View v)
        {
            // List types 8 and 9 send code 20; every other type sends 14.
            if(mListType==8 ||mListType==9)
            {
                actionExecuted(20);
            }
                else
            {
                actionExecuted(14);
            }

        }
    }
    /**
     * Runs once, from the first update(); the loading view is inflated with no parent because it
     * is later attached as a list footer.
     */
    private void init()
    {
        mListViewSongs = (ListView)findViewById(R.id.listView_mainmenu_commonlist);
        
        mMainMenuEditModeMenu  = (RelativeLayout)findViewById(R.id.include_editmode_bottommenu);
        mTextViewFileSelectedCount = (TextView)mMainMenuEditModeMenu.findViewById(R.id.textView_fileNum);
        mMainMenuEditModeMenu.setVisibility(View.GONE);
        mImageBtnAddToNowPlaying = (ImageButton)findViewById(R.id.imageButton_AddToNowPlaying);
        mImageBtnAddToNowPlaying.setOnClickListener(new EditModeAddToNowPlayingOnClickListener());
        mImageBtnAddToMyFavorite = (ImageButton)findViewById(R.id.imageButton_AddToMyFavorite);
        mImageBtnAddToMyFavorite.setOnClickListener(new EditModeAddToMyFavoriteOnClickListener());
        mImageBtnRemoveFromMyFavorite = (ImageButton)findViewById(R.id.imageButton_RemoveFromMyFavorite);
        mImageBtnRemoveFromMyFavorite.setOnClickListener(new EditModeRemoveFromMyFavoriteOnClickListener());
        mImageBtnAddToDownload = (ImageButton)findViewById(R.id.imageButton_AddToDownload);
        mImageBtnAddToDownload.setOnClickListener(new EditModeAddToDownloadOnClickListener());
        mImageBtnAddToPlaylist = (ImageButton)findViewById(R.id.imageButton_AddToPlaylist);
        mImageBtnAddToPlaylist.setOnClickListener(new EditModeAddToPlaylistOnClickListener());
        mImageBtnMultiDelete =(ImageButton)findViewById(R.id.imageButton_MultiDelete);
        mImageBtnMultiDelete.setOnClickListener(new EditModeMultiDeleteOnClickListener());
        mEmptyText = (TextView)findViewById(R.id.textView_Empty);
        
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mloadingView = inflater.inflate(R.layout.widget_loading, null);
        mloadingView.setVisibility(View.GONE);
    }
    
    /**
     * The selected rows are collected on the calling thread. Codes 11 and 13 also write "favorite"
     * "1" or "0" into the adapter's row map, so the rows show the change before the listener runs.
     */
    private void actionExecuted(final int action)
    {
        final boolean hasSongList = mSongList != null;
        final ArrayList<HashMap<String, Object>> arraySongList = new ArrayList<HashMap<String, Object>>();
        if(hasSongList)
        {
                    for(int i=0; i<mSongList.size();i++)
                    {
                        if(mAdapter != null)
                        {
                            if(mAdapter.checkItemIsSelected(i))
                            {
                                arraySongList.add(mSongList.get(i));
                                if(action==11)
                                    ((HashMap<String, Object>)mAdapter.getItem(i)).put("favorite","1");
                                else if(action==13)
                                    ((HashMap<String, Object>)mAdapter.getItem(i)).put("favorite", "0");
                            }
                        }
                    }
        }
       
        // mActionNotifyListener is called off the UI thread with position -1 and the rows under
        // "ArraySongList", so it must not touch views directly.
        new Thread(new Runnable(){
            public void run(){
                
                
                if(hasSongList)
                {
                    HashMap<String, Object> hashMapSongList = new HashMap<String, Object>();
                    hashMapSongList.put("ArraySongList", arraySongList);
                    mActionNotifyListener.actionExecuted(action, -1, hashMapSongList);
                }
            }
        }).start();
    }
}
