package com.qnapcomm.base.ui.activity.fragment;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qmusic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A detail page: the item's picture and name at the top, a grid of action buttons, and the
 * item's information below. The subclass gives the layouts of the picture, the information and
 * a grid button, fills them in {@link #initDetailItemLayout}, and handles the buttons in
 * {@link #onMenuIconClick(int)}.
 * The page layout (qbu_fragment_detail_info_v2 or one with the same ids) has the main layout
 * qbu_detail_fragment_main_layout, the containers qbu_detail_item_icon_container and
 * qbu_detail_content_container, the name qbu_detail_item_name, the grid qbu_detail_grid, the
 * button qbu_detail_play_with_other and the line qbu_detail_bottom_separate_line.
 * A grid button layout has the views qbu_detail_grid_item_icon and qbu_detail_grid_item_title.
 */
public abstract class QBU_DetailFragment extends QBU_BaseFragment {

    /**
     * A button of the grid: its id (given to onMenuIconClick), its text and its icon.
     */
    public static class GridMenuIconItem {
        public int mId;
        public String mTitle;
        public int mIconResId;

        public GridMenuIconItem(int id, String title, int iconResId) {
            mId = id;
            mTitle = title;
            mIconResId = iconResId;
        }
    }

    private TextView mItemName = null;
    private RecyclerView mGridView = null;
    private GridLayoutManager mGridLayoutManager = null;
    private int mGridSpanCount = 4;
    private final List<GridMenuIconItem> mGridItems = new ArrayList<>();
    private final GridAdapter mGridAdapter = new GridAdapter();

    /**
     * The layout put into qbu_detail_content_container.
     */
    protected abstract int getDetailContentContainerResId();

    /**
     * The layout of the item's picture, put into qbu_detail_item_icon_container.
     */
    protected abstract int getDetailItemIconResId();

    /**
     * The layout of one grid button.
     */
    protected abstract int getGridItemLayout();

    /**
     * The colour resource of the page background.
     */
    protected abstract int getMainLayoutBackgroundColor();

    protected abstract boolean hasBottomSeparateLine();

    protected abstract boolean hasPlayWithThirdPartyButton();

    protected abstract boolean hasRootViewPadding();

    /**
     * Fills the page once its layouts are in place.
     */
    protected abstract boolean initDetailItemLayout(View rootView, View detailItemIconView, View detailInfoContainer);

    /**
     * A grid button was tapped.
     */
    protected abstract void onMenuIconClick(int itemId);

    /**
     * An options menu item the fragment did not handle was tapped.
     */
    protected abstract void onMenuIconClick(MenuItem item);

    /**
     * The "play with another app" button was tapped.
     */
    protected abstract void setPlayViaOtherClick();

    @Override
    protected boolean init(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());

        View mainLayout = container.findViewById(R.id.qbu_detail_fragment_main_layout);
        if (mainLayout == null) {
            mainLayout = container;
        }
        if (getMainLayoutBackgroundColor() != 0) {
            container.setBackgroundResource(getMainLayoutBackgroundColor());
        }
        if (!hasRootViewPadding()) {
            mainLayout.setPadding(0, 0, 0, 0);
        }

        View iconView = null;
        ViewGroup iconContainer = container.findViewById(R.id.qbu_detail_item_icon_container);
        if (iconContainer != null && getDetailItemIconResId() != 0) {
            iconView = inflater.inflate(getDetailItemIconResId(), iconContainer, false);
            iconContainer.addView(iconView);
        }

        View infoView = null;
        ViewGroup infoContainer = container.findViewById(R.id.qbu_detail_content_container);
        if (infoContainer != null && getDetailContentContainerResId() != 0) {
            infoView = inflater.inflate(getDetailContentContainerResId(), infoContainer, false);
            infoContainer.addView(infoView);
        }

        mItemName = container.findViewById(R.id.qbu_detail_item_name);

        View separateLine = container.findViewById(R.id.qbu_detail_bottom_separate_line);
        if (separateLine != null) {
            separateLine.setVisibility(hasBottomSeparateLine() ? View.VISIBLE : View.GONE);
        }

        View playWithOther = container.findViewById(R.id.qbu_detail_play_with_other);
        if (playWithOther != null) {
            playWithOther.setVisibility(hasPlayWithThirdPartyButton() ? View.VISIBLE : View.GONE);
            playWithOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPlayViaOtherClick();
                }
            });
        }

        mGridView = container.findViewById(R.id.qbu_detail_grid);
        if (mGridView != null) {
            mGridLayoutManager = new GridLayoutManager(container.getContext(), mGridSpanCount);
            mGridView.setLayoutManager(mGridLayoutManager);
            mGridView.setNestedScrollingEnabled(false);
            mGridView.setAdapter(mGridAdapter);
        }

        return initDetailItemLayout(container, iconView, infoView);
    }

    @Override
    protected void deinit() {
        if (mGridView != null) {
            mGridView.setAdapter(null);
        }
        mGridView = null;
        mGridLayoutManager = null;
        mItemName = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            onMenuIconClick(item);
        }
        return handled;
    }

    /**
     * Shows the item's name under its picture.
     */
    protected void setItemName(String name) {
        if (mItemName != null) {
            mItemName.setText(name != null ? name : "");
        }
    }

    protected void setItemNameTextStyle(int styleResId) {
        if (mItemName != null) {
            TextViewCompat.setTextAppearance(mItemName, styleResId);
        }
    }

    /**
     * How many buttons a grid row has.
     */
    protected void setGridSpanCount(int spanCount) {
        mGridSpanCount = Math.max(1, spanCount);
        if (mGridLayoutManager != null) {
            mGridLayoutManager.setSpanCount(mGridSpanCount);
        }
    }

    /**
     * Shows these buttons in the grid, in this order.
     */
    protected void setGridIconMenuList(List<GridMenuIconItem> items) {
        mGridItems.clear();
        if (items != null) {
            mGridItems.addAll(items);
        }
        mGridAdapter.notifyDataSetChanged();
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(getGridItemLayout(), parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final GridMenuIconItem item = mGridItems.get(position);
            TextView title = holder.itemView.findViewById(R.id.qbu_detail_grid_item_title);
            if (title != null) {
                title.setText(item.mTitle != null ? item.mTitle : "");
            }
            ImageView icon = holder.itemView.findViewById(R.id.qbu_detail_grid_item_icon);
            if (icon != null) {
                if (item.mIconResId != 0) {
                    icon.setImageResource(item.mIconResId);
                } else {
                    icon.setImageDrawable(null);
                }
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMenuIconClick(item.mId);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mGridItems.size();
        }
    }
}
