/*
 * Stands in for a system content provider in tests. register creates a fresh in-memory table and
 * binds the provider to an authority, add fills the table, and query serves it or throws the
 * injected failure.
 */
package com.norderix.alpha;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** A content provider that answers queries from one in-memory SQLite table, or throws. */
public class TableProvider extends ContentProvider {
    /**
     * These fields are static so that the provider instance Robolectric creates reads the same
     * table and failure the test set up. The failure lasts until the next register.
     */
    static SQLiteDatabase db;
    static RuntimeException failure;

    static void register(String authority, String columns) {
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        // Columns are given without types; for example "_id" gives CREATE TABLE rows (_id).
        db.execSQL("CREATE TABLE rows (" + columns + ")");
        failure = null;
        Robolectric.setupContentProvider(TableProvider.class, authority);
    }

    static void add(Object... values) {
        // There is one placeholder per value, so three values give (?, ?, ?). With no values,
        // repeat gets -1 and throws.
        db.execSQL("INSERT INTO rows VALUES (?" + ", ?".repeat(values.length - 1) + ")", values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (failure != null) throw failure;
        // The URI is ignored, so every path under the authority reads the same table.
        return db.query("rows", projection, selection, args, null, null, sortOrder);
    }

    // The plugins only query.
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
