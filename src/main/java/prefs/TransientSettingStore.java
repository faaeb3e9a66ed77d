/*
 * Holds one value of any kind in a single field. Each getter returns it only when its runtime type
 * matches, and otherwise returns the default, so the last write of any type replaces the one
 * before. For example, setInt(5) then getLong(0) gives 0, as an Integer is not a Long.
 */
package prefs;

import app.prefs.SettingStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A SettingStore held in memory only, so its value is gone when the process ends.
 */
public class TransientSettingStore extends SettingStore {

    private Object value;

    @Override
    public boolean getBoolean(boolean defaultValue) {
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @Override
    public int getInt(int defaultValue) {
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    @Override
    public long getLong(long defaultValue) {
        return value instanceof Long ? (Long) value : defaultValue;
    }

    @Override
    public String getString() {
        return value instanceof String ? (String) value : null;
    }

    @Override
    public String getStringOrDefault(String defaultValue) {
        return value instanceof String ? (String) value : defaultValue;
    }

    @Override
    public boolean hasValue() {
        return value != null;
    }

    @Override
    public boolean setString(String value) {
        // Storing a null string empties the store, so hasValue then reports false.
        this.value = value;
        return true;
    }

    @Override
    public boolean setBoolean(boolean value) {
        this.value = value;
        return true;
    }

    @Override
    public boolean setInt(int value) {
        this.value = value;
        return true;
    }

    @Override
    public boolean setLong(long value) {
        this.value = value;
        return true;
    }

    @Override
    public boolean remove() {
        // Reports whether a value was held before clearing it.
        boolean had = value != null;
        value = null;
        return had;
    }

    @Override
    public boolean writeStringMap(Map<String, String> map) {
        // Maps and sets are copied on write and again on read, so callers never change the held
        // contents.
        value = new HashMap<>(map);
        return true;
    }

    @Override
    public boolean writeStringSet(Set<String> stringSet) {
        value = new HashSet<>(stringSet);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> readStringMap(Map<String, String> defaultValue) {
        // The cast checks only that the value is a Map. Key and value types are not checked.
        return value instanceof Map ? new HashMap<>((Map<String, String>) value) : defaultValue;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> readStringSet(Set<String> defaultValue) {
        return value instanceof Set ? new HashSet<>((Set<String>) value) : defaultValue;
    }
}
