package com.qnapcomm.base.ui.widget.dialogFrag.builder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.qnapcomm.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.zendavel.qmusic.R;

/**
 * Builds and shows one dialog of a {@link QBU_DialogDef} kind as an AlertDialog: a title, then
 * a message and/or custom view (or, for a single choice dialog, the list of choices), and the
 * positive button (shown by default, "OK") and negative button (hidden by default, "Cancel").
 * The dialog is shown on the main thread and kept by {@link QBU_DialogMgr}.
 */
public class QBU_DialogBuilderBase {

    /**
     * Hears the dialog once it is on screen, e.g. to replace a button's click listener.
     */
    public interface OnDialogInstCallback {
        void onShowDialog(Dialog dialog);
    }

    private final Context mContext;
    private final Class<?> mKind;
    private String mTitle = null;
    private String mMessage = null;
    private View mCustomView = null;
    private int mPositiveBtnStringResId = android.R.string.ok;
    private int mNegativeBtnStringResId = android.R.string.cancel;
    private boolean mShowPositiveBtn = true;
    private boolean mShowNegativeBtn = false;
    private boolean mCancelable = true;
    private Boolean mCanceledOnTouchOutside = null;
    private DialogInterface.OnClickListener mPositiveBtnClickListener = null;
    private String[] mMessageList = null;
    private int mSelectIndex = -1;
    private DialogInterface.OnClickListener mSingleChoiceClickListener = null;

    public QBU_DialogBuilderBase(Context context, Class<?> dialogKind) {
        mContext = context;
        mKind = dialogKind;
    }

    public QBU_DialogBuilderBase setTitle(String title) {
        mTitle = title;
        return this;
    }

    public QBU_DialogBuilderBase setMessage(String message) {
        mMessage = message;
        return this;
    }

    public QBU_DialogBuilderBase setCustomView(View customView) {
        mCustomView = customView;
        return this;
    }

    public QBU_DialogBuilderBase setPositiveBtnStringResId(int stringResId) {
        mPositiveBtnStringResId = stringResId;
        return this;
    }

    public QBU_DialogBuilderBase setNegativeBtnStringResId(int stringResId) {
        mNegativeBtnStringResId = stringResId;
        return this;
    }

    public QBU_DialogBuilderBase setShowPositiveBtn(boolean show) {
        mShowPositiveBtn = show;
        return this;
    }

    public QBU_DialogBuilderBase setShowNegativeBtn(boolean show) {
        mShowNegativeBtn = show;
        return this;
    }

    public QBU_DialogBuilderBase setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public QBU_DialogBuilderBase setCanceledOnTouchOutside(boolean cancel) {
        mCanceledOnTouchOutside = cancel;
        return this;
    }

    /**
     * The positive button's listener; with none (null) the button only closes the dialog.
     */
    public QBU_DialogBuilderBase setPositiveBtnClickListener(DialogInterface.OnClickListener listener) {
        mPositiveBtnClickListener = listener;
        return this;
    }

    /**
     * The choices of a single choice dialog.
     */
    public QBU_DialogBuilderBase setMessageList(String[] messageList) {
        mMessageList = messageList;
        return this;
    }

    /**
     * The marked choice of a single choice dialog, -1 for none.
     */
    public QBU_DialogBuilderBase setSelectIndex(int selectIndex) {
        mSelectIndex = selectIndex;
        return this;
    }

    /**
     * Hears the tapped choice of a single choice dialog; the listener closes the dialog.
     */
    public QBU_DialogBuilderBase setSingleChoiceClickListener(DialogInterface.OnClickListener listener) {
        mSingleChoiceClickListener = listener;
        return this;
    }

    public void show() {
        showAndGetDialog(null);
    }

    /**
     * Shows the dialog and then hands it to the callback.
     */
    public void showAndGetDialog(final OnDialogInstCallback callback) {
        Runnable show = () -> {
            if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
                return;
            }
            AlertDialog dialog = build();
            dialog.show();
            QBU_DialogMgr.getInstance().addDialog(dialog, mKind);
            if (callback != null) {
                callback.onShowDialog(dialog);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    private AlertDialog build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.qbu_round_corners_dialog);
        if (mTitle != null) {
            builder.setTitle(mTitle);
        }
        if (mKind == QBU_DialogDef.SingleChoiceDialog) {
            builder.setSingleChoiceItems(mMessageList != null ? mMessageList : new String[0], mSelectIndex, mSingleChoiceClickListener);
        } else if (mMessage != null) {
            builder.setMessage(mMessage);
        }
        if (mCustomView != null) {
            if (mCustomView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
            }
            builder.setView(mCustomView);
        }
        if (mShowPositiveBtn) {
            builder.setPositiveButton(mPositiveBtnStringResId, mPositiveBtnClickListener);
        }
        if (mShowNegativeBtn) {
            builder.setNegativeButton(mNegativeBtnStringResId, null);
        }
        builder.setCancelable(mCancelable);
        AlertDialog dialog = builder.create();
        if (mCanceledOnTouchOutside != null) {
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
        }
        return dialog;
    }
}
