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

import java.util.LinkedHashMap;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, ++lastId);
        rows.put(row, new ContentValues(values));
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Uri, ContentValues> row : rows.entrySet()) {
            if (matches(row, uri, selection, selectionArgs)) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    values[c] = row.getValue().get(projection[c]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = rows.size();
        rows.entrySet().removeIf(row -> matches(row, uri, selection, selectionArgs));
        return before - rows.size();
    }

    /** A row matches its own uri, or with "_data=?" any row of that path. */
    private static boolean matches(Map.Entry<Uri, ContentValues> row, Uri uri, String selection, String[] selectionArgs) {
        if ("_data=?".equals(selection)) {
            return selectionArgs[0].equals(row.getValue().getAsString("_data"));
        }
        return row.getKey().equals(uri);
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
