/*
 * Tracks a list of pending action ids, shows the most recently added one in a TextView on the
 * attached screen, and calls a listener once the list becomes empty. Callers on any thread add and
 * remove ids under a lock on the list. View updates and every change to the screen, view id and
 * listener run in tasks posted to the main thread, so those fields are only touched there. A
 * screen attaches with setOutputScreen and detaches with clearOutputScreen, which does nothing if
 * another screen has attached since.
 */
package com.alsaro.util;

import android.widget.TextView;

import com.alsaro.AppLog;
import com.alsaro.BaseActivity2;
import com.alsaro.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ProgressTracker {
    /**
     * A weak reference does not keep a finished activity alive; it starts out empty, so nothing is
     * shown until a screen attaches.
     */
    private WeakReference<BaseActivity2> outputScreen = new WeakReference<>(null);
    private int progressViewId;
    private ActionDoneListener nextCallback = null;
    private final ArrayList<String> actions = new ArrayList<>();
    private boolean debugLogging = false;
    /**
     * Cleared after the first failed view lookup, so the error is logged once per tracker.
     */
    private boolean warnOnMissingView = true;

    /**
     * Shows the last element of the list, or an empty string when the list is empty; with ["load",
     * "sync"] the view shows "sync", and after "sync" is removed it shows "load".
     */
    private void updateProgressView() {
        new MainThreadTask() {
            @Override public void run() {
                String progressString = "";
                synchronized (actions) {
                    if(actions.size() > 0) {
                        progressString = actions.get(actions.size() - 1);
                    }
                }

                BaseActivity2 activity = outputScreen.get();
                // A view id of 0 means no view is attached.
                if(activity != null && progressViewId != 0) {
                    try {
                        TextView progressView = activity.findViewById(progressViewId);
                        ViewHelper.setTextIfChanged(progressView, progressString);
                    } catch(Exception e) {
                        if(warnOnMissingView) {
                            AppLog.errorFor(activity, "Failed to find progress view id " + progressViewId);
                        } // one time warning only

                        warnOnMissingView = false;
                    }
                }
            }
        };
    }

    /**
     * The return value reflects pending actions at call time, while the screen, view id and
     * callback are only stored later on the main thread.
     */
    public boolean setOutputScreen(final BaseActivity2 activity, final int viewId, final ActionDoneListener callback) {
        new MainThreadTask() {
            @Override public void run() {
                if(debugLogging) {
                    AppLog.debugFor(this, "set output screen to " + activity.getClass().getName());
                }

                outputScreen = new WeakReference<>(activity);
                progressViewId = viewId;
                nextCallback = callback;
                updateProgressView();
            }
        };

        synchronized (actions) {
            return actions.size() > 0;
        }
    }

    public void addAction(final String id) {
        synchronized (actions) {
            actions.add(id);

            if(debugLogging) {
                AppLog.debugFor(this, "added action " + id + " (" + actions.size() + " total)");
            }
        }
        updateProgressView();
    }

    public void removeAction(final String id) {
        boolean actionsDone = false;
        synchronized (actions) {
            // Only the first matching occurrence is removed, so an id added twice needs two
            // removals. An unknown id changes nothing, but if the list is already empty the
            // completion listener still fires.
            actions.remove(id);
            if(debugLogging) {
                AppLog.debugFor(this, "removed action " + id + " (" + actions.size() + " total)");
            }

            actionsDone = actions.size() == 0;
        }

        updateProgressView();

        if(actionsDone) {
            if(debugLogging) {
                AppLog.debugFor(this, "current actions are done");
            }

            // nextCallback is read when this task runs, so if a different screen attaches in
            // between, its listener is the one called.
            new MainThreadTask() {
                @Override public void run() {
                    if(nextCallback != null) {
                        if(debugLogging) {
                            AppLog.debugFor(this, "notifying that it is time for nextActivity");
                        }

                        nextCallback.onComplete();
                    } else if(debugLogging) {
                        AppLog.debugFor(this, "missing callback for notification of nextActivity");
                    }
                }
            };
        }
    }

    public void clearOutputScreen(final BaseActivity2 activity) {
        new MainThreadTask() {
            @Override public void run() {
                // Compares by identity, so a late clear from an earlier screen leaves a newer
                // screen attached.
                if (outputScreen.get() == activity) {
                    if (debugLogging) {
                        AppLog.debugFor(this, "unset output screen from " + activity.getClass().getName());
                    }

                    outputScreen.clear();
                    progressViewId = 0;
                    nextCallback = null;
                }
            }
        };
    }

    public interface ActionDoneListener {
        void onComplete();
    }
}
