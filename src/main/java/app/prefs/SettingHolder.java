/*
 * Base class for typed settings. It holds the SettingStore that subclasses read and write, plus a
 * list of listeners to tell about changes. Listeners are Cancellable objects, and a change is
 * signalled by calling cancel on each one, posted to the main thread through notifyChanged.
 */
package app.prefs;

import com.alsaro.util.AppUtils;
import com.alsaro.util.Cancellable;
import com.alsaro.util.MainThreadTask;

import java.util.ArrayList;
import java.util.List;

public class SettingHolder {

    public interface Listener extends Cancellable {}

    private final ArrayList<Cancellable> listeners = new ArrayList<>();

    protected final SettingStore store;

    public SettingHolder(SettingStore store) {
        this.store = store;
    }

    private void notifyListeners() {
        // Iterates over a copy so that a listener can remove itself, or add others, from inside
        // cancel.
        List<Cancellable> check = new ArrayList<>(listeners);
        for (Cancellable c : check) c.cancel();
    }

    public Listener addListener(Listener listener) {
        listeners.add(listener);
        return listener;
    }

    public Listener addListenerDeferred(Listener listener) {
        listeners.add(listener);
        // Also fires the listener once with zero delay, so it runs soon after being added even if
        // nothing changes.
        AppUtils.runDelayed(0L, listener::cancel);
        return listener;
    }

    protected void notifyChanged() {
        MainThreadTask.runOnMainThread(this::notifyListeners);
    }

    public boolean removeListener(Cancellable listener) {
        return listeners.remove(listener);
    }

}
