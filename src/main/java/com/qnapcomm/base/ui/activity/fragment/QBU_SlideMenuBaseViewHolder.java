package com.qnapcomm.base.ui.activity.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qnapcomm.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.qnapcomm.base.ui.activity.fragment.slidemenudata.SlideMenuItemInfo;
import com.zendavel.qmusic.R;

/**
 * The holder of a slide menu row. The menu binds it with {@link #bind}: the row's click listener
 * becomes {@link #mCallback}, {@link #extraDataBind(Object)} gets the row's
 * {@link SlideMenuItemInfo}, and {@link #setOnMenuItemSelected} tells whether the row's entry is
 * the selected one. A menu entry row shows its text in qbu_slide_menu_item_title and its icon in
 * qbu_slide_menu_item_icon.
 */
public class QBU_SlideMenuBaseViewHolder extends RecyclerView.ViewHolder {
    protected View mItemView;
    protected View.OnClickListener mCallback = null;
    protected Context mContext;

    public QBU_SlideMenuBaseViewHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
        mContext = itemView.getContext();
    }

    /**
     * Binds the row: callback, data, then the selected state of its entry.
     */
    public void bind(SlideMenuItemInfo info, boolean isSelected) {
        mCallback = info.getCallback();
        extraDataBind(info);
        if (info.getItemAttached() instanceof SlideMenuItem) {
            setOnMenuItemSelected(isSelected, ((SlideMenuItem) info.getItemAttached()).mId);
        }
    }

    /**
     * Shows the entry's text and icon; a tap on the row goes to the callback with the entry as
     * the view's tag.
     */
    public void extraDataBind(Object object) {
        if (!(object instanceof SlideMenuItemInfo)) {
            return;
        }
        Object attached = ((SlideMenuItemInfo) object).getItemAttached();
        if (attached instanceof SlideMenuItem) {
            SlideMenuItem item = (SlideMenuItem) attached;
            TextView title = mItemView.findViewById(R.id.qbu_slide_menu_item_title);
            if (title != null) {
                title.setText(item.mTitle != null ? item.mTitle : "");
            }
            ImageView icon = mItemView.findViewById(R.id.qbu_slide_menu_item_icon);
            if (icon != null) {
                if (item.mIconResId != 0) {
                    icon.setImageResource(item.mIconResId);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
            }
            mItemView.setTag(item);
        }
        mItemView.setOnClickListener(mCallback);
    }

    /**
     * Shows whether the row's entry is the selected one.
     */
    protected void setOnMenuItemSelected(boolean isSelected, int itemId) {
        mItemView.setSelected(isSelected);
    }

    /**
     * The second selected style: the indicator view shows in the selected colour and the row's
     * text takes that colour; the row background is the pressed colour while pressed, else the
     * normal colour. Colours are colour resources.
     */
    protected void OnMenuItemSelectedStyle2(boolean isSelected, int indicatorViewId, int selectedColorResId, int pressedColorResId, int normalColorResId) {
        int selectedColor = ContextCompat.getColor(mContext, selectedColorResId);
        int normalColor = ContextCompat.getColor(mContext, normalColorResId);

        View indicator = mItemView.findViewById(indicatorViewId);
        if (indicator != null) {
            indicator.setBackgroundColor(selectedColor);
            indicator.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        }

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ContextCompat.getColor(mContext, pressedColorResId)));
        background.addState(new int[]{}, new ColorDrawable(normalColor));
        mItemView.setBackground(background);

        TextView title = mItemView.findViewById(R.id.qbu_slide_menu_item_title);
        if (title != null) {
            if (isSelected) {
                title.setTextColor(selectedColor);
            } else {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.qbu_slide_menu_text_color));
            }
        }
        mItemView.setSelected(isSelected);
    }
}
