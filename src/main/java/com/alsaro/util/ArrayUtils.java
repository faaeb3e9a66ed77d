/*
 * Returns its varargs array unchanged, letting callers build typed arrays inline.
 */
package com.alsaro.util;

public class ArrayUtils {
    @SafeVarargs
    public static <A> A[] arrayOf(final A... args) {
        return args;
    }
}
