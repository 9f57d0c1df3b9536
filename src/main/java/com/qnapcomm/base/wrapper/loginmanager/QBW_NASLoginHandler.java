package com.qnapcomm.base.wrapper.loginmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.qnapcomm.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.qnapcomm.common.library.datastruct.QCL_IPInfoItem;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.common.library.datastruct.QCL_Session;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;

/**
 * Runs a sign-in for a screen of the older version and reports it to a QBW_LoginStatusListener.
 * The sign-in itself is QBW_SessionManager.acquireSession with the sign-in engine given to the
 * builder, on a worker thread, while a waiting dialog is shown on the screen until it ends. loginFinished is
 * called on that worker thread, always with a session (one without a sid when the sign-in failed)
 * whose server is the one signed in to, and with the status LOGIN_STATUS_CANCELLED when the
 * sign-in was cancelled, else its code as getErrorCode() gives it.
 */
public class QBW_NASLoginHandler {

    /** Status given to loginFinished when the sign-in was cancelled. */
    public static final int LOGIN_STATUS_CANCELLED = 52;

    /** getErrorCode() of a bad user name or password. */
    public static final int ERROR_AUTHENTICATION = 22;

    private final Activity mActivity;
    private final QBW_AuthenticationAPI mAuthenticationAPI;
    private final int mLaunchBehavior;
    private QBW_CommandResultController mCommandResult = null;
    private Dialog mProgressDialog = null;

    private QBW_NASLoginHandler(Builder builder) {
        mActivity = builder.mActivity;
        mAuthenticationAPI = builder.mAuthenticationAPI;
        mLaunchBehavior = builder.mLaunchBehavior;
    }

    public static class Builder {
        private final Activity mActivity;
        private QBW_AuthenticationAPI mAuthenticationAPI = null;
        private int mLaunchBehavior = 0;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setAuthenticationAPI(QBW_AuthenticationAPI authenticationAPI) {
            mAuthenticationAPI = authenticationAPI;
            return this;
        }

        /**
         * 1: the sign-in was asked for again for a server that had a session (e.g. to go through
         * the cloud link); it never takes a cached session.
         */
        public Builder setLaunchBehavior(int launchBehavior) {
            mLaunchBehavior = launchBehavior;
            return this;
        }

        public QBW_NASLoginHandler create() {
            return new QBW_NASLoginHandler(this);
        }
    }

    /**
     * Signs in at the server's own addresses (host, LAN, DDNS, external IP); with tryCloudLink
     * the cloud link is looked up and tried when none answers. ipInfo is where an earlier sign-in
     * got through; the session manager keeps that on the server itself.
     */
    public void NASLoginWithUDP(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem ipInfo, boolean tryCloudLink) {
        login(listener, server, tryCloudLink);
    }

    /**
     * Signs in like NASLoginWithUDP, going on to the cloud link (relay tunnel) when no address of
     * the server answers.
     */
    public void NASLoginWithTUTK(QBW_LoginStatusListener listener, QCL_Server server, QCL_IPInfoItem ipInfo) {
        login(listener, server, true);
    }

    private void login(final QBW_LoginStatusListener listener, final QCL_Server server, final boolean getCloudLinkInfo) {
        final QBW_CommandResultController commandResult = new QBW_CommandResultController();
        synchronized (this) {
            mCommandResult = commandResult;
        }
        showProgressDialog(server);
        final QBW_SessionManager sessionManager = QBW_SessionManager.getSingletonObject();
        sessionManager.init(new QBW_SessionManagerConfiguration.Builder(mActivity)
                .setAuthenticationAPI(mAuthenticationAPI).setSupportRedirect(true).build());
        new Thread(new Runnable() {
            @Override
            public void run() {
                QCL_Session session = null;
                try {
                    if (mLaunchBehavior == 1) {
                        sessionManager.setForceLogin(true);
                    }
                    session = sessionManager.acquireSession(server, getCloudLinkInfo, commandResult);
                } catch (Exception e) {
                    DebugLog.log(e);
                    if (commandResult.getErrorCode() == 0) {
                        commandResult.setErrorCode(2);
                    }
                    if (listener != null) {
                        listener.sendInformation(e.toString());
                    }
                }
                if (session == null) {
                    session = new QCL_Session();
                    session.setServer(server);
                    if (commandResult.getErrorCode() == 0) {
                        commandResult.setErrorCode(2);
                    }
                }
                // The waiting dialog goes when the sign-in ends, also when the screen no longer
                // waits for it (the user pressed Back).
                disableProgressDialog();
                if (listener != null) {
                    int errorCode = commandResult.getErrorCode();
                    int status = commandResult.isCancelled() ? LOGIN_STATUS_CANCELLED
                            : (errorCode == 3 || errorCode == 144) ? ERROR_AUTHENTICATION : errorCode;
                    listener.loginFinished(status, session, commandResult);
                }
            }
        }, "NASLogin").start();
    }

    /**
     * Cancels the running sign-in.
     */
    public void cancel() {
        QBW_CommandResultController commandResult;
        synchronized (this) {
            commandResult = mCommandResult;
        }
        if (commandResult != null) {
            commandResult.cancel();
        }
    }

    /**
     * The outcome of the last sign-in in the older version's codes: 0 success, 1 no network,
     * 2 the NAS not reached, 11 firmware too old, 22 (ERROR_AUTHENTICATION) bad user name or
     * password; any other code as the session manager set it.
     */
    public int getErrorCode() {
        QBW_CommandResultController commandResult;
        synchronized (this) {
            commandResult = mCommandResult;
        }
        if (commandResult == null) {
            return 0;
        }
        int errorCode = commandResult.getErrorCode();
        if (errorCode == 3 || errorCode == 144) {
            return ERROR_AUTHENTICATION;
        }
        return errorCode;
    }

    /**
     * Closes the waiting dialog (on the screen's thread).
     */
    public void disableProgressDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog;
                synchronized (QBW_NASLoginHandler.this) {
                    dialog = mProgressDialog;
                    mProgressDialog = null;
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    public synchronized boolean progressDialogIsShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    /**
     * The waiting dialog. Keys pressed on it go on to the screen (whose Back asks to cancel).
     */
    private void showProgressDialog(final QCL_Server server) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) {
                    return;
                }
                ProgressBar progressBar = new ProgressBar(mActivity);
                progressBar.setIndeterminate(true);
                progressBar.setPadding(0, 32, 0, 32);
                Dialog dialog = new AlertDialog.Builder(mActivity)
                        .setMessage(mActivity.getString(R.string.str_logging_in, server.getName()))
                        .setView(progressBar)
                        .setCancelable(false)
                        .create();
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            return mActivity.onKeyUp(keyCode, event);
                        }
                        return false;
                    }
                });
                synchronized (QBW_NASLoginHandler.this) {
                    mProgressDialog = dialog;
                }
                dialog.show();
            }
        });
    }
}
