package com.qnapcomm.base.ui.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.zendavel.qmusic.R;

/**
 * A message dialog with one button.
 */
public class QBU_MessageDialog {

    public interface onClickPositiveButtonListener {
        void onClick(DialogInterface dialog, int which);
    }

    /**
     * Shows a title, a message and a button whose click goes to the listener; the button closes
     * the dialog. Must be called on the main thread.
     */
    public static void show(Activity activity, int titleResId, int messageResId, int buttonResId,
                            final onClickPositiveButtonListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.qbu_round_corners_dialog)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(buttonResId, (d, which) -> {
                    if (listener != null) {
                        listener.onClick(d, which);
                    }
                })
                .create();
        dialog.show();
        QBU_DialogMgr.getInstance().addDialog(dialog, QBU_DialogDef.MessageDialog);
    }
}
