/*
 * Keeps distinct non-null Cancellable objects in a hash set and cancels all of them at once.
 * register returns false for null or duplicates, and entries stay registered after cancelAll.
 */
package com.alsaro.util;

import java.util.HashSet;

public class CancellableRegistry {
    private final HashSet<Cancellable> listeners = new HashSet<>();

    public boolean register(Cancellable cancellable) {
        if(cancellable == null) {
            return false;
        }

        return listeners.add(cancellable);
    }

    public void cancelAll() {
        for(Cancellable cancellable : listeners) {
            cancellable.cancel();
        }
    }
}
