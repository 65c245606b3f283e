/*
 * Holds the suggestion list in one static array that any caller may replace, and builds a fresh
 * cursor from it on every query. Matching is a case-insensitive prefix test on trimmed text, and
 * blank entries are skipped, so the rows shown never include empty suggestions.
 */
package com.vmware.beacon.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Serves a search view's suggestions: the earlier searches set by ViewHelper.setupAutoComplete
 * that start with the typed text (the last path segment of the query uri). Read-only.
 */
public class SearchSuggestionProvider extends ContentProvider {

    private static final String[] _COLUMNS = {
        BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY
    };

    /**
     * Volatile, so a query on a binder thread sees the latest array; query reads the reference
     * once, so a swap during the loop does not affect that query.
     */
    private static volatile String[] _Suggestions;

    /**
     * null clears the suggestions.
     */
    public static void setSuggestionArray(String[] suggestions) {
        _Suggestions = suggestions;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(_COLUMNS);
        String typed = uri.getLastPathSegment();
        // The bare suggestion path with nothing typed, or no segment at all, counts as empty
        // input, which matches every entry.
        if (typed == null || SearchManager.SUGGEST_URI_PATH_QUERY.equals(typed)) {
            typed = "";
        }
        typed = typed.trim().toLowerCase();
        String[] suggestions = _Suggestions;
        if (suggestions != null) {
            // Ids count the matched rows from 0 and fill the _ID column the suggestion list needs.
            long id = 0;
            for (String s : suggestions) {
                String text = s.trim();
                if (text.length() > 0 && text.toLowerCase().startsWith(typed)) {
                    cursor.addRow(new Object[] { id++, text, text });
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
