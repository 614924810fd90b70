/*
 * Wraps one ProgressDialog, created in the constructor and reused, so show and hide calls act on
 * the same dialog. A show call made while it is already visible is ignored, and the first message
 * stays.
 */
package com.weldavik.tookit;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressHelper {

    private ProgressDialog mProgressDialog;
    private Context mContext;

    public ProgressHelper(Context context){
        this.mContext=context;
        mProgressDialog=new ProgressDialog(context);
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (!ToolKitSdk.isSdkInitialized())
            throw new RuntimeException("ToolKit sdk initialization failed");
    }

    public void showProgressDialog(String message, boolean cancelable) {

        // A second call while the dialog is shown changes nothing; for example, showing "Saving"
        // then "Done" keeps "Saving" on screen.
        if (mContext != null && !mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
            mProgressDialog.setCancelable(cancelable);
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mContext != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
