/*
 * Drives one ProgressDialog for an Activity by posting every change to the given Handler, so the
 * dialog work runs on that handler's thread. The dialog held in mProgress moves from a spinner
 * opened by showProgress, to a horizontal bar made by startCounting and advanced by
 * incrementProgressBy, and back to a spinner after stopCounting; hideProgress dismisses it and
 * clears the reference. Before showing or changing a dialog, each action checks that the activity
 * is neither finishing nor destroyed, and the counting methods act only when a dialog is already
 * showing, so showProgress has to come first. Exceptions inside the posted work are logged, not
 * thrown.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

public class TaskProgressDialog {

    private static final String TAG = TaskProgressDialog.class.getSimpleName();

    /**
     * Text last set through showProgress or updateProgressMessage; startCounting and stopCounting
     * messages are not stored, so this still holds the spinner text from before counting began.
     */
    private String lastNonCountingMessage = "";

    private final Handler handler;
    private final Activity mActivity;
    /**
     * Read and replaced only inside posted runnables, so it stays on the handler's thread.
     */
    private ProgressDialog mProgress;

    public TaskProgressDialog(Handler handler, Activity activity) {
        this.handler = handler;
        this.mActivity = activity;
    }

    /**
     * Changes the message in place if a dialog is already showing; otherwise opens a new spinner.
     */
    public void showProgress(String message) {
        handler.post(() -> {

            try {

                if (mProgress != null && mProgress.isShowing() && mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    mProgress.setMessage(message);
                    lastNonCountingMessage = message;

                } else {

                    // Drops a dialog that was dismissed elsewhere so a fresh one is created.
                    if (mProgress != null && !mProgress.isShowing()) {
                        mProgress = null;
                    }

                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        // The two flags make the dialog indeterminate and not cancelable by the
                        // user.
                        mProgress = ProgressDialog.show(mActivity, null, message, true, false);
                        lastNonCountingMessage = message;
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);

                String originContext = mActivity.getClass().getName();
                Utilities.logError(TAG, String.format("Error in showProgress(); OriginContext: %s; Exception : %s", originContext, e.getMessage()));
            }
        });
    }

    /**
     * Dismisses only while the dialog still has a window. The reference is cleared in finally even
     * when the activity is gone, so the next showProgress starts fresh.
     */
    public void hideProgress() {
        handler.post(() -> {
            try {
                if (mProgress != null && mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {

                    if (mProgress.isShowing() && mProgress.getWindow() != null) {
                        mProgress.dismiss();
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);

                String originContext = mActivity.getClass().getName();
                Utilities.logError(TAG, String.format("Error in hideProgress(); OriginContext: %s; Exception : %s", originContext, e.getMessage()));
            } finally {
                mProgress = null;
            }
        });
    }

    /**
     * Unlike showProgress, never opens a dialog; the message is dropped if none is showing.
     */
    public void updateProgressMessage(String message) {
        handler.post(() -> {

            try {

                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {

                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.setMessage(message);
                        lastNonCountingMessage = message;
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);

                String originContext = mActivity.getClass().getName();
                Utilities.logError(TAG, String.format("Error in updateProgressMessage(); OriginContext: %s; Exception : %s", originContext, e.getMessage()));
            }
        });
    }

    /**
     * Replaces the showing spinner with a non-cancelable horizontal bar from 0 to maxValue, or
     * does nothing if no dialog is showing. For example, maxValue 5 and five
     * incrementProgressBy(1) calls fill the bar.
     */
    public void startCounting(int maxValue, String message) {

        handler.post(() -> {

            if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                return;
            }

            if (mProgress == null || !mProgress.isShowing()) {
                return;
            }

            try {

                // The old dialog is dismissed first so it does not stay on screen once mProgress
                // points at the new one.
                mProgress.dismiss();

                mProgress = new ProgressDialog(mActivity);
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgress.setIndeterminate(false);
                mProgress.setCancelable(false);
                mProgress.setMax(maxValue);
                mProgress.setProgress(0);
                mProgress.setMessage(message);
                mProgress.show();

            } catch (Exception e) {
                Utilities.logException(e);

                String originContext = mActivity.getClass().getName();
                Utilities.logError(TAG, String.format("Error in startCounting(); OriginContext: %s; Exception : %s", originContext, e.getMessage()));
            }
        });
    }

    /**
     * Swaps the bar back to a spinner showing message; it does not restore lastNonCountingMessage
     * by itself.
     */
    public void stopCounting(String message) {

        handler.post(() -> {

            if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                return;
            }

            if (mProgress == null || !mProgress.isShowing()) {
                return;
            }

            try {
                mProgress.dismiss();

                mProgress = new ProgressDialog(mActivity);
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgress.setCancelable(false);
                mProgress.setMessage(message);
                mProgress.show();

            } catch (Exception e) {
                Utilities.logException(e);

                String originContext = mActivity.getClass().getName();
                Utilities.logError(TAG, String.format("Error in stopCounting(); OriginContext: %s; Exception : %s", originContext, e.getMessage()));
            }
        });
    }

    /**
     * Ignored while the dialog is indeterminate, as the one from showProgress is; only the bar
     * from startCounting advances.
     */
    public void incrementProgressBy(int value) {

        handler.post(() -> {

            try {

                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {

                    if (mProgress != null && mProgress.isShowing() && !mProgress.isIndeterminate()) {
                        mProgress.incrementProgressBy(value);
                    }
                }
            } catch (Exception e) {
                Utilities.logException(e);

                String originContext = mActivity.getClass().getName();
                Utilities.logError(TAG, String.format("Error in incrementProgressBy(); OriginContext: %s; Exception : %s", originContext, e.getMessage()));
            }
        });
    }

    /**
     * Read directly, not through the handler, so messages still queued may not be reflected yet.
     */
    public String getLastNonCountingMessage() {
        return lastNonCountingMessage;
    }
}
