/*
 * Binds a list of audio entries to list or grid rows, filling each row's title, secondary info,
 * cover image and optional checkbox. The constructor, setData and addData keep mList and the
 * position-keyed selection map mIsSelected in step, and getView reads both; in pick mode 1 it
 * shows checkboxes from that map. Covers load through the shared image loader, with a per-type
 * local icon as stub, failure image and replacement for default folder covers. The scroll listener
 * pauses that loader during flings. Taps on a row's button layout go through ImageEvent or
 * FolderImageEvent to an OnDetailClickListener, together with the stored server and session.
 */
package com.zendavel.qmusic.commonbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.MusicStationAPI;
import com.zendavel.qmusic.downloadfoldermanager.MultiSelectViewHolder;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// BaseAdapter to build the layout of ListView
public class BaseFragmentAdapter extends BaseAdapter
{
	private static final String TAG = "BaseFragmentAdapter - ";
	/**
	 * Pick mode 1 turns on multi-select: getView shows the checkbox, hides the button layout and
	 * reads the checked state from mIsSelected.
	 */
	private int mPickMode;
	private Context mContext;
	private Drawable mDrawableImageItem = null;
	private LayoutInflater mInflater;
    /**
     * Selection flags are keyed by adapter position, not by entry, so they must be rebuilt
     * whenever positions shift; setData and addData do this.
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<Integer, Boolean>();
	private List<QCL_AudioEntry> mList = null;
	private AbsListView.OnScrollListener mListViewOnScrollListener = new ListViewOnScrollListener();
	/**
	 * Written by the scroll listener on every scroll state change.
	 */
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private int mFirstViewPosition = 0;

	private String mCurrentPath = "";
	private QCL_Session mSession = null;

	private View.OnClickListener mQsyncFolderOnClickListener = null;
	private View.OnClickListener mOnClickListener = null;
	private boolean mLongClickable = false;
	/**
	 * Also chooses the icon variant passed to IconUtil: 1 for list rows and 2 for grid cells.
	 */
	private boolean mListViewType = true;// true is listview and false is gridview
	private OnDetailClickListener mOnDetailClickListener = null;
	private TextView mItemDuration = null;
	private QCL_Server mSelServer;

	private ImageLoader mImageLoader;
	private MusicStationAPI mMusicStationAPI = null;

	public BaseFragmentAdapter(Context context, QCL_Server server, QCL_Session session, List<QCL_AudioEntry> data, int resource, String[] from, int[] to, int pickMode){
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Copies the caller's list, so later changes to that list do not reach the adapter until
		// setData or addData is called.
		mList = new ArrayList<QCL_AudioEntry>(data);
		mPickMode = pickMode;
		mSelServer = server;
		mSession = session;
        mIsSelected.clear();
        // Every initial position starts unselected, so the checkbox lookups in getView find an
        // entry for each row.
        for(int i=0; i < data.size(); i++){
	        mIsSelected.put(i, false);
        }
        // With a null context, no image loader or detail drawable is created, and the image calls
        // in getView would then fail inside its catch.
        if(mContext!=null){
        	mDrawableImageItem = mContext.getResources().getDrawable(R.drawable.icon_view_detail_effect);
        	mImageLoader = CommonResource.getImageLoaderInstance(mContext);
        }

        mMusicStationAPI = CommonResource.getMusicStationAPI();
	}
	
	public void setListViewType(boolean viewType){
		mListViewType = viewType;
	}
	
	/**
	 * Override with our own layout
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		try {
			// A fresh row is inflated on every call and convertView is ignored, so each row gets a
			// new holder and its image task is started or cancelled anew.
			convertView = mInflater.inflate(mListViewType?R.layout.element_audio_list_listview_item:R.layout.element_audio_list_gridview_item, null);
		
			ListViewHolder holder = new ListViewHolder();
			holder.cBox = (CheckBox)convertView.findViewById(R.id.multiSelect_cb);
			holder.mItemTitle = (TextView)convertView.findViewById(R.id.ItemTitle);
            holder.mItemText = (TextView)convertView.findViewById(R.id.ItemText);
            holder.mItemSize = (TextView)convertView.findViewById(R.id.ItemSize);
            holder.mItemDuration = (TextView)convertView.findViewById(R.id.ItemDuration);
            holder.mItemImage = (ImageView)convertView.findViewById(R.id.ItemImage);
            holder.mListImage = (ImageView)convertView.findViewById(R.id.listImage);
            holder.playIconView = (View)convertView.findViewById(R.id.playIcon);
            holder.buttonLayout= (LinearLayout) convertView.findViewById(R.id.ButtonLayout);
            holder.linearLayoutMainInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_MainInfo);
            holder.linearLayoutSlaveInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_SlaveInfo);
            convertView.setTag(holder);
            // The button layout carries the holder as well, so click handlers that receive only
            // that layout can reach the row's views.
            holder.buttonLayout.setTag(holder);
            

            // Row-level clicks and long-press are wired only when a click listener was supplied;
            // setItemLongClickable alone has no effect.
            if (mOnClickListener!=null){
            	convertView.setOnClickListener(mOnClickListener);
            	convertView.setLongClickable(mLongClickable);
            }
            if(holder.playIconView != null)
				holder.playIconView.setVisibility(View.GONE);
			
			if (mList != null && position < mList.size()) {
				// ImageEvent and FolderImageEvent read this Integer tag back as the row position
				// through the button layout's first child.
				holder.mItemImage.setTag(position);
				QCL_AudioEntry fileItem = mList.get(position);
				if (fileItem != null) {
					holder.position = position;
					// The listener is cleared first, and both branches below then attach
					// ImageEvent, so a row whose entry is null keeps no stale handler.
					holder.buttonLayout.setOnClickListener(null);
					if(holder.playIconView != null)
						if(fileItem.getType().equals("video"))
							holder.playIconView.setVisibility(View.VISIBLE);

					// Playlists never use the image loader; any pending load on this image view is
					// cancelled so it cannot overwrite the local icon later.
					if(fileItem.getFileType().equals("playlist")) {
                        mImageLoader.cancelDisplayTask(holder.mListImage);
						holder.mListImage.setImageDrawable(IconUtil.getIconFilterDrawable(fileItem, mContext, mListViewType?
								1:2));
						holder.mItemImage.setImageDrawable(mDrawableImageItem);

						holder.mItemTitle.setText(fileItem.getFileName());
						holder.mItemText.setText("");
						holder.mItemSize.setText("");
						holder.mItemDuration.setVisibility(View.GONE);

						holder.buttonLayout.setOnClickListener(ImageEvent);
						
						// When the version check returns 1, playlist rows show only a title.
						// Otherwise the secondary line reads shared when the public value is "1"
						// and personal for any other value.
						if (CommonResource.checkAPPVersionSupport(0, mMusicStationAPI) == 1)
						{
							holder.linearLayoutSlaveInfo.setVisibility(View.GONE);
						}
						else
						{
							if (fileItem.getPublicValue().equals("1")) {
								holder.mItemText.setText(R.string.str_shared_playlist);
							}
							else {
								holder.mItemText.setText(R.string.str_personal_playlist);
							}
	                        holder.linearLayoutSlaveInfo.setVisibility(View.VISIBLE);
	                    }
					}
					else {
						String title = "";
						// An empty title falls back to the entry name; a null or empty result
						// after that shows the unknown-title string.
						if(fileItem.getTitle().equals(""))
							title = fileItem.getName();
						else
							title = fileItem.getTitle();

		                if (title != null && !title.equals("")) {
							// Compared without case, so ".qsync" and ".QSYNC" are both shown as
							// "Qsync".
							if (title.equalsIgnoreCase(".Qsync")) {
								title = "Qsync";
							}

		                    holder.mItemTitle.setText(title);
		                }
		                else {
		                    holder.mItemTitle.setText(R.string.str_unknown);
		                }

		                holder.mItemImage.setImageDrawable(mDrawableImageItem);
                        // Folders hide the detail icon; all other entries show it.
                        if (fileItem.getFileType().equals("folder"))
                            holder.mItemImage.setVisibility(View.GONE);
                        else
                            holder.mItemImage.setVisibility(View.VISIBLE);

		                boolean ShowInfo = true;
		                String slaveInfo = "";
		                // Album, artist, genre and folder rows, and every grid cell, hide the
		                // secondary line; only list rows of other types build it from
		                // getSlaveInfo.
		                if(fileItem.getFileType().equals("album") ||
		                   fileItem.getFileType().equals("artist") ||
		                   fileItem.getFileType().equals("genre") ||
		                   fileItem.getFileType().equals("folder") || !mListViewType){
		                	ShowInfo = false;
		                }
		                else{
		                	//To get album/artist/genre/year and file name as slave info for normal style.
		        			slaveInfo = getSlaveInfo(fileItem);
		                }

						holder.mItemText.setText(slaveInfo);

	                    if(!ShowInfo){
	                        holder.linearLayoutSlaveInfo.setVisibility(View.GONE);
	                    } else {
	                        holder.linearLayoutSlaveInfo.setVisibility(View.VISIBLE);
	                    }
						holder.buttonLayout.setOnClickListener(ImageEvent);

					    // Media items load their cover through the image loader.
					    if(fileItem.getType().equals("image") ||
							fileItem.getType().equals("audio") ||
							fileItem.getType().equals("video")||
							fileItem.getFileType().equals("music") ||
							fileItem.getFileType().equals("album") ||
							fileItem.getFileType().equals("artist") ||
							fileItem.getFileType().equals("genre")) {

							// The same type-specific icon serves as placeholder while loading, for
							// an empty URI and on failure. RGB_565 uses two bytes per pixel
							// instead of the four of ARGB_8888.
							DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
									.showStubImage(IconUtil.getIconFilterDrawableResId(fileItem, mListViewType? 1:2))
									.showImageForEmptyUri(IconUtil.getIconFilterDrawableResId(fileItem, mListViewType?1:2))
									.showImageOnFail(IconUtil.getIconFilterDrawableResId(fileItem, mListViewType?1:2))
									.cacheInMemory(true)
									.cacheOnDisc(true)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.build();
							String fileUrl = CommonResource.generateCoverUrl(mContext, fileItem, false);
							// To avoid use default folder image.
							if (fileUrl != null && !fileUrl.equals("") && !fileUrl.contains("imagepath=image/")) {
								mImageLoader.displayImage(fileUrl, holder.mListImage, displayImageOptions);
							} else {
								mImageLoader.cancelDisplayTask(holder.mListImage);
								holder.mListImage.setImageDrawable(IconUtil.getIconFilterDrawable(fileItem, mContext, mListViewType?1:2));
							}
						} else {
                            mImageLoader.cancelDisplayTask(holder.mListImage);
							holder.mListImage.setImageDrawable(IconUtil.getIconFilterDrawable(fileItem, mContext, mListViewType?1:2));
						}
					}
				}
			}
			if(mPickMode==1){
				holder.cBox.setVisibility(View.VISIBLE);
				holder.buttonLayout.setVisibility(View.GONE);
				// If the position has no entry in mIsSelected, unboxing throws
				// NullPointerException, which the catch below logs, leaving the row without a
				// checked state.
				holder.cBox.setChecked(mIsSelected.get(position).booleanValue());
	        }else{
				holder.cBox.setVisibility(View.GONE);
	        }
		}catch (Exception e) {
			DebugLog.log(e);
		}

		return convertView;
	}

	public void setData(List<QCL_AudioEntry> data){
		// A null list is ignored and the current contents stay.
		if (data != null) {
			if (mList != null) {
                // When the new list is longer, flags for existing positions are kept and only new
                // positions get false. Example: 3 items with position 1 selected, then 5 items
                // gives {0:false, 1:true, 2:false, 3:false, 4:false}. A shorter or equal list
                // resets every flag.
                if(mList.size() < data.size()) {
                    for (int i = mList.size(); i < data.size(); i++)
                        mIsSelected.put(i, false);
                } else {
                    mIsSelected.clear();
                    for (int i = 0; i < data.size(); i++)
                        mIsSelected.put(i, false);
                }
				mList.clear();
			} else {
				mList = new ArrayList<QCL_AudioEntry>();
				mIsSelected.clear();
				for (int i = 0; i < data.size(); i++) {
					mIsSelected.put(i, false);
				}
			}
			mList.addAll(data);
			DebugLog.log("data.size(): "+data.size());
			DebugLog.log("mList.size(): "+mList.size());
		}
	}


	/**
	 * Add data to the existed list
	 * 
	 */
	public void addData(List<QCL_AudioEntry> data){
		if(data != null){
			if(mList != null){
				for(int i=0; i<data.size(); i++){
					// New keys start at the current size because mList is not yet extended.
					// Example: with 10 items, adding 3 creates keys 10, 11 and 12.
					mIsSelected.put(mList.size() + i, false);
				}
			}
			else{
				mList = new ArrayList<QCL_AudioEntry>();
				mIsSelected.clear();
				for(int i=0; i<data.size(); i++){
					mIsSelected.put(i, false);
				}
			}
			mList.addAll(data);
		}
	}
	
	public void setCurrentPath(String cpath){
		this.mCurrentPath = cpath;
	}
	
	public void setQsyncFolderOnclickListener(View.OnClickListener qsyncFolderOnClickListener){
		this.mQsyncFolderOnClickListener = qsyncFolderOnClickListener;
	}
	
	public void setMode(int pickMode){
		mPickMode = pickMode;
	}

	/**
	 * Delegates with parentViewType 1 for list view and 2 for grid view, matching the icon variant
	 * getView uses.
	 */
	public void imageLoaderDisplayImage(QCL_AudioEntry fileItem, ImageView targetImageView,
										boolean fireEvent) {
		imageLoaderDisplayImage(fileItem, targetImageView, fireEvent,
				(mListViewType? 1:2));
	}

	public void imageLoaderDisplayImage(QCL_AudioEntry fileItem, ImageView targetImageView,
										boolean fireEvent, int parentViewType) {
		if (mImageLoader != null && fileItem != null && targetImageView != null) {
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
					.showStubImage(IconUtil.getIconFilterDrawableResId(fileItem, parentViewType))
					.showImageForEmptyUri(IconUtil.getIconFilterDrawableResId(fileItem, parentViewType))
					.showImageOnFail(IconUtil.getIconFilterDrawableResId(fileItem, parentViewType))
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			// fireEvent is passed to the cover URL builder; getView always passes false.
			String fileUrl = CommonResource.generateCoverUrl(mContext, fileItem, fireEvent);
			// To avoid use default folder image.
			if (fileUrl != null && !fileUrl.equals("") && !fileUrl.contains("imagepath=image/")) {
				mImageLoader.displayImage(fileUrl, targetImageView, displayImageOptions);
			} else {
				// Cancelling before setting the icon stops an earlier load for the same view from
				// replacing it once it completes.
				mImageLoader.cancelDisplayTask(targetImageView);
				targetImageView.setImageDrawable(IconUtil.getIconFilterDrawable(fileItem, mContext, parentViewType));
			}
		}
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids, so ids are not stable across setData or addData.
		return position;
	}
	
	public Bitmap getBitmapAt(int position){
		View tmpView = getView(position, null, null);
		// The holder is taken from the tag of a freshly inflated row, and the cover is read as a
		// BitmapDrawable straight after binding.
		MultiSelectViewHolder tmpHolder = (MultiSelectViewHolder) tmpView.getTag();
		return ((BitmapDrawable)tmpHolder.mListImage.getDrawable()).getBitmap();
	}

	/**
	 * Mirrors scroll position and state into the adapter's fields and throttles image loading by
	 * scroll state.
	 */
	class ListViewOnScrollListener implements AbsListView.OnScrollListener{
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;
		/**
		 * Holds 15 only until the first onScroll call replaces it.
		 */
		private int visibleItemCount = 15;
		private int firstVisibleItem = 0;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			// Also copied to the adapter so getFirstVisibleItemPosition can report it without this
			// listener being exposed by type.
			mFirstViewPosition = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			switch(scrollState){
				case SCROLL_STATE_TOUCH_SCROLL:
					// Records where a finger-driven scroll began; other states leave this value
					// unchanged.
					this.prevoiusViewFirstPosition = view.getFirstVisiblePosition();
					break;
				default:
					break;
			}
			// Pause image loading while flinging
			if(scrollState == SCROLL_STATE_FLING){
				mImageLoader.pause();
			}
			else{
				mImageLoader.resume();
			}

		}

		public int getfirstVisibleItemPosition(){
			return this.firstVisibleItem;
		}
	};

	/**
	 * The list view must register this listener for the fling pausing and first-position tracking
	 * to take effect.
	 */
	public AbsListView.OnScrollListener getOnScrollListener() {
		return this.mListViewOnScrollListener;
	}

	public int getFirstVisibleItemPosition(){
		return this.mFirstViewPosition;
	}

	public void updateSessionInfo(QCL_Session sessionInfo){
		this.mSession = sessionInfo;
	}

	public interface OnDetailClickListener {
        /**
         * @param v view contains thumbnail
         * @param isFolder true is folder view, otherwise not
         * @param position of contained in listview
         * @param fileItem The file item
         * @param dr the drawable to put in photo viewer
         * @param server reference to server
         * @param session reference to session
         */
        void onDetailClick(View v, boolean isFolder, int position, QCL_AudioEntry fileItem,
						   Drawable dr, QCL_Server server, QCL_Session session);
    }

	public void setOnClickListener(View.OnClickListener onClickListener){
		mOnClickListener = onClickListener;
	}
	
	public void setItemLongClickable(boolean longClickable){
		mLongClickable = longClickable;
	}
	
	 /**
     * Set details click listener
     * @param l photo click listener
     */
    public void setOnDetailClickListener(OnDetailClickListener l) {
    	mOnDetailClickListener = l;
    }

    public Map<Integer, Boolean> getSelected(){
    	// Returns the live map, so changes made by the caller directly affect the checkboxes drawn
    	// by getView.
    	return mIsSelected;
    }
    public void setSelected(int position, boolean value){
    	mIsSelected.put(position, value);
    }
    public boolean isSelected(int position){
    	// Unboxing throws NullPointerException for a position that has no flag.
    	return mIsSelected.get(position);
    }

	/**
	 * Reports a folder tap with no drawable, using the position stored on the layout's first
	 * child; the view passed to onClick must be a LinearLayout.
	 */
	public View.OnClickListener FolderImageEvent = new View.OnClickListener(){

		@Override
		public void onClick(View v)
		{
			LinearLayout entry = (LinearLayout)v;
			int position = (Integer)entry.getChildAt(0).getTag();//Get position from listView hold
	        if (mOnDetailClickListener != null) {
	        	QCL_AudioEntry listItem = mList.get(position);
	        	mOnDetailClickListener.onDetailClick(v, true, position, listItem, null, mSelServer, mSession);
	        }
		}
	};

	public View.OnClickListener ImageEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			LinearLayout entry = (LinearLayout)v;
			// Expects the first child's tag to be the Integer position that getView stores on the
			// item image.
			int position = (Integer)entry.getChildAt(0).getTag();//Get position from listView hold
			ViewParent tmp = v.getParent();
			ImageView imageView = null;
			// Walks up the parent chain until an ancestor contains the list image, so the cover
			// belonging to this row is found whatever the nesting depth.
			while(tmp != null){
				imageView = (ImageView)((ViewGroup)tmp).findViewById(R.id.listImage);
				if(imageView != null)
					break;
				tmp = tmp.getParent();
			}
			if (imageView != null) {
                // The detail listener fires only when a cover drawable is present, and it receives
                // that drawable for the viewer.
                if(imageView.getDrawable() != null)
				    if (mOnDetailClickListener != null) {
					    QCL_AudioEntry listItem = mList.get(position);
					    mOnDetailClickListener.onDetailClick(v, false, position, listItem, imageView.getDrawable(), mSelServer, mSession);
				    }
			}
		}
	};


	/**
	 * Joins non-empty album, artist, genre and year, each followed by "/", then the file name; a
	 * year of "0" is skipped. Example: album "A", artist "B", genre "", year "0", file "c.mp3"
	 * gives "A/B/c.mp3". With an empty file name the result keeps a trailing slash, as in "A/B/".
	 */
	private String getSlaveInfo(QCL_AudioEntry fileItem){
        String slaveInfo = "";

        if(!fileItem.getAlbum().equals(""))
            slaveInfo = fileItem.getAlbum() + "/";
        if(!fileItem.getArtist().equals(""))
            slaveInfo += fileItem.getArtist() + "/";
        if(!fileItem.getGenre().equals(""))
            slaveInfo += fileItem.getGenre() + "/";
        if(!(fileItem.getYear().equals("")) && !(fileItem.getYear().equals("0")))
            slaveInfo += fileItem.getYear() + "/";
        if(!fileItem.getFileName().equals("")) {
            slaveInfo += fileItem.getFileName();
        }


        return slaveInfo;
	}

	/**
	 * Exposes the same loader instance that the adapter pauses and resumes, so loads started by
	 * callers follow the fling throttling too.
	 */
	public ImageLoader getImageLoader(){
		return mImageLoader;
	}
}
