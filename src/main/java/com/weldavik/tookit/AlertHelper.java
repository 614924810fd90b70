/*
 * Builds and shows AlertDialogs from a Context held for the helper's lifetime, keeping at most one
 * live dialog in alertDialog. Every public showAlert overload first checks whether that dialog is
 * still on screen. If it is, the overload returns it untouched; otherwise it builds a new dialog
 * from the given texts and callbacks, replaces the field, sets cancellability and hands off to the
 * private showAlert(), which decides whether showing is allowed. The constructor requires
 * ToolKitSdk.initialize to have run first.
 */
package com.weldavik.tookit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class AlertHelper {

    /**
     * Context used both to build each dialog and, in showAlert(), to check whether an owning
     * Activity is finishing.
     */
    private final Context mContext;
    /**
     * Last dialog built by any overload; null until the first showAlert call, then overwritten on
     * each call made while no dialog is showing.
     */
    private AlertDialog alertDialog;


    /**
     * Throws RuntimeException unless ToolKitSdk.isSdkInitialized() is true, so an instance can
     * only be made after the SDK initialize call.
     */
    public AlertHelper(final Context context){
        mContext = context;
        if (!ToolKitSdk.isSdkInitialized())
            throw new RuntimeException("ToolKit sdk initialization failed");
    }

    /**
     * Returns the most recently built dialog, or null if no showAlert overload has built one yet.
     */
    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    /**
     * Receives clicks on the positive button, or on a list row in the items overload, where which
     * is the row index.
     */
    public interface PositiveCallBack {
        void onClick(DialogInterface dialog, int which);
    }

    public interface NegativeCallBack {
        void onClick(DialogInterface dialog, int which);
    }

    public interface NeutralCallBack {
        void onClick(DialogInterface dialog, int which);
    }


    /**
     * Single-button message dialog whose button only dismisses. Like every overload, it returns
     * the dialog already showing, when there is one, without applying the new message or button
     * text.
     */
    public AlertDialog showAlert(final String message, final String positiveButton, final boolean cancellable) {
        if(alertDialog != null && alertDialog.isShowing()) {

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // A null message leaves the dialog without a message body.
            if (message != null) builder.setMessage(message);
            builder.setPositiveButton(positiveButton, (dialog, which) -> {
                dialog.dismiss();
            });
            alertDialog = builder.create();
            alertDialog.setCancelable(cancellable);
            showAlert();
        }
        return alertDialog;
    }

    /**
     * Unlike the plain variant, the positive button is added only when positiveCallBack is
     * non-null, so passing null gives a dialog with no buttons.
     */
    public AlertDialog showAlert(final String message, final String positiveButton, final PositiveCallBack positiveCallBack, final boolean cancellable) {

        if(alertDialog != null && alertDialog.isShowing()) {

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if (message != null) builder.setMessage(message);
            if (positiveCallBack != null)
                builder.setPositiveButton(positiveButton, (dialog, which) -> {
                    positiveCallBack.onClick(dialog, which);

                });
            alertDialog = builder.create();
            alertDialog.setCancelable(cancellable);
            showAlert();
        }

        return alertDialog;
    }

    /**
     * Same as the single-button message dialog, plus an optional title that is skipped when null.
     */
    public AlertDialog showAlert(final String title, final String message, final String positiveButton, final boolean cancellable) {

        if(alertDialog != null && alertDialog.isShowing()) {

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) builder.setMessage(message);
            builder.setPositiveButton(positiveButton, (dialog, which) ->
                    dialog.dismiss());
            alertDialog = builder.create();
            alertDialog.setCancelable(cancellable);
            showAlert();
        }

        return alertDialog;
    }

    /**
     * Titled dialog whose positive button forwards the click to positiveCallBack; as in the
     * untitled callback variant, a null callback means no button at all.
     */
    public AlertDialog showAlert(final String title, final String message, final String positiveButton, final PositiveCallBack positiveCallBack, final boolean cancellable) {

        if(alertDialog != null && alertDialog.isShowing()) {

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) builder.setMessage(message);
            if (positiveCallBack != null)
                builder.setPositiveButton(positiveButton, (dialog, which) -> {
                    positiveCallBack.onClick(dialog, which);

                });
            alertDialog = builder.create();
            alertDialog.setCancelable(cancellable);
            showAlert();
        }

        return alertDialog;
    }

    /**
     * Two-button dialog in which each button is added only if its own callback is non-null, so a
     * null negativeCallBack yields a positive-only dialog even when negetiveButton text is given.
     */
    public AlertDialog showAlert(final String title, final String message, final String positiveButton,
                                 final String negetiveButton,
                                 final PositiveCallBack positiveCallBack,
                                 final NegativeCallBack negativeCallBack, final boolean cancellable) {

        if(alertDialog != null && alertDialog.isShowing()) {

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if (title != null)
                builder.setTitle(title);
            if (message != null)
                builder.setMessage(message);
            if (positiveCallBack != null)
                builder.setPositiveButton(positiveButton, (dialog, which) ->
                    positiveCallBack.onClick(dialog, which));
            if (negativeCallBack != null)
                builder.setNegativeButton(negetiveButton,
                        (dialog, which) -> negativeCallBack.onClick(dialog, which));
            alertDialog = builder.create();
            alertDialog.setCancelable(cancellable);
            showAlert();
        }
        return alertDialog;
    }


    /**
     * Same two-button dialog, but the message is a string resource ID, with 0 treated as no
     * message since Android never assigns 0 as a resource ID.
     */
    public AlertDialog showAlert(final String title, final int message, final String positiveButton,
                                 final String negetiveButton,
                                 final PositiveCallBack positiveCallBack,
                                 final NegativeCallBack negativeCallBack, final boolean cancellable) {

        if(alertDialog != null && alertDialog.isShowing()) {

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if (title != null)
                builder.setTitle(title);
            if (message != 0)
                builder.setMessage(message);
            if (positiveCallBack != null)
                builder.setPositiveButton(positiveButton, (dialog, which) ->
                    positiveCallBack.onClick(dialog, which));
            if (negativeCallBack != null)
                builder.setNegativeButton(negetiveButton,
                        (dialog, which) -> negativeCallBack.onClick(dialog, which));
            alertDialog = builder.create();
            alertDialog.setCancelable(cancellable);
            showAlert();
        }

        return alertDialog;
    }


    /**
     * Three-button variant in which each of the positive, negative and neutral buttons appears
     * only when its callback is non-null.
     */
    public AlertDialog showAlert(final String title, final String message, final String positiveButton,
                                 final String negetiveButton, final String neturalbuttonName,
                                 final PositiveCallBack positiveCallBack,
                                 final NegativeCallBack negativeCallBack,
                                 final NeutralCallBack neutralCallBack, final boolean cancellable) {

        if(alertDialog != null && alertDialog.isShowing()) {

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if (title != null)
                builder.setTitle(title);
            if (message != null)
                builder.setMessage(message);
            if (positiveCallBack != null)
                builder.setPositiveButton(positiveButton, (dialog, which) ->
                        positiveCallBack.onClick(dialog, which));
            if (negativeCallBack != null)
                builder.setNegativeButton(negetiveButton,
                        (dialog, which) -> negativeCallBack.onClick(dialog, which));
            if (neutralCallBack != null)
                builder.setNeutralButton(neturalbuttonName,
                        (dialog, which) -> neutralCallBack.onClick(dialog, which));
            alertDialog = builder.create();
            alertDialog.setCancelable(cancellable);
            showAlert();
        }

        return alertDialog;
    }


    /**
     * List dialog with one row per entry in items; tapping row i calls positiveCallBack with which
     * equal to i, and a null callback leaves the rows with nothing to call.
     */
    public AlertDialog showAlert(final String title, final String items[], final PositiveCallBack positiveCallBack, final boolean cancellable) {

        if(alertDialog != null && alertDialog.isShowing()) {

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setItems(items, (dialog, which) -> {
                if (positiveCallBack != null) {
                    positiveCallBack.onClick(dialog, which);
                }

            });
            alertDialog = builder.create();
            alertDialog.setCancelable(cancellable);
            showAlert();
        }
        return alertDialog;
    }

    /**
     * Shows alertDialog unless the context is an Activity that is finishing; non-Activity contexts
     * are shown unconditionally. Relies on alertDialog being non-null, which every caller ensures
     * by building it just before.
     */
    private void showAlert()
    {
        if(mContext != null) {
            // AppCompatActivity is checked before the plain Activity case, and both apply the same
            // isFinishing test.
            if (mContext instanceof AppCompatActivity) {
                if (!((AppCompatActivity) mContext).isFinishing()) {
                    alertDialog.show();
                }
            } else if (mContext instanceof Activity) {
                if (!((Activity) mContext).isFinishing()) {
                    alertDialog.show();
                }
            } else {
                alertDialog.show();
            }
        }

    }

    /**
     * Returns false when no dialog has been built yet, otherwise the live isShowing state of the
     * last one.
     */
    public boolean isDialogShowing(){
        if(alertDialog!=null)
            return alertDialog.isShowing();
        return false;
    }
}
