/*
 * Callback reporting that an action ran on a transfer list item.
 */
package com.zendavel.qmusic.transferstatus;

public interface QsyncTransferItemActionNotifyListener {
    public void actionExecuted(int itemID, int action, QsyncTransferListItem file);
}
