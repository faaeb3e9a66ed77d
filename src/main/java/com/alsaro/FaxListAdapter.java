/*
 * Keeps a sorted, filtered list of fax entries and serves it through the ListAdapter interface,
 * notifying registered observers whenever the list content changes. While the screen is resumed,
 * it listens to the fax history and receive-status settings, runs a one-second countdown toward
 * the configured end time, and polls the fax history every 30 seconds; onPause stops all three.
 * Manual refresh and clearing of old faxes go through FaxNetwork, with a WaitDialog shown until a
 * response arrives. Subclasses supply reloadFaxes, which is called on resume and whenever a
 * watched setting changes.
 */
package com.alsaro;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;

import app.dialog.DialogHelper;
import app.dialog.WaitDialog;

import app.prefs.SettingHolder;

import com.alsaro.faxreceive.R;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;

import model.FaxEntry;

import java.time.Instant;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class FaxListAdapter extends DrawerActivity implements ListAdapter {

	private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
	/**
	 * Handles returned by addListener in onResume, kept so that onPause removes exactly those
	 * listeners.
	 */
	private SettingHolder.Listener historySubscription = null;
	private SettingHolder.Listener statusSubscription = null;
	/**
	 * Counts countdown ticks that are scheduled but have not yet run; updateCountdown schedules a
	 * new tick only when this is zero, so repeated calls never stack timers.
	 */
	private int countdownTimers = 0;
	/**
	 * Starts true so no countdown renders until resumeUpdates runs; a tick that fires while paused
	 * returns without scheduling another, which ends the chain.
	 */
	private boolean paused = true;

	/**
	 * Observers registered by the list view; setFaxes calls onChanged on each one after replacing
	 * the content.
	 */
	HashSet<DataSetObserver> observers = new HashSet<>();
	ArrayList<FaxEntry> faxes = new ArrayList<>();
	/**
	 * Suppresses the New Fax toast for the first list that setFaxes accepts.
	 */
	boolean firstLoad = true;
	private final Handler handler = new Handler();
	/**
	 * Gates refreshTask's rescheduling; stopAutoRefresh clears it, so a fetch response still in
	 * flight does not post another run.
	 */
	private boolean autoRefresh = false;

	protected abstract void reloadFaxes();

	protected FaxEntry getFax(int position) {
		return faxes.get(position);
	}

	public int getCount() {
		return faxes.size();
	}

	public Object getItem(int position) {
		return faxes.get(position);
	}

	@Override public boolean areAllItemsEnabled() {
		return false;
	}

	@Override public boolean isEnabled(int position) {
		return true;
	}

	@Override public boolean isEmpty() {
		return faxes.size() == 0;
	}

	protected void onCountdownExpired() {
		updateControls();
	}

	protected void onCountdownRunning() {
		updateControls();
	}

	public void openFax(String faxId) {
		openFaxPreview(faxId);
	}

	/**
	 * Target of both settings listeners: it rebuilds the menu, because the clear-old item depends
	 * on the list, refreshes the control colours, then asks the subclass to reload.
	 */
	public void onFaxesChanged() {
		invalidateOptionsMenu();
		updateControls();
		reloadFaxes();
	}

	public void refreshFaxes() {
		// success[0] records that a response arrived and success[1] holds its outcome; the array
		// lets the response lambda and the dialog callback share that state.
		final boolean[] success = new boolean[2];
		// The dialog callback shows a toast only if a response was recorded, so if the callback
		// runs before the fetch returns, no toast appears.
		final WaitDialog wd = new WaitDialog(this.getActivityContext(), "Refreshing Faxes", 800, (sr) -> onRefreshFinished(success, sr));
		FaxNetwork.fetchFaxHistory(true, r -> onRefreshResponse(success, wd, r));
	}

	private void onRefreshFinished(boolean[] success,
			boolean showSuccess) {
		if ( success[0] ) {
			if ( success[1] ) {
				showToast("List Refreshed");
			} else {
				showToast("Refresh Failed");
			}
		}
	}

	private static void onRefreshResponse(boolean[] success,
			WaitDialog wd,
			Response r) {
		success[0] = true;
		success[1] = r.success;
		wd.dismiss();
	}

	protected void pauseUpdates() {
		paused = true;
	}

	protected void resumeUpdates() {
		paused = false;
		updateCountdown();
	}

	/**
	 * Sorts the caller's list in place, then copies it. Among entries whose status parses to 0 and
	 * whose date is set, only the first four in sort order are kept; all other entries pass
	 * through. Example: with six such entries, the first four are kept; status-0 entries with no
	 * date are never counted.
	 */
	protected void setFaxes(List<FaxEntry> faxEntries) {
		try {
			Collections.sort(faxEntries, (a, b) -> compareFaxes(a, b));

			ArrayList<FaxEntry> copy = new ArrayList<>(faxEntries.size());

			int trialPending = 4;
			for ( FaxEntry e : faxEntries ) {
				if ( AppUtils.toInt(e.status) == 0 && e.date != null ) {
					if ( trialPending < 1 ) continue;
					trialPending--;
				}
				copy.add(e);
			}

			// Returning on an equal list skips both the toast and the observer calls, so a poll
			// that brings unchanged data does not redraw the list.
			if ( faxes.equals(copy) ) return;

			// Only a longer list counts as new; a list of the same size that swaps one fax for
			// another shows no toast.
			if ( !firstLoad && copy.size() > faxes.size() ) {
				showToast("New Fax");
			}
			firstLoad = false;

			faxes.clear();
			faxes.addAll(copy);

			for ( DataSetObserver observer : observers ) {
				observer.onChanged();
			}
		} catch (Exception e) {
			AppLog.errorFor(this, "Failed to update receiving fax list", e);
		}
	}

	/**
	 * When both dates are set, the negated compareNullable result is returned. When exactly one
	 * date is null, the sign is flipped back, so the plain compareNullable result places the
	 * dateless entry. Equal dates, including two nulls, fall through to sender and then id.
	 */
	private static int compareFaxes(FaxEntry a,
			FaxEntry b) {
		int result;

		result = -AppUtils.compareNullable(a.date, b.date);
		if ( result != 0 ) {
			if ( a.date != null && b.date != null ) {
				return result;
			} else {
				return -result;
			}
		}

		result = AppUtils.compareStrings(a.sender, b.sender);
		if ( result != 0 ) return result;

		return AppUtils.compareStrings(a.id, b.id);
	}

	/**
	 * A receive status of 3 shows the faxdisabled view and greys the countdown texts; any other
	 * value hides that view and uses black.
	 */
	protected void updateControls() {
		try {
			final int textColor;
			if ( AppConfig.getFaxRecvStatus() == 3 ) {
				setViewVisible(R.id.faxdisabled, true);
				textColor = Color.LTGRAY;
			} else {
				setViewVisible(R.id.faxdisabled, false);
				textColor = Color.BLACK;
			}

			setTextColor(R.id.countdowntitle, textColor);
			setTextColor(R.id.hours, textColor);
			setTextColor(R.id.minutes, textColor);
			setTextColor(R.id.seconds, textColor);
			setTextColor(R.id.hourslabel, textColor);
			setTextColor(R.id.minuteslabel, textColor);
			setTextColor(R.id.secondslabel, textColor);
		} catch (Exception e) {
			AppLog.errorOnce(this, "Error while updating controls", e);
		}
	}

	/**
	 * Rounds the remaining time up to whole seconds. For example, 1,500 ms shows 00:00:02, and
	 * 90,061,000 ms is 90,061 s, which splits into 1 day, 01 hours, 01 minutes and 01 seconds.
	 */
	private void updateCountdown() {
		try {
			if ( paused ) return;

			Date date = AppConfig.getActiveEndTime();

			long remaining = 0;
			if ( date != null ) {
				date = AppUtils.withServerOffset(date);
				remaining = date.getTime() - new Date().getTime();
			}

			// With no end time, or one already passed, remaining stays 0 and the zeroed branch
			// runs, which schedules no further tick.
			if ( remaining > 0 ) {
				long seconds = (remaining + 999) / 1000;

				long minutes = seconds / 60;
				seconds = seconds % 60;

				long hours = minutes / 60;
				minutes = minutes % 60;

				long days = hours / 24;
				hours = hours % 24;

				if ( days > 0 ) {
					setViewVisible(R.id.dayssection, true);
					setViewVisible(R.id.daysseparator, true);
					setTextForView(R.id.days, "" + days);
				} else {
					setViewVisible(R.id.dayssection, false);
					setViewVisible(R.id.daysseparator, false);
				}
				setTextForView(R.id.hours, twoDigitFormat.format(hours));
				setTextForView(R.id.minutes, twoDigitFormat.format(minutes));
				setTextForView(R.id.seconds, twoDigitFormat.format(seconds));
				onCountdownRunning();

				// schedule the next tick at the next whole second, keeping a single timer pending
				long delay = (remaining % 1000) + 1;
				// With 1,500 ms remaining, the delay is 501 ms. That lands just past the boundary,
				// so 999 ms is left and the rounded-up display drops from 2 to 1 second.
				if ( countdownTimers == 0 ) {
					countdownTimers++;
					AppUtils.runDelayed(delay, () -> tickCountdown());
				}
			} else {
				setViewVisible(R.id.dayssection, false);
				setViewVisible(R.id.daysseparator, false);
				setTextForView(R.id.hours, twoDigitFormat.format(0l));
				setTextForView(R.id.minutes, twoDigitFormat.format(0l));
				setTextForView(R.id.seconds, twoDigitFormat.format(0l));
				onCountdownExpired();
			}
		} catch (Exception e) {
			AppLog.errorOnce(this, "Error while updating countdown", e);
		}
	}

	/**
	 * Decrements first so that the update it triggers is allowed to schedule the next tick.
	 */
	private void tickCountdown() {
		countdownTimers--;
		updateCountdown();
	}

	private boolean onClearOldSelected(MenuItem item) {
		showClearOldDialog();
		return true;
	}

	private void showClearOldDialog() {
		DialogHelper.showAlertWithNeutral(this,
				"Clear Old Faxes",
				"Do you wish to remove all faxes older than 30 days?",
				"Delete Old Faxes",
				"",
				"Cancel",
				which -> onClearConfirmed(which));
	}

	/**
	 * Only the first button (which 0) clears old faxes. It also resets suggestClearOld, which is
	 * one of the two conditions that show the menu item.
	 */
	private void onClearConfirmed(int which) {
		if ( which == 0 ) {
			AppConfig.flags.suggestClearOld = false;
			WaitDialog wd = new WaitDialog(getActivityContext(), "Clearing Old Faxes");
			FaxNetwork.removeOldFaxes(30, r -> onClearFinished(wd, r));
		}
	}

	/**
	 * Re-fetches the history whatever the removal response was; the dialog is dismissed only when
	 * that fetch answers.
	 */
	private static void onClearFinished(WaitDialog wd,
			Response r) {
		FaxNetwork.fetchFaxHistory(true, rr -> onHistoryReloaded(wd, rr));
	}

	private static void onHistoryReloaded(WaitDialog wd,
			Response r) {
		wd.dismiss();
	}

	private boolean onRefreshSelected(MenuItem item) {
		refreshFaxes();
		return true;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		if ( shouldHideMenu() ) return false;

		// 86400 * 30 is 2,592,000 seconds, which puts the cutoff thirty days before now.
		Date earliest = Date.from(Instant.now().minusSeconds(86400 * 30));
		// The sweep item appears when at least 20 faxes are listed and at least 10 of them are
		// dated before the cutoff, or when suggestClearOld is set; dateless faxes never count as
		// old.
		if ( (faxes.size() >= 20 && CollectionsKt.filter(faxes, fe -> isOlderThan(earliest, fe)).size() >= 10) ||
				AppConfig.flags.suggestClearOld ) {
			addMenuItem(menu,
					R.string.removeoldfaxes,
					R.drawable.ic_sweep,
					this::onClearOldSelected);
		}
		addMenuItem(menu, R.string.refresh, R.drawable.ic_refresh, this::onRefreshSelected);

		return super.onCreateOptionsMenu(menu);
	}

	private static Boolean isOlderThan(Date earliest,
			FaxEntry v) {
		return v.date != null && v.date.before(earliest);
	}

	/**
	 * Stops the settings listeners, the countdown ticks and the polling; onResume restarts all
	 * three.
	 */
	@Override protected void onPause() {
		AppConfig.get().faxHistory.removeListener(historySubscription);
		AppConfig.get().recvStatus.removeListener(statusSubscription);
		pauseUpdates();
		super.onPause();

		stopAutoRefresh();
	}

	/**
	 * Data and controls are refreshed before the listeners are attached, and then the countdown
	 * resumes. The sign-in check is queued ahead of checkAccess, and polling starts last, running
	 * its first check at once.
	 */
	@Override protected void onResume() {
		reloadFaxes();
		updateControls();
		invalidateOptionsMenu();

		historySubscription = AppConfig.get().faxHistory.addListener(this::onFaxesChanged);
		statusSubscription = AppConfig.get().recvStatus.addListener(this::onFaxesChanged);

		resumeUpdates();
		super.onResume();

		startupTasks();

		taskQueue.enqueue(this::runSignInCheck);
		taskQueue.enqueue(c -> checkAccess(c));

		startAutoRefresh();
	}

	@Override protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	// polls the fax history every 30 seconds while auto refresh is on
	Runnable refreshTask = new Runnable() {
		// When the receive status is not 2, or the history is not yet loaded, nothing is fetched
		// and the task only reposts itself. Otherwise it fetches with false as the first argument
		// (manual refresh passes true) and reposts only after the response arrives.
		@Override public void run() {
			if ( AppConfig.getFaxRecvStatus() != 2 ) {
				if ( autoRefresh ) {
					handler.postDelayed(refreshTask, 30000);
				}
				return;
			}

			if ( !AppConfig.get().faxHistory.isLoaded() ) {
				if ( autoRefresh ) {
					handler.postDelayed(refreshTask, 30000);
				}
				return;
			}

			FaxNetwork.fetchFaxHistory(false, response -> onRefreshResult(response));
		}

		private void onRefreshResult(Response response) {
			if ( autoRefresh ) {
				handler.postDelayed(refreshTask, 30000);
			}
		}
	};

	/**
	 * Runs the first check synchronously instead of waiting 30 seconds.
	 */
	private void startAutoRefresh() {
		autoRefresh = true;
		refreshTask.run();
	}

	private void stopAutoRefresh() {
		autoRefresh = false;
		handler.removeCallbacks(refreshTask);
	}

	@Override public long getItemId(int position) {
		return position;
	}

	@Override public boolean hasStableIds() {
		return false;
	}

	/**
	 * Completes at once with true when hasViewedPreview is set; otherwise it hands the completion
	 * to requestReviewFromOnboarding.
	 */
	private void checkAccess(ActionQueue.Completion completion) {
		if ( AppConfig.get().hasViewedPreview.getValue() ) {
			completion.onComplete(true);
		} else {
			requestReviewFromOnboarding(completion);
		}
	}
}
