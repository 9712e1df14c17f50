// Plain stand-in for the device's contacts store (ContactsContract), for Robolectric runs only:
// register it with Robolectric.setupContentProvider(ContactsStubProvider.class,
// ContactsContract.AUTHORITY). Contacts and their emails live in an in-memory SQLite database;
// tests add them through ContentResolver.insert.
package com.torvevan.devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;

public class ContactsStubProvider extends ContentProvider {

    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_EMAILS = "emails";

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int EMAILS = 3;
    private static final int EMAIL_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Paths as in Contacts.CONTENT_URI and Email.CONTENT_URI.
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails/#", EMAIL_ID);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE_CONTACTS + " ("
                + Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Contacts.DISPLAY_NAME + " TEXT)");
        mDb.execSQL("CREATE TABLE " + TABLE_EMAILS + " ("
                + Email._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Email.CONTACT_ID + " INTEGER, "
                + Email.DATA + " TEXT)");
        return true;
    }

    /** Closes the database; only tests call this. */
    @Override
    public void shutdown() {
        mDb.close();
        super.shutdown();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = MATCHER.match(uri);
        String table = tableFor(match, uri);
        if (match == CONTACT_ID || match == EMAIL_ID) {
            selection = withId(uri, selection);
        }
        // Only the columns made in onCreate exist here, so a projection, selection or sort order
        // naming any other Contacts or Email column fails in SQLite, while the real contacts
        // provider offers many more.
        Cursor cursor = mDb.query(table, projection, selection, selectionArgs, null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues row = new ContentValues();
        long id;
        if (match == CONTACTS) {
            // The real contacts provider refuses inserts on Contacts.CONTENT_URI, as it builds
            // aggregate contacts from raw contacts; this stub makes the row directly and keeps
            // only DISPLAY_NAME, dropping any other values.
            row.put(Contacts.DISPLAY_NAME, values.getAsString(Contacts.DISPLAY_NAME));
            id = mDb.insertOrThrow(TABLE_CONTACTS, null, row);
            return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        } else if (match == EMAILS) {
            row.put(Email.CONTACT_ID, values.getAsLong(Email.CONTACT_ID));
            row.put(Email.DATA, values.getAsString(Email.DATA));
            id = mDb.insertOrThrow(TABLE_EMAILS, null, row);
            return ContentUris.withAppendedId(Email.CONTENT_URI, id);
        }
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = tableFor(match, uri);
        if (match == CONTACT_ID) {
            mDb.delete(TABLE_EMAILS, Email.CONTACT_ID + " = " + ContentUris.parseId(uri), null);
        }
        if (match == CONTACT_ID || match == EMAIL_ID) {
            selection = withId(uri, selection);
        }
        return mDb.delete(table, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = tableFor(match, uri);
        if (match == CONTACT_ID || match == EMAIL_ID) {
            selection = withId(uri, selection);
        }
        return mDb.update(table, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACT_ID:
                return Contacts.CONTENT_ITEM_TYPE;
            case EMAILS:
                return Email.CONTENT_TYPE;
            case EMAIL_ID:
                return Email.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    private static String tableFor(int match, Uri uri) {
        switch (match) {
            case CONTACTS:
            case CONTACT_ID:
                return TABLE_CONTACTS;
            case EMAILS:
            case EMAIL_ID:
                return TABLE_EMAILS;
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
    }

    private static String withId(Uri uri, String selection) {
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }
}
