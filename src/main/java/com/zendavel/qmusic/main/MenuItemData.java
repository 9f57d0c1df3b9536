package com.zendavel.qmusic.main;

/**
 * One row of the left menu: the text shown and its menu item type (DefineValue.MENU_ITEM_TYPE_*
 * or one of the extra types of RootMenuListManager). A group row is also the key of its child
 * rows in the drawer adapter's map, so rows compare by identity.
 */
public class MenuItemData {
    private String mName = "";
    private int mType = -1;

    public MenuItemData() {
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
