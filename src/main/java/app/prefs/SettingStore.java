/*
 * Declares the abstract storage for a single setting slot as the setting holders use it. Typed
 * getters take the value to return when nothing is stored, and hasValue tells whether anything is
 * stored. Every setter and remove returns a boolean from the backing store, and string maps and
 * sets have their own read and write pairs whose readers also take a default.
 */
package app.prefs;

import java.util.Map;
import java.util.Set;

public abstract class SettingStore {

    public abstract boolean getBoolean(boolean defaultValue);
    public abstract int getInt(int defaultValue);
    public abstract long getLong(long defaultValue);
    public abstract String getString();
    public abstract String getStringOrDefault(String defaultValue);
    public abstract boolean hasValue();
    public abstract boolean setString(String value);
    public abstract boolean setBoolean(boolean value);
    public abstract boolean setInt(int value);
    public abstract boolean setLong(long value);
    public abstract boolean remove();

    public abstract boolean writeStringMap(Map<String, String> map);
    public abstract boolean writeStringSet(Set<String> stringSet);

    public abstract Map<String, String> readStringMap(Map<String, String> defaultValue);
    public abstract Set<String> readStringSet(Set<String> defaultValue);

}
