/*
 * Keeps a string-to-string map in a SettingStore, loaded on first use and cached in map. Every
 * change works on a copy: putAllValues and setValue build a modified copy, and writeMap replaces
 * the cache with a fresh HashMap before saving. An unmodifiable view handed out earlier therefore
 * keeps showing the old contents.
 */
package app.prefs;

import com.alsaro.util.AppUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StringMapSetting extends SettingHolder {

    private Map<String, String> map = null;

    public StringMapSetting(SettingStore store) {
        super(store);
    }

    private Map<String, String> loadMap() {
        if (this.map == null)
            this.map = store.readStringMap(new HashMap<>());
        return this.map;
    }

    private void writeMap(Map<String, String> map) {
        // An empty map removes the stored entry instead of saving an empty set.
        if (map.isEmpty()) {
            this.map = new HashMap<>();
            store.remove();
        } else {
            store.writeStringMap(this.map = new HashMap<>(map));
        }
        notifyChanged();
    }

    public boolean putAllValues(Map<String, String> values) {
        Map<String, String> map = copyMap();
        map.putAll(values);
        return setMap(map);
    }

    public String getValue(String name) {
        return getUnmodifiableMap().get(name);
    }

    public Map<String,String> copyMap() {
        return new HashMap<>(loadMap());
    }

    public Map<String, String> getUnmodifiableMap() {
        return Collections.unmodifiableMap(loadMap());
    }

    public boolean setValue(String name, String value) {
        Map<String, String> map = copyMap();
        // put returns the previous value. If it equals the new one, including an absent name being
        // set to null, the copy is dropped and nothing is written.
        if (AppUtils.equalsNullable(map.put(name, value), value)) return false;
        writeMap(map);
        return true;
    }

    public boolean setMap(Map<String, String> values) {
        // Compares the whole contents with the cached map, so passing an equal map causes no write
        // or notification.
        if (AppUtils.equalsNullable(getUnmodifiableMap(), values))
            return false;
        writeMap(values);
        return true;
    }

}
