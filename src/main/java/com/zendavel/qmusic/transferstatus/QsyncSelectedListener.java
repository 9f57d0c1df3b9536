/*
 * Callback told which transfer list item the user selected.
 */
package com.zendavel.qmusic.transferstatus;

public interface QsyncSelectedListener {
    public void notifyItemSelected(QsyncTransferListItem file);
}
