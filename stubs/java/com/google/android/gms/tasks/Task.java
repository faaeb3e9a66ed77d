// Stand-in for the Play services Task: the outcome of a call, a result or a failure. A task made
// with its outcome is finished at once; the one a TaskCompletionSource hands out finishes when the
// source is given its result.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private T result;
    private final Exception exception;
    private boolean complete;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
    }

    /** A task that is not finished yet. */
    Task() {
        exception = null;
    }

    void complete(T result) {
        this.result = result;
        complete = true;
    }

    public boolean isComplete() { return complete; }

    public boolean isSuccessful() { return exception == null; }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(exception)) throw type.cast(exception);
        return getResult();
    }

    /** The listener runs on the activity's main thread, as the library does. */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        activity.runOnUiThread(() -> listener.onComplete(this));
        return this;
    }

    public T getResult() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    /** Like the library, the listener is called on the main thread. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
