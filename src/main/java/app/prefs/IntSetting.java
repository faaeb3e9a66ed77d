/*
 * Holds an int setting that is loaded lazily. The store is read once, and an absent entry leaves
 * value null so that getValueOr returns the caller's default. setValue writes and notifies only
 * when the number differs from the cached one.
 */
package app.prefs;

public class IntSetting extends SettingHolder {

    private Integer value = null;
    private boolean loaded = false;

    public IntSetting(SettingStore store) {
        super(store);
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        if (store.hasValue())
            value = store.getInt(0);
    }

    public int getValueOr(int defaultValue) {
        load();
        return this.value != null ? this.value: defaultValue;
    }

    public boolean setValue(int value) {
        load();
        if (this.value != null && this.value == value) return false;
        store.setInt(this.value = value);
        notifyChanged();
        return true;
    }
}
