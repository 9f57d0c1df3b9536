package com.qnapcomm.base.ui.activity.fragment.bottomsheet;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qnapcomm.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.zendavel.qmusic.R;

/**
 * The holder of a bottom sheet row: the item's icon, its title (the QBU row title), an action
 * icon at the end and a separating line above. The sheet binds the icon and title, then calls
 * {@link #extraDataBind(Object)} with the item's attached object.
 */
public class QBU_BottomSheetViewHolder extends QBU_BaseViewHolder {
    private final ImageView mIcon;
    private final ImageView mActionIcon;
    private final TextView mSeparateLine;

    public QBU_BottomSheetViewHolder(View itemView) {
        super(itemView);
        mIcon = itemView.findViewById(R.id.qbu_bottom_sheet_item_icon);
        mActionIcon = itemView.findViewById(R.id.qbu_bottom_sheet_item_action_icon);
        mSeparateLine = itemView.findViewById(R.id.qbu_bottom_sheet_separate_line);
    }

    /**
     * Shows the item's title and icon; an item with no icon shows none.
     */
    public void bindItem(QBU_BottomSheetDialogFragment.QBU_BottomSheetItem item) {
        if (mTittle != null) {
            mTittle.setText(item.title != null ? item.title : "");
        }
        if (mIcon != null) {
            Drawable icon = item.icon;
            mIcon.setImageDrawable(icon);
            mIcon.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The action icon shows a check for a checked menu item.
     */
    @Override
    public void extraDataBind(Object object) {
        if (mActionIcon == null) {
            return;
        }
        if (object instanceof MenuItem && ((MenuItem) object).isCheckable() && ((MenuItem) object).isChecked()) {
            mActionIcon.setImageResource(R.drawable.qbu_ic_bottom_sheet_checked);
            mActionIcon.setVisibility(View.VISIBLE);
        } else {
            mActionIcon.setVisibility(View.GONE);
        }
    }

    public ImageView getActionIconImageView() {
        return mActionIcon;
    }

    public TextView getSeparateLineTextView() {
        return mSeparateLine;
    }
}
