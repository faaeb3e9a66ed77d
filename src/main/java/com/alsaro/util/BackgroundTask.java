/*
 * Runs the subclass's run method on a new thread that the constructor starts, so creating an
 * instance launches the work, and runInBackground wraps a plain Runnable the same way. When run
 * returns, the thread notifies anything waiting on its own Thread object. cancel interrupts that
 * thread, which only stops work that checks for or blocks on interruption.
 */
package com.alsaro.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

public abstract class BackgroundTask implements Runnable {
    private Thread thread = null;
    private WeakReference<Activity> outputActivity;

    public BackgroundTask() {
        outputActivity = new WeakReference<>(null);
        startThread();
    }

    public BackgroundTask(Activity source) {
        outputActivity = new WeakReference<>(source);
        startThread();
    }

    public static void runInBackground(final Runnable task) {
        new BackgroundTask() {
            @Override public void run() {
                task.run();
            }
        };
    }

    private void startThread() {
        thread = new Thread() {
            @Override public void run() {
                BackgroundTask.this.run();
                synchronized (this) {
                    this.notifyAll();
                }
            }
        };
        thread.start();
    }

    public void cancel() {
        synchronized (this) {
            if(thread != null) {
                thread.interrupt();
            }
        }
    }
}
