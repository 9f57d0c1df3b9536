package com.qnapcomm.base.ui.widget.folderview;

import com.qnapcomm.base.ui.widget.recycleview.QBU_RecycleView;

/**
 * The listeners of {@link QBU_FolderView}.
 */
public class QBU_FolderViewListener {

    /**
     * A row was clicked outside action mode. The result is not used by the view.
     */
    public interface OnItemClickListener {
        int onItemClick(int position, Object object);
    }

    public interface OnItemLongClickListener extends QBU_RecycleView.OnItemLongClickListener {
    }

    public interface OnImageLoadingListener extends QBU_RecycleView.OnImageLoadingListener {
    }

    public interface OnItemInfoClickListener extends QBU_RecycleView.OnItemInfoClickListener {
    }

    public interface OnItemSelectListener extends QBU_RecycleView.OnItemSelectListener {
    }

    /**
     * A row at or past the special position (see {@link QBU_FolderView#setSpecifyPos(int)}) was
     * shown.
     */
    public interface OnDataSpecialPosReachedListener {
        void OnDataSpecialPosReached(int position);
    }

    /**
     * A drag in drag sort mode moved the row at source to target (called for each step), and
     * finished.
     */
    public interface OnDragDropListener {
        void OnDragDropFinish();

        void OnDragDropSwapIdx(int source, int target);
    }

    /**
     * The text shown beside the fast scroll thumb for the row it points at.
     */
    public interface OnFastScrollPopupTextListener {
        String OnPopupText(int position, Object object);
    }
}
