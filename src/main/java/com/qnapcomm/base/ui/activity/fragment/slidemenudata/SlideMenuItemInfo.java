package com.qnapcomm.base.ui.activity.fragment.slidemenudata;

import android.view.View;

import com.qnapcomm.base.ui.activity.fragment.QBU_SlideMenuBaseViewHolder;

/**
 * A row of the slide menu: the layout it is inflated from, the holder class that binds it (built
 * through its (View) constructor), the object it shows (a {@link SlideMenuItem} for a menu entry)
 * and the click listener its holder gets as its callback.
 */
public class SlideMenuItemInfo {
    private final int mLayoutResId;
    private final Class<? extends QBU_SlideMenuBaseViewHolder> mHolderClass;
    private final Object mItemAttached;
    private final View.OnClickListener mCallback;

    public SlideMenuItemInfo(int layoutResId, Class<? extends QBU_SlideMenuBaseViewHolder> holderClass, Object itemAttached, View.OnClickListener callback) {
        mLayoutResId = layoutResId;
        mHolderClass = holderClass;
        mItemAttached = itemAttached;
        mCallback = callback;
    }

    public int getLayoutResId() {
        return mLayoutResId;
    }

    public Class<? extends QBU_SlideMenuBaseViewHolder> getHolderClass() {
        return mHolderClass;
    }

    public Object getItemAttached() {
        return mItemAttached;
    }

    public View.OnClickListener getCallback() {
        return mCallback;
    }
}
