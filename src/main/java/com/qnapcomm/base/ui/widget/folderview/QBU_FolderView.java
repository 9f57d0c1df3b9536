package com.qnapcomm.base.ui.widget.folderview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qnapcomm.base.ui.widget.recycleview.QBU_RecycleView;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.zendavel.qmusic.R;

/**
 * The file and folder list of a page: rows of view type 0 (folders) and 1 (files) in a grid
 * (display mode 0) or a list (mode 1), each inflated from the layout registered for its type and
 * mode, else from the plain row with a {@link FolderHolder} or {@link FileHolder}.
 * Besides the list behaviour it has a fast scroll thumb on the right edge with a popup text,
 * a drag sort mode in which rows are dragged to a new place, a callback when the rows near the
 * end are shown (to load the next page), and dividers between list rows.
 */
public class QBU_FolderView extends QBU_RecycleView {

    /**
     * The holder of file rows; the picture is the file's cover or icon.
     */
    public static class FileHolder extends QBU_GraphViewHolder {
        public FileHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The holder of folder rows; it shows the folder icon until the image listener loads another.
     */
    public static class FolderHolder extends QBU_GraphViewHolder {
        public FolderHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void extraDataBind(Object object) {
            super.extraDataBind(object);
            if (mItemGraph != null) {
                mItemGraph.setImageResource(R.drawable.qbu_widget_ic_folder);
            }
        }
    }

    private QBU_FolderViewListener.OnItemClickListener mOnFolderItemClickListener = null;
    private QBU_FolderViewListener.OnDataSpecialPosReachedListener mOnSpecialPosReachedListener = null;
    private QBU_FolderViewListener.OnDragDropListener mOnDragDropListener = null;
    private QBU_FolderViewListener.OnFastScrollPopupTextListener mOnPopupTextListener = null;
    private int mSpecifyPos = 0;
    private int mReachedItemCount = -1;
    private boolean mDragMoved = false;
    private final ItemTouchHelper mItemTouchHelper;
    private final FastScroller mFastScroller;

    public QBU_FolderView(Context context) {
        this(context, null);
    }

    public QBU_FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemTouchHelper = new ItemTouchHelper(new DragSortCallback());
        mItemTouchHelper.attachToRecyclerView(this);
        mFastScroller = new FastScroller(context);
        addItemDecoration(mFastScroller);
        addOnItemTouchListener(mFastScroller);
    }

    /**
     * Rows of this view type in this display mode (0 grid, 1 list) are inflated from the layout
     * and bound by a holder of the class.
     */
    public void registerCustomViewType(int viewType, int displayMode, int layoutResId, Class<? extends QBU_BaseViewHolder> holderClass) {
        mapTypeLayout(viewType, displayMode, addLayout(layoutResId, holderClass));
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(QBU_FolderViewListener.OnItemClickListener listener) {
        mOnFolderItemClickListener = listener;
    }

    /**
     * When a row at (row count - 1 - position) or later is shown, the listener is told once for
     * that row count.
     */
    public void setSpecifyPos(int position) {
        mSpecifyPos = Math.max(0, position);
    }

    public void setOnDataSpecialPosReachedListener(QBU_FolderViewListener.OnDataSpecialPosReachedListener listener) {
        mOnSpecialPosReachedListener = listener;
    }

    public void setOnDragDropListener(QBU_FolderViewListener.OnDragDropListener listener) {
        mOnDragDropListener = listener;
    }

    /**
     * In drag sort mode each row shows its drag handle; touching the handle or long-pressing the
     * row drags it to a new place.
     */
    public void setInDragSortMode(boolean inDragSortMode) {
        mDragSortMode = inDragSortMode;
        notifyDataSetChanged();
    }

    public boolean isInDragSortMode() {
        return mDragSortMode;
    }

    /**
     * Turns the fast scroll thumb on or off. Mode 0 shows the popup text while the thumb is
     * dragged; other modes show the thumb alone.
     */
    public void setFastScrollMode(boolean enable, int mode) {
        mFastScroller.mEnabled = enable;
        mFastScroller.mShowPopup = mode == 0;
        invalidate();
    }

    public void setHideFastScroll(boolean hide) {
        mFastScroller.mHidden = hide;
        invalidate();
    }

    public void setOnFastScrollPopupTextListener(QBU_FolderViewListener.OnFastScrollPopupTextListener listener) {
        mOnPopupTextListener = listener;
    }

    /**
     * Whether list rows are separated by lines (they are by default).
     */
    public void setShowDividers(boolean showDividers) {
        mShowDividers = showDividers;
        applyDisplayMode();
    }

    /**
     * The first row on screen, 0 when none is laid out.
     */
    public int getFirstVisibleItemPosition() {
        int position = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        return position == NO_POSITION ? 0 : position;
    }

    /**
     * Scrolls so that this row is the first on screen.
     */
    public void setFirstVisibleItemPosition(int position) {
        if (position >= 0) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    @Override
    protected Class<? extends QBU_BaseViewHolder> getDefaultHolderClass(int viewType) {
        return viewType == 0 ? FolderHolder.class : FileHolder.class;
    }

    @Override
    protected void onItemClicked(int adapterPosition, Row row) {
        if (mOnFolderItemClickListener != null) {
            mOnFolderItemClickListener.onItemClick(adapterPosition, row.mData);
        } else {
            super.onItemClicked(adapterPosition, row);
        }
    }

    @Override
    protected void onRowBound(final int adapterPosition) {
        final int count = mRows.size();
        if (mOnSpecialPosReachedListener == null || count == 0 || count == mReachedItemCount
                || adapterPosition < count - 1 - mSpecifyPos) {
            return;
        }
        mReachedItemCount = count;
        // Told after the bind, since the listener may change the rows.
        post(() -> {
            if (mOnSpecialPosReachedListener != null) {
                mOnSpecialPosReachedListener.OnDataSpecialPosReached(adapterPosition);
            }
        });
    }

    @Override
    protected boolean isDragHandleShown() {
        return mDragSortMode;
    }

    @Override
    protected void onDragHandleTouched(ViewHolder holder) {
        mItemTouchHelper.startDrag(holder);
    }

    private class DragSortCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            if (!mDragSortMode) {
                return 0;
            }
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (mDisplayMode == 0) {
                dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, @NonNull ViewHolder target) {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            if (from == NO_POSITION || to == NO_POSITION) {
                return false;
            }
            moveRow(from, to);
            mDragMoved = true;
            if (mOnDragDropListener != null) {
                mOnDragDropListener.OnDragDropSwapIdx(from, to);
            }
            return true;
        }

        @Override
        public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return mDragSortMode;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (mDragMoved) {
                mDragMoved = false;
                if (mOnDragDropListener != null) {
                    mOnDragDropListener.OnDragDropFinish();
                }
            }
        }
    }

    /**
     * A thumb on the right edge that shows where the list is and, dragged, scrolls it; while it
     * is dragged a bubble beside it shows the popup text of the row it points at.
     */
    private class FastScroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
        boolean mEnabled = false;
        boolean mHidden = false;
        boolean mShowPopup = true;
        private boolean mDragging = false;
        private float mDragFraction = 0f;
        private String mPopupText = null;
        private final float mThumbWidth;
        private final float mThumbHeight;
        private final float mTouchWidth;
        private final float mPopupPadding;
        private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mPopupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mRect = new RectF();

        FastScroller(Context context) {
            mThumbWidth = dp(context, 6);
            mThumbHeight = dp(context, 48);
            mTouchWidth = dp(context, 32);
            mPopupPadding = dp(context, 12);
            mThumbPaint.setColor(ContextCompat.getColor(context, R.color.qbu_widget_fast_scroll_thumb));
            mPopupPaint.setColor(ContextCompat.getColor(context, R.color.qbu_widget_fast_scroll_popup));
            mTextPaint.setColor(ContextCompat.getColor(context, R.color.qbu_widget_fast_scroll_text));
            mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, context.getResources().getDisplayMetrics()));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        private float dp(Context context, int value) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
        }

        private boolean isThumbShown() {
            return mEnabled && !mHidden && !mRows.isEmpty()
                    && computeVerticalScrollRange() > computeVerticalScrollExtent();
        }

        private float thumbTop() {
            float track = getHeight() - mThumbHeight;
            if (mDragging) {
                return track * mDragFraction;
            }
            int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
            return range <= 0 ? 0 : track * computeVerticalScrollOffset() / range;
        }

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (!isThumbShown()) {
                return;
            }
            float top = thumbTop();
            float right = getWidth() - mThumbWidth / 2;
            mRect.set(right - mThumbWidth, top, right, top + mThumbHeight);
            canvas.drawRoundRect(mRect, mThumbWidth / 2, mThumbWidth / 2, mThumbPaint);
            if (mDragging && mShowPopup && mPopupText != null && !mPopupText.isEmpty()) {
                float textWidth = mTextPaint.measureText(mPopupText);
                float size = Math.max(textWidth + mPopupPadding * 2, mThumbHeight);
                float popupRight = right - mThumbWidth - mPopupPadding;
                float popupTop = Math.max(0, Math.min(top + mThumbHeight / 2 - size / 2, getHeight() - size));
                mRect.set(popupRight - size, popupTop, popupRight, popupTop + size);
                canvas.drawRoundRect(mRect, mPopupPadding, mPopupPadding, mPopupPaint);
                Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
                canvas.drawText(mPopupText, mRect.centerX(), mRect.centerY() - (metrics.ascent + metrics.descent) / 2, mTextPaint);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN || !isThumbShown() || e.getX() < getWidth() - mTouchWidth) {
                return false;
            }
            float top = thumbTop();
            if (e.getY() < top - mThumbHeight / 2 || e.getY() > top + mThumbHeight * 3 / 2) {
                return false;
            }
            mDragging = true;
            dragTo(e.getY());
            return true;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE && mDragging) {
                dragTo(e.getY());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mDragging = false;
                mPopupText = null;
                invalidate();
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        private void dragTo(float y) {
            float track = getHeight() - mThumbHeight;
            mDragFraction = track <= 0 ? 0 : Math.max(0f, Math.min(1f, (y - mThumbHeight / 2) / track));
            int position = Math.round(mDragFraction * (mRows.size() - 1));
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
            mPopupText = mOnPopupTextListener != null ? mOnPopupTextListener.OnPopupText(position, mRows.get(position).mData) : null;
            invalidate();
        }
    }
}
