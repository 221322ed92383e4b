/*
 * Stand-in for the host's MediaStore provider (authority "media"), which Robolectric lacks: rows
 * kept in memory, found by their uri or by "_data=?". The start and the tests register it; the
 * app's manifest never names it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private final List<Uri> uris = new ArrayList<>();
    private final List<ContentValues> rows = new ArrayList<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, ++lastId);
        uris.add(row);
        rows.add(new ContentValues(values));
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < rows.size(); i++) {
            if (matches(uris.get(i), rows.get(i), uri, selection, selectionArgs)) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    values[c] = rows.get(i).get(projection[c]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (matches(uris.get(i), rows.get(i), uri, selection, selectionArgs)) {
                uris.remove(i);
                rows.remove(i);
                count++;
            }
        }
        return count;
    }

    /** A row matches its own uri, or with "_data=?" any row of that path. */
    private static boolean matches(Uri rowUri, ContentValues row, Uri uri, String selection, String[] selectionArgs) {
        if ("_data=?".equals(selection)) {
            return selectionArgs[0].equals(row.getAsString("_data"));
        }
        return rowUri.equals(uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
