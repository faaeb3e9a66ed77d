/*
 * Content provider that serves a single debug.txt report as the email attachment built by
 * DebugReport. Its authority is the app name followed by ".supportdata". openFile writes the
 * report file again on each open and returns a read-only descriptor. query returns a one-row
 * cursor carrying the display name so receiving apps can show the file name. Insert, update and
 * delete throw; before KitKat, query returns null and openFile defers to the base implementation.
 */
package com.alsaro.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.alsaro.AppContext;
import com.alsaro.AppCore;
import com.alsaro.AppLog;

import java.io.FileNotFoundException;

public class SupportDataProvider extends ContentProvider {
    public static Uri getDebugUri() {
        return Uri.parse(String.format("content://%s.supportdata/debug.txt", AppCore.getInstance().getAppName()));
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override public String getType(Uri uri) {
        return "text/plain";
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override public ParcelFileDescriptor openFile (Uri uri, String mode) throws FileNotFoundException {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Each open writes the report again, so its content matches the moment of reading;
                // the uri and mode arguments are not consulted.
                return ParcelFileDescriptor.open(DebugReport.createDebugFile(AppContext.getInstance()), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        } catch (Exception e) {
            AppLog.errorFor(this, "Failed to create debug.txt", e);
        }

        // Reached on failure or on older versions; the base ContentProvider.openFile throws
        // FileNotFoundException.
        return super.openFile(uri, mode);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection falls back to the display name column alone.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? new DebugFileCursor(projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME }) : null;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * One fixed row in which only DISPLAY_NAME has a value; for a projection [DISPLAY_NAME, SIZE],
     * getString(0) is "debug.txt", isNull(1) is true and getLong(1) is 0.
     */
    class DebugFileCursor extends AbstractCursor {
        private final String[] columns;

        DebugFileCursor(String[] columns) {
            this.columns = columns;
        }

        @Override public int getCount() {
            return 1;
        }

        @Override public String[] getColumnNames() {
            return columns;
        }

        @Override public String getString(int column) {
            switch(getColumnName(column)) {
                case OpenableColumns.DISPLAY_NAME:
                    return "debug.txt";
            }
            return null;
        }

        @Override public short getShort(int column) {
            return 0;
        }

        @Override public int getInt(int column) {
            return 0;
        }

        @Override public long getLong(int column) {
            return 0;
        }

        @Override public float getFloat(int column) {
            return 0;
        }

        @Override public double getDouble(int column) {
            return 0;
        }

        @Override public boolean isNull(int column) {
            switch(getColumnName(column)) {
                case OpenableColumns.DISPLAY_NAME:
                    return false;
            }

            return true;
        }
    }
}
