/*
 * Holds one row's views for MultiSelectAdapter, which fills them when it inflates the row and
 * stores the holder as the tag of the row and its button layout. This class's position field hides
 * the inherited one.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MultiSelectViewHolder extends ViewHolder {
      public int position;
      public boolean mIsSelected;
      public TextView mItemTitle;
      public TextView mItemText;
      public TextView mItemSize;
    
    public ImageView mItemImage;
    public ImageView mListImage;
    public LinearLayout buttonLayout;
    public LinearLayout linearLayoutMainInfo;
    public LinearLayout linearLayoutSlaveInfo;
    public RelativeLayout listViewItemLayout;
    public View playIconView;
}
