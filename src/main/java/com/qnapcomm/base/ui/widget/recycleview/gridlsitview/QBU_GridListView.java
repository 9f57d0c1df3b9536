package com.qnapcomm.base.ui.widget.recycleview.gridlsitview;

import android.content.Context;
import android.util.AttributeSet;

import com.qnapcomm.base.ui.widget.recycleview.QBU_RecycleView;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;

/**
 * A list or grid of rows whose layout is chosen by view type alone, the same in both display
 * modes. Call {@link #prepare()} before registering view types.
 */
public class QBU_GridListView extends QBU_RecycleView {

    public QBU_GridListView(Context context) {
        super(context);
    }

    public QBU_GridListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the list up afresh: no rows and no registered layouts.
     */
    public void prepare() {
        mRows.clear();
        clearLayouts();
        notifyDataSetChanged();
    }

    /**
     * Rows of this view type are inflated from the layout and bound by a holder of the class, in
     * grid and list mode alike.
     */
    public void registerCustomViewType(int viewType, int layoutResId, Class<? extends QBU_BaseViewHolder> holderClass) {
        int key = addLayout(layoutResId, holderClass);
        mapTypeLayout(viewType, 0, key);
        mapTypeLayout(viewType, 1, key);
        notifyDataSetChanged();
    }
}
