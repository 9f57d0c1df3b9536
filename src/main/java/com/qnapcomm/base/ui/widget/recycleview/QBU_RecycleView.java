package com.qnapcomm.base.ui.widget.recycleview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.qnapcomm.base.ui.widget.view.QBU_DividerItemDecoration;
import com.zendavel.qmusic.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * The RecyclerView under the QBU lists and grids. It keeps the rows (a title, a data object, and
 * whether the row can be ticked and shows an info button), inflates each row from the layout
 * registered for its view type and display mode, builds the row holder of the registered class,
 * and reports clicks, long clicks, info clicks, ticks and image requests to its listeners.
 * Display mode 0 is a grid of {@link #setColumnCount(int)} columns, mode 1 a list.
 * In action mode rows show their check box and a click ticks the row instead of opening it;
 * with touch drag on, sliding a finger down the check boxes ticks every row it passes.
 */
public class QBU_RecycleView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(int position, Object object);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, Object object);
    }

    public interface OnImageLoadingListener {
        void onImageLoadingRequest(int position, ImageView imageView, Object object);
    }

    public interface OnItemInfoClickListener {
        void OnItemInfoClick(int position, View itemView, Object object);
    }

    public interface OnItemSelectListener {
        void onItemSelect(int position, boolean isChecked, Object object);
    }

    /**
     * One row: a header row of a header grid list, or an item row.
     */
    protected static class Row {
        public final boolean mHeader;
        /** The caller's view type, or for a header grid list the layout mapping tag. */
        public final int mItemType;
        public String mTitle;
        public final boolean mCheckable;
        public final boolean mShowInfo;
        public boolean mChecked;
        public final Object mData;
        /** The position reported to listeners when it differs from the adapter position. */
        public int mDataIndex = -1;

        public Row(boolean header, int itemType, String title, boolean checkable, boolean showInfo, boolean checked, Object data) {
            mHeader = header;
            mItemType = itemType;
            mTitle = title;
            mCheckable = checkable;
            mShowInfo = showInfo;
            mChecked = checked;
            mData = data;
        }

        public Row(boolean header, int itemType, String title, QBU_DisplayConfig config, boolean checked, Object data) {
            this(header, itemType, title, config != null && config.mCheckable, config != null && config.mShowInfoButton, checked, data);
        }
    }

    private static class LayoutEntry {
        final int mLayoutRes;
        final Class<? extends QBU_BaseViewHolder> mHolderClass;
        QBU_BaseViewHolder mPrototype = null;

        LayoutEntry(int layoutRes, Class<? extends QBU_BaseViewHolder> holderClass) {
            mLayoutRes = layoutRes;
            mHolderClass = holderClass;
        }
    }

    protected final ArrayList<Row> mRows = new ArrayList<>();
    private final ArrayList<LayoutEntry> mLayouts = new ArrayList<>();
    /** (view type, display mode) to layout key. */
    private final SparseArray<Integer> mTypeLayouts = new SparseArray<>();
    private final SparseArray<Integer> mDefaultLayouts = new SparseArray<>();

    protected int mDisplayMode = 0;
    protected int mColumnCount;
    protected boolean mActionMode = false;
    protected boolean mTouchDragEnabled = false;
    protected boolean mShowDividers = true;
    protected boolean mDragSortMode = false;

    private OnItemClickListener mOnItemClickListener = null;
    private OnItemLongClickListener mOnItemLongClickListener = null;
    private OnImageLoadingListener mOnImageLoadingListener = null;
    private OnItemInfoClickListener mOnItemInfoClickListener = null;
    private OnItemSelectListener mOnItemSelectListener = null;

    private final RowAdapter mAdapter = new RowAdapter();
    private final GridLayoutManager mLayoutManager;
    private final QBU_DividerItemDecoration mDivider;
    private boolean mDividerAdded = false;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public QBU_RecycleView(Context context) {
        this(context, null);
    }

    public QBU_RecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColumnCount = Math.max(1, context.getResources().getInteger(R.integer.qbu_folder_view_grid_span_count));
        mLayoutManager = new GridLayoutManager(context, mColumnCount);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position >= 0 && position < mRows.size() && mRows.get(position).mHeader) {
                    return mLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        mDivider = new QBU_DividerItemDecoration(context, RecyclerView.VERTICAL, R.drawable.qbu_line_divider);
        setLongClickable(true);
        setLayoutManager(mLayoutManager);
        setAdapter(mAdapter);
        addOnItemTouchListener(new DragSelectListener());
        applyDisplayMode();
    }

    // ---- rows --------------------------------------------------------------------------------

    /**
     * Adds a row of the given view type. A checkable row shows a check box in action mode; an
     * info row shows the info button outside it.
     */
    public void addItem(int viewType, String title, boolean checkable, boolean showInfo, Object data, boolean isChecked) {
        mRows.add(new Row(false, viewType, title, checkable, showInfo, isChecked, data));
    }

    public void addItem(int viewType, String title, boolean checkable, boolean showInfo, Object data) {
        addItem(viewType, title, checkable, showInfo, data, false);
    }

    public void addItem(int viewType, String title, boolean checkable, boolean showInfo, boolean isChecked, Object data) {
        addItem(viewType, title, checkable, showInfo, data, isChecked);
    }

    /**
     * Removes every row; call {@link #notifyDataSetChanged()} to show the change.
     */
    public void dropItemList() {
        mRows.clear();
    }

    public void dropItem(int position) {
        if (position >= 0 && position < mRows.size()) {
            mRows.remove(position);
        }
    }

    public void setItemTitle(int position, String title) {
        if (position >= 0 && position < mRows.size()) {
            mRows.get(position).mTitle = title;
        }
    }

    public void notifyDataSetChanged() {
        runOnMain(mAdapter::notifyDataSetChanged);
    }

    public void notifyItemChanged(final int position) {
        runOnMain(() -> {
            if (position >= 0 && position < mRows.size()) {
                mAdapter.notifyItemChanged(position);
            }
        });
    }

    // ---- modes -------------------------------------------------------------------------------

    /**
     * 0 shows a grid, 1 a list.
     */
    public void setDisPlayMode(int displayMode) {
        mDisplayMode = displayMode == 1 ? 1 : 0;
        applyDisplayMode();
        notifyDataSetChanged();
    }

    public int getCurrentViewMode() {
        return mDisplayMode;
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = Math.max(1, columnCount);
        applyDisplayMode();
    }

    /**
     * Shows or hides the check boxes. Leaving action mode unticks every row.
     */
    public void setActionMode(boolean actionMode) {
        mActionMode = actionMode;
        if (!actionMode) {
            for (Row row : mRows) {
                row.mChecked = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Lets a finger slid down the check boxes in action mode tick every row it passes.
     */
    public void enableTouchDrag(boolean enable) {
        mTouchDragEnabled = enable;
    }

    /**
     * Ticks or unticks every checkable row, without calling the select listener.
     */
    public void selectAll(boolean select) {
        for (Row row : mRows) {
            if (row.mCheckable && !row.mHeader) {
                row.mChecked = select;
            }
        }
        notifyDataSetChanged();
    }

    protected void applyDisplayMode() {
        mLayoutManager.setSpanCount(mDisplayMode == 1 ? 1 : mColumnCount);
        boolean wantDivider = mDisplayMode == 1 && mShowDividers;
        if (wantDivider && !mDividerAdded) {
            addItemDecoration(mDivider);
            mDividerAdded = true;
        } else if (!wantDivider && mDividerAdded) {
            removeItemDecoration(mDivider);
            mDividerAdded = false;
        }
    }

    // ---- listeners ---------------------------------------------------------------------------

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void setOnImageLoadingListener(OnImageLoadingListener listener) {
        mOnImageLoadingListener = listener;
    }

    public void setOnItemInfoClickListener(OnItemInfoClickListener listener) {
        mOnItemInfoClickListener = listener;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mOnItemSelectListener = listener;
    }

    // ---- layouts -----------------------------------------------------------------------------

    /**
     * Registers a row layout with its holder class and returns its key.
     */
    protected int addLayout(int layoutRes, Class<? extends QBU_BaseViewHolder> holderClass) {
        mLayouts.add(new LayoutEntry(layoutRes, holderClass));
        return mLayouts.size() - 1;
    }

    /**
     * Rows of this view type use this layout key in this display mode.
     */
    protected void mapTypeLayout(int viewType, int displayMode, int layoutKey) {
        mTypeLayouts.put(viewType * 2 + (displayMode == 1 ? 1 : 0), layoutKey);
    }

    /**
     * Forgets which layout each view type uses, for a list that is set up again. Layout keys are
     * never reused, so holders already made for an old key are never bound to a new layout.
     */
    protected void clearLayouts() {
        mTypeLayouts.clear();
        mDefaultLayouts.clear();
    }

    /**
     * The layout key for a row in the current display mode: the registered one for its view type,
     * else the plain list or grid row with the default holder of its type.
     */
    protected int getLayoutKey(Row row) {
        Integer key = mTypeLayouts.get(row.mItemType * 2 + mDisplayMode);
        if (key != null) {
            return key;
        }
        int defaultId = row.mItemType * 2 + mDisplayMode;
        Integer defaultKey = mDefaultLayouts.get(defaultId);
        if (defaultKey == null) {
            int layout = mDisplayMode == 1 ? R.layout.qbu_widget_list_item : R.layout.qbu_widget_grid_item;
            defaultKey = addLayout(layout, getDefaultHolderClass(row.mItemType));
            mDefaultLayouts.put(defaultId, defaultKey);
        }
        return defaultKey;
    }

    /**
     * The holder of rows whose view type has no registered layout.
     */
    protected Class<? extends QBU_BaseViewHolder> getDefaultHolderClass(int viewType) {
        return QBU_GraphViewHolder.class;
    }

    // ---- hooks for the subclasses ------------------------------------------------------------

    /**
     * The position reported to listeners for the row at this adapter position.
     */
    protected int toCallerPosition(int adapterPosition) {
        return adapterPosition;
    }

    /**
     * Called for a click on a header row.
     */
    protected void onHeaderClicked(int adapterPosition, Row row) {
    }

    /**
     * Called for a click on an item row outside action mode.
     */
    protected void onItemClicked(int adapterPosition, Row row) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(toCallerPosition(adapterPosition), row.mData);
        }
    }

    /**
     * Called after a row is bound.
     */
    protected void onRowBound(int adapterPosition) {
    }

    /**
     * Whether rows show their drag handle.
     */
    protected boolean isDragHandleShown() {
        return false;
    }

    /**
     * Called when a finger goes down on a row's drag handle.
     */
    protected void onDragHandleTouched(ViewHolder holder) {
    }

    /**
     * Moves a row, for drag sorting.
     */
    protected void moveRow(int from, int to) {
        if (from < 0 || to < 0 || from >= mRows.size() || to >= mRows.size() || from == to) {
            return;
        }
        mRows.add(to, mRows.remove(from));
        mAdapter.notifyItemMoved(from, to);
    }

    protected void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    // ---- row events --------------------------------------------------------------------------

    private void onRowClick(QBU_BaseViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == NO_POSITION || position >= mRows.size()) {
            return;
        }
        Row row = mRows.get(position);
        if (row.mHeader) {
            onHeaderClicked(position, row);
        } else if (mActionMode) {
            setRowChecked(position, row.mCheckable && !row.mChecked);
        } else {
            onItemClicked(position, row);
        }
    }

    private boolean onRowLongClick(QBU_BaseViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == NO_POSITION || position >= mRows.size() || !isLongClickable()
                || mActionMode || mDragSortMode || mOnItemLongClickListener == null) {
            return false;
        }
        Row row = mRows.get(position);
        if (row.mHeader) {
            return false;
        }
        mOnItemLongClickListener.onItemLongClick(toCallerPosition(position), row.mData);
        // A long press that started action mode ticks the pressed row.
        if (mActionMode && row.mCheckable && !row.mChecked) {
            setRowChecked(position, true);
        }
        return true;
    }

    /**
     * Sets a row's tick and tells the select listener. A row that cannot be ticked stays
     * unticked, and the listener hears false for it.
     */
    private void setRowChecked(int position, boolean checked) {
        Row row = mRows.get(position);
        if (row.mHeader) {
            return;
        }
        row.mChecked = row.mCheckable && checked;
        mAdapter.notifyItemChanged(position);
        if (mOnItemSelectListener != null) {
            mOnItemSelectListener.onItemSelect(toCallerPosition(position), row.mChecked, row.mData);
        }
    }

    private void onInfoClick(QBU_BaseViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == NO_POSITION || position >= mRows.size() || mOnItemInfoClickListener == null) {
            return;
        }
        Row row = mRows.get(position);
        mOnItemInfoClickListener.OnItemInfoClick(toCallerPosition(position), holder.itemView, row.mData);
    }

    private class RowAdapter extends RecyclerView.Adapter<QBU_BaseViewHolder> {

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return getLayoutKey(mRows.get(position));
        }

        @NonNull
        @Override
        public QBU_BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutEntry entry = mLayouts.get(viewType);
            View itemView = LayoutInflater.from(parent.getContext()).inflate(entry.mLayoutRes, parent, false);
            final QBU_BaseViewHolder holder;
            if (entry.mPrototype == null) {
                holder = newHolder(entry.mHolderClass, itemView);
                entry.mPrototype = holder;
            } else {
                holder = entry.mPrototype.createNewHolder(itemView);
            }
            itemView.setOnClickListener(v -> onRowClick(holder));
            itemView.setOnLongClickListener(v -> onRowLongClick(holder));
            View info = itemView.findViewById(R.id.qbu_base_item_info);
            if (info != null) {
                info.setOnClickListener(v -> onInfoClick(holder));
            }
            View handle = itemView.findViewById(R.id.qbu_base_item_drag);
            if (handle != null) {
                handle.setOnTouchListener((v, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isDragHandleShown()) {
                        onDragHandleTouched(holder);
                    }
                    return false;
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull QBU_BaseViewHolder holder, int position) {
            Row row = mRows.get(position);
            View itemView = holder.itemView;
            View title = itemView.findViewById(R.id.qbu_base_item_title);
            if (title instanceof android.widget.TextView) {
                ((android.widget.TextView) title).setText(row.mTitle);
            }
            View check = itemView.findViewById(R.id.qbu_base_item_check);
            if (check instanceof CompoundButton) {
                check.setClickable(false);
                check.setFocusable(false);
                check.setVisibility(mActionMode && row.mCheckable ? View.VISIBLE : View.GONE);
                ((CompoundButton) check).setChecked(row.mChecked);
            }
            itemView.setActivated(mActionMode && row.mChecked);
            View info = itemView.findViewById(R.id.qbu_base_item_info);
            if (info != null) {
                info.setVisibility(row.mShowInfo && !mActionMode && !isDragHandleShown() ? View.VISIBLE : View.GONE);
            }
            View handle = itemView.findViewById(R.id.qbu_base_item_drag);
            if (handle != null) {
                handle.setVisibility(isDragHandleShown() && !row.mHeader ? View.VISIBLE : View.GONE);
            }
            holder.extraDataBind(row.mData);
            if (!row.mHeader && mOnImageLoadingListener != null && holder instanceof QBU_GraphViewHolder) {
                View graph = itemView.findViewById(R.id.qbu_base_item_graph);
                if (graph instanceof ImageView) {
                    mOnImageLoadingListener.onImageLoadingRequest(toCallerPosition(position), (ImageView) graph, row.mData);
                }
            }
            onRowBound(position);
        }
    }

    private static QBU_BaseViewHolder newHolder(Class<? extends QBU_BaseViewHolder> holderClass, View itemView) {
        try {
            Constructor<? extends QBU_BaseViewHolder> constructor = holderClass.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return constructor.newInstance(itemView);
        } catch (Exception e) {
            throw new IllegalStateException(holderClass.getName() + " needs a (View) constructor", e);
        }
    }

    /**
     * In action mode with touch drag on, a finger that goes down on a check box and slides over
     * other rows gives each of them the first row's new tick.
     */
    private class DragSelectListener implements RecyclerView.OnItemTouchListener {
        private int mLastPosition = NO_POSITION;
        private boolean mTargetState = false;

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (!mActionMode || !mTouchDragEnabled || e.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            View child = findChildViewUnder(e.getX(), e.getY());
            if (child == null) {
                return false;
            }
            View check = child.findViewById(R.id.qbu_base_item_check);
            if (check == null || check.getVisibility() != View.VISIBLE) {
                return false;
            }
            Rect bounds = new Rect();
            check.getDrawingRect(bounds);
            offsetDescendantRectToMyCoords(check, bounds);
            if (!bounds.contains((int) e.getX(), (int) e.getY())) {
                return false;
            }
            int position = getChildAdapterPosition(child);
            if (position == NO_POSITION || position >= mRows.size()) {
                return false;
            }
            mTargetState = !mRows.get(position).mChecked;
            mLastPosition = position;
            setRowChecked(position, mTargetState);
            return true;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mLastPosition = NO_POSITION;
                return;
            }
            if (action != MotionEvent.ACTION_MOVE || mLastPosition == NO_POSITION) {
                return;
            }
            View child = findChildViewUnder(e.getX(), e.getY());
            int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
            if (position == NO_POSITION || position == mLastPosition) {
                return;
            }
            int step = position > mLastPosition ? 1 : -1;
            for (int i = mLastPosition + step; i != position + step; i += step) {
                if (i >= 0 && i < mRows.size()) {
                    Row row = mRows.get(i);
                    if (!row.mHeader && row.mCheckable && row.mChecked != mTargetState) {
                        setRowChecked(i, mTargetState);
                    }
                }
            }
            mLastPosition = position;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
