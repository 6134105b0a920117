// Stand-in for the Play Store's in-app review service, which this machine lacks (the served
// review library's own manager binds to the Play Store app; the build drops the library's
// ReviewManagerFactory). create hands out the review library's FakeReviewManager, whose review
// flow completes without showing a review card.
package com.google.android.play.core.review;

import android.content.Context;

import com.google.android.play.core.review.testing.FakeReviewManager;

public class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        Context app = context.getApplicationContext();
        return new FakeReviewManager(app != null ? app : context);
    }
}
