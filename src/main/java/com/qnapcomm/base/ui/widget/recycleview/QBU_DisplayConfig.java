package com.qnapcomm.base.ui.widget.recycleview;

/**
 * How the rows of one kind look in a header grid list: whether they show the info button and
 * whether they can be ticked in action mode.
 */
public class QBU_DisplayConfig {
    final boolean mShowInfoButton;
    final boolean mCheckable;

    public QBU_DisplayConfig(boolean showInfoButton, boolean checkable) {
        mShowInfoButton = showInfoButton;
        mCheckable = checkable;
    }
}
