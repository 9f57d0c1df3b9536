package com.zendavel.qmusic.commonbase;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of one row of a list or grid adapter, kept in the row's tag.
 */
public class ListViewHolder {
    public CheckBox cBox;
    public TextView mItemTitle;
    public TextView mItemText;
    public TextView mItemSize;
    public TextView mItemDuration;
    public ImageView mItemImage;
    public ImageView mListImage;
    public View playIconView;
    public LinearLayout buttonLayout;
    public LinearLayout linearLayoutMainInfo;
    public LinearLayout linearLayoutSlaveInfo;
    public int position;
}
