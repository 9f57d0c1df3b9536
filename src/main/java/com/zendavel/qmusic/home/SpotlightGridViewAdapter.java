/*
 * Backs a grid of audio entries. It copies the given list and keeps a per-index map of checkbox
 * states, then builds or recycles each cell through a ListViewHolder in getView. Each cell shows
 * the entry's title, a detail button and a cover loaded through Glide, and falls back to an icon
 * from IconUtil when there is no usable cover URL. Tapping the detail button runs ImageEvent,
 * which walks up the view tree to find that cell's cover image and hands it to the registered
 * OnFileInfoClickListener with the entry, server and session. When pickMode is 1, cells show a
 * checkbox bound to the selection map instead of the detail button.
 */
package com.zendavel.qmusic.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qmusic.GlideApp;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.common.StringUtil;
import com.zendavel.qmusic.commonbase.IconUtil;
import com.zendavel.qmusic.commonbase.ListViewHolder;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotlightGridViewAdapter extends BaseAdapter {
    private List<QCL_AudioEntry> mList = null;
    private LayoutInflater mInflater;
    private Context mContext;
    private int mPickMode;
    private View.OnClickListener mOnClickListener = null;
    private boolean mLongClickable = false;
    private OnFileInfoClickListener mOnFileInfoClickListener = null;
    private Drawable mDrawableImageItem = null;
    private QCL_Server mSelServer = null;
    private QCL_Session mSession = null;

    /**
     * Maps each list index to its checked state in pick mode. The constructor and setData fill it
     * so that every index below the list size has an entry, starting at false.
     */
    private Map<Integer, Boolean> mIsSelected = new HashMap<>();

    /**
     * Receives detail-button taps. ImageEvent always passes false for isOnClickEvent, and
     * iconDrawable is whatever drawable the cell's cover view holds at that moment.
     */
    public interface OnFileInfoClickListener {
        void onFileInfoClick(View view, boolean isOnClickEvent, int postion, QCL_AudioEntry audioEntry,Drawable iconDrawable, QCL_Server server, QCL_Session session);
    }

    /**
     * Of the arguments, only context, server, session, list and pickMode are kept. dataList must
     * not be null because it is both copied and iterated. The copy means later changes to the
     * caller's list don't reach the grid until setData is called.
     */
    public SpotlightGridViewAdapter(Context context, QCL_Server selServer, QCL_Session session, List<QCL_AudioEntry> dataList,int menuItemId,String[] menuItemTabName,int[] menuItemResId,int pickMode) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mList = new ArrayList<>(dataList);
        mPickMode = pickMode;
        mSelServer = selServer;
        mSession = session;
        mIsSelected.clear();
        for(int i = 0; i < dataList.size() ; i++){
            mIsSelected.put(i,false);
        }
        if(mContext != null) {
            // Loaded once and shared by every cell as the detail-button image. It stays null when
            // no context is given.
            mDrawableImageItem = mContext.getResources().getDrawable(R.drawable.icon_view_detail_effect);
        }
    }

    /**
     * Refills the same list object rather than replacing it, and a null dataList changes nothing.
     * If the new list is longer, only the new indices get false flags, so checks at lower indices
     * survive: going from 3 to 5 entries adds flags for indices 3 and 4 and keeps 0 to 2. If the
     * new list is the same length or shorter, every flag is reset to false.
     */
    public void setData(List<QCL_AudioEntry> dataList) {
        if(dataList != null) {
            if(mList != null){
                if(mList.size() < dataList.size()){
                    for(int i=mList.size(); i < dataList.size() ; i++){
                        mIsSelected.put(i,false);
                    }
                }else{
                    mIsSelected.clear();
                    for(int i=0; i < dataList.size() ; i++){
                        mIsSelected.put(i,false);
                    }
                }
                mList.clear();
            }else {
                mList = new ArrayList<>();
                mIsSelected.clear();
                for(int i = 0; i < dataList.size() ; i++){
                    mIsSelected.put(i,false);
                }
            }
            mList.addAll(dataList);

            DebugLog.log("data.size(): "+dataList.size());
            DebugLog.log("mList.size(): "+mList.size());
        }

    }


    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so an ID names whatever entry currently sits at that index, not
        // a fixed entry.
        return position;
    }


    public void setOnFileInfoClickListener(OnFileInfoClickListener itemClickListener) {
        mOnFileInfoClickListener = itemClickListener;
    }

    /**
     * Attached to each cell's buttonLayout. The clicked view must be a LinearLayout whose first
     * child carries the row position as an Integer tag, and that position indexes mList when the
     * listener is called.
     */
    public View.OnClickListener ImageEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ImageView listImage = null;
            int position = 0;
            LinearLayout buttonLayout = (LinearLayout) v;
            View button = buttonLayout.getChildAt(0);

            position = (Integer) button.getTag();

            // Climbs parent by parent until an ancestor contains R.id.listImage, which finds the
            // tapped cell's cover from the button alone.
            ViewGroup viewgroup = (ViewGroup) v.getParent();
            while (viewgroup != null) {
                listImage = (ImageView) viewgroup.findViewById(R.id.listImage);
                if (listImage != null)
                    break;
                viewgroup = (ViewGroup) viewgroup.getParent();
            }
            if (listImage != null) {
                // The listener fires only when the cover view already holds a drawable (cover or
                // fallback icon) and a listener is registered; otherwise the tap does nothing.
                if(listImage.getDrawable() != null && mOnFileInfoClickListener != null)
                    mOnFileInfoClickListener.onFileInfoClick(v, false, position, mList.get(position), listImage.getDrawable(), mSelServer, mSession);
            }

        }

    };


    /**
     * Any exception while binding is logged, and convertView is still returned in whatever state
     * binding reached.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ListViewHolder holder;
            if (convertView == null) {
                // A new cell caches its child views in a ListViewHolder stored as the view's tag,
                // so a recycled cell skips the findViewById lookups.
                convertView = mInflater.inflate(R.layout.element_spotlight_gridview_item, null);
                holder = new ListViewHolder();

                holder.cBox = (CheckBox) convertView.findViewById(R.id.multiSelect_cb);

                holder.mItemTitle = (TextView) convertView.findViewById(R.id.ItemTitle);
                holder.mItemText = (TextView) convertView.findViewById(R.id.ItemText);
                holder.mItemSize = (TextView) convertView.findViewById(R.id.ItemSize);
                holder.mItemDuration = (TextView) convertView.findViewById(R.id.ItemDuration);

                holder.mItemImage = (ImageView) convertView.findViewById(R.id.ItemImage);

                holder.mListImage = (ImageView) convertView.findViewById(R.id.listImage);

                holder.playIconView = convertView.findViewById(R.id.playIcon);

                holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.ButtonLayout);

                holder.linearLayoutSlaveInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_SlaveInfo);

                convertView.setTag(holder);
                holder.buttonLayout.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            if(mOnClickListener != null){
                convertView.setOnClickListener(mOnClickListener);
                convertView.setLongClickable(mLongClickable);
            }

            // Hidden first because a recycled cell may still show the icon from an earlier video
            // entry. It is shown again below only when the type is "video".
            if(holder.playIconView!=null){
                holder.playIconView.setVisibility(View.GONE);
            }

            // Binding runs only when position is inside the current list, so an index past the end
            // after a shrink leaves the cell's old content in place.
            if (mList != null && mList.size() > position) {
                holder.mItemImage.setTag(position);
                QCL_AudioEntry fileInfo = mList.get(position);

                if (fileInfo != null) {

                    holder.position = position;

                    // The click handler is removed before rebinding and attached again once the
                    // entry is known to be non-null. A cell whose entry is null therefore has no
                    // detail action.
                    holder.buttonLayout.setOnClickListener(null);

                    if(holder.playIconView!=null){
                        if(fileInfo.getType().equals("video")){
                            holder.playIconView.setVisibility(View.VISIBLE);
                        }
                    }

                    // An empty title falls back to the file name, and the result passes through
                    // StringUtil.cvtEmptyString before display.
                    String itemTitle = (fileInfo.getTitle().equals("")) ? fileInfo.getName() : fileInfo.getTitle();
                    itemTitle = StringUtil.cvtEmptyString(mContext, itemTitle);
                    holder.mItemTitle.setText(itemTitle);
                    holder.mItemImage.setImageDrawable(mDrawableImageItem);
                    holder.buttonLayout.setOnClickListener(ImageEvent);

                    // Cancels any Glide load still bound to this recycled image view, so a cover
                    // requested for an earlier entry cannot land on this one.
                    GlideApp.with(mContext).clear(holder.mListImage);

                    String coverUrl = CommonResource.generateCoverUrl(mContext,fileInfo,false);
                    // A cover is loaded only for a non-empty URL that does not contain
                    // "imagepath=image/". Any other URL clears the view again and shows the icon
                    // IconUtil returns for argument 2.
                    if(coverUrl != null && !coverUrl.equals("") && !coverUrl.contains("imagepath=image/")) {
                        CommonResource.displayImage(mContext,fileInfo, coverUrl,holder.mListImage);
                    }else{
                        GlideApp.with(mContext).clear(holder.mListImage);
                        holder.mListImage.setImageDrawable(IconUtil.getIconFilterDrawable(fileInfo,mContext, 2));
                    }
                }
            }

            //Pick mode
            if(mPickMode == 1){
                // In pick mode the checkbox replaces the detail button and shows the flag stored
                // for this position.
                holder.cBox.setVisibility(View.VISIBLE);
                holder.buttonLayout.setVisibility(View.GONE);
                holder.cBox.setChecked(mIsSelected.get(position));
            }
            else{
                holder.cBox.setVisibility(View.GONE);
            }
        }catch (Exception e){
            DebugLog.log(e);
        }
        return convertView;
    }
}
