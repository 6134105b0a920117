/*
 * Shows the Google Play in-app review prompt once enough submissions are counted and enough time
 * has passed since the last prompt. checkOrLaunchReviewRequest reads both counters from shared
 * preferences and, when a prompt is due, launch asks Play for a ReviewInfo. Its success callback
 * runs launchReviewRequest, which starts the flow and stores the time when the flow completes.
 * White-label builds skip all of this.
 */
package com.sydadex.fastfield;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class InAppReview {
    private static final String TAG = "InAppReview";

    private ReviewManager manager;
    private ReviewInfo reviewInfo;
    private SharedPreferences sharedPreferences;

    /**
     * Copies of the stored values, filled by checkOrLaunchReviewRequest and reused for the log
     * line in launch.
     */
    private long lastReviewRequest;
    private int totalSubmissions;

    public InAppReview() { }

    public void checkOrLaunchReviewRequest(Activity activity) {
        if (!GlobalState.getInstance().isWhiteLabel()) {
            final long currentDateTime = System.currentTimeMillis();

            this.sharedPreferences = GlobalState.getInstance().getSharedPreferences();
            this.totalSubmissions = sharedPreferences.getInt("totalSubmissions", 0);
            this.lastReviewRequest = sharedPreferences.getLong("lastReviewRequest", 0);

            final boolean lastReviewRequestDue = isReviewRequestDueByDate(currentDateTime, lastReviewRequest);

            // Both conditions must hold: 7 submissions with no earlier prompt (stored as 0)
            // launches, while 6 never does.
            if (totalSubmissions >= 7 && lastReviewRequestDue) {
                launch(activity);
            }
        }
    }

    private void launch(Activity activity) {
        Utilities.logInfo(TAG, String.format("Launching an In-App review request. Total Submissions: %s, Last Review Request: %s", totalSubmissions, lastReviewRequest));

        manager = ReviewManagerFactory.create(activity);

        // The request is asynchronous; launchReviewRequest runs only in this callback, after
        // reviewInfo has been set, which it needs.
        manager.requestReviewFlow().addOnCompleteListener(requestReviewTask -> {
            if (requestReviewTask.isSuccessful()) {
               this.reviewInfo = requestReviewTask.getResult();
               launchReviewRequest(activity);
            }
            else {
                Utilities.logError(TAG, "InAppReview requestReviewFlow failed.");
            }
        });
    }

    private void launchReviewRequest(Activity activity) {
        @SuppressLint("VisibleForTests")
        Task<Void> flow = manager != null ? manager.launchReviewFlow(activity, reviewInfo) : null;

        if (flow != null) {
            // The time is stored when the task completes, whatever its outcome, which restarts the
            // four-month wait.
            flow.addOnCompleteListener(task -> {
                //Update the last review request time in shared preferences
                if (sharedPreferences != null) {
                    final SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
                    sharedPrefsEditor.putLong("lastReviewRequest", System.currentTimeMillis());
                    sharedPrefsEditor.apply();
                }
            });
        }
    }

    public static void adjustSubmitCountAndResetLastReviewDate_forTesting() {
        try {
            final SharedPreferences sharedPreferences = GlobalState.getInstance().getSharedPreferences();
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            // Clears the last prompt time and sets the count to 5, two below the threshold of 7.
            sharedPreferencesEditor.putLong("lastReviewRequest", 0);
            sharedPreferencesEditor.putInt("totalSubmissions", 5);

            sharedPreferencesEditor.apply();
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected boolean isReviewRequestDueByDate(long currentDateTime, long lastReviewRequest) {
        final long nextReviewRequestDue = lastReviewRequest + 10518972000L; //About 4 months

        // Zero or negative means never prompted, so a prompt is due at once. 10518972000 ms is
        // about 121.75 days; a prompt at time T is due again only strictly after T + 10518972000.
        return lastReviewRequest <= 0 || nextReviewRequestDue < currentDateTime;
    }
}
