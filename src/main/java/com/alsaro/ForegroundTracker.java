/*
 * Decides whether the app is in the foreground by counting activity resume and pause callbacks
 * across all activities, and tells each registered listener when that state flips. The tracker is
 * a lazily created singleton, while its listener set and foreground flag are static. Start and
 * stop callbacks are counted only for the visibility debug log.
 */
package com.alsaro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

	private static HashSet<ForegroundListener> listeners = new HashSet<>();
	private static boolean inForeground = false;
	private static ForegroundTracker instance = null;

	private int stoppedCount;
	private int startedCount;
	private int pausedCount;
	private int resumedCount;

	public interface ForegroundListener {
		void onForeground();
		void onBackground();
	}

	private ForegroundTracker() {}

	private void updateForeground() {
		// The app counts as foreground when more resumes than pauses have been seen. Listeners are
		// called only on a change, so consecutive callbacks that leave the state the same send
		// nothing.
		boolean newForeground = resumedCount > pausedCount;

		if ( newForeground != inForeground ) {
			inForeground = newForeground;
			if ( inForeground ) {
				notifyForeground();
			} else {
				notifyBackground();
			}
		}
	}

	public static ForegroundTracker getInstance() {
		if ( instance == null ) {
			instance = new ForegroundTracker();
		}
		return instance;
	}

	@Override public void onActivityCreated(Activity activity,
			Bundle savedInstanceState) {
	}

	@Override public void onActivityDestroyed(Activity activity) {
	}

	public void notifyBackground() {
		for ( ForegroundListener l : listeners ) {
			l.onBackground();
		}
	}

	public void notifyForeground() {
		for ( ForegroundListener l : listeners ) {
			l.onForeground();
		}
	}

	@Override public void onActivityPaused(Activity activity) {
		pausedCount++;

		updateForeground();

		AppLog.debugFor(this, "application is in foreground: " + (resumedCount > pausedCount));
	}

	@Override public void onActivityResumed(Activity activity) {
		resumedCount++;

		updateForeground();

		AppLog.debugFor(this, "application is in foreground: " + (resumedCount > pausedCount));
	}

	@Override public void onActivityStarted(Activity activity) {
		startedCount++;

		AppLog.debugFor(this, "application is visible: " + (startedCount > stoppedCount));
	}

	@Override public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {

	}

	@Override public void onActivityStopped(Activity activity) {
		stoppedCount++;

		AppLog.debugFor(this, "application is visible: " + (startedCount > stoppedCount));
	}

}
