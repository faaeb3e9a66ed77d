/*
 * Keeps a set of strings in its store, adding one at a time and notifying listeners only when the
 * set grows.
 */
package prefs;

import app.prefs.SettingHolder;
import app.prefs.SettingStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stored set of ids, such as the update messages already shown.
 */
public class StringSetSetting extends SettingHolder {

    public StringSetSetting(SettingStore store) {
        super(store);
    }

    public List<String> values() {
        return new ArrayList<>(store.readStringSet(new HashSet<>()));
    }

    public boolean addId(String id) {
        // Works on a copy of the set it reads. A duplicate id returns false with no write and no
        // notification.
        Set<String> ids = new HashSet<>(store.readStringSet(new HashSet<>()));
        if (!ids.add(id)) return false;
        store.writeStringSet(ids);
        notifyChanged();
        return true;
    }
}
