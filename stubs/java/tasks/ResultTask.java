// Stand-in for the Play services task that Firebase Messaging hands out (the app calls it by its
// shrunk name): n() is "successful", k() the result, d(...) adds a completion listener.
package tasks;

import android.os.Handler;
import android.os.Looper;

public class ResultTask<T> {
    public interface Listener<T> { void onComplete(ResultTask<T> task); }

    private final T result;

    public ResultTask(T result) { this.result = result; }

    public boolean n() { return result != null; }

    public T k() { return result; }

    /** Like the library, completion listeners are called on the main thread. */
    public ResultTask<T> d(Listener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
