// Plain stand-in for the device's media store (MediaStore images), for Robolectric runs only:
// register it with Robolectric.setupContentProvider(MediaStubProvider.class,
// MediaStore.AUTHORITY). Each query rescans the image files on disk (the public Pictures folder
// and every folder directly under external storage) into an in-memory SQLite table, so the rows
// always match the files. Ids stay the same for a path while this provider lives.
package com.torvevan.devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class MediaStubProvider extends ContentProvider {

    private static final String TABLE = "images";

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Paths as in MediaStore.Images.Media.EXTERNAL_CONTENT_URI.
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE_ID);
    }

    private SQLiteDatabase mDb;
    /** Absolute path to row id, so a file keeps its id across rescans. */
    private final Map<String, Long> mIds = new HashMap<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " ("
                + ImageColumns._ID + " INTEGER PRIMARY KEY, "
                + ImageColumns.DATA + " TEXT, "
                + ImageColumns.DISPLAY_NAME + " TEXT, "
                + ImageColumns.SIZE + " INTEGER, "
                + ImageColumns.DATE_TAKEN + " INTEGER, "
                + ImageColumns.MIME_TYPE + " TEXT)");
        return true;
    }

    /** Closes the database; only tests call this. */
    @Override
    public void shutdown() {
        mDb.close();
        super.shutdown();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        selection = selectionFor(uri, selection);
        rescan();
        Cursor rows = mDb.query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder);
        try {
            // Copied out, so a later rescan cannot change a cursor the caller still holds.
            return copyOf(rows);
        } finally {
            rows.close();
        }
    }

    /** Deletes the matching rows and their files. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        selection = selectionFor(uri, selection);
        rescan();
        Cursor rows = mDb.query(TABLE, new String[] {ImageColumns.DATA}, selection,
                selectionArgs, null, null, null);
        try {
            while (rows.moveToNext()) {
                String path = rows.getString(0);
                new File(path).delete();
                mIds.remove(path);
            }
        } finally {
            rows.close();
        }
        return mDb.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        if (MATCHER.match(uri) != IMAGE_ID) {
            throw new FileNotFoundException("Not an image uri: " + uri);
        }
        File file = null;
        long id = ContentUris.parseId(uri);
        rescan();
        for (Map.Entry<String, Long> entry : mIds.entrySet()) {
            if (entry.getValue() == id) {
                file = new File(entry.getKey());
            }
        }
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("No image for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the real media store, which accepts inserts and returns the new image uri, this
        // stub always throws.
        throw new UnsupportedOperationException("Put image files on disk instead: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unlike the real media store, which updates image rows, this stub always throws.
        throw new UnsupportedOperationException("Not supported: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case IMAGES:
                return "vnd.android.cursor.dir/image";
            case IMAGE_ID:
                Cursor rows = query(uri, new String[] {ImageColumns.MIME_TYPE}, null, null, null);
                try {
                    return rows.moveToFirst() ? rows.getString(0) : null;
                } finally {
                    rows.close();
                }
            default:
                return null;
        }
    }

    private static String selectionFor(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case IMAGES:
                return selection;
            case IMAGE_ID:
                String byId = ImageColumns._ID + " = " + ContentUris.parseId(uri);
                return selection == null || selection.isEmpty()
                        ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
    }

    /** Refills the table from the image files now on disk. */
    private void rescan() {
        Map<String, File> files = new LinkedHashMap<>();
        addImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                files);
        File root = Environment.getExternalStorageDirectory();
        File[] dirs = root == null ? null : root.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) addImages(dir, files);
            }
        }

        mDb.delete(TABLE, null, null);
        for (File file : files.values()) {
            String path = file.getAbsolutePath();
            Long id = mIds.get(path);
            if (id == null) {
                id = mNextId++;
                mIds.put(path, id);
            }
            ContentValues row = new ContentValues();
            row.put(ImageColumns._ID, id);
            row.put(ImageColumns.DATA, path);
            row.put(ImageColumns.DISPLAY_NAME, file.getName());
            row.put(ImageColumns.SIZE, file.length());
            row.put(ImageColumns.DATE_TAKEN, file.lastModified());
            row.put(ImageColumns.MIME_TYPE, mimeTypeOf(file.getName()));
            mDb.insert(TABLE, null, row);
        }
    }

    /**
     * Only files directly inside the given folder are taken, with no descent into subfolders,
     * unlike the device's media scanner, which also finds images in nested folders.
     */
    private static void addImages(File dir, Map<String, File> files) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isFile() && mimeTypeOf(child.getName()) != null) {
                files.put(child.getAbsolutePath(), child);
            }
        }
    }

    private static String mimeTypeOf(String name) {
        String lower = name.toLowerCase(Locale.US);
        // Only names ending in .jpg, .jpeg or .png count as images here, judged by name alone; the
        // real media store also lists other image types such as GIF and WebP.
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        return null;
    }

    private static Cursor copyOf(Cursor rows) {
        MatrixCursor copy = new MatrixCursor(rows.getColumnNames(), rows.getCount());
        int columns = rows.getColumnCount();
        while (rows.moveToNext()) {
            Object[] values = new Object[columns];
            for (int i = 0; i < columns; i++) {
                switch (rows.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        values[i] = rows.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        values[i] = rows.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        values[i] = rows.getString(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        values[i] = rows.getBlob(i);
                        break;
                    default:
                        values[i] = null;
                }
            }
            copy.addRow(values);
        }
        return copy;
    }
}
