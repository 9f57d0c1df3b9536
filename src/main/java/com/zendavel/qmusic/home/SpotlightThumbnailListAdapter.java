/*
 * Backs a list of ThumbnailListItem views for audio entries, with one selected position drawn
 * enlarged and one now-playing position marked with an icon. getView loads each cover as a bitmap
 * through Glide into a RequestFutureTarget kept in the view's tag, so a recycled view can cancel
 * its previous request before starting a new one. While a cover loads, the row shows the entry's
 * icon. For the selected position, the adapter also paints a blurred copy of the icon, then of the
 * cover, into an optional shared background ImageView. Callers change the data through setListData
 * or setArrayListData and move the two marks with their setters.
 */
package com.zendavel.qmusic.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestFutureTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zendavel.qmusic.R;
import com.zendavel.qmusic.common.CommonResource;
import com.zendavel.qmusic.commonbase.IconUtil;
import com.zendavel.qmusic.uicomponent.ThumbnailListItem;
import com.qnapcomm.common.library.datastruct.QCL_AudioEntry;
import com.qnapcomm.common.library.util.QCL_ScreenUtil;
import com.qnapcomm.debugtools.DebugLog;
import com.qnapcomm.glidelib.ssl.ServerUrlWrapper;

import java.util.ArrayList;

public class SpotlightThumbnailListAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<QCL_AudioEntry> mListData= new ArrayList<QCL_AudioEntry>();
    private ImageView mMainLayoutBgImageView;
    /**
     * Index of the enlarged item. getView reads the entry at this index on every call, so it must
     * stay a valid index whenever rows are drawn.
     */
    private int mItemSelectedPosition = 0;
    /**
     * Starts at -1, which matches no position because positions start at 0, so no row shows the
     * now-playing icon.
     */
    private int mNowPlayingPosition = -1;
    /**
     * While true, getView returns null instead of a view. setArrayListData raises it only for the
     * duration of its clear and refill.
     */
    private boolean mDataChange = false;

    /**
     * A null itemPhotoList leaves the list empty.
     */
    public SpotlightThumbnailListAdapter(Context mContext, ArrayList<QCL_AudioEntry> itemPhotoList,ImageView mainLayoutBgImageView) {
        this.mContext = mContext;
        this.enqueue(itemPhotoList);
        mInflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMainLayoutBgImageView = mainLayoutBgImageView;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(!mDataChange) {
            QCL_AudioEntry entry = mListData.get(position);
            QCL_AudioEntry selectEntry = mListData.get(mItemSelectedPosition);
            final ThumbnailListItem finalItemView;
            if (convertView == null) {
                finalItemView = (ThumbnailListItem) mInflater.inflate(R.layout.widget_listitem_slidethumbnail, null, false);
            } else {
                finalItemView = (ThumbnailListItem) convertView;
            }

            finalItemView.setThumbnailData(entry);
            // Cancels both the image view's own Glide request and the custom target an earlier
            // bind stored in the tag, then drops the tag.
            Glide.with(mContext).clear(finalItemView.getThumbnailImageView());
            if (finalItemView.getTag() instanceof Target) {
                Glide.with(mContext).clear((Target<?>) finalItemView.getTag());
                finalItemView.setTag(null);
            }
            String coverUrl = CommonResource.generateCoverUrl(mContext, entry, true);
            if (coverUrl != null && !coverUrl.equals("") && !coverUrl.contains("imagepath=image/")) {
                try {
                    // The decoded bitmap is cached on disk as a resource and may also be served
                    // from Glide's memory cache.
                    RequestBuilder<Bitmap> thumbnail = Glide.with(mContext)
                            .asBitmap()
                            .load(new ServerUrlWrapper(coverUrl, coverUrl, "", null))
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .skipMemoryCache(false);

                    // The returned target is stored as the view's tag so the next bind of this
                    // view can clear it. SIZE_ORIGINAL requests the bitmap at its source
                    // dimensions.
                    finalItemView.setTag(thumbnail.into(new RequestFutureTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public synchronized void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            finalItemView.showLoading(false);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholderDrawable) {
                            super.onLoadStarted(placeholderDrawable);
                            finalItemView.showLoading(true);
                            // The placeholder bitmap comes from this row's entry icon.
                            Bitmap bitmap = QCL_ScreenUtil.getBitmapWithSVGDrawable(mContext, IconUtil.getIconFilterDrawableResId(entry, 4));
                            finalItemView.getThumbnailImageView().setImageBitmap(bitmap);
                            // Only the selected row writes to the shared background, so a blurred
                            // icon stands in there until the cover arrives.
                            if (mMainLayoutBgImageView != null && position == mItemSelectedPosition) {
                                CommonResource.setBlurBackgroundWithSvg(mContext, bitmap, mMainLayoutBgImageView);
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            super.onLoadCleared(placeholder);
                            finalItemView.showLoading(false);
                        }

                        @Override
                        public synchronized void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            super.onResourceReady(resource, transition);
                            finalItemView.showLoading(false);
                            finalItemView.getThumbnailImageView().setImageBitmap(resource);
                            // The loaded cover replaces the placeholder icon in the row and, for
                            // the selected row, in the blurred background.
                            if (mMainLayoutBgImageView != null && position == mItemSelectedPosition) {
                                CommonResource.setBlurBackground(resource, mMainLayoutBgImageView);
                            }
                        }
                    }));
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            } else {
                // Without a usable cover URL the row shows its icon directly. The background is
                // then built from selectEntry, which here is this row's own entry because position
                // equals mItemSelectedPosition.
                finalItemView.getThumbnailImageView().setImageDrawable(IconUtil.getIconFilterDrawable(entry, mContext, 4));
                if (mMainLayoutBgImageView != null && position == mItemSelectedPosition) {
                    Bitmap bitmap = QCL_ScreenUtil.getBitmapWithSVGDrawable(mContext, IconUtil.getIconFilterDrawableResId(selectEntry, 4));
                    CommonResource.setBlurBackgroundWithSvg(mContext, bitmap, mMainLayoutBgImageView);
                    finalItemView.showLoading(false);
                }
            }

            // Every bind sets the scale explicitly, so a recycled view that was previously
            // selected returns to its original size.
            if (position == mItemSelectedPosition) {
                finalItemView.scaleImageViewThumbnail();
            } else {
                finalItemView.scaleImageViewThumbnailToOriginalSize();
            }

            finalItemView.showNowPlayingIcon((position == mNowPlayingPosition)?true:false);
            return finalItemView;
        }else{
            return null;
        }
    }


    /**
     * Appends to the current data; a null list clears it instead.
     */
    private void enqueue(ArrayList<QCL_AudioEntry> itemPhotoList) {
        if (itemPhotoList != null) {
            mListData.addAll(itemPhotoList);
        }else{
            mListData.clear();
        }
    }

    /**
     * Replaces one entry and redraws. position must be below the current size, since ArrayList.set
     * throws otherwise.
     */
    public void setListData(int position, QCL_AudioEntry entry){
        mListData.set(position, entry);
        this.notifyDataSetChanged();
    }

    /**
     * list must not be null. The whole content is replaced and the list is redrawn.
     */
    public void setArrayListData(ArrayList<QCL_AudioEntry> list){
        mDataChange = true;
        mListData.clear();
        mListData.addAll(list);
        mDataChange = false;
        this.notifyDataSetChanged();
    }

    public void setMainLayoutBgImageView(ImageView imageView){
        mMainLayoutBgImageView = imageView;
    }

    /**
     * Does not redraw by itself, so the caller must call notifyDataSetChanged for the scaling and
     * background to follow.
     */
    public void setItemSelectedPosition(int position){
        mItemSelectedPosition = position;
    }

    public int getItemSelectedPostion(){
        return mItemSelectedPosition;
    }

    /**
     * Like the selection setter, this only stores the index, and the icon moves on the next
     * redraw.
     */
    public void setNowPlayingPosition(int position){
        mNowPlayingPosition = position;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
