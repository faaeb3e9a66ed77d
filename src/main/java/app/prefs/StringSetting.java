/*
 * Holds a string setting in which null means nothing is stored. It reads store.getString once and
 * caches the result, including a null. On a change it either removes the entry (for null) or
 * writes the new text, then notifies listeners.
 */
package app.prefs;

import com.alsaro.util.AppUtils;

public class StringSetting extends SettingHolder {

    private String value = null;
    private boolean loaded = false;

    public StringSetting(SettingStore store) {
        super(store);
    }

    private String getSettingValue() {
        if (!loaded) {
            value = store.getString();
            loaded = true;
        }
        return value;
    }

    private void setSettingValue(String value) {
        if (value == null) {
            this.value = null;
            loaded = true;
            store.remove();
        } else {
            this.value = value;
            loaded = true;
            store.setString(value);
        }
        notifyChanged();
    }

    public String getValue() {
        return getSettingValue();
    }

    public String getValueOr(String defaultValue) {
        String value = getSettingValue();
        if (value == null) return defaultValue;
        return value;
    }

    public boolean setValue(String value) {
        String current = getSettingValue();
        // Equal values, including both being null, skip both the write and the notification.
        if (AppUtils.equalsNullable(current, value)) return false;
        setSettingValue(value);
        return true;
    }

    public boolean setValueIfNotEmpty(String value) {
        // Input that AppUtils.isEmpty rejects is ignored instead of clearing the setting;
        // setValue(null) is the way to clear it.
        if (AppUtils.isEmpty(value)) return false;
        return setValue(value);
    }

}
