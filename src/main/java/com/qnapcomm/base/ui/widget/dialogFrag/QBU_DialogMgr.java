package com.qnapcomm.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.qnapcomm.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps the dialogs the QBU dialog helpers show, so that any code can close them with
 * {@link #closeDialog()} (from any thread) or ask which kind is on screen.
 */
public class QBU_DialogMgr {
    private static final QBU_DialogMgr sInstance = new QBU_DialogMgr();

    private static class Shown {
        final WeakReference<Dialog> mDialog;
        final Class<?> mKind;

        Shown(Dialog dialog, Class<?> kind) {
            mDialog = new WeakReference<>(dialog);
            mKind = kind;
        }
    }

    private final ArrayList<Shown> mShown = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static QBU_DialogMgr getInstance() {
        return sInstance;
    }

    /**
     * Starts a dialog of the given kind ({@link QBU_DialogDef#MessageDialog},
     * {@link QBU_DialogDef#SingleChoiceDialog} or {@link QBU_DialogDef.DialogSteps}); the builder
     * shows it.
     */
    public QBU_DialogBuilderBase createDialog(Context context, Class<?> dialogKind) {
        return new QBU_DialogBuilderBase(context, dialogKind);
    }

    /**
     * Remembers a dialog that is now showing.
     */
    public void addDialog(Dialog dialog, Class<?> dialogKind) {
        synchronized (mShown) {
            for (int i = mShown.size() - 1; i >= 0; i--) {
                if (mShown.get(i).mDialog.get() == null) {
                    mShown.remove(i);
                }
            }
            mShown.add(new Shown(dialog, dialogKind));
        }
    }

    /**
     * Dismisses every dialog shown through the QBU helpers that is still on screen.
     */
    public void closeDialog() {
        Runnable close = () -> {
            ArrayList<Shown> shown;
            synchronized (mShown) {
                shown = new ArrayList<>(mShown);
                mShown.clear();
            }
            for (Shown item : shown) {
                try {
                    Dialog dialog = item.mDialog.get();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (RuntimeException e) {
                    // The dialog's window is gone with its activity.
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            close.run();
        } else {
            mMainHandler.post(close);
        }
    }

    /**
     * The kind of the newest dialog on screen over this context's activity, or null.
     */
    public Class<?> isDialogShowing(Context context) {
        Activity activity = findActivity(context);
        synchronized (mShown) {
            for (int i = mShown.size() - 1; i >= 0; i--) {
                Shown item = mShown.get(i);
                Dialog dialog = item.mDialog.get();
                if (dialog == null || !dialog.isShowing()) {
                    mShown.remove(i);
                    continue;
                }
                if (activity == null || findActivity(dialog.getContext()) == activity) {
                    return item.mKind;
                }
            }
        }
        return null;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
