/*
 * STAND-IN for the TV's Watch Next provider (authority android.media.tv), a system service that
 * isn't here: keeps the TvContract.WatchNextPrograms rows that a run inserts in memory and answers
 * queries with the asked columns, ordered by the one "column [ASC|DESC]" sort the app gives.
 */
package tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rows live only in this instance's list, and query returns every row whatever the selection,
 * unlike the platform provider, which filters by it.
 */
public final class WatchNextProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(TvContract.WatchNextPrograms._ID, rows.size() + 1L);
        rows.add(row);
        return ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, rows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> sorted = new ArrayList<>(rows);
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> by = Comparator.comparing(
                    r -> r.getAsLong(order[0]), Comparator.nullsFirst(Comparator.<Long>naturalOrder()));
            sorted.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : sorted) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Removes nothing and reports zero rows, unlike the platform provider, which deletes the
     * matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
