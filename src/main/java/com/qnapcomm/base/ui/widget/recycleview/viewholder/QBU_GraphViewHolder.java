package com.qnapcomm.base.ui.widget.recycleview.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.zendavel.qmusic.R;

/**
 * A row holder with a picture: {@link #mItemGraph} is the image view with id qbu_base_item_graph,
 * which the list hands to its image loading listener on every bind.
 */
public class QBU_GraphViewHolder extends QBU_BaseViewHolder {
    protected ImageView mItemGraph = null;

    public QBU_GraphViewHolder(View itemView) {
        super(itemView);
        View graph = itemView.findViewById(R.id.qbu_base_item_graph);
        if (graph instanceof ImageView) {
            mItemGraph = (ImageView) graph;
        }
    }
}
