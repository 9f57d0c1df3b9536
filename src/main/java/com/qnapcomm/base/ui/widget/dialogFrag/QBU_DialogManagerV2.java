/*
 * Every public method except getWaitingDialogHandler passes showOnMain a factory, usually built on
 * newBuilder. showOnMain runs it on the main thread only when a live activity stands behind the
 * context, then shows the dialog, registers it with QBU_DialogMgr and passes it to the optional
 * callback. So no view is inflated when there is nothing to show over. The waiting-dialog handler
 * repeats these steps itself and keeps its one dialog between messages. Every dialog is registered
 * as a MessageDialog, sorting and progress dialogs included. Every dialog uses the round-corner
 * style.
 */
package com.qnapcomm.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.qnapcomm.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.qnapcomm.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.qnapcomm.debugtools.DebugLog;
import com.zendavel.qmusic.R;

/**
 * Ready-made AlertDialogs: alerts, messages, a progress dialog, a sorting dialog and a rating
 * dialog. Each is shown on the main thread (it may be asked from any thread) over an activity,
 * and is kept by {@link QBU_DialogMgr} so that {@link QBU_DialogMgr#closeDialog()} closes it.
 * A null or empty title shows no title; an icon id of 0 shows no icon.
 */
public class QBU_DialogManagerV2 {

    /**
     * An alert with the message, and OK and Cancel buttons.
     */
    public static void showAlertDialog(Context context, String message, int iconResId,
                                       DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // No title, cancelable, no cancel listener; OK and Cancel are both shown.
        showAlertDialog3(context, null, message, iconResId, true, okListener, cancelListener, null, true, true);
    }

    /**
     * An alert with the message and an OK button.
     */
    public static void showAlertDialog2(Context context, String message, int iconResId, DialogInterface.OnClickListener okListener) {
        // Only OK is shown; cancelling by back or by a tap outside calls no listener.
        showAlertDialog3(context, null, message, iconResId, true, okListener, null, null, true, false);
    }

    /**
     * An alert with title, message and icon; OK and Cancel are shown as asked.
     */
    public static void showAlertDialog3(final Context context, final String title, final String message, final int iconResId,
                                        final boolean cancelable, final DialogInterface.OnClickListener okListener,
                                        final DialogInterface.OnClickListener cancelListener,
                                        final DialogInterface.OnCancelListener onCancelListener,
                                        final boolean showOk, final boolean showCancel) {
        showOnMain(context, QBU_DialogDef.MessageDialog, null, () -> {
            AlertDialog.Builder builder = newBuilder(context, title, iconResId);
            // A null or empty message adds no message line, so only the title, icon and buttons
            // show.
            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message);
            }
            if (showOk) {
                builder.setPositiveButton(android.R.string.ok, okListener);
            }
            if (showCancel) {
                builder.setNegativeButton(android.R.string.cancel, cancelListener);
            }
            // When cancelable is false, back and taps outside do not close the alert, so only a
            // button or closeDialog can close it. A null cancel listener is allowed.
            builder.setCancelable(cancelable);
            builder.setOnCancelListener(onCancelListener);
            return builder.create();
        });
    }

    /**
     * A spinning progress dialog that stays until {@link QBU_DialogMgr#closeDialog()} or the
     * dialog handed to the callback is dismissed.
     */
    public static void showColorfulProgressDialog(final Context context, QBU_DialogBuilderBase.OnDialogInstCallback callback) {
        // The message is null, so the progress text is hidden, and back cannot cancel the dialog.
        // The callback receives the dialog so the caller can dismiss it.
        showOnMain(context, QBU_DialogDef.MessageDialog, callback, () -> newProgressDialog(context, null, false, null));
    }

    /**
     * A message with an OK button.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        // A null listener still lets the OK button close the dialog, because AlertDialog buttons
        // dismiss after their click.
        showMessageDialog(context, title, message, android.R.string.ok, null);
    }

    /**
     * A message with one button of the given text.
     */
    public static void showMessageDialog(final Context context, final String title, final String message,
                                         final int buttonResId, final DialogInterface.OnClickListener listener) {
        // Unlike showAlertDialog3, an empty message is not skipped here.
        showOnMain(context, QBU_DialogDef.MessageDialog, null, () -> newBuilder(context, title, 0)
                .setMessage(message)
                .setPositiveButton(buttonResId, listener)
                .create());
    }

    /**
     * A message with a positive and, if asked, a negative button of the given texts, and if asked
     * a check box with its own text and listener.
     */
    public static void showMessageDialog(final Context context, final String title, final String message,
                                         final boolean cancelable, final boolean showCheckBox, final String checkBoxText,
                                         final CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                         final boolean showNegative, final int positiveResId, final int negativeResId,
                                         final DialogInterface.OnClickListener positiveListener,
                                         final DialogInterface.OnClickListener negativeListener) {
        showOnMain(context, QBU_DialogDef.MessageDialog, null, () -> {
            AlertDialog.Builder builder = newBuilder(context, title, 0);
            // Picks a plain message or the check-box view, depending on showCheckBox.
            setMessage(context, builder, message, showCheckBox, checkBoxText, checkedChangeListener);
            // The positive button is always added, so positiveResId must be a valid string id. The
            // negative id is read only when showNegative is true.
            builder.setPositiveButton(positiveResId, positiveListener);
            if (showNegative) {
                builder.setNegativeButton(negativeResId, negativeListener);
            }
            builder.setCancelable(cancelable);
            return builder.create();
        });
    }

    /**
     * A message with OK and Cancel, and if asked a check box with its own text and listener.
     */
    public static void showMessageDialog3(final Context context, final String title, final String message,
                                          final boolean showCheckBox, final String checkBoxText,
                                          final CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                          final DialogInterface.OnClickListener positiveListener,
                                          final DialogInterface.OnClickListener negativeListener) {
        // Cancelable, with the negative button shown and the platform OK and Cancel texts.
        showMessageDialog(context, title, message, true, showCheckBox, checkBoxText, checkedChangeListener, true,
                android.R.string.ok, android.R.string.cancel, positiveListener, negativeListener);
    }

    /**
     * A message under a picture, with buttons of the given texts.
     */
    public static void showMessageImageDialog(final Context context, final String title, final String message,
                                              final String positiveText, final DialogInterface.OnClickListener positiveListener,
                                              final String negativeText, final DialogInterface.OnClickListener negativeListener) {
        showOnMain(context, QBU_DialogDef.MessageDialog, null, () -> {
            // Inflated with no parent, since the builder attaches the view to the dialog.
            View view = LayoutInflater.from(context).inflate(R.layout.qbu_widget_message_image_dialog, null);
            ((TextView) view.findViewById(R.id.qbu_widget_dialog_message)).setText(message);
            AlertDialog.Builder builder = newBuilder(context, title, 0).setView(view);
            // A null text drops its button, as in QBU_DialogManager.showMessageDialog2.
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            return builder.create();
        });
    }

    /**
     * The sorting dialog with the current sort marked.
     */
    public static void showSortingDialog(Context context, String[] sortTypeNames, int sortType, int sortDirection,
                                         QBU_SortingDialogOnClickListener listener) {
        // Marks the current sort, matching the longer overload with markCurrent set to true.
        showSortingDialog(context, sortTypeNames, sortType, sortDirection, listener, true);
    }

    /**
     * One row per sort type, each with an ascending (direction 0) and a descending (direction 1)
     * button; a button closes the dialog and tells the listener the type's name, index and the
     * direction. With markCurrent the row of sortType and its sortDirection button are marked.
     */
    public static void showSortingDialog(final Context context, final String[] sortTypeNames, final int sortType,
                                         final int sortDirection, final QBU_SortingDialogOnClickListener listener,
                                         final boolean markCurrent) {
        showOnMain(context, QBU_DialogDef.MessageDialog, null, () -> {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.qbu_widget_sorting_dialog, null);
            LinearLayout list = view.findViewById(R.id.qbu_widget_sorting_list);
            // The dialog is created before the rows so that each row's buttons can dismiss it.
            // Rows added to the view afterwards still show, because the dialog holds the same
            // view.
            final AlertDialog dialog = newBuilder(context, context.getString(R.string.qbu_widget_sort_by), 0)
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            // With null names the dialog shows only the title and the Cancel button.
            String[] names = sortTypeNames != null ? sortTypeNames : new String[0];
            for (int i = 0; i < names.length; i++) {
                final int index = i;
                final String name = names[i];
                View row = inflater.inflate(R.layout.qbu_widget_sorting_item, list, false);
                TextView nameView = row.findViewById(R.id.qbu_widget_sorting_name);
                View ascending = row.findViewById(R.id.qbu_widget_sorting_asc);
                View descending = row.findViewById(R.id.qbu_widget_sorting_desc);
                nameView.setText(name);
                // Example: with sortType 2 and sortDirection 1, row 2's name and its descending
                // button are selected. A direction other than 0 or 1 selects only the name. A
                // sortType outside the rows selects nothing.
                boolean current = markCurrent && index == sortType;
                nameView.setSelected(current);
                ascending.setSelected(current && sortDirection == 0);
                descending.setSelected(current && sortDirection == 1);
                ascending.setOnClickListener(v -> {
                    // The dialog is dismissed before the listener is told, so by the time the
                    // listener runs the sorting dialog is already closing.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDirectionButtonClick(name, index, 0);
                    }
                });
                descending.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDirectionButtonClick(name, index, 1);
                    }
                });
                list.addView(row);
            }
            return dialog;
        });
    }

    /**
     * A dialog holding the caller's rating view, with buttons of the given texts.
     */
    public static void showEditRatingDialog(final Context context, final String title, final View ratingView,
                                            final int positiveResId, final int negativeResId,
                                            final DialogInterface.OnClickListener positiveListener,
                                            final DialogInterface.OnClickListener negativeListener) {
        showOnMain(context, QBU_DialogDef.MessageDialog, null, () -> {
            // A view can have only one parent, so a rating view reused from an earlier dialog is
            // detached first; otherwise adding it to the new dialog throws IllegalStateException.
            if (ratingView.getParent() instanceof ViewGroup) {
                ((ViewGroup) ratingView.getParent()).removeView(ratingView);
            }
            return newBuilder(context, title, 0)
                    .setView(ratingView)
                    .setPositiveButton(positiveResId, positiveListener)
                    .setNegativeButton(negativeResId, negativeListener)
                    .create();
        });
    }

    /**
     * A handler on the main thread that shows a waiting dialog (with the message, if any) on
     * message 1 and closes it on message 2.
     */
    public static Handler getWaitingDialogHandler(final Context context, final String message, final boolean cancelable,
                                                  final DialogInterface.OnKeyListener keyListener) {
        // Bound to the main looper, so handleMessage and all dialog work run on the main thread,
        // whichever thread sends. Each returned handler holds its own dialog.
        return new Handler(Looper.getMainLooper()) {
            private Dialog mDialog = null;

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // A second message 1 while the dialog is showing is ignored, so one handler
                    // shows at most one dialog at a time.
                    if (mDialog != null && mDialog.isShowing()) {
                        return;
                    }
                    // The activity is checked when the message arrives, not when the handler was
                    // made, since the message may come much later.
                    Activity activity = findActivity(context);
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    mDialog = newProgressDialog(context, message, cancelable, keyListener);
                    mDialog.show();
                    // Because QBU_DialogMgr also holds it, closeDialog may dismiss it first; then
                    // isShowing is false and message 2 only clears the field.
                    QBU_DialogMgr.getInstance().addDialog(mDialog, QBU_DialogDef.MessageDialog);
                } else if (msg.what == 2) {
                    if (mDialog != null && mDialog.isShowing()) {
                        try {
                            // A RuntimeException from dismiss is logged rather than thrown, so
                            // sending message 2 never crashes the main thread.
                            mDialog.dismiss();
                        } catch (RuntimeException e) {
                            DebugLog.log(e);
                        }
                    }
                    // Cleared whether or not anything was dismissed, so the next message 1 builds
                    // a fresh dialog.
                    mDialog = null;
                }
            }
        };
    }

    /**
     * Lets showOnMain put off building until it is on the main thread and has found a live
     * activity.
     */
    interface DialogFactory {
        Dialog create();
    }

    /**
     * Builds and shows the dialog on the main thread, keeps it in QBU_DialogMgr and hands it to
     * the callback. Nothing is shown without a live activity behind the context.
     */
    static void showOnMain(final Context context, final Class<?> kind, final QBU_DialogBuilderBase.OnDialogInstCallback callback,
                           final DialogFactory factory) {
        Runnable show = () -> {
            // Unlike the check in QBU_DialogManager, this follows ContextWrapper bases, so a
            // themed wrapper around an activity also works.
            Activity activity = findActivity(context);
            if (activity == null || activity.isFinishing()) {
                DebugLog.log("QBU_DialogManagerV2: no activity to show a dialog over");
                return;
            }
            // The factory runs only here, after the checks, so a dialog is never built and left
            // unshown.
            Dialog dialog = factory.create();
            dialog.show();
            // Registered after show(), under the kind given by the caller.
            QBU_DialogMgr.getInstance().addDialog(dialog, kind);
            if (callback != null) {
                callback.onShowDialog(dialog);
            }
        };
        // On the main thread the dialog is shown before this returns. From other threads it is
        // posted, so the callback also runs later on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    private static AlertDialog.Builder newBuilder(Context context, String title, int iconResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.qbu_round_corners_dialog);
        // A null or empty title leaves the builder untitled, so no title area is shown.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        return builder;
    }

    private static void setMessage(Context context, AlertDialog.Builder builder, String message, boolean showCheckBox,
                                   String checkBoxText, CompoundButton.OnCheckedChangeListener listener) {
        // Without the check box the message goes straight onto the builder, and checkBoxText and
        // the listener are unused.
        if (!showCheckBox) {
            builder.setMessage(message);
            return;
        }
        // The check-box layout replaces the message area; the message goes into its text view
        // instead.
        View view = LayoutInflater.from(context).inflate(R.layout.qbu_widget_message_check_dialog, null);
        ((TextView) view.findViewById(R.id.qbu_widget_dialog_message)).setText(message);
        CheckBox checkBox = view.findViewById(R.id.qbu_widget_dialog_check);
        checkBox.setText(checkBoxText);
        checkBox.setOnCheckedChangeListener(listener);
        builder.setView(view);
    }

    private static Dialog newProgressDialog(Context context, String message, boolean cancelable, DialogInterface.OnKeyListener keyListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.qbu_widget_progress_dialog, null);
        TextView text = view.findViewById(R.id.qbu_widget_progress_message);
        text.setText(message);
        // An empty or null message hides the text view, so only the spinner shows.
        text.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.qbu_round_corners_dialog)
                .setView(view)
                .setCancelable(cancelable)
                .setOnKeyListener(keyListener)
                .create();
        // Taps outside never close it, even when cancelable; back closes it only when cancelable
        // is true.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Follows getBaseContext() through the ContextWrapper chain until it reaches an Activity. A
     * chain with no activity in it, such as the application context, gives null.
     */
    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
