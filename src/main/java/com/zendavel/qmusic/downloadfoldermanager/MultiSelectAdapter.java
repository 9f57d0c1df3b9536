/*
 * Backs a file-browser list or grid of QCL_FileItem entries, and keeps a map from list index to a
 * selection flag for checkbox picking. Callers supply items through the constructor, setData or
 * addData, and each of these seeds a false flag for every new index. Callers also set the current
 * path and the pick mode, which getView reads to choose icons and titles and to show either the
 * checkbox or the detail button. getView builds each row from the item's type and attaches
 * FolderImageEvent or ImageEvent to the detail button. Those handlers pass the tapped item, with
 * the server and session, to the OnDetailClickListener. A scroll listener records the scroll state
 * and the first visible position for callers.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.qnapcomm.common.library.datastruct.QCL_FileItem;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.common.library.util.QCL_FileSizeConvert;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSelectAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance shares whichever album cache map was loaded last.
     */
    private static HashMap<String, String> mCacheHashMap = null;
    private LayoutInflater mInflater;
    private Drawable mDrawableListShareFolderItem = null;
    private Drawable mDrawableListFolderItem = null;
    private Drawable mDrawableImageFolderItem = null;
    /**
     * Selection flags keyed by list index; getView unboxes the entry for each row in pick mode 1,
     * so every shown index needs one.
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<Integer, Boolean>();
    private List<QCL_FileItem> mList = null;
    private Context mContext;
    private AbsListView.OnScrollListener mListViewOnScrollListener = new ListViewOnScrollListener();
    /**
     * Written only by ListViewOnScrollListener, and only once that listener is attached to a list
     * view.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * A value of 1 shows checkboxes; any other value shows the detail button instead.
     */
    private int mPickMode;
    private int mFirstViewPosition = 0;
    /**
     * "/" or "" means the root level; getView also hides the detail button when the path has one
     * character or fewer.
     */
    private String mCurrentPath = "";
    private QCL_Server mSelServer = null;
    private QCL_Session mSession = null;
    private View.OnClickListener mQsyncFolderOnClickListener = null;
    private View.OnClickListener mOnClickListener = null;
    private ImageLoader mImageLoader;
    private boolean mLongClickable = false;
    private boolean mListViewType = true;
    private OnDetailClickListener mOnDetailClickListener = null;
    
    /**
     * Called from FolderImageEvent with folder true and a null drawable, or from ImageEvent with
     * folder false and the row's list-image drawable.
     */
    public interface OnDetailClickListener {
        public void onDetailClick(View v, boolean folder, int position, QCL_FileItem fileItem, Drawable drawableImage, QCL_Server server, QCL_Session session);
    }

    /**
     * Has an effect only after getOnScrollListener's result is set on the list view; until then
     * mScrollState stays idle and mFirstViewPosition stays 0.
     */
    class ListViewOnScrollListener implements AbsListView.OnScrollListener {
        private int prevoiusViewFirstPosition = 0;
        private int lastViewFirstPosition = 0;
        private int visibleItemCount = 15;
        private int firstVisibleItem = 0;

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            // Also copies the first visible index into the adapter so getFirstVisibleItemPosition
            // can return it.
            mFirstViewPosition = firstVisibleItem;
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // When scrolling stops, asks the VM to run a garbage collection.
                    System.gc();
                    if ((lastViewFirstPosition - prevoiusViewFirstPosition) > 0) {
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // Records the first visible position at the moment a touch-driven scroll
                    // begins.
                    prevoiusViewFirstPosition = view.getFirstVisiblePosition();
                    break;

                default:
                    break;

            }

        }

        public int getfirstVisibleItemPosition() {
            return this.firstVisibleItem;
        }

    }

    /**
     * Copies the given list, so later adds or removes on the caller's list do not reach the
     * adapter, and seeds one false flag per item. The drawables and the image loader are loaded
     * only when context is non-null.
     */
    public MultiSelectAdapter(Context context, QCL_Server selServer, QCL_Session session, List<QCL_FileItem> list, int style, String from[], int to[], int pickMode) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = new ArrayList<QCL_FileItem>(list);
        mPickMode = pickMode;
        mSelServer = selServer;
        mSession = session;
        mIsSelected.clear();
        mCacheHashMap = CommonResource.getAlbumCacheHashMap(context);
        for (int i = 0; i < list.size(); i++) {
            mIsSelected.put(i, false);
        }
        if (null != mContext) {
            mDrawableListShareFolderItem = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_folder);
            mDrawableListFolderItem = mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_folder);
            mDrawableImageFolderItem = mContext.getResources().getDrawable(R.drawable.icon_view_detail_effect);

            mImageLoader = CommonResource.getImageLoaderInstance(mContext);
        }
    }

    /**
     * Re-reads the album cache map from CommonResource; because the field is static, the new map
     * applies to every instance.
     */
    public void updataCacheHashMap() {
        mCacheHashMap = CommonResource.getAlbumCacheHashMap(mContext);
    }

    public void setListViewType(boolean listViewType) {
        mListViewType = listViewType;
    }

    /**
     * Inflates a new row on every call and ignores convertView. It stores a new holder as the tag
     * of both the row and its button layout. Any exception is logged, and the partly filled row is
     * still returned.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
        	if(mListViewType){
        		convertView = mInflater.inflate(R.layout.element_file_list_listview_item, null);
        	}else{
        		convertView = mInflater.inflate(R.layout.element_file_list_gridview_item, null);
        	}
            MultiSelectViewHolder holder = new MultiSelectViewHolder();

            holder.cBox = (CheckBox) convertView.findViewById(R.id.multiSelect_cb);
            holder.mItemTitle = (TextView) convertView.findViewById(R.id.ItemTitle);
            holder.mItemText = (TextView) convertView.findViewById(R.id.ItemText);
            holder.mItemSize = (TextView) convertView.findViewById(R.id.ItemSize);
            holder.mItemImage = (ImageView) convertView.findViewById(R.id.ItemImage);
            holder.mListImage = (ImageView) convertView.findViewById(R.id.listImage);
            holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.ButtonLayout);
            holder.linearLayoutMainInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_MainInfo);
            holder.linearLayoutSlaveInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_SlaveInfo);
            convertView.setTag(holder);
            holder.buttonLayout.setTag(holder);

            // The row click listener and the long-click flag apply only if setOnClickListener was
            // called before this row was built.
            if (null != mOnClickListener) {
                convertView.setOnClickListener(mOnClickListener);
                convertView.setLongClickable(mLongClickable);
            }
            

            holder.mItemTitle.setSelected(true);
            DebugLog.log("position: " + position);

            // The play overlay is looked up directly and hidden first; it is shown only for items
            // of type "video", and a layout without it is allowed.
            View playIconView = convertView.findViewById(R.id.playIcon);
            if(null != playIconView){
                playIconView.setVisibility(View.GONE);
            }
            if ((null != mList) && (position < mList.size())) {
                // The click handlers read this Integer back from the first child of the button
                // layout to learn which item was tapped.
                holder.mItemImage.setTag(Integer.valueOf(position));

                QCL_FileItem itemFileInfo = mList.get(position);

                if (itemFileInfo != null) {

                    holder.position = position;
                    holder.buttonLayout.setOnClickListener(null);

                    if(null != playIconView){
                        if (itemFileInfo.getType().equals("video")) {
                            playIconView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Type strings are matched case-sensitively: "Folder", then "QSyncFolder", and
                    // any other type is drawn as a file.
                    if (itemFileInfo.getType().equals("Folder")) {
                        // Cancels any pending cover load for this image view, so a finishing
                        // download cannot replace the folder icon.
                        mImageLoader.cancelDisplayTask(holder.mListImage);
                        if (mCurrentPath.equals("/") || mCurrentPath.equals("")) {
                            // Root level: share folders, with the Qsync folder marked on QGenie
                            if (!mSelServer.isQGenie() || null == itemFileInfo.getName() || !itemFileInfo.getName().toLowerCase().equals("qsync")) {
                                holder.mListImage.setImageDrawable(mDrawableListShareFolderItem);
                            } else {
                                holder.mListImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_qsyncfolder));
                            }
                            // At root, the detail button gets the row click listener instead of
                            // FolderImageEvent; outside pick mode the button is also hidden there,
                            // because the path has at most one character.
                            holder.mItemImage.setImageDrawable(mDrawableImageFolderItem);
                            holder.buttonLayout.setOnTouchListener(null);
                            if (null != mOnClickListener) {
                                holder.buttonLayout.setOnClickListener(mOnClickListener);
                            }

                        } else {
                            holder.mListImage.setImageDrawable(mDrawableListFolderItem);
                            holder.mItemImage.setImageResource(R.drawable.icon_view_detail_effect);
                            holder.buttonLayout.setOnClickListener(FolderImageEvent);
                        }

                        
                        // On a QGenie server, a folder whose name is "qsync" in any letter case,
                        // such as "QSYNC", is titled "Qsync".
                        if (null != mSelServer && mSelServer.isQGenie() && null != itemFileInfo.getName() && itemFileInfo.getName().toLowerCase().equals("qsync")) {
                            holder.mItemTitle.setText("Qsync");
                        } else {
                            holder.mItemTitle.setText(itemFileInfo.getName());
                        }
                        holder.mItemText.setText("");
                        holder.mItemSize.setText("");

                        
                        // Folders have no time or size, so the secondary line is hidden and the
                        // title is centred vertically.
                        holder.linearLayoutMainInfo.setVerticalGravity(Gravity.CENTER_VERTICAL);
                        holder.linearLayoutSlaveInfo.setVisibility(View.GONE);
                    } else if (itemFileInfo.getType().equals("QSyncFolder")) {
                        // QSyncFolder rows set only the title and icons; the detail button keeps
                        // the null click listener set above.
                        holder.mItemTitle.setText("Qsync");
                        holder.mListImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_qsyncfolder));
                        holder.mItemImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_view_detail_effect));

                    } else {
                        holder.mItemTitle.setText(itemFileInfo.getName());
                        holder.mItemImage.setImageResource(R.drawable.icon_view_detail_effect);
                        holder.mItemText.setText(itemFileInfo.getTime() + "\n");
                        try {
                            // The size string is parsed as a byte count. If it is not a number,
                            // such as "abc", or the conversion throws, the row shows "0KB".
                            holder.mItemSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(Long.parseLong(itemFileInfo.getSize())));
                        } catch (Exception e) {
                            DebugLog.log(e);
                            holder.mItemSize.setText("0KB");
                        }

                        
                        holder.buttonLayout.setOnClickListener(ImageEvent);

                        // In grid mode the secondary info keeps the visibility set in its layout.
                        if(mListViewType){
                        	holder.linearLayoutSlaveInfo.setVisibility(View.VISIBLE);
                        }

                        if (itemFileInfo.getType().equals("image") || itemFileInfo.getType().equals("audio") || itemFileInfo.getType().equals("video")) {
                            // Media rows load a cover from the URL built by CommonResource. The
                            // type icon from MultiIconUtil is shown while loading, for an empty
                            // URL and when loading fails. Covers are cached in memory only and
                            // decoded as RGB_565, which uses two bytes per pixel instead of four.
                            DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(MultiIconUtil.iconfilter(itemFileInfo))
                                    .showImageForEmptyUri(MultiIconUtil.iconfilter(itemFileInfo))
                                    .showImageOnFail(MultiIconUtil.iconfilter(itemFileInfo))
                                    .cacheInMemory(true).cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565).build();
                            String serverAccessUrl = CommonResource.generateCoverUrl(mContext, itemFileInfo);
                            mImageLoader.displayImage(serverAccessUrl, holder.mListImage, options);
                        } else {
                            // Stops any pending load for this view, so a finishing download cannot
                            // overwrite the static type icon set next.
                            mImageLoader.cancelDisplayTask(holder.mListImage);
                            holder.mListImage.setImageDrawable(mContext.getResources().getDrawable(MultiIconUtil.iconfilter(itemFileInfo)));
                        }

                    }
                }
            }

            if (mPickMode == 1) {
                holder.cBox.setVisibility(View.VISIBLE);
                holder.buttonLayout.setVisibility(View.GONE);

                // Unboxes the stored flag, so position must have an entry in mIsSelected.
                holder.cBox.setChecked(mIsSelected.get(position));
            } else {

                holder.cBox.setVisibility(View.GONE);
                // For example, the path "/Music" shows the button, while "/" or null hides it.
                holder.buttonLayout.setVisibility((null != mCurrentPath) && (mCurrentPath.length() > 1) ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        return convertView;

    }

    /**
     * Replaces the items with addItemList and keeps the selection map sized to it. If the new list
     * is longer, existing flags stay and only the new indexes are added: going from 3 to 5 items
     * adds false at 3 and 4 and leaves 0 to 2 as they were. If the new list is the same length or
     * shorter, the map is rebuilt all false: going from 5 to 2 leaves keys 0 and 1. A null list
     * changes nothing. This method does not call notifyDataSetChanged.
     */
    public void setData(List<QCL_FileItem> addItemList) {

        if (addItemList != null) {
            if (mList != null) {
                if (mList.size() < addItemList.size()) {
                    for (int i = mList.size(); i < addItemList.size(); i++) {
                        mIsSelected.put(i, false);
                    }
                } else {
                    mIsSelected.clear();
                    for (int i = 0; i < addItemList.size(); i++) {
                        mIsSelected.put(i, false);
                    }
                }
                mList.clear();
            } else {
                mList = new ArrayList<QCL_FileItem>();
                mIsSelected.clear();
                for (int i = 0; i < addItemList.size(); i++) {
                    mIsSelected.put(i, false);
                }
            }

            mList.addAll(addItemList);
        }
        DebugLog.log("data.size(): " + (addItemList != null ? addItemList.size() : 0));
        DebugLog.log("mList.size(): " + (mList != null ? mList.size() : 0));
    }

    /**
     * Appends items and adds false flags at the indexes they will take, computed from the size
     * before appending: with 4 items and 2 added, the new keys are 4 and 5. Existing flags are
     * left unchanged.
     */
    public void addData(List<QCL_FileItem> addItemList) {

        if (addItemList != null) {
            if (mList != null) {
                for (int i = 0; i < addItemList.size(); i++) {
                    mIsSelected.put(mList.size() + i, false);
                }
            } else {
                mList = new ArrayList<QCL_FileItem>();
                mIsSelected.clear();
                for (int i = 0; i < addItemList.size(); i++) {
                    mIsSelected.put(i, false);
                }
            }
            mList.addAll(addItemList);
        }
    }

    public void setCurrentPath(String path) {
        mCurrentPath = path;
    }

    public void setQsyncFolderOnclickListener(View.OnClickListener qsyncFolderOnclickListener) {
        mQsyncFolderOnClickListener = qsyncFolderOnclickListener;
    }

    /**
     * Takes effect for rows that getView builds after this call.
     */
    public void setMode(int pickMode) {
        mPickMode = pickMode;
    }

    @Override
    public int getCount() {
        // mList is set in the constructor and is never reset to null by this class.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever setData or addData changes the list.
        return position;
    }

    /**
     * Builds a throwaway row for this position with no parent and returns the bitmap of that row's
     * list image as it is at this moment. The drawable must be a BitmapDrawable.
     */
    public Bitmap getBitmapAt(int position) {
        View v = getView(position, null, null);
        MultiSelectViewHolder viewHolder = (MultiSelectViewHolder) v.getTag();
        return ((BitmapDrawable) viewHolder.mListImage.getDrawable()).getBitmap();
    }

    public AbsListView.OnScrollListener getOnScrollListener() {
        return mListViewOnScrollListener;
    }

    /**
     * Returns the last first-visible index reported by the scroll listener, or 0 if none has been
     * reported.
     */
    public int getFirstVisibleItemPosition() {
        return mFirstViewPosition;
    }

    public void updateSessionInfo(QCL_Session sessionInfo) {
        this.mSession = sessionInfo;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setItemLongClickable(boolean longClickable) {
        mLongClickable = longClickable;
    }

    public void setOnFileInfoClickListener(OnDetailClickListener onDetailClickListener) {
        mOnDetailClickListener = onDetailClickListener;
    }

    /**
     * Returns the live map, not a copy, so changes the caller makes alter the adapter's selection.
     */
    public Map<Integer, Boolean> getSelected() {
        return mIsSelected;
    }

    public void setSelected(int pos, boolean selected) {
        mIsSelected.put(pos, selected);
    }

    /**
     * Unboxes the stored value, so pos must have an entry.
     */
    public boolean isSelected(int pos) {
        return mIsSelected.get(pos).booleanValue();
    }

    /**
     * Handles detail taps on folders. v is the button layout, whose first child carries the
     * Integer position tag set in getView.
     */
    public View.OnClickListener FolderImageEvent = new View.OnClickListener() {
        public void onClick(View v) {
            int position = ((Integer) ((LinearLayout)v).getChildAt(0).getTag()).intValue();
            if (null != mOnDetailClickListener) {
                mOnDetailClickListener.onDetailClick(v, true, position, mList.get(position), null, mSelServer, mSession);
            }
        }
    };
    public View.OnClickListener ImageEvent = new View.OnClickListener() {
        public void onClick(View v) {
            int position = ((Integer) ((LinearLayout)v).getChildAt(0).getTag()).intValue();
            // Walk up the view hierarchy to find the item's list image
            ViewGroup parent = (ViewGroup) v.getParent();
            ImageView iv = null;
            // Checks each ancestor in turn and stops at the first one that contains a listImage
            // view.
            while (null != parent) {
                iv = (ImageView) parent.findViewById(R.id.listImage);
                if (null != iv) {
                    break;
                }
                parent = (ViewGroup) parent.getParent();
            }
            // No callback fires if no list image is found or if that image has no drawable yet.
            if ((iv != null) && (null != iv.getDrawable())) {
                if (null != mOnDetailClickListener) {
                    mOnDetailClickListener.onDetailClick(v, false, position, mList.get(position), iv.getDrawable(), mSelServer, mSession);
                }
            }

        }
    };

} //end MultiSelectAdapter
