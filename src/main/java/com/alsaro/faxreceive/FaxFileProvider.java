/*
 * Maps fax ids to content URIs and back to decrypted PDFs in the fax cache, so another app can
 * open, size and name a fax. getUriForFax builds the URI. openFile and query both resolve it
 * through faxFile, which turns the last path segment back into a cache file. Insert, delete and
 * update all throw, and openFile opens read only.
 */
package com.alsaro.faxreceive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.alsaro.AppConfig;
import com.alsaro.AppCore;
import com.alsaro.FaxRepository;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the decrypted fax PDFs of the cache to other apps, read only, as
 * content://&lt;app&gt;.faxfiles/&lt;fax id&gt;. The provider is not exported: an app reads a URI
 * only through the read grant of the intent that hands it over.
 */
public class FaxFileProvider extends ContentProvider {
    public static Uri getUriForFax(String faxId) {
        // Uri.encode escapes any slash or other reserved character in the id, so the id stays a
        // single path segment.
        return Uri.parse("content://" + AppCore.getInstance().getAppName() + ".faxfiles/" + Uri.encode(faxId));
    }

    private static File faxFile(Uri uri) throws FileNotFoundException {
        String faxId = uri.getLastPathSegment();
        // getLastPathSegment returns the decoded id. An id that still holds a slash, or a URI with
        // no path, is refused before it reaches the cache.
        if (faxId == null || faxId.contains("/")) throw new FileNotFoundException(uri.toString());
        return FaxRepository.getCacheFile(faxId);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(faxFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The file name the fax is saved under, and its size. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no projection both columns are returned. Columns not named here stay null in the
        // row.
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        try {
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = AppConfig.getFaxFileName(uri.getLastPathSegment());
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = faxFile(uri).length();
            }
        } catch (FileNotFoundException e) {
            // Only the SIZE column goes through faxFile, so a refused id yields a cursor with no
            // rows. A query for DISPLAY_NAME alone still gets a row.
            return cursor;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
