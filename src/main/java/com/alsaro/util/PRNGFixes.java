package com.alsaro.util;

/**
 * The SecureRandom fix for Android 4.1 to 4.3 (API 16 to 18). The app's minimum is API 21, whose
 * SecureRandom is sound, so there is nothing to install.
 */
public final class PRNGFixes {
    public static void apply() {
    }
}
