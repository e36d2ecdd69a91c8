/*
 * Serves image file paths to code that resolves gallery content uris. add() registers this
 * provider under the media store authority and appends a file to one static list. uriOf() builds a
 * uri whose last path segment is that file's index in the list, and query() parses the index back
 * into a one-row cursor holding the path in the DATA column. Because the list is static, it
 * outlives each provider instance.
 */
package com.welneto.maomao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's media store in tests: pictures a gallery would offer, looked up by
 * content uri.
 */
public class FakeMediaStore extends ContentProvider {
    private static final List<File> files = new ArrayList<>();

    public static void add(File file) {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        files.add(file);
    }

    public static Uri uriOf(File file) {
        // The uri carries only the list index, so two calls for the same file give equal uris.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(files.indexOf(file)));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        // Projection, selection, arguments and order are ignored; the uri's last segment alone
        // picks the row.
        cursor.addRow(new Object[]{files.get(Integer.parseInt(uri.getLastPathSegment())).getPath()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
