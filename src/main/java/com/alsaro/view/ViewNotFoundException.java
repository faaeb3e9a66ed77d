package com.alsaro.view;

import android.view.View;

/**
 * A view looked up by id is missing, or is not of the wanted type.
 */
public class ViewNotFoundException extends Exception {
    public ViewNotFoundException(int id, View found, Class<?> wanted) {
        super(found == null
                ? "View " + id + " not found"
                : "View " + id + " is a " + found.getClass().getSimpleName() + ", not a " + (wanted == null ? "null type" : wanted.getSimpleName()));
    }
}
