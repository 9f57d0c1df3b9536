/*
 * Keeps the older static signatures. Three methods forward unchanged to QBU_DialogManagerV2, while
 * showMessageDialog2 builds its own AlertDialog with text buttons. That dialog is shown on the
 * main thread and registered with QBU_DialogMgr as a MessageDialog, so it can be closed like the
 * V2 dialogs.
 */
package com.qnapcomm.base.ui.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;

/**
 * The older entry points of the QBU dialogs; each shows the same dialog as
 * {@link QBU_DialogManagerV2}.
 */
public class QBU_DialogManager {

    /**
     * A handler that shows a waiting dialog on message 1 and closes it on message 2.
     */
    public static Handler getWaitingDialogHandler(Context context, String message, boolean cancelable,
                                                  DialogInterface.OnKeyListener keyListener) {
        // The handler and its dialog come from V2, so messages must be sent to the returned
        // handler, not to one the caller makes.
        return QBU_DialogManagerV2.getWaitingDialogHandler(context, message, cancelable, keyListener);
    }

    /**
     * An alert with the message, and OK and Cancel buttons.
     */
    public static void showAlertDialog(Context context, String message, int iconResId,
                                       DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // V2 gives this alert no title, lets the user cancel it, and shows both buttons.
        QBU_DialogManagerV2.showAlertDialog(context, message, iconResId, okListener, cancelListener);
    }

    /**
     * An alert with the message and an OK button.
     */
    public static void showAlertDialog2(Context context, String message, int iconResId, DialogInterface.OnClickListener okListener) {
        // V2 shows only the OK button here; cancelling the dialog calls no listener.
        QBU_DialogManagerV2.showAlertDialog2(context, message, iconResId, okListener);
    }

    /**
     * A message with buttons of the given texts, and if asked a check box with its own text and
     * listener.
     */
    public static void showMessageDialog2(final Context context, final String title, final String message, final boolean showCheckBox,
                                          final String checkBoxText, final CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                          final String positiveText, final DialogInterface.OnClickListener positiveListener,
                                          final String negativeText, final DialogInterface.OnClickListener negativeListener) {
        // The dialog is built inside the runnable so that, when called off the main thread, all
        // view work happens after posting to the main thread.
        Runnable show = () -> {
            // Only a context that is itself an Activity passes. Unlike V2, which follows
            // ContextWrapper bases, a wrapped activity context is logged and shows nothing.
            if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                DebugLog.log("QBU_DialogManager: no activity to show a dialog over");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.qbu_round_corners_dialog);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            // With the check box, the message goes into the custom view's text instead of
            // setMessage, because the view replaces the message area.
            if (showCheckBox) {
                View view = LayoutInflater.from(context).inflate(R.layout.qbu_widget_message_check_dialog, null);
                ((TextView) view.findViewById(R.id.qbu_widget_dialog_message)).setText(message);
                CheckBox checkBox = view.findViewById(R.id.qbu_widget_dialog_check);
                checkBox.setText(checkBoxText);
                checkBox.setOnCheckedChangeListener(checkedChangeListener);
                builder.setView(view);
            } else {
                builder.setMessage(message);
            }
            // A null text drops its button, and any listener passed for it is unused.
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            AlertDialog dialog = builder.create();
            dialog.show();
            // The dialog is registered after show(), so QBU_DialogMgr can later close it.
            QBU_DialogMgr.getInstance().addDialog(dialog, QBU_DialogDef.MessageDialog);
        };
        // On the main thread the dialog is shown before this returns. From any other thread it is
        // posted and appears later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
