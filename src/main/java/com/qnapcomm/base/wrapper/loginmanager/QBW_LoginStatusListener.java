package com.qnapcomm.base.wrapper.loginmanager;

/**
 * Receives progress of a sign-in while it runs, for a screen to show.
 */
public interface QBW_LoginStatusListener {

    /**
     * A message about the sign-in, e.g. that it met an unexpected error.
     */
    void sendInformation(String information);

    /**
     * The address (or, through the cloud link, the kind of connection) being tried now.
     */
    void notifyConnectionTypeChange(String connectionType);
}
