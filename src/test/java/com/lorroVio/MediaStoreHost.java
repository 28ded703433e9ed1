package com.lorroVio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the device's media store (Robolectric's own keeps its table in native
 * SQLite, which has no build for Linux on Arm): rows kept in memory, each row's file at its
 * relative path and display name under the external storage folder. It answers what the app
 * asks of it: insert, query by id or by {@code column=? AND ...}, and opening a row's file.
 */
public class MediaStoreHost extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();

    static void install() {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int id = 1; id <= rows.size(); id++) {
            ContentValues row = rows.get(id - 1);
            if (matches(uri, id, row, selection, args)) {
                Object[] values = new Object[projection.length];
                for (int column = 0; column < projection.length; column++) {
                    values[column] = MediaStore.MediaColumns._ID.equals(projection[column])
                            ? id : row.get(projection[column]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private static boolean matches(Uri uri, int id, ContentValues row, String selection, String[] args) {
        String last = uri.getLastPathSegment();
        if (last.matches("\\d+") && Integer.parseInt(last) != id) {
            return false;
        }
        String[] terms = selection == null ? new String[0] : selection.split(" AND ");
        for (int i = 0; i < terms.length; i++) {
            if (!args[i].equals(row.getAsString(terms[i].replace("=?", "").trim()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
        File file = new File(Environment.getExternalStorageDirectory(),
                row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                        + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
