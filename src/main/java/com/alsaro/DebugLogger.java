package com.alsaro;

/**
 * AppLog sink that drops every message, its level and any exception.
 */
public class DebugLogger extends AppLog {
    @Override
    protected void write(char level, String tag, String text, Throwable ex) {
        // Discards all log output.
    }
}
