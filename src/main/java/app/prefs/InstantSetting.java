/*
 * Holds an optional timestamp in a SettingStore as epoch milliseconds, loaded lazily on first
 * access. Each successful setValue or clear records the value it replaced in previous, so restore
 * can roll back one change. Calls that change nothing return false and leave previous untouched.
 */
package app.prefs;

import com.alsaro.util.AppUtils;

import java.time.Instant;

public class InstantSetting extends SettingHolder {

    private Instant value = null;
    /** The value before the last change, which restore brings back. */
    private Instant previous = null;
    private boolean loaded = false;

    public InstantSetting(SettingStore store) {
        super(store);
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        if (store.hasValue())
            value = Instant.ofEpochMilli(store.getLong(0L));
    }

    public Instant getValue() {
        load();
        return value;
    }

    public Instant getValueOr(Instant defaultValue) {
        load();
        return value != null ? value : defaultValue;
    }

    public boolean isSet() {
        load();
        return value != null;
    }

    public boolean isUnset() {
        return !isSet();
    }

    public boolean setValue(Instant value) {
        load();
        // Equal instants, or null against null, count as no change.
        if (AppUtils.equalsNullable(this.value, value))
            return false;
        this.previous = this.value;
        this.value = value;
        store.setLong(value.toEpochMilli());
        notifyChanged();
        return true;
    }

    public boolean setNow() {
        return setValue(Instant.now());
    }

    public boolean clear() {
        load();
        if (this.value == null)
            return false;
        this.previous = this.value;
        this.value = null;
        store.remove();
        notifyChanged();
        return true;
    }

    /** Undoes the last change, such as a clear whose save then failed. */
    public boolean restore() {
        Instant before = previous;
        // With no earlier value, restoring means clearing; otherwise the earlier instant is set
        // again. That call in turn records the current value as previous.
        return before == null ? clear() : setValue(before);
    }
}
