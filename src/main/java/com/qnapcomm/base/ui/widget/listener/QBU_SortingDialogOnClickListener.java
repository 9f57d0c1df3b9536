package com.qnapcomm.base.ui.widget.listener;

/**
 * Hears the choice made in the sorting dialog: the sort type's name, its index in the names
 * given to the dialog, and the direction (0 ascending, 1 descending).
 */
public interface QBU_SortingDialogOnClickListener {
    void onDirectionButtonClick(String sortTypeName, int sortType, int sortDirection);
}
