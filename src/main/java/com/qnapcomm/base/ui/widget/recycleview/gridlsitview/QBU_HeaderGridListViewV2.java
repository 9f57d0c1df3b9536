package com.qnapcomm.base.ui.widget.recycleview.gridlsitview;

import android.content.Context;
import android.util.AttributeSet;

import com.qnapcomm.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;

import java.util.ArrayList;

/**
 * A list or grid of groups, each a header row followed by its items. Register each row layout
 * with {@link #registerLayoutPair(Class, int)}, pair a grid and a list layout with
 * {@link #registerViewModeLayoutMapping(int, int)}, then add groups and their items.
 * Item listeners hear the item's place in the order the items were added; notifyItemChanged
 * takes the row's place in the list, headers included.
 */
public class QBU_HeaderGridListViewV2 extends QBU_GridListView {

    public interface OnHeaderClickListener {
        void onHeaderClick(int position, Object object);
    }

    private static class Group {
        final Row mHeader;
        final int mItemMapping;
        final ArrayList<Row> mItems = new ArrayList<>();

        Group(Row header, int itemMapping) {
            mHeader = header;
            mItemMapping = itemMapping;
        }
    }

    private final ArrayList<int[]> mMappings = new ArrayList<>();
    private final ArrayList<Group> mGroups = new ArrayList<>();
    private OnHeaderClickListener mOnHeaderClickListener = null;

    public QBU_HeaderGridListViewV2(Context context) {
        super(context);
    }

    public QBU_HeaderGridListViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void prepare() {
        mMappings.clear();
        mGroups.clear();
        super.prepare();
    }

    /**
     * Registers a row layout bound by the holder class and returns its tag.
     */
    public int registerLayoutPair(Class<? extends QBU_BaseViewHolder> holderClass, int layoutResId) {
        return addLayout(layoutResId, holderClass);
    }

    /**
     * Pairs the layout tag used in grid mode with the one used in list mode and returns the
     * mapping tag.
     */
    public int registerViewModeLayoutMapping(int gridLayoutTag, int listLayoutTag) {
        mMappings.add(new int[] {gridLayoutTag, listLayoutTag});
        return mMappings.size() - 1;
    }

    /**
     * Adds a group headed by a row with this title, whose header and item rows use the given
     * mapping tags, and returns the group id. The header holder is bound with headerData.
     */
    public int addHeaderGroup(String title, int headerMappingTag, int itemMappingTag, QBU_DisplayConfig headerConfig, Object headerData) {
        mGroups.add(new Group(new Row(true, headerMappingTag, title, headerConfig, false, headerData), itemMappingTag));
        rebuildRows();
        return mGroups.size() - 1;
    }

    /**
     * Adds an item to the end of a group.
     */
    public void addItem(String title, boolean isChecked, Object data, QBU_DisplayConfig config, int groupId) {
        if (groupId < 0 || groupId >= mGroups.size()) {
            return;
        }
        Group group = mGroups.get(groupId);
        Row row = new Row(false, group.mItemMapping, title, config, isChecked, data);
        row.mDataIndex = countItems();
        group.mItems.add(row);
        rebuildRows();
    }

    /**
     * Removes the items of every group and keeps the headers.
     */
    public void clearAllChild() {
        for (Group group : mGroups) {
            group.mItems.clear();
        }
        rebuildRows();
        notifyDataSetChanged();
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mOnHeaderClickListener = listener;
    }

    @Override
    protected int getLayoutKey(Row row) {
        if (row.mItemType >= 0 && row.mItemType < mMappings.size()) {
            return mMappings.get(row.mItemType)[mDisplayMode == 1 ? 1 : 0];
        }
        return super.getLayoutKey(row);
    }

    @Override
    protected int toCallerPosition(int adapterPosition) {
        Row row = mRows.get(adapterPosition);
        return row.mHeader ? adapterPosition : row.mDataIndex;
    }

    @Override
    protected void onHeaderClicked(int adapterPosition, Row row) {
        if (mOnHeaderClickListener != null) {
            mOnHeaderClickListener.onHeaderClick(adapterPosition, row.mData);
        }
    }

    private int countItems() {
        int count = 0;
        for (Group group : mGroups) {
            count += group.mItems.size();
        }
        return count;
    }

    private void rebuildRows() {
        mRows.clear();
        for (Group group : mGroups) {
            mRows.add(group.mHeader);
            mRows.addAll(group.mItems);
        }
    }
}
