/*
 * Implements SettingStore by forwarding every read and write to the AppCore singleton's
 * preferences under one fixed key. String maps are saved as a string set in which each entry is
 * the key, the separator string "\0x00" and then the value. Reading splits each entry at its first
 * separator. The getters pass their defaults through to AppCore, while the map and set readers
 * check hasPref themselves.
 */
package app.prefs;

import com.alsaro.AppCore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KeyedSettingStore extends SettingStore {

    protected final String key;

    public KeyedSettingStore(String key) {
        this.key = key;
    }

    @Override
    public boolean getBoolean(boolean defaultValue) {
        return AppCore.getInstance().getBooleanOrDefault(key, defaultValue);
    }

    @Override
    public int getInt(int defaultValue) {
        return AppCore.getInstance().getIntPref(key, defaultValue);
    }

    @Override
    public long getLong(long defaultValue) {
        return AppCore.getInstance().getLongPref(key, defaultValue);
    }

    @Override
    public String getString() {
        return AppCore.getInstance().getString(key);
    }

    @Override
    public String getStringOrDefault(String defaultValue) {
        return AppCore.getInstance().getStringOrDefault(key, defaultValue);
    }

    @Override
    public Map<String, String> readStringMap(Map<String, String> defaultValue) {
        // Returns the caller's default only when the key is absent. A present key always yields a
        // new HashMap, even an empty one.
        if (!AppCore.getInstance().hasPref(key))
            return defaultValue;
        HashMap<String, String> ret = new HashMap<>();
        for (String keyValue : AppCore.getInstance().getStringSetOrDefault(key, new HashSet<>())) {
            // The limit of 2 splits only at the first separator, so a value that contains it stays
            // whole. An entry with no separator maps its key to null.
            String[] kv = keyValue.split("\0x00", 2);
            if (kv.length == 1) {
                ret.put(kv[0], null);
            } else {
                ret.put(kv[0], kv[1]);
            }
        }
        return ret;
    }

    @Override
    public Set<String> readStringSet(Set<String> defaultValue) {
        if (!AppCore.getInstance().hasPref(key))
            return defaultValue;
        // The empty HashSet default matters only if the key disappears between the hasPref check
        // and this read.
        return AppCore.getInstance().getStringSetOrDefault(key, new HashSet<>());
    }


    @Override
    public boolean hasValue() {
        return AppCore.getInstance().hasPref(key);
    }

    @Override
    public boolean setString(String value) {
        return AppCore.getInstance().setString(key, value);
    }

    @Override
    public boolean writeStringMap(Map<String, String> map) {
        Set<String> set = new HashSet<>();
        // A null map writes an empty set instead of removing the key.
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                set.add(e.getKey() + "\0x00" + e.getValue());
            }
        }
        return AppCore.getInstance().setStringSet(key, set);
    }

    @Override
    public boolean writeStringSet(Set<String> stringSet) {
        return AppCore.getInstance().setStringSet(key, stringSet);
    }

    @Override
    public boolean setBoolean(boolean value) {
        return AppCore.getInstance().setBoolean(key, value);
    }

    @Override
    public boolean setInt(int value) {
        return AppCore.getInstance().setInt(key, value);
    }

    @Override
    public boolean setLong(long value) {
        return AppCore.getInstance().setLong(key, value);
    }

    @Override
    public boolean remove() {
        return AppCore.getInstance().removePref(key);
    }

}
