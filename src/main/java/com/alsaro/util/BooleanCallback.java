/*
 * Single-method callback that receives a true or false outcome.
 */
package com.alsaro.util;

public interface BooleanCallback {
    void onResult(boolean result);
}
