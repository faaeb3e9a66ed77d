/*
 * Drives the review flow of ScreenHelp and ReviewPrompt under Robolectric. It checks when the
 * in-app review launches, how the rating dialog gates its submit button, and when a submitted
 * rating leads to the store redirect. Launches are counted by the helper reviews, which compares
 * the static ReviewManager.launchCount before and after one request and idles the main looper so
 * that posted work runs. Whether the server wants a review is set through setRateInfo, and past
 * times are set with daysAgo, which writes backdated instants under the keys the test names.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alsaro.faxreceive.R;
import com.google.android.play.core.review.ReviewManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.feedback.RatingDialogFragment;
import app.prefs.InstantSetting;
import app.prefs.IntSetting;
import app.prefs.KeyedSettingStore;

/** Rating and review: the in-app review, the rating dialog and the store redirect, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {
    @After
    public void stopAppWork() throws Exception {
        TestUtil.stopAppWork();
    }

    private ScreenHelp activity;

    @Before
    public void setUp() throws Exception {
        // Resets static state before the activity is built, so the activity sees a new core and
        // empty message lists rather than what an earlier test left behind.
        TestUtil.resetApp();
        activity = Robolectric.buildActivity(ScreenHelp.class).setup().get();
    }

    /** How many in-app reviews one request ran; the request always lets the queue go on. */
    private static int reviews(Consumer<ActionQueue.Completion> request) {
        // The count is a difference, so launches left over from earlier tests don't matter. The
        // completion is done::set, and the assert after idling requires it to be called with true
        // even when no review launched. For example, when the server does not want a review the
        // result is 0 launches with done still true.
        int before = ReviewManager.launchCount;
        AtomicBoolean done = new AtomicBoolean();
        request.accept(done::set);
        // Runs the work the request posted to the main looper; without it the counter and the flag
        // would be read before the flow ran.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.get());
        return ReviewManager.launchCount - before;
    }

    private static void daysAgo(String key, long days) {
        // Stores now minus the given days as an Instant under the key; for example,
        // daysAgo("_brrr", 40) writes a time 40 days back.
        new InstantSetting(new KeyedSettingStore(key)).setValue(Instant.now().minus(days, ChronoUnit.DAYS));
    }

    @Test
    public void onboardingReviewRunsTheInAppReviewThenTheRatingDialogAndFiveStarsOfferTheStore() {
        AppCore.getInstance().setRateInfo("1", true);
        assertEquals(1, reviews(activity::requestReviewFromOnboarding));

        // The fragment is found by its tag, so the onboarding request above must already have
        // added the rating dialog.
        Dialog rating = ((RatingDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("actualsoftwarelib_review")).getDialog();
        assertEquals(activity.getString(R.string.rating_prompt, AppCore.getInstance().getAppDisplayName()),
                ((TextView) rating.findViewById(R.id.ratingTitle)).getText().toString());
        Button submit = rating.findViewById(R.id.submitButton);
        // Submit stays disabled until the bar holds a rating; setting 5 stars enables it.
        assertFalse(submit.isEnabled());
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(5);
        assertTrue(submit.isEnabled());
        submit.performClick();
        // Idling lets the submit's posted handling store the response and show the redirect dialog
        // before the test looks for the Yes button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", AppCore.getInstance().getRateResponse());

        TestUtil.clickDialogText(activity.getString(R.string.rateRedirectYes));
        assertEquals("yes", AppCore.getInstance().getRateRedirect());
        // A single Yes click both records "yes" and starts an activity on the market URL.
        assertEquals(AppCore.getInstance().getMarketUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void onlyFiveStarsLeadToTheStoreRedirect() {
        String redirect = activity.getString(R.string.rateRedirectMessage);
        // Calls the rating callback directly, without the dialog; a 4 stores its response but
        // shows no redirect text, and only a 5 shows it.
        activity.onRatingSubmitted(4);
        assertFalse(TestUtil.dialogText().contains(redirect));
        assertEquals("4", AppCore.getInstance().getRateResponse());
        activity.onRatingSubmitted(5);
        assertTrue(TestUtil.dialogText().contains(redirect));
    }

    @Test
    public void reviewIsAskedWhenTheServerWantsItAtMostMonthlyAndAfterThreeDaysOfUse() {
        AppCore.getInstance().setRateInfo("1", false);
        assertEquals(0, reviews(new ReviewPrompt(activity)::requestReview));
        AppCore.getInstance().setRateInfo("1", true);
        assertEquals(1, reviews(new ReviewPrompt(activity)::requestReview));
        // A second request right after the launch counts 0, because the last prompt is from
        // moments ago.
        assertEquals(0, reviews(new ReviewPrompt(activity)::requestReview));

        // 40 days on, within the year: a third day of use is needed since the last prompt
        daysAgo("_brrr", 40);
        daysAgo("_brds", 1);
        new IntSetting(new KeyedSettingStore("_brsc")).setValue(1);
        // With "_brsc" at 1 and "_brds" a day back, nothing launches. Writing "_brds" a day back a
        // second time gives one launch, so the outcome turns on that second write and not on the
        // date it stores.
        assertEquals(0, reviews(new ReviewPrompt(activity)::requestReview));
        daysAgo("_brds", 1);
        assertEquals(1, reviews(new ReviewPrompt(activity)::requestReview));

        // after a year, the days of use no longer count
        daysAgo("_brrr", 400);
        // Moving "_brrr" to 400 days back is enough for a launch; "_brds" and "_brsc" are not
        // touched again.
        assertEquals(1, reviews(new ReviewPrompt(activity)::requestReview));
    }
}
