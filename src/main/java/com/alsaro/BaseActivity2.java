/*
 * Base activity that the app's screens extend. It runs queued startup and resume tasks through an
 * ActionQueue: terms acceptance, update notes, upgrade notice, unread messages, Google sign-in,
 * update alerts and onboarding. Each task is handed a Completion that it finishes, passing false
 * after it has started another screen. It builds the default options menu from the activity
 * classes AppCore reports as configured. When a subclass supplies a content layout id, it wraps
 * the content in a navigation drawer. It tracks open dialogs so they can be dismissed when the
 * activity is destroyed. Its view helpers look up controls by id and log lookup or helper failures
 * instead of throwing them to the caller.
 */
package com.alsaro;

import com.alsaro.faxreceive.R;

import static app.dialog.DialogHelper.plainItem;
import static app.dialog.DialogHelper.showConfirm;
import static app.dialog.DialogHelper.showItemsDialog;
import static app.dialog.DialogHelper.showMessageWithCallback;
import static app.dialog.DialogHelper.titleItem;
import static com.alsaro.util.AppUtils.isEmpty;
import static com.alsaro.util.ArrayUtils.arrayOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import app.dialog.DialogHelper;
import app.dialog.DialogHelper.BoldDialogItem;
import app.dialog.DialogHelper.DialogItem;
import app.dialog.DialogHelper.TextItem;
import app.dialog.WaitDialog;

import app.feedback.RatingDialogFragment;

import com.alsaro.ActionQueue.Completion;
import com.alsaro.data.MessageData;
import com.alsaro.data.MessageStore;
import com.alsaro.data.UpdateMessageList;
import com.alsaro.net.BaseNetwork;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BooleanCallback;
import com.alsaro.util.Cancellable;
import com.alsaro.util.MainThreadTask;
import com.alsaro.view.ViewNotFoundException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.time.Instant;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;


/**
 * Implements the rating dialog's listener so that rating events reach reviewPrompt. Review-store
 * results arrive through onActivityResult, and the prompt's state travels in the saved-instance
 * bundle.
 */
public abstract class BaseActivity2 extends AppCompatActivity implements RatingDialogFragment.Listener {

    /**
     * Order counter for icon items added by addMenuItemWithIcon. It is post-incremented for each
     * item, so the first item gets 1000 and the next gets 1001, and items keep their insertion
     * order.
     */
    protected int mainMenuOrder = 1000;
    /**
     * Separate order counter for addMenuItemNoIcon, starting at 2000. Text-only overflow items
     * therefore sort after icon items unless more than a thousand icon items are added.
     */
    protected int extraMenuOrder = 2000;

    /**
     * Stays null unless setupDrawerLayout gets far enough to create it. Every use below checks for
     * null first.
     */
    public ActionBarDrawerToggle drawerToggle = null;
    public DrawerLayout drawerLayout = null;
    /**
     * Set in onCreate only when Play services report SUCCESS. runSignInCheck and signOutGoogle
     * treat null as nothing to do.
     */
    public GoogleSignInClient signInClient = null;

    /**
     * File name awaiting the storage permission result. It survives recreation through the
     * saved-instance bundle and is cleared once the result is handled, whether the permission was
     * granted or denied.
     */
    private String pendingSaveFile = null;
    /**
     * Matched in onRequestPermissionsResult. Other request codes go to the superclass.
     */
    private static final int SAVE_TO_DOCUMENTS_PERM_REQUEST = 30904;

    /**
     * One queue per activity. startupTasks and onResume add to it, and onResume calls clearQueue
     * before adding.
     */
    public ActionQueue taskQueue = new ActionQueue();

    /**
     * Built during field initialisation with this activity. It receives rating callbacks, results
     * for request code 30903 and saved-state bundles from the methods below.
     */
    public ReviewPrompt reviewPrompt = new ReviewPrompt(this);

    /**
     * Overridable accessor for the activity instance. The drawer toggle and the terms
     * network-error dialog get their context from it.
     */
    protected BaseActivity2 getActivityContext() {
        return this;
    }

    /**
     * Final so subclasses cannot intercept a rating. The selected value goes straight to
     * reviewPrompt.
     */
    @Override
    public final void onRatingSubmitted(int rating) {
        reviewPrompt.onRatingSelected(rating);
    }

    @Override
    public final void onDismissed() {
        reviewPrompt.clearReviewShown();
    }

    /**
     * reviewPrompt sees every result before the superclass, including request code 30903 from
     * openStoreReview.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        reviewPrompt.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queues the startup checks in a fixed order, so the terms check finishes before any update
     * notes, messages or sign-in prompt. Each method receives the Completion that the queue hands
     * it.
     */
    public void startupTasks()
    {
        taskQueue
                .enqueue(this::checkTerms)
                .enqueue(this::showUpdateChanges)
                .enqueue(this::checkUpgrade)
                .enqueue(this::showMessages)
                .enqueue(this::runSignInCheck);
    }

    @Override
    public String getLocalClassName()
    {
        // The framework name is passed through stripPackagePrefix. For example,
        // "com.alsaro.ui.Main" is returned as "ui.Main".
        return stripPackagePrefix(super.getLocalClassName());
    }

    @Override
    public void onConfigurationChanged(final Configuration p_newConfig) {
        super.onConfigurationChanged(p_newConfig);
        if (drawerToggle != null) {
            // Keeps the drawer indicator in step with the new configuration.
            drawerToggle.onConfigurationChanged(p_newConfig);
        }
    }

    /**
     * Empty hook that subclasses can override; this class never calls it.
     */
    public void onResumeReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // for calling google API
        int resultCode =
                GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(this);
        // Without Play services the sign-in client is never built, and Google sign-in is skipped
        // for the life of this activity.
        if (resultCode == ConnectionResult.SUCCESS)
        {
            signInClient = GoogleSignIn.getClient(this, AppCore.getInstance().getGoogleSignInOptions());
        }

        // The bundle is null on a first launch. It is handed to reviewPrompt unchecked, just as
        // the framework passed it.
        reviewPrompt.restoreState(savedInstanceState);
        AppLog.infoFor(this, "create activity: " + this.getClass().getSimpleName());
    }

    /**
     * Adapter that lets checkSignIn pass a Completion that throws the result away.
     */
    private static void ignoreBoolean(boolean b) {}

    /**
     * Closes the wait dialog when the settings request answers. The response itself is not
     * examined.
     */
    private static void dismissProgress(WaitDialog dlg, Response r)
    {
        dlg.dismiss();
    }

    /**
     * Does nothing. The message dialog gets it as its last action, so that path finishes no
     * Completion.
     */
    private static void noOp()
    {
        // just cancel the dialog
    }

    /**
     * The Later action: calls MessageStore.alertNewMessages, then completes with true.
     */
    private static void skipUpdateMessages(Completion callback)
    {
        MessageStore.alertNewMessages();
        callback.onComplete(true);
    }

    /**
     * Completes with false because a new screen has been started.
     */
    private void openMessageFromDialog(String id, Completion callback)
    {
        openMessageActivity(id);
        callback.onComplete(false);
    }

    /**
     * The Delete action: calls MessageStore.skipPendingMessages, then defers the Completion until
     * the sign-in prompt's button is pressed.
     */
    private void deleteUpdateMessages(Completion callback)
    {
        MessageStore.skipPendingMessages();
        showSignInPrompt(callback);
    }

    private void showSignInPrompt(Completion callback)
    {
        // The button index from showConfirm is ignored, and pressing the button completes with
        // true.
        showConfirm(this, getString(R.string.promptTitle),
                getString(R.string.promptMessage),
                getString(R.string.promptButton),
                (which) -> continueAfterDialog(callback, which));
    }

    private static void continueAfterDialog(Completion callback, int unused)
    {
        callback.onComplete(true);
    }

    /**
     * Used as the wait dialog's callback after the first settings refresh. The boolean result is
     * ignored and the whole terms check runs again with the same Completion.
     */
    private void retryTermsCheckDialog(Completion callback, boolean unused)
    {
        checkTerms(callback);
    }

    /**
     * Same re-run as retryTermsCheckDialog, reached from the network-error retry path.
     */
    private void retryTermsCheck(Completion callback, boolean unused)
    {
        checkTerms(callback);
    }

    /**
     * Shows a wait dialog, then requests fresh settings. Once the response dismisses the dialog,
     * its callback re-runs checkTerms, so the user can retry until the terms data arrives.
     */
    private void retryNetworkCheck(Completion callback, int unused)
    {
        WaitDialog wait = new WaitDialog(this, "", 300L, (result) -> retryTermsCheck(callback, result));
        BaseNetwork.updateSettings((r) -> dismissProgress(wait, r));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case SAVE_TO_DOCUMENTS_PERM_REQUEST: {
                // Only the first entry is checked. An empty results array, which the framework
                // delivers when the request is interrupted, takes the denied branch.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToDocuments(pendingSaveFile);
                    // Cleared after use so a later permission result cannot save the same file
                    // again.
                    pendingSaveFile = null;
                } else {
                    AppLog.infoFor(this, "User denied WRITE_EXTERNAL_STORAGE permission");
                    showError("External storage permission is required.");
                    pendingSaveFile = null;
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
        // Same key as onSaveInstanceState. The value is null when nothing was pending.
        pendingSaveFile = savedState.getString("RESUME_SAVED_DOCUMENTS_FILE");
    }

    @Override
    protected void onSaveInstanceState(Bundle toSave)
    {
        // Review prompt state is written before the superclass saves, together with the pending
        // file name.
        reviewPrompt.saveState(toSave);

        toSave.putString("RESUME_SAVED_DOCUMENTS_FILE", pendingSaveFile);
        super.onSaveInstanceState(toSave);
    }

    @Override
    protected void onDestroy() {
        // onDestroy runs on the UI thread, where runOnUiThread runs its action at once. The
        // dialogs are therefore closed before super.onDestroy.
        dismissAllDialogsOnUiThread();
        super.onDestroy();
    }

    /**
     * Dialogs currently shown for this activity. The add and remove helpers change it only on the
     * UI thread, and because it is a set, adding the same dialog twice keeps one entry.
     */
    protected HashSet<DialogInterface> openDialogs = new HashSet<>();

    private void addDialog(DialogInterface dialog) {
        openDialogs.add(dialog);
    }

    private void removeDialog(DialogInterface dialog) {
        openDialogs.remove(dialog);
    }

    /**
     * Can be called from any thread; the insertion is posted to the UI thread.
     */
    public void addDialogSafely(DialogInterface dialog) {
        runOnUiThread(() -> addDialog(dialog));
    }

    /**
     * Static entry for code that holds only an Activity. For any activity that is not a
     * BaseActivity2 it does nothing.
     */
    public static void addDialogToActivity(Activity activity, DialogInterface dialog) {
        if (activity instanceof BaseActivity2) {
            ((BaseActivity2)activity).addDialogSafely(dialog);
        }
    }

    public static void removeDialogFromActivity(Activity activity, DialogInterface dialog) {
        if (activity instanceof BaseActivity2) {
            ((BaseActivity2)activity).removeDialogSafely(dialog);
        }
    }

    public void removeDialogSafely(DialogInterface dialog) {
        runOnUiThread(() -> removeDialog(dialog));
    }

    public void dismissAllDialogsOnUiThread() {
        // Posts the dismissal so that callers off the UI thread still touch dialogs and the set
        // only on the UI thread.
        runOnUiThread(this::dismissAllDialogs);
    }

    private void dismissAllDialogs() {
        // Iterates over a copy. Dismissing can lead to removeDialogSafely, which on the UI thread
        // removes from openDialogs at once and would otherwise change the set mid-loop.
        for (DialogInterface dialog : new HashSet<>(openDialogs)) {
            // Wait dialogs are aborted instead of dismissed. Every other dialog gets a plain
            // dismiss.
            if (dialog instanceof WaitDialog) {
                ((WaitDialog) dialog).abort();
            } else {
                dialog.dismiss();
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false here means no options menu is shown at all.
        if (shouldHideMenu()) return false;

        if (!hasCustomMenu()) {
            // The default menu is inflated only when the subclass does not supply its own. Each
            // item whose target activity is not configured in AppCore is then removed.
            getMenuInflater()
                    .inflate(R.menu.main_menu, menu);

            if (!hasSettingsTarget()) {
                menu.removeItem(R.id.settings);
            }
            if (!hasAboutTarget()) {
                menu.removeItem(R.id.about);
            }
            if (!hasProfileTarget()) {
                menu.removeItem(R.id.profile);
            }
            if (!hasHelpTarget()) {
                menu.removeItem(R.id.help);
            }
            if (!hasFeedbackTarget()) {
                menu.removeItem(R.id.feedback);
            }
            if (!isShareEnabled()) {
                menu.removeItem(R.id.share);
            }
            if (!hasPurchaseTarget()) {
                menu.removeItem(R.id.purchase);
            }

        }

        // If the superclass declines the menu, no listeners are attached and false is returned.
        if (!super.onCreateOptionsMenu(menu)) return false;

        // setMenuItemListener skips ids that are not in the menu. A custom or trimmed menu
        // therefore only gets listeners for the default items it still contains.
        if (!hasDefaultMenuItems()) {
            setMenuItemListener(menu, R.id.settings, this::onSettingsSelected);
            setMenuItemListener(menu, R.id.about, this::onAboutSelected);
            setMenuItemListener(menu, R.id.profile, this::onProfileSelected);
            setMenuItemListener(menu, R.id.help, this::onHelpSelected);
            setMenuItemListener(menu, R.id.feedback, this::onFeedbackSelected);
            setMenuItemListener(menu, R.id.share, this::onShareSelected);
            setMenuItemListener(menu, R.id.purchase, this::onPurchaseSelected);
        }

        return true;
    }

    /**
     * Strips the prefix only when something follows it. For example, "com.alsaro.ui.Main"
     * becomes "ui.Main", while the bare prefix is returned unchanged.
     */
    public String stripPackagePrefix(String classname)
    {
        int len = classname.length();
        String match = "com.alsaro.";
        int matchLen = match.length();
        // The length test keeps the bare prefix unchanged instead of turning it into an empty
        // string.
        if (classname.startsWith(match) && (len > matchLen)) {
            classname = classname.substring(matchLen);
        }
        return classname;
    }

    /**
     * Subclass hooks that default to false: show the menu, use the default menu and attach the
     * default listeners.
     */
    protected boolean shouldHideMenu()
    {
        return false;
    }

    protected boolean hasCustomMenu()
    {
        return false;
    }

    protected boolean hasDefaultMenuItems()
    {
        return false;
    }

    protected boolean hasSettingsTarget() { return AppCore.getInstance().getSettingsActivityClass() != null; }
    protected boolean hasAboutTarget() { return AppCore.getInstance().getAboutActivityClass() != null; }

    protected boolean hasProfileTarget() { return AppCore.getInstance().getProfileActivityClass() != null; }
    /**
     * Help is backed by the messages activity class, the same class that openHelp launches.
     */
    protected boolean hasHelpTarget() { return AppCore.getInstance().getMessagesActivityClass() != null; }
    protected boolean hasFeedbackTarget() { return AppCore.getInstance().getFeedbackActivityClass() != null; }
    /**
     * Share has no target class; it uses ACTION_SEND, so it stays unless a subclass returns false.
     */
    protected boolean isShareEnabled() { return true; }
    protected boolean hasPurchaseTarget() { return AppCore.getInstance().getPurchaseActivityClass() != null; }

    /**
     * Each handler returns true to mark the click as consumed, whatever the open call returned.
     */
    private boolean onSettingsSelected(MenuItem item) { openSettings(); return true; }
    private boolean onAboutSelected(MenuItem item) { openAbout(); return true; }
    private boolean onProfileSelected(MenuItem item) { openProfile(); return true; }
    private boolean onHelpSelected(MenuItem item) { openHelp(); return true; }
    private boolean onFeedbackSelected(MenuItem item) { openFeedback(); return true; }
    private boolean onShareSelected(MenuItem item) { shareApp(); return true; }
    private boolean onPurchaseSelected(MenuItem item) { openPurchase(); return true; }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle != null) {
            // The drawer toggle gets the first chance at the home button while a drawer is in use.
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        // With the drawer disabled, onPostCreate shows home as an up arrow, and pressing it closes
        // the screen. If closeScreen returns false, the superclass handles the item.
        if ((item.getItemId() == android.R.id.home) && isDrawerDisabled()) {
            if (closeScreen()) return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isDrawerDisabled()
    {
        return false;
    }

    public boolean closeScreen()
    {
        // Finishes the activity and returns true; subclasses can override it to keep the screen
        // open.
        finish();
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Home-as-up is enabled so that onOptionsItemSelected can treat the home button as closing
        // the screen.
        if (isDrawerDisabled()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        // wire the drawer toggle indicator to the drawer
        if (drawerToggle != null) {
            // Called after the activity has restored its state, so the indicator matches whether
            // the drawer is open or closed.
            drawerToggle.syncState();
        }
        if (AppCore.getInstance().debugCheck.isDebug()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                // Debug builds get a fixed background colour on the action bar.
                ab.setBackgroundDrawable(new ColorDrawable(0xff990033));
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The queue is cleared before the resume tasks are added. The time of last use and the
        // network poll are refreshed on every resume.
        taskQueue.clearQueue();
        AppCore.getInstance().userLastActivityPref.setNow();
        BaseNetwork.schedulePoll();
        // Update alerts come before onboarding; both are added after the queue is cleared.
        taskQueue
                .enqueue(this::showUpdateAlerts)
                .enqueue(this::setupOnboarding);
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Receives a freshly inflated drawer root and inflates the subclass content layout into it. It
     * sets the root through super.setContentView so that the overridden setContentView methods are
     * not entered again.
     */
    private void setupDrawerLayout(DrawerLayout contentView, int contentLayoutId)
    {
        // inflate content into drawer
        getLayoutInflater().inflate(contentLayoutId, contentView, true);

        // set content to drawer
        super.setContentView(contentView);
        try {
            ActionBar ab = getSupportActionBar();
            // Without an action bar no toggle is built, and drawerLayout stays null.
            if (ab == null) {
                return;
            }
            //Drawer actionbar
            drawerLayout = findViewOfType(R.id.drawer, DrawerLayout.class);

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            drawerToggle = new ActionBarDrawerToggle(getActivityContext(),
                    drawerLayout,
                    R.string.drawerOpen,
                    R.string.drawerClose)
            {
                @Override public void onDrawerClosed(View view)
                {
                    super.onDrawerClosed(view);
                    // Rebuilds the options menu on close and on open, so onCreateOptionsMenu runs
                    // again for the new drawer state.
                    invalidateOptionsMenu();
                }

                @Override public void onDrawerOpened(View drawerView)
                {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                }
            };

            drawerLayout.addDrawerListener(drawerToggle);

        } catch (Exception ex) {
            AppLog.errorFor(this, "Failed to set action bar drawer listener", ex);
        }
    }

    /**
     * A missing id is ignored, so callers can pass ids that a given menu may not contain.
     */
    public void setMenuItemListener(Menu menu, int id, MenuItem.OnMenuItemClickListener listener)
    {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Closes the wait dialog used by the first terms refresh; the response is not examined.
     */
    private static void dismissLoadingDialog(WaitDialog dlg, Response r)
    {
        dlg.dismiss();
    }


    /**
     * Collects qualifying messages and remembers the one with the newest createdAt. With alertOnly
     * true, both newmessage and alerted states qualify; with false, only newmessage does. For
     * example, three qualifying messages produce the multiple-message title with 3 and a preview
     * of the newest title.
     */
    public void showUpdateMessages(boolean alertOnly, Completion callback)
    {
        int messageCount = 0;
        String messageId = "";
        String messageTitle = "";
        // Starts at the epoch and uses a strict after() comparison. A qualifying message dated at
        // or before the epoch is counted, but its title and id are never picked, and on equal
        // dates the first one seen wins.
        Date latestDate = new Date(0);
        for (MessageData um : MessageStore.getMessages()) {
            if (um == null) continue;
            MessageData.LocalState state = um.state;
            if ((state != MessageData.LocalState.newmessage) &&
                    (!alertOnly || (state != MessageData.LocalState.alerted))) continue;
            ++messageCount;
            if (um.createdAt.after(latestDate)) {
                latestDate = um.createdAt;
                messageTitle = um.title;
                messageId = um.messageId;
            }
        }

        // With nothing to show, the queue continues and buildDate below is not touched.
        if (messageCount == 0) {
            // nothing to see, continue onward.
            callback.onComplete(true);
            return;
        }

        ArrayList<TextItem> items = new ArrayList<>();
        if (messageCount == 1) {
            items.add(titleItem("New Message"));
            items.add(plainItem(String.format(Locale.getDefault(),
                    getString(R.string.singleMessagePreview),
                    messageTitle)));
        } else {
            items.add(titleItem(String.format(getString(R.string.multipleMessagesTitle), messageCount)));
            items.add(plainItem(String.format(Locale.getDefault(),
                    getString(R.string.multipleMessagesPreview), messageTitle)));
        }

        // Effectively final copy of messageId for the lambda, since messageId is reassigned inside
        // the loop.
        String itemId = messageId;
        showItemsDialog(this,
                items.toArray(new TextItem[]{}),
                arrayOf(
                        new BoldDialogItem(getString(R.string.viewMessage),
                                () -> openMessageFromDialog(itemId, callback)),
                        new BoldDialogItem(getString(R.string.laterButton),
                                () -> skipUpdateMessages(callback)),
                        new BoldDialogItem(getString(R.string.deleteButton),
                                () -> deleteUpdateMessages(callback))
                ),
                BaseActivity2::noOp);

        // Runs right after the dialog is requested, before the user picks an action.
        AppCore.getInstance().buildDate = new Date();
    }

    public void showUpdateChanges(Completion callback)
    {
        // A finishing activity completes with false and shows nothing.
        if (isFinishing()) {
            callback.onComplete(false);
            return;
        }
        UpdateMessageList.showFirstUpdate(this, callback);
    }

    public void showUpdateAlerts(Completion callback)
    {
        // Same finishing guard as showUpdateChanges, for the required-update path used on resume.
        if (isFinishing()) {
            callback.onComplete(false);
            return;
        }
        UpdateMessageList.showNextRequired(this, callback);
    }

    public void showMessages(Completion callback)
    {
        // alertOnly true means messages already in the alerted state are shown again along with
        // new ones.
        showUpdateMessages(true, callback);
    }

    public void checkTerms(Completion callback)
    {
        AppCore app = AppCore.getInstance();

        // Branch order matters. A settings refresh is tried before anything is shown, and a
        // pending prompt shows the terms before the purchase shortcut is considered. After the
        // refresh, checkTerms runs again through the wait dialog's callback.
        if (app.termsVersionPref.isUnset() && !app.termsRefreshRequested.getValue()) {
            // request current settings for terms, once
            app.termsRefreshRequested.setValue(true);
            WaitDialog wait = new WaitDialog(this, "", 300L, (result) -> retryTermsCheckDialog(callback, result));
            BaseNetwork.updateSettings((r) -> dismissLoadingDialog(wait, r));
        } else if (app.termsPromptPending.getValue()) {
            showTermsIfNeeded(app, callback);
        } else if (!app.needsTermsAcceptance()) {
            callback.onComplete(true);
        } else if (app.hasBilling()) {
            AppLog.infoFor(this, "Found purchase while checking terms.");
            // An existing purchase clears the legacy terms preference and lets the queue continue
            // without a prompt.
            app.termsLegacyPref.clear();
            callback.onComplete(true);
        } else {
            // Marked pending before the dialog is shown, so a later check comes straight back to
            // the terms dialog through the second branch.
            app.termsPromptPending.setValue(true);
            showTermsIfNeeded(app, callback);
        }
    }

    public void runSignInCheck(Completion callback)
    {
        // the queue continues unless the sign-in screen was launched
        boolean done = true;
        // The finally block completes the callback on every path, including the early returns and
        // an exception from launching sign-in. done stays true unless the launch succeeded.
        try {
            if (signInClient == null) {
                return;
            }

            AppCore app = AppCore.getInstance();
            GoogleSignInAccount prevAccount = GoogleSignIn.getLastSignedInAccount(this);
            // Called even when no account exists; onSignedIn returns at once for null.
            onSignedIn(prevAccount);
            if (prevAccount != null) {
                // Reset while signed in, so a later check after signing out can prompt once more.
                app.setGoogleSignInAsked(false);
                return;
            }

            // if we haven't asked already, request a sign in.
            if (app.isGoogleSignInAsked()) {
                // done with initial check
                return;
            }

            // Set before launching, so the sign-in screen is requested at most once until the flag
            // is reset. The outcome arrives later in onSignInResult, not through this callback.
            app.setGoogleSignInAsked(true);

            Intent signInIntent = signInClient.getSignInIntent();

            signInLauncher.launch(signInIntent);
            done = false;
        }
        finally {
            callback.onComplete(done);
        }
    }

    public void checkSignIn()
    {
        // Runs the sign-in check outside the queue and discards whether it finished.
        runSignInCheck((result) -> ignoreBoolean(result));
    }

    public void requestReviewFromOnboarding(Completion completion)
    {
        reviewPrompt.requestReview(completion);
    }

    /**
     * Failures in the subclass hook are logged, and the queue always receives true.
     */
    public void setupOnboarding(Completion callback)
    {
        try {
            configureOnboarding();
        } catch (Exception e) {
            AppLog.errorFor(this, "Failed to setup onboarding", e);
        }
        callback.onComplete(true);
    }

    public void configureOnboarding()
    {

    }

    public void checkUpgrade(Completion callback)
    {
        if (!AppCore.getInstance().needsUpgrade()) {
            callback.onComplete(true);
            return;
        }

        // The build version is saved before the What's New screen is opened, so the next check no
        // longer sees an upgrade.
        AppCore.getInstance().saveLastBuildVersion();

        // Completes with false when openWhatsNew started another screen, and with true when it
        // returned without starting one.
        callback.onComplete(!openWhatsNew());
    }


    public void showTermsIfNeeded(AppCore appCore, Completion callback)
    {
        Instant version = appCore.termsVersionPref.getValue();
        String eulaUrl = appCore.termsEulaUrlPref.getValue();
        String policyUrl = appCore.termsPrivacyUrlPref.getValue();
        // All three values are required. A missing version or an empty link sends the user to the
        // retry dialog instead of the terms.
        if ((version == null) || isEmpty(eulaUrl) || isEmpty(policyUrl)) {
            showNetworkError(callback);
        } else {
            showTermsDialog(appCore, version, eulaUrl, policyUrl, callback);
        }
    }

    /**
     * Both link actions complete with false after starting the browser. The terms Completion is
     * then left to the queue's handling of a false result.
     */
    private void viewEula(String url, Completion callback)
    {
        openUrlInBrowser(url);
        callback.onComplete(false);
    }
    private void viewPrivacyPolicy(String url, Completion callback)
    {
        openLink(url);
        callback.onComplete(false);
    }
    private void acceptTerms(AppCore appCore, Instant version, Completion callback)
    {
        // Accepting goes straight to saving the acceptance with the version that was shown.
        saveTermsAcceptance(appCore, version, callback);
    }

    private void showTermsDialog(AppCore appCore, Instant version, String eulaUrl, String policyUrl, Completion callback)
    {
        showItemsDialog(this,
                arrayOf(
                        titleItem("Welcome"),
                        new TextItem("Please read and accept our updated EULA and Privacy Policy which set out the terms of use of our app and explain how we process your information including how you can exercise your privacy rights.",
                                17, Typeface.DEFAULT, Gravity.START|Gravity.CENTER_VERTICAL)
                ),
                arrayOf(
                        new DialogItem("View EULA",
                                () -> viewEula(eulaUrl, callback)),
                        new DialogItem("View Privacy Policy",
                                () -> viewPrivacyPolicy(policyUrl, callback)),
                        new BoldDialogItem("Accept",
                                () -> acceptTerms(appCore, version, callback))
                ),
                () -> showTermsDialogAgain(appCore, version, eulaUrl, policyUrl, callback));
    }

    private void onTermsRetry(AppCore appCore, Instant version, Completion callback, int choice)
    {
        // The retry button's index is ignored, and the same version is saved again.
        saveTermsAcceptance(appCore, version, callback);
    }

    private void showNetworkError(Completion callback)
    {
        // The retry button leads to retryNetworkCheck, which refreshes settings and then runs
        // checkTerms from the start.
        showConfirm(this, "Network Error",
                "Missing policy information.\n\n" +
                        "Check your internet connection and try again.",
                "Try Again", (which) -> retryNetworkCheck(callback, which));
    }

    private void showTermsDialogAgain(AppCore appCore, Instant version, String eulaUrl, String policyUrl, Completion callback)
    {
        showTermsDialog(appCore, version, eulaUrl, policyUrl, callback);
    }

    private void saveTermsAcceptance(AppCore appCore, Instant version, Completion callback)
    {
        // clear here and restore in handleTermsResult bracket the upload. A failed request calls
        // restore on the accepted preference, and the new accepted version is written before the
        // request is sent.
        appCore.termsAcceptedPref.clear();
        appCore.termsAcceptedVersionPref.setValue(version);

        WaitDialog wait = new WaitDialog(this, "saving");
        BaseNetwork.updateSettings((r) -> handleTermsResult(wait, appCore, callback, version, r));
    }

    private void handleTermsResult(WaitDialog progress, AppCore appCore, Completion callback, Instant version, Response r)
    {
        progress.dismiss();
        // The Completion finishes only on success, which also clears the pending flag. A failure
        // shows an error whose button saves again, so the queue waits until an upload succeeds.
        if (r.success) {
            appCore.termsPromptPending.setValue(false);
            callback.onComplete(true);
        } else {
            appCore.termsAcceptedPref.restore();
            String msg = "Unable to access the servers, please check your internet connection and try again.";

            showMessageWithCallback(getActivityContext(),
                        "Network Error",
                        "Try Again",
                        msg,
                    (k) -> onTermsRetry(appCore, version, callback, k));
        }
    }

    /**
     * Starts an ACTION_VIEW for the parsed URL directly; any exception from startActivity reaches
     * the caller.
     */
    public void openLink(String url) {
        Intent viewIntent =
                new Intent("android.intent.action.VIEW",
                        Uri.parse(url));
        startActivity(viewIntent);
    }

    /**
     * Builds the same ACTION_VIEW intent as openLink, without catching exceptions.
     */
    public void openUrlInBrowser(String url) {
        Intent viewIntent =
                new Intent("android.intent.action.VIEW",
                        Uri.parse(url));
        startActivity(viewIntent);
    }

    /**
     * Looks the id up in the app's resources, then in the system resources. If both throw, it
     * returns a readable marker; for example, an unknown id 5 gives "(invalid id 5)".
     */
    public static String resourceNameOf(int id)
    {
        try {
            return AppContext.getInstance().getResources().getResourceName(id);
        } catch (Exception ex1) {
            // fall back to the system resources
            try {
                return Resources.getSystem().getResourceName(id);
            } catch (Exception ignored) {
                // unknown id, just return the id
            }
        }
        return "(invalid id " + id + ")";
    }

    //region Access methods for ViewHelper

    public void addMenuItem(Menu menu, int itemTextId, int iconId, MenuItem.OnMenuItemClickListener listener ) {
        // Items added through these helpers have no item id, so menu.findItem cannot locate them;
        // their listener is attached directly.
        addMenuItemWithIcon(menu, Menu.NONE, getString(itemTextId), iconId, listener);
    }

    public void addMenuItemWithText(Menu menu, String itemText, int iconId, MenuItem.OnMenuItemClickListener listener ) {
        addMenuItemWithIcon(menu, Menu.NONE, itemText, iconId, listener);
    }

    public void addMenuItemNoIcon(Menu menu, String itemText, MenuItem.OnMenuItemClickListener listener ) {
        // Uses the extra order counter and always stays in the overflow menu.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, extraMenuOrder++, itemText);
        item.setOnMenuItemClickListener(listener);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    public void addMenuItemWithIcon(Menu menu, int itemId, String itemText, int iconId, MenuItem.OnMenuItemClickListener listener ) {
        // Shown as an action only when there is room; otherwise it falls back to the overflow
        // menu.
        MenuItem item = menu.add(Menu.NONE, itemId, mainMenuOrder++, itemText);
        item.setOnMenuItemClickListener(listener);
        item.setIcon(iconId);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    //endregion

    //region Dialog and Menu Actions
    public boolean openSettings()
    {
        // These open methods all go through startActivityWithFlags, which adds NO_HISTORY and
        // REORDER_TO_FRONT and returns false if starting throws.
        return startActivityWithFlags(new Intent(this, AppCore.getInstance().getSettingsActivityClass()));
    }

    public boolean openProfile()
    {
        return startActivityWithFlags(new Intent(this, AppCore.getInstance().getProfileActivityClass()));
    }

    // messages
    public boolean openMessageActivity(String messageId)
    {
        Intent msgActivity = new Intent(this, AppCore.getInstance().getMessagesActivityClass());
        // The message id is passed under the extra key "msgid"; the help path opens the same
        // activity without it.
        msgActivity.putExtra("msgid", messageId);
        return startActivityWithFlags(msgActivity);
    }

    public boolean openHelp()
    {
        return startActivityWithFlags(new Intent(this, AppCore.getInstance().getMessagesActivityClass()));
    }

    public boolean openFeedback()
    {
        return startActivityWithFlags(new Intent(this, AppCore.getInstance().getFeedbackActivityClass()));
    }

    public boolean openAbout()
    {
        return startActivityWithFlags(new Intent(this, AppCore.getInstance().getAboutActivityClass()));
    }

    public boolean openStoreReview()
    {
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        viewIntent.setData(Uri.parse(AppCore.getInstance().getMarketUrl()));
        // Tries the market URL first, then the store web page. Only ActivityNotFoundException is
        // caught, and request code 30903 returns through onActivityResult to reviewPrompt.
        if (startActivityForResultSafely(viewIntent, 30903)) {
            AppLog.infoFor(this, "Redirecting to store review page");
            return true;
        }
        // fall back to the store web page
        viewIntent.setData(Uri.parse(AppCore.getInstance().getStoreUrl()));
        if (startActivityForResultSafely(viewIntent, 30903)) {
            AppLog.infoFor(this, "Redirecting to store web page");
            return true;
        }
        return false;
    }

    public boolean openWhatsNew()
    {
        Class<?> intentClass = AppCore.getInstance().getWhatsNewActivityClass();
        // Returns false when no What's New screen is configured or when this activity is already
        // an instance of it, subclasses included.
        if (intentClass == null) {
            return false;
        }

        if (intentClass.isInstance(this)) {
            // already here
            return false;
        }
        Intent targetIntent = new Intent(this, intentClass);

        // Uses REORDER_TO_FRONT only, without the NO_HISTORY flag that startActivityWithFlags
        // adds.
        startActivity(targetIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return true;
    }

    public boolean openPurchase()
    {
        return startActivityWithFlags(new Intent(this, AppCore.getInstance().getPurchaseActivityClass()));
    }

    public boolean shareApp()
    {
        try {
            String storeUrl = AppCore.getInstance().getStoreUrl();
            // Invite text built from the display name and the store URL, sent as plain text
            // through ACTION_SEND. Any failure is logged and false is returned.
            String inviteText = "Thought you might be interested in " + AppCore.getInstance().getAppDisplayName() + ". " +
                    "Get it at " +
                    storeUrl;

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, inviteText);
            startActivity(i);
            return true;
        }
        catch (Exception ex) {
            AppLog.errorFor(this, "Failed to start activity: " + ex.getMessage(), ex);
            return false;
        }
    }

    public boolean startActivitySafely(Intent targetIntent)
    {
        try {
            // Adds the flag to the caller's intent object itself before starting it.
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(targetIntent);
            return true;
        }
        catch (Exception ex) {
            AppLog.errorFor(this, "Failed to start activity: " + ex.getMessage(), ex);
            return false;
        }
    }

    public boolean startActivityForResultSafely(Intent targetIntent, int resultId)
    {
        try {
            startActivityForResult(targetIntent, resultId);
            return true;
        }
        catch (ActivityNotFoundException ignored) {
            return false;
        }
    }

    public boolean startActivityWithFlags(Intent targetIntent)
    {
        // NO_HISTORY keeps the launched activity out of the back stack once the user leaves it.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return startActivitySafely(targetIntent);
    }

    protected void onSignedIn(GoogleSignInAccount account) {
        // Callers pass null after failures and sign-out, which makes this a no-op in the base
        // class.
        if (account == null) return;

        AppCore app = AppCore.getInstance();
        // The toast and menu refresh happen only when saveGoogleAccount returns true.
        if (app.saveGoogleAccount(account)) {
            showToast("Signed in as " + app.getGoogleName());
            invalidateOptionsMenu();
        }
    }

    /**
     * Registered in a field initialiser, which satisfies the rule that registerForActivityResult
     * must be called before the activity starts.
     */
    ActivityResultLauncher<Intent> signInLauncher =
            registerForActivityResult(new StartActivityForResult(),
                    result -> onSignInResult(result));

    private void onSignInResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        // A result other than RESULT_OK is reported as a cancelled request, and the intent is not
        // read.
        if (resultCode != Activity.RESULT_OK) {
            showError("request canceled");
            return;
        }

        Intent intent = result.getData();
        if (intent == null) {
            showError("API Error");
            return;
        }

        handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(intent));
    }

    protected void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException. Its status code is logged and
            // onSignedIn receives null.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Signed in successfully
            onSignedIn(account);
        } catch (ApiException e) {
            AppLog.infoFor(this, "signInResult:failed code=" + e.getStatusCode());
            onSignedIn(null);
        }
    }
    public void showError(String msg)
    {

    }
    public void showToast(String msg)
    {
        // Null or empty text shows nothing. Toasts use the long duration here and the short one in
        // showMessage.
        if (isEmpty(msg)) return;
        DialogHelper.showLongToast(msg);
    }
    public void showMessage(String msg)
    {
        if (isEmpty(msg)) return;
        DialogHelper.showShortToast(msg);
    }

    /**
     * Sign out of Google
     * @param callback for when sign out is complete
     */
    public void signOutGoogle(BooleanCallback callback)
    {
        // With no sign-in client the callback still receives true, because there is nothing to
        // sign out of.
        if (signInClient == null) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        signInClient.signOut().addOnCompleteListener(
            this,
            task -> onSignOutComplete(callback, task)
        );
    }

    private void onSignOutComplete(BooleanCallback callback, Task<Void> task) {
        // The stored account is cleared whatever the task's outcome, and the callback always
        // receives true.
        AppCore.getInstance().clearGoogleAccount();
        onSignedIn(null);
        if (callback != null) {
            callback.onResult(true);
        }
    }

    @Override
    public void setTitle(int resId)
    {
        // Sets the title on the support action bar only, without calling super. A failure is
        // logged with the resource name from resourceNameOf.
        try {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(resId);
            }
        } catch (Exception e) {
            AppLog.infoFor(this, "Failed to set title to resource " + resourceNameOf(resId));
        }
    }

    public void hideActionBar()
    {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
    }

    //endregion

    //region Control Actions

    /** Clear the focus control */
    public void clearFocus()
    {
        // Does nothing when no view has focus; any exception is swallowed without logging.
        try {
            View vw = getCurrentFocus();
            if (vw != null) {
                vw.clearFocus();
            }
        } catch (Exception ignored) {
        }
    }

    /** Set a click listener on a view */
    public void setClickListener(int id, View.OnClickListener newTarget)
    {
        // Like the helpers below, it resolves the view with findView, which throws when the id is
        // missing. The catch logs the failure so the caller carries on.
        try {
            View vw = findView(id);
            ViewHelper.setClickListener(vw, newTarget);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setClickListener", e);
        }
    }

    public void setTextColor(int id, int color)
    {
        try {
            ViewHelper.setTextColorIfChanged(findView(id), color);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setTextColor to " + color, e);
        }
    }

    /** Set click listener on a button */
    public void setButtonListener(int id, View.OnClickListener newTarget)
    {
        try {
            View vw = findView(id);
            ViewHelper.setOnClickListener(vw, newTarget);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setButton", e);
        }
    }

    /** Perform a long click on a view */
    public void longClickView(int id)
    {
        try {
            View vw = findView(id);
            // No helper is involved here; the long click is performed on the found view directly.
            vw.performLongClick();
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in performLongClick", e);
        }
    }

    /** Set long-click listener on a view */
    public void setLongClickListener(int id, View.OnLongClickListener newTarget)
    {
        try {
            View vw = findView(id);
            ViewHelper.setLongClickListener(vw, newTarget);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setLongClickListener", e);
        }
    }

    /** Set up a view that has a list of content */
    public void setListAdapter(int id, ListAdapter newAdapter)
    {
        try {
            View vw = findView(id);
            ViewHelper.setListAdapter(vw, newAdapter);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setListAdapter", e);
        }
    }

    /** Set up a view that has a list of content */
    public void setExpandableAdapter(int id, ExpandableListAdapter newAdapter)
    {
        try {
            View vw = findView(id);
            ViewHelper.setExpandableListAdapter(vw, newAdapter);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setExpandableListAdapter", e);
        }
    }

    /** Set background resource */
    public void setViewBackground(int id, int resId)
    {
        try {
            View vw = findView(id);
            ViewHelper.setBackgroundResource(vw, resId);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setBackground to " + BaseActivity2.resourceNameOf(resId), e);
        }
    }

    public boolean getCheckboxValue(int id)
    {
        try {
            View vw = findView(id);
            // Returns false both for an unchecked view and for any failure to find or read it.
            return ViewHelper.isViewChecked(vw);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in getCheckbox", e);
            return false;
        }
    }

    public void setCheckboxFromSetting(int id, String key, boolean defaultValue)
    {
        try {
            View vw = findView(id);
            // The key and default are handed to ViewHelper; the key also appears in the error log.
            ViewHelper.setCheckedFromSetting(vw, key, defaultValue);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setCheckbox for " + key, e);
        }
    }

    public void setCheckboxChecked(int id, boolean checked)
    {
        try {
            View vw = findView(id);
            ViewHelper.setChecked2(vw, checked);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setCheckbox", e);
        }
    }

    /** Set change listener on a checkbox */
    public void setCheckboxListener(int id, final Cancellable cancelAction)
    {
        try {
            View vw = findView(id);
            // The Cancellable is handed to ViewHelper, which attaches it to the found view.
            ViewHelper.setCheckedChangeListener(vw, cancelAction);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setCheckboxListener", e);
        }
    }

    /** Set whether the view is visible */
    public void setViewVisible(int id, boolean visible)
    {
        try {
            View vw = findView(id);
            ViewHelper.setViewVisible(vw, visible);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setViewVisible", e);
        }
    }

    /** Set the text for a view */
    public void setTextForView(int id, String newValue)
    {
        try {
            View vw = findView(id);
            ViewHelper.setTextIfChanged(vw, newValue);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setTextForView", e);
        }
    }

    public void selectAllText(int id)
    {
        try {
            View vw = findView(id);
            ViewHelper.selectAllText(vw);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in selectAllTextView", e);
        }
    }

    public void setTextOnUiThread(final int id, final String newValue)
    {
        // The work is placed in a MainThreadTask. Inside that anonymous class, this is the task
        // rather than the activity, so errors are logged against the task.
        new MainThreadTask() {
            @Override
            public void run() {
                // this executes on the UI thread, safe to update any view
                try {
                    TextView vw = findTextView(id);
                    vw.setText(newValue);
                } catch (Exception e) {
                    AppLog.errorFor(this, "Exception in setText", e);
                }
            }
        };

    }

    public void setTextWithWatcher(final int id, String newValue, final Cancellable cancelAction)
    {
        try {
            TextView vw = findViewOfType(id, TextView.class);
            // The text is set before the watcher is added, so this initial text does not trigger
            // the cancel action. Every later change calls cancel, and each call adds one more
            // watcher.
            vw.setText(newValue);
            vw.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                    cancelAction.cancel();
                }
                @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override public void afterTextChanged(Editable editable) { }
            });
        } catch (Exception e) {
            AppLog.errorFor(this, "Failed to find TextView control " + id, e);
        }
    }

    public String getTextFromView(int id)
    {
        try {
            View vw = findView(id);
            // Returns the trimmed text, or an empty string if the view is missing or cannot be
            // read.
            return ViewHelper.getTextTrimmed(vw);
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in getTextFromView", e);
        }
        return "";
    }

    /** Request focus on a view */
    public void requestViewFocus(int id)
    {
        try {
            View vw = findView(id);
            vw.requestFocus();
        } catch (Exception e) {
            AppLog.errorFor(this, "Exception in setFocus", e);
        }
    }

    /**
     * Throws instead of returning null; the exception is built with the id, no view and
     * View.class.
     */
    public View findView(int id) throws ViewNotFoundException
    {
        View vw = findViewById(id);
        if (vw == null) {
            throw new ViewNotFoundException(id, null, View.class);
        }
        return vw;
    }

    public TextView findTextView(int id) throws ViewNotFoundException
    {
        return findViewOfType(id, TextView.class);
    }

    public <T extends View> T findViewOfType(int id, Class<T> targetType) throws ViewNotFoundException
    {
        View vw = findViewById(id);
        // A missing view or a null type throws. A found view of the wrong type throws below with
        // that view attached.
        if (vw == null || targetType == null) {
            throw new ViewNotFoundException(id, null, targetType);
        }

        // Subclasses match. For example, asking for TextView.class on an id that holds an EditText
        // succeeds because EditText extends TextView.
        if (targetType.isAssignableFrom(vw.getClass())) {
            T foundType = targetType.cast(vw);
            if (foundType != null) {
                return foundType;
            }
        }

        throw new ViewNotFoundException(id, vw, targetType);
    }

    //endregion

    public void onFileReady(File localFile)
    {
        // Empty hook that receives the target file in the documents folder; subclasses do the
        // writing.
        ;
    }

    private void saveToDocuments(String fileName)
    {
        // An empty or null name shows an error and builds no file.
        if (isEmpty(fileName)) {
            showError("A filename is required.");
            return;
        }

        // The file is handed on only while external storage reports MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            onFileReady(new File(AppUtils.getDocumentsDir(), fileName));
        } else {
            showError("The documents folder is not available for writing.");
        }
    }

    @Override
    public void setContentView(View vw) {
        int layoutId = getContentLayoutId();
        // A zero content layout id or a disabled drawer means the view is set directly, with no
        // drawer.
        if (isDrawerDisabled() || (layoutId == 0)) {
            // do not use drawer UI for this show
            super.setContentView(vw);
            return;
        }
        try {
            // try to wrap the supplied view in the drawer layout
            DrawerLayout contentView = (DrawerLayout)getLayoutInflater().inflate(R.layout.drawer, null);
            contentView.addView(vw);

            setupDrawerLayout(contentView, layoutId);

        } catch (Exception e) {
            AppLog.errorFor(this, "Failed to set content view", e);
        }
    }

    @Override
    public void setContentView(int layoutId) {
        int contentLayoutId = getContentLayoutId();
        if (isDrawerDisabled() || (contentLayoutId == 0)) {
            // do not use drawer UI for this show
            super.setContentView(layoutId);
            return;
        }

        try {
            // try to wrap the supplied layout in the drawer layout
            DrawerLayout contentView = (DrawerLayout)getLayoutInflater().inflate(R.layout.drawer, null);

            // inflate content into drawer
            getLayoutInflater().inflate(layoutId, contentView, true);

            setupDrawerLayout(contentView, contentLayoutId);

        } catch (Exception e) {
            AppLog.errorFor(this, "Failed to set content view", e);
        }
    }

    @Override
    public void setContentView(View vw, ViewGroup.LayoutParams params) {
        int layoutId = getContentLayoutId();
        if (isDrawerDisabled() || (layoutId == 0)) {
            // do not use drawer UI for this show
            super.setContentView(vw, params);
            return;
        }
        try {
            // try to wrap the supplied view in the drawer layout
            DrawerLayout contentView = (DrawerLayout)getLayoutInflater().inflate(R.layout.drawer, null);
            // Same wrapping as the single-view overload, but the given layout params apply when
            // the view is added to the drawer.
            contentView.addView(vw, params);

            setupDrawerLayout(contentView, layoutId);

        } catch (Exception e) {
            AppLog.errorFor(this, "Failed to set content view", e);
        }
    }

    /**
     * Subclasses return a layout id to turn on drawer wrapping; zero keeps plain content views.
     */
    protected int getContentLayoutId()
    {
        return 0;
    }
}
