/*
 * Holds a long setting that is loaded lazily. The store is read once, and an absent entry leaves
 * value null so that getValueOr returns the caller's default. setValue writes and notifies only
 * when the number differs from the cached one.
 */
package app.prefs;

public class LongSetting extends SettingHolder {

    private Long value = null;
    private boolean loaded = false;

    public LongSetting(SettingStore store) {
        super(store);
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        if (store.hasValue())
            value = store.getLong(0L);
    }

    public long getValueOr(long defaultValue) {
        load();
        return this.value != null ? this.value : defaultValue;
    }

    public boolean setValue(long value) {
        load();
        if (this.value != null && this.value == value) return false;
        store.setLong(this.value = value);
        notifyChanged();
        return true;
    }
}
