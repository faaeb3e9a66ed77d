// Stand-in for Play in-app review: the review flow is granted and completes with nothing shown,
// as the real one may do; launchCount tells how often it ran.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    public static int launchCount;

    public Task<ReviewInfo> requestReviewFlow() { return new Task<>(new ReviewInfo(), null); }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        launchCount++;
        return new Task<>(null, null);
    }
}
