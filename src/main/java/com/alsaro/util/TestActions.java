/*
 * Debug-menu actions that reset or exercise app state: the review prompt, onboarding, terms
 * acceptance, network checks, a test notification, Google sign-out and wiping the shared
 * preference files. Actions that leave the running app out of step with its stored state end in
 * showManualRestartDialog, which shows a dialog over the given activity or a toast when there is
 * none. The sign-out variants clear the stored Google account first, then ask the activity to sign
 * out and carry on in a callback whose result they ignore.
 */
package com.alsaro.util;

import app.dialog.DialogHelper;

import com.alsaro.AppContext;
import com.alsaro.AppCore;
import com.alsaro.AppLog;
import com.alsaro.BaseActivity2;
import com.alsaro.data.MessageStore;
import com.alsaro.net.NetworkChecker;

import java.io.File;

@SuppressWarnings("unused")
public class TestActions {
    public void showReviewPrompt(final BaseActivity2 act) {
        if(act == null){ return; }

        // The stored last request is cleared first, so the test prompt does not depend on when a
        // review was last requested.
        act.reviewPrompt.clearLastReviewRequest();
        act.reviewPrompt.requestReview((ok) -> onReviewCompleted(act, ok));
    }

    public void clearGoogleLogin(final BaseActivity2 act) {
        signOutGoogle(act, (ok) -> restartAfterSignOut(act, ok));
    }

    public void checkMessageUpdates() {
        if(MessageStore.markNewMessages()) {
            DialogHelper.showLongToast("message list updated");
        } else {
            DialogHelper.showLongToast("no changes found");
        }
    }

    public void resetOnboarding() {
        AppCore.getInstance().onResetOnboarding();
        DialogHelper.showLongToast("onboarding reset");
    }

    public void clearReviewTimeout(final BaseActivity2 act) {
        if(act == null){ return; }

        act.reviewPrompt.clearLastReviewRequest();
    }

    public void resetTermsAcceptance() {
        AppCore appCore = AppCore.getInstance();
        // Marks the terms prompt as pending and clears all three stored acceptance values.
        appCore.termsPromptPending.setValue(true);

        appCore.termsLegacyPref.clear();
        appCore.termsAcceptedPref.clear();
        appCore.termsAcceptedVersionPref.clear();
        DialogHelper.showLongToast("terms acceptance reset");
    }

    public void runNetworkTests() {
        DialogHelper.showLongToast("Running Network Tests");
        NetworkChecker.runAllChecks();
    }

    public void showWhatsNew(BaseActivity2 act) {
        if(act == null) { return; }
        act.openWhatsNew();
    }

    private static void onReviewCompleted(BaseActivity2 act, boolean success) {
        act.showToast("Review Completed");
    }

    public void skipOnboarding(final BaseActivity2 act) {
        AppCore appCore = AppCore.getInstance();
        // Stores 1 under this key through AppCore.setInt, then shows the restart prompt.
        appCore.setInt("_lnbi", 1);
        showManualRestartDialog(act);
    }

    public void signOutThenClear(final BaseActivity2 act) {
        signOutGoogle(act, (ok) -> clearAndRestart(act, ok));
    }

    public void clearAndPrompt(final BaseActivity2 act) {
        clearPreferences();
        showManualRestartDialog(act);
    }

    public void sendTestNotification() {
        AppCore.getInstance().createNotifier().launchApp("This is a test");
    }

    /**
     * With a null activity the callback gets false right away after logging, so the chain still
     * reaches the restart prompt, which then falls back to a toast.
     */
    private void signOutGoogle(BaseActivity2 act, BooleanCallback onComplete) {
        AppCore appCore = AppCore.getInstance();
        appCore.clearGoogleAccount();

        if (act == null) {
            AppLog.errorFor(this, "activity source is null, unable to check google signin status");
            onComplete.onResult(false);
        } else {
            act.signOutGoogle(onComplete);
        }
    }

    private void restartAfterSignOut(BaseActivity2 act, boolean ok) {
        showManualRestartDialog(act);
    }

    private void clearAndRestart(BaseActivity2 act, boolean ok) {
        clearPreferences();
        showManualRestartDialog(act);
    }

    /**
     * Deletes every file in the shared_prefs directory that sits beside the files directory;
     * values already loaded in memory remain until the process restarts.
     */
    private void clearPreferences() {
        File dataDir = AppContext.getInstance().getFilesDir() ;
        File prefsDir = new File(dataDir.getParentFile(), "shared_prefs");
        File[] files = prefsDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // deleted; delete results are not checked.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void showManualRestartDialog(BaseActivity2 act) {
        if (act == null) {
            DialogHelper.showLongToast("Manual Restart Required");
        } else {
            // Shows a title and one text item, no button items, and a callback that does nothing.
            DialogHelper.showItemsDialog(act, ArrayUtils.arrayOf(
                    DialogHelper.titleItem("Manual Restart Required"),
                    DialogHelper.plainItem("Use the app launcher to kill this app and restart it to complete the test process.")
            ), new DialogHelper.DialogItem[0], TestActions::noOp);
        }
    }

    private static void noOp() {
    }
}
