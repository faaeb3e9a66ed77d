/*
 * An object that can be told to stop through cancel.
 */
package com.alsaro.util;

public interface Cancellable {
    public void cancel();
}
