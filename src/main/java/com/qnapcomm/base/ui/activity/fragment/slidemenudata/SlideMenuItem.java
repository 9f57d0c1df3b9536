package com.qnapcomm.base.ui.activity.fragment.slidemenudata;

/**
 * An entry of the slide menu: its id, its text and its icon (0 for none).
 */
public class SlideMenuItem {
    public int mId;
    public String mTitle;
    public int mIconResId;

    public SlideMenuItem(int id, String title, int iconResId) {
        mId = id;
        mTitle = title;
        mIconResId = iconResId;
    }
}
