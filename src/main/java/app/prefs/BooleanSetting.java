/*
 * Caches a boolean from a SettingStore, reading it only once, on first access, and falling back to
 * a default while the store holds nothing. cachedValue stays null to mean unset, which keeps an
 * explicitly stored false distinct from the default. setValue and reset update the cache and the
 * store together, and they call notifyChanged only when something actually changed.
 */
package app.prefs;

import com.alsaro.util.AppUtils;

public class BooleanSetting extends SettingHolder {

    private Boolean cachedValue = null;
    private boolean loaded = false;

    private boolean defaultValue;

    public BooleanSetting(SettingStore store, boolean defaultValue) {
        super(store);
        this.defaultValue = defaultValue;
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        if (store.hasValue())
            cachedValue = store.getBoolean(defaultValue);
    }

    public boolean getValue() {
        load();
        return this.cachedValue != null ? this.cachedValue : this.defaultValue;
    }

    public boolean getValueOr(boolean defaultValue) {
        load();
        return this.cachedValue != null ? this.cachedValue : defaultValue;
    }

    /**
     * Returns null when nothing is stored, otherwise YES or NO from the stored value.
     */
    public String getValueName() {
        if (!isSet()) return null;
        if (isEnabled())
            return "YES";
        return "NO";
    }

    public boolean isFalse() {
        load();
        return !getValue();
    }

    public boolean isTrue() {
        load();
        return getValue();
    }

    public boolean isSet() {
        load();
        return cachedValue != null;
    }

    public boolean isEnabled() {
        load();
        return getValue();
    }

    public boolean setValue(boolean value) {
        load();
        // The write is skipped only when a value is already cached and equal. Storing the default
        // over an unset setting still writes it and notifies.
        if (this.cachedValue != null && this.cachedValue == value) return false;
        store.setBoolean(this.cachedValue = value);
        notifyChanged();
        return true;
    }

    public void setValueFromString(String value) {
        // Input that AppUtils.isEmpty rejects is ignored instead of being turned into false.
        if (AppUtils.isEmpty(value)) return;
        setValue(AppUtils.toBoolean(value));
    }

    public boolean reset() {
        load();
        // Returns false without touching the store or listeners when nothing was set.
        if (cachedValue == null) return false;
        cachedValue = null;
        store.remove();
        notifyChanged();
        return true;
    }
}
