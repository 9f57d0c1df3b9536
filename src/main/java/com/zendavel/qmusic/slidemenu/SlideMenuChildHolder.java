/*
 * Binds one child row of the slide menu, styling its selected state with fixed indicator and
 * background colors and showing a divider under a single menu item. Binding expects a
 * SlideMenuItemInfo whose attached object is a SlideMenuItem.
 */
package com.zendavel.qmusic.slidemenu;

import android.view.View;

import com.zendavel.qmusic.R;
import com.qnapcomm.base.ui.activity.fragment.QBU_SlideMenuBaseViewHolder;
import com.qnapcomm.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.qnapcomm.base.ui.activity.fragment.slidemenudata.SlideMenuItemInfo;

public class SlideMenuChildHolder extends QBU_SlideMenuBaseViewHolder {
    public SlideMenuChildHolder(View v)
    {
        super(v);
    }

    @Override
    protected void setOnMenuItemSelected( boolean isSelected, int itemId ) {
        // The itemId is ignored, so every row gets the same indicator color and the same pressed
        // and normal background colors.
        OnMenuItemSelectedStyle2(isSelected, R.id.qub_selected_indicate, R.color.qmusic_represent_color, R.color.slide_menu_item_pressed_background_color, R.color.slide_menu_background_color);
    }

    @Override
    public void extraDataBind(Object object) {
        super.extraDataBind(object);
        View divider = mItemView.findViewById(R.id.qbu_item_divider);
        // Rows whose layout has no divider skip the casts entirely; otherwise the bound object
        // must be a SlideMenuItemInfo attached to a SlideMenuItem, or the cast throws.
        if(divider != null) {
            SlideMenuItemInfo itemInfo = (SlideMenuItemInfo) object;
            SlideMenuItem menuItem = (SlideMenuItem) itemInfo.getItemAttached();
            // only the menu item with id 18 shows a divider
            if (menuItem.mId == 18) {
                divider.setVisibility(View.VISIBLE);
            } else {
                // The divider is hidden explicitly so that a reused row view does not keep one
                // from an earlier bind.
                divider.setVisibility(View.GONE);
            }

        }
    }
}
