/*
 * Keeps one app-wide progress dialog behind a lazily created singleton, so background tasks on
 * different screens show, update and hide the same dialog. mProgress is the shared state.
 * showProgress creates a dialog only when none is held, updateProgressMessage changes the text of
 * one that is showing, and hideProgress dismisses it and clears the reference so the next show
 * builds a new dialog.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class SharedProgressDialog {

    private static SharedProgressDialog sharedProgressDialog = null;

    public static SharedProgressDialog getInstance(){
        if(sharedProgressDialog == null)
            sharedProgressDialog = new SharedProgressDialog();

        return sharedProgressDialog;
    }

    private ProgressDialog mProgress;

    /**
     * When a dialog is held but not showing, this call changes nothing. Otherwise a new
     * indeterminate dialog that the user cannot cancel is created, and only for a live activity.
     */
    public void showProgress(Activity activity, String message) {
        if (mProgress != null){
            if(mProgress.isShowing())
                mProgress.setMessage(message);
        }
        else if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            mProgress = ProgressDialog.show(activity, null, message, true, false);
    }

    /**
     * Same as showProgress(Activity, String), with a dialog the user may cancel. A cancelled
     * dialog is let go, so the next showProgress call shows a new one.
     */
    public void showProgress(Activity activity, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        if (mProgress != null){
            if(mProgress.isShowing())
                mProgress.setMessage(message);
        }
        else if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            mProgress = ProgressDialog.show(activity, null, message, true, cancelable, dialog -> {
                mProgress = null;
                if (cancelListener != null)
                    cancelListener.onCancel(dialog);
            });
    }

    public void hideProgress() {
        // A held dialog that is not showing is left as it is, so the reference stays set.
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
                // Cleared after dismiss. If dismiss fails, the reference is cleared after logging.
                mProgress = null;
            }
            catch(Exception ex){
                // Logs the class of the dialog's context to show which screen owned it.
                String originContext = "Unavailable";
                if(mProgress != null)
                    originContext = mProgress.getContext().getClass().getName();

                Utilities.logError("SharedProgressDialog", "Error in hideProgress(); OriginContext: " + originContext + "; Exception : " + ex.getMessage());
                mProgress = null;
            }
        }
    }

    public void updateProgressMessage(String message){
        if(mProgress != null && mProgress.isShowing()){
            mProgress.setMessage(message);
        }
    }
}
