/*
 * Constructing a subclass posts it to the main looper's queue, either right away or after the
 * given number of milliseconds, so run later executes on the UI thread. runOnMainThread wraps a
 * plain Runnable the same way.
 */
package com.alsaro.util;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThreadTask implements Runnable {
    public MainThreadTask() {
        new Handler(Looper.getMainLooper()).post(this);
    }

    public MainThreadTask(long delayMilliseconds) {
        new Handler(Looper.getMainLooper()).postDelayed(this, delayMilliseconds);
    }

    public static void runOnMainThread(final Runnable task) {
        new MainThreadTask() {
            @Override public void run() {
                task.run();
            }
        };
    }
}
