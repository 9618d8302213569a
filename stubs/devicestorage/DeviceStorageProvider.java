// Stand-in for the device's calendar and contacts storage: the system providers behind the
// authorities com.android.calendar and com.android.contacts belong to the device, not to this app.
// One plain ContentProvider over an in-memory SQLite database, with a table for each path that the
// app uses; whoever plays the device registers it for both authorities.
package devicestorage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DeviceStorageProvider extends ContentProvider {
    private static final String[] SCHEMA = {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, isPrimary INTEGER)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY,"
                    + " calendar_id INTEGER NOT NULL REFERENCES calendars(_id), title TEXT, description TEXT,"
                    + " dtstart INTEGER, dtend INTEGER, eventLocation TEXT, eventTimezone TEXT)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                    + " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10,"
                    + " data11, data12, data13, data14, data15)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_type TEXT, group_visible INTEGER)"
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.setForeignKeyConstraintsEnabled(true);
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
        return true;
    }

    /** The table is the first segment of the path, as in content://com.android.calendar/events. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Returns the uri with the new row id appended, or null when SQLite refuses the row. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), "_id", values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
