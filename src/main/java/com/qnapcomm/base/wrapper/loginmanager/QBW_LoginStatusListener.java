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

    /**
     * The sign-in ended (on the thread that ran it), with its status, the session (without a sid
     * when it failed) and the command result that tells why.
     */
    void loginFinished(int loginStatus, com.qnapcomm.common.library.datastruct.QCL_Session session,
                       com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController commandResult);
}
