/*
 * Lets Flutter add a calendar event through the method channel, but only once the app holds
 * WRITE_CALENDAR. onMethodCall checks that permission. Without it, the call and its result are
 * parked in the shared pendingMethodCalls map under the channel name and permission is requested;
 * with it, handleMethodCall runs at once. handleMethodCall reads the arguments and calls
 * addEventToCalendar, which picks a calendar, updates or inserts the event, opens it in a viewer
 * and returns its id as a string, or null after any exception. MainActivity uses remove to take
 * the parked call back when the permission result arrives.
 */
package com.zenrofen.roapp.beta;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.TimeZone;

class CalendarMethodCallHandler extends CallHandler {

    /**
     * Used both as the MethodChannel name in MainActivity and as the fixed key in
     * pendingMethodCalls, so at most one calendar call can be parked; a second put replaces the
     * first.
     */
    public static final String CHANNEL_CALENDAR = "rotary.flutter.io/calendar";
    /**
     * MainActivity matches this request code in onRequestPermissionsResult to send the grant
     * result back to this handler's parked call.
     */
    public static final int REQUEST_ID_PERMISSION_CALENDAR = 255;

    public CalendarMethodCallHandler(Activity activity) {
        super(activity);
    }

    /**
     * Only WRITE_CALENDAR is tested here, even though the request asks for both the write and the
     * read permission.
     */
    private boolean checkCalendarPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the system says a rationale should be shown, no request is made, so no result will
     * come for the queued call: it is answered as denied at once.
     */
    private void requestCalendarPermission() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.WRITE_CALENDAR)) {
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                    REQUEST_ID_PERMISSION_CALENDAR);
        } else {
            // The pair parked by onMethodCall just before this runs is taken out here, so a later
            // permission result finds nothing queued for this channel.
            remove().second.error("PERMISSION_DENIED", "Calendar permission denied.", null);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Any other method name is answered with notImplemented and is never parked.
        if (call.method.equals("addEventToCalendar")) {
            if (!checkCalendarPermission()) {
                // The call must be parked before requestCalendarPermission runs, because that
                // method may take it back out and answer it straight away.
                pendingMethodCalls.put(CHANNEL_CALENDAR, new Pair<>(call, result));
                requestCalendarPermission();
            } else {
                handleMethodCall(call, result);
            }
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // This also runs after a grant, because MainActivity calls onMethodCall again and that
        // method checks the permission a second time.
        if (call.method.equals("addEventToCalendar")) {
            String id = addEventToCalendar(call.<String>argument("id"),
                    call.<String>argument("uid"), call.<String>argument("title"),
                    call.<String>argument("description"), call.<Long>argument("startDate"),
                    call.<Long>argument("endDate"), call.<String>argument("location"));

            // A null id means addEventToCalendar caught an exception, so Flutter gets the
            // UNAVAILABLE error instead of an id.
            if (id != null) {
                result.success(id);
            } else {
                result.error("UNAVAILABLE", "Calendar not available.", null);
            }
        }
    }

    @Override
    public Pair<MethodCall, MethodChannel.Result> remove() {
        // Returns null when no calendar call is parked.
        return pendingMethodCalls.remove(CHANNEL_CALENDAR);
    }

    private String addEventToCalendar(String id, String uid, String title, String description, long startDate, long endDate, String location) {
        try {
            // getPrimaryCalendarId returns -1 when no row matches, so the query is retried over
            // all calendars, and that second result is stored as CALENDAR_ID as it is.
            long primaryId = getPrimaryCalendarId(true);
            if(primaryId < 0 ) {
                primaryId = getPrimaryCalendarId(false);
            }
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.DTSTART, startDate);
            values.put(CalendarContract.Events.DTEND, endDate);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            values.put(CalendarContract.Events.CALENDAR_ID, primaryId); // Use the primary calendar ID
            // DTSTART and DTEND are passed on unchanged from the Flutter arguments, and the event
            // time zone is the device's default zone id.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());


            long eventId = 0;
            int rowsUpdated = 0;
            try {
                // A null id gives 0. A non-numeric id throws NumberFormatException, which is
                // caught below, leaving eventId 0 and rowsUpdated 0. For id "42", the update
                // targets _id = 42; if no such row exists, rowsUpdated stays 0 and a new event is
                // inserted.
                eventId = id == null ? 0 : Long.parseLong(id);

                // Try and change an existing event
                Uri uri = CalendarContract.Events.CONTENT_URI;
                String selection = CalendarContract.Events._ID + " = " + eventId;
                rowsUpdated = cr.update(uri, values, selection, null);
            } catch (Exception e) {
                // Falls through to inserting a new event
            }

            // The insert's URI ends in the new row id, for example .../events/57, which gives
            // eventId 57.
            if (rowsUpdated == 0 || eventId == 0) {
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                eventId = Long.parseLong(uri.getLastPathSegment());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            intent.setData(uri);
            // Request code 0 is not handled in MainActivity; the call only opens the event in
            // whatever activity handles ACTION_VIEW.
            context.startActivityForResult(intent, 0);
            return String.valueOf(eventId);
        } catch (Exception error) {
            // Any failure, including a null insert URI, ends here and is answered as UNAVAILABLE.
            return null;
        }
    }


    /**
     * Returns the _ID of the first row the provider returns (no sort order is given), or -1 when
     * the cursor is null or empty. The cursor is closed before returning.
     */
    public long getPrimaryCalendarId (boolean primaryOnly) throws Exception {
        long id = -1;
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
        };
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, primaryOnly ? "isPrimary = 1" : null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        if(cursor != null) {
            cursor.close();
        }
        return id;
    }
}
