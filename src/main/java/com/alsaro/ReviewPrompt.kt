/*
 * Decides when to ask for an app review and walks the user through it. requestReview applies a
 * server flag and time and usage limits, launches the Play in-app review flow, and then shows an
 * internal rating dialog. A five-star rating leads to a dialog offering the store page. Every
 * other ending calls finishFlow, and an opened store page waits for onActivityResult instead.
 * Dialog visibility and the waiting flag pass through saveState and restoreState, so they survive
 * activity recreation.
 */
package com.alsaro

import com.alsaro.faxreceive.R

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.dialog.DialogHelper
import app.feedback.RatingDialogFragment
import app.prefs.InstantSetting
import app.prefs.IntSetting
import app.prefs.KeyedSettingStore
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.RuntimeExecutionException
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit

class ReviewPrompt(private val baseActivity: BaseActivity2) {
    /**
     * These persisted values hold when the review flow last ran, when the day counter last
     * advanced, and how many distinct days have seen a request since then.
     */
    private val lastReviewRequest = InstantSetting(KeyedSettingStore("_brrr"))
    private val lastReviewDay = InstantSetting(KeyedSettingStore("_brds"))
    private val interactionCount = IntSetting(KeyedSettingStore("_brsc"))
    private var reviewShown = false
    private val simpleRatingKey = "RESUME_SIMPLE_USER_RATING_REVIEW"
    private var redirectShown = false
    private val redirectKey = "RESUME_SIMPLE_USER_RATING_REDIRECT"
    private var awaitingReturn = false
    private val reviewCompleteKey = "RESUME_NOTIFY_REVIEW_PROMPT_COMPLETE"

    fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.let{
            reviewShown = it.getBoolean(simpleRatingKey)
            redirectShown = it.getBoolean(redirectKey)
            awaitingReturn = it.getBoolean(reviewCompleteKey)
            // Reopens whichever dialog was visible, and the rating dialog wins if both flags were
            // saved. Missing keys read as false, so restoring from a bundle saved before the flow
            // started reopens nothing.
            if (reviewShown) {
                showReviewPrompt()
            } else if (redirectShown) {
                showStoreRedirectPrompt()
            }
        }
    }

    fun clearReviewShown() {
        reviewShown = false
    }

    /**
     * The second value starts as "-" and is replaced with yes, later or no once the store dialog
     * is answered, keeping the stored rating.
     */
    fun onRatingSelected(rating: Int) {
        AppCore.getInstance().saveRateResponse(rating.toString(), "-")
        if (rating >= 5) {
            showStoreRedirectPrompt()
        } else {
            finishFlow()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a result with this request code that arrives while the store redirect is pending
        // ends the flow; any other result is ignored.
        if (requestCode == 30903 && awaitingReturn) {
            awaitingReturn = false
            finishFlow()
        }
    }

    fun saveState(bundle: Bundle) {
        bundle.putBoolean(simpleRatingKey, reviewShown)
        bundle.putBoolean(redirectKey, redirectShown)
        bundle.putBoolean(reviewCompleteKey, awaitingReturn)
    }

    fun requestReview(completion: ActionQueue.Completion) {
        // Every skip path still reports success, so a queue driving this call moves on instead of
        // stopping.
        if (!AppCore.getInstance().isRateWanted) {
            AppLog.infoFor(this, "Review skipped, waiting for server ok")
            completion.onComplete(true)
            return
        }
        // truncatedTo(DAYS) cuts the time to midnight UTC, while lastReviewDay stores the full
        // time of the last increment. The counter therefore rises at most once per UTC day: set at
        // 10:00 today, the value fails isBefore(today 00:00) until tomorrow.
        val today = Instant.now().truncatedTo(ChronoUnit.DAYS)
        val lastDay = lastReviewDay.getValueOr(Instant.MIN)

        if (lastDay.isBefore(today)) {
            interactionCount.setValue(interactionCount.getValueOr(0) + 1)
            lastReviewDay.setNow()
        }

        val lastShown = lastReviewRequest.getValueOr(Instant.MIN)

        // Example: if the user was asked 40 days ago and the count is 2, the request passes this
        // check but is skipped by the next one; with a count of 3 it prompts. A missing timestamp
        // reads as Instant.MIN and passes both checks whatever the count.
        if (lastShown.isAfter(Instant.now().minusSeconds(86400 * 30L))) {
            AppLog.infoFor(this, "Review skipped, asked in last 30 days")
            completion.onComplete(true)
            return
        }

        if (lastShown.isAfter(Instant.now().minusSeconds(86400 * 360L)) && interactionCount.getValueOr(0) < 3) {
            AppLog.infoFor(this, "Review skipped, asked in last 3 interactions")
            completion.onComplete(true)
            return
        }

        AppLog.infoFor(this, "Review prompting")
        val manager = ReviewManagerFactory.create(baseActivity)
        val flow = manager.requestReviewFlow()
        flow.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The limits reset only when the flow request succeeds, so a failed request leaves
                // them untouched.
                lastReviewRequest.setNow()
                interactionCount.setValue(0)

                val blockStarted = Instant.now()
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(baseActivity, reviewInfo)
                // The internal rating dialog follows whether or not the user reviewed, and the
                // caller's completion is released only after it is shown.
                flow.addOnCompleteListener {
                    val blockDuration = Duration.between(blockStarted, Instant.now())
                    AppLog.infoFor(this, "Review prompted: ${blockDuration.toMillis()} msec")
                    showReviewPrompt()
                    completion.onComplete(true)
                }
            } else {
                // There was some problem, continue regardless of the result.
                val ex = task.exception as RuntimeExecutionException
                AppLog.errorFor(this, "Review manager error (${ex.errorCode}): ${ex.localizedMessage}")
                completion.onComplete(true)
            }
        }
    }

    fun clearLastReviewRequest() {
        lastReviewRequest.clear()
    }

        private fun finishFlow() {
        baseActivity.onResumeReady()
    }

    private fun showReviewPrompt() {
        try {
            // The flag is set first so that saveState captures the dialog if the activity is
            // recreated while it shows. The earlier rating response is cleared to make room for
            // the new answer.
            reviewShown = true
            AppCore.getInstance().clearRateResponse()
            val fragment = RatingDialogFragment.newInstance()
            fragment.show(baseActivity.supportFragmentManager, "actualsoftwarelib_review")
            AppLog.infoFor(this, "Displaying internal review prompt")
        } catch (e: Exception) {
            AppLog.errorOnce(this, "Error while asking for review", e)
        }
    }

    private fun showStoreRedirectPrompt() {
        try {
            redirectShown = true
            AppLog.infoFor(this, "Displaying internal store redirect prompt")
            val activity: Activity = baseActivity
            // The callback clears redirectShown first, so a later saveState no longer reopens this
            // dialog. Choice 0 opens the store, choice 2 records later, and any other value
            // records no.
            DialogHelper.showAlertWithNeutral(
                activity,
                activity.getString(R.string.rateRedirectTitle),
                activity.getString(R.string.rateRedirectMessage),
                activity.getString(R.string.rateRedirectYes),
                activity.getString(R.string.rateRedirectNo),
                activity.getString(R.string.rateRedirectLater)
            ) { choice: Int ->
                redirectShown = false
                when (choice) {
                    0 -> {
                        AppCore
                            .getInstance()
                            .saveRateResponse(AppCore.getInstance().getRateResponse(), "yes")
                        // If the store cannot be opened, the user sees a toast and the flow ends
                        // at once, because no activity result will follow.
                        if (!baseActivity.openStoreReview()) {
                            baseActivity.showToast(baseActivity.getString(R.string.storeRedirectFailed))
                            finishFlow()
                        } else {
                            awaitingReturn = true
                        }
                    }
                    2 -> {
                        AppCore
                            .getInstance()
                            .saveRateResponse(AppCore.getInstance().getRateResponse(), "later")
                        finishFlow()
                    }
                    else -> {
                        AppCore
                            .getInstance()
                            .saveRateResponse(AppCore.getInstance().getRateResponse(), "no")
                        finishFlow()
                    }
                }
            }
        } catch (e: Exception) {
            // If the dialog fails to show, the flag is cleared and the flow ends, so the activity
            // is not left waiting.
            redirectShown = false
            AppLog.errorOnce(this, "Error while asking for rating", e)
            finishFlow()
        }
    }
}
