/*
 * Drives MainActivity's calendar and contacts method channels end to end under Robolectric. Each
 * test registers DeviceStorageProvider for both authorities and starts the activity. It then sends
 * MethodCalls through the activity's FlutterView and records every reply as one string in replies.
 * Permissions are either granted up front through the shadow application or played by
 * answerRequest, which checks the pending request before delivering the user's answer. Outcomes
 * are read back by querying the provider with rows and data, and by viewOpened, which consumes the
 * one ACTION_VIEW intent the activity started.
 */
package com.zenrofen.roapp.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import com.zenrofen.roapp.beta.contacts.RoContact;
import com.zenrofen.roapp.beta.contacts.RoContactException;

import devicestorage.DeviceStorageProvider;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of the two channels, with the call arriving through the FlutterView of a started
 * MainActivity and the device's storage stand-in behind both authorities.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {
    /**
     * The first path segment of each uri names the provider table that rows queries, here
     * calendars, events, raw_contacts and data.
     */
    private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    private static final Uri RAW_CONTACTS = Uri.parse("content://com.android.contacts/raw_contacts");
    private static final Uri DATA = Uri.parse("content://com.android.contacts/data");
    /**
     * The order must be the order the activity asks in, because answerRequest compares the
     * requested names as lists.
     */
    private static final String[] CALENDAR_PERMISSIONS = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
    private static final String[] CONTACT_PERMISSIONS = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};

    private Application app;
    private MainActivity activity;
    /**
     * JUnit makes a new instance for each test, so this starts empty each time; entries appear in
     * the order replies arrive.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Registering the same provider class under both authorities lets calendar and contacts
        // uris resolve without the device's own providers.
        Robolectric.setupContentProvider(DeviceStorageProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(DeviceStorageProvider.class, "com.android.contacts");
        // setup() runs the lifecycle through resume, so getFlutterView returns the view made in
        // FlutterActivity.onCreate.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Calendar

    @Test
    public void eventLandsInPrimaryCalendarAndIsUpdatedById() {
        // The first calendar (id 1) is not primary and the second (id 2) is, so the asserted
        // calendar_id shows the event skipped the first row for the primary one.
        addCalendar(0);
        long primary = addCalendar(1);
        // Granted beforehand, so no permission request is started and viewOpened sees only the
        // view intent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);

        send(CalendarMethodCallHandler.CHANNEL_CALENDAR, "addEventToCalendar", event(null, "Club meeting"));

        // The reply carries the new event's row id, 1.
        assertEquals(Arrays.asList("success 1"), replies);
        // The map keys title, description, startDate, endDate and location land in title,
        // description, dtstart, dtend and eventLocation.
        assertEquals("[" + primary + ", Club meeting, Weekly, 1000, 2000, Town hall]",
                rows(EVENTS, "calendar_id, title, description, dtstart, dtend, eventLocation", null));
        assertEquals("content://com.android.calendar/events/1", viewOpened());

        // An id of "1" names the existing row, so the call updates it and the table still holds a
        // single row.
        send(CalendarMethodCallHandler.CHANNEL_CALENDAR, "addEventToCalendar", event("1", "Board meeting"));

        assertEquals(Arrays.asList("success 1", "success 1"), replies);
        assertEquals("[1, Board meeting]", rows(EVENTS, "_id, title", null));
    }

    @Test
    public void eventCallWaitsForCalendarPermission() {
        addCalendar(1);
        send(CalendarMethodCallHandler.CHANNEL_CALENDAR, "addEventToCalendar", event(null, "Club meeting"));

        // answerRequest also asserts that no reply was sent while the request was pending.
        answerRequest(255, CALENDAR_PERMISSIONS, PackageManager.PERMISSION_GRANTED);

        assertEquals(Arrays.asList("success 1"), replies);
        assertEquals("[Club meeting]", rows(EVENTS, "title", null));
    }

    @Test
    public void callsWithoutPermissionAreAnsweredAsDenied() {
        // A calendar exists so that the calendar call reaches its permission check rather than
        // failing as unavailable.
        addCalendar(1);
        send(ContactMethodCallHandler.CHANNEL_CONTACT, "addContactToAddressBook", contact(null, "Ada"));
        answerRequest(254, CONTACT_PERMISSIONS, PackageManager.PERMISSION_DENIED);
        send(CalendarMethodCallHandler.CHANNEL_CALENDAR, "addEventToCalendar", event(null, "Club meeting"));
        answerRequest(255, CALENDAR_PERMISSIONS, PackageManager.PERMISSION_DENIED);

        // After a denial the system wants a rationale shown, and no request is made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, true);
        send(ContactMethodCallHandler.CHANNEL_CONTACT, "addContactToAddressBook", contact(null, "Ada"));
        send(CalendarMethodCallHandler.CHANNEL_CALENDAR, "addEventToCalendar", event(null, "Club meeting"));

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("error PERMISSION_DENIED Contacts permission denied.",
                "error PERMISSION_DENIED Calendar permission denied.",
                "error PERMISSION_DENIED Contacts permission denied.",
                "error PERMISSION_DENIED Calendar permission denied."), replies);
        // rows returns an empty string when no row matches, so these show nothing was written.
        assertEquals("", rows(EVENTS, "title", null));
        assertEquals("", rows(RAW_CONTACTS, "_id", null));
    }

    @Test
    public void eventWithoutAnyCalendarIsUnavailable() {
        // Permission is granted but the calendars table is empty, which is expected to give
        // UNAVAILABLE.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        send(CalendarMethodCallHandler.CHANNEL_CALENDAR, "addEventToCalendar", event(null, "Club meeting"));

        assertEquals(Arrays.asList("error UNAVAILABLE Calendar not available."), replies);
        assertEquals("", rows(EVENTS, "title", null));
    }

    // Contacts

    @Test
    public void contactLandsWithItsDetailsAndIsUpdatedById() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        Map<String, Object> contact = contact(null, "Ada");
        // title and title2 are expected in the prefix (data4) and suffix (data6) columns of the
        // name row, next to given name (data2) and family name (data3).
        contact.put("title", "Dr.");
        contact.put("title2", "PhD");
        contact.put("business", "Engines Ltd");
        contact.put("businessRole", "Analyst");
        contact.put("businessEmail", "ada@work.example");
        contact.put("privateEmail", "ada@home.example");
        contact.put("businessUrl", "https://work.example");
        contact.put("privateUrl", "https://home.example");
        contact.put("businessPhone", "111");
        contact.put("privatePhone", "555");
        contact.put("businessPhoneMobile", "222");
        contact.put("privatePhoneMobile", "333");
        contact.put("businessPhoneFax", "444");
        contact.put("privatePhoneFax", "666");
        contact.put("businessAddressStreet", "1 Work Road");
        contact.put("businessAddressCountryCode", "GB");
        contact.put("privateAddressCity", "London");

        send(ContactMethodCallHandler.CHANNEL_CONTACT, "addContactToAddressBook", contact);

        assertEquals(Arrays.asList("success 1"), replies);
        assertEquals("[1]", rows(RAW_CONTACTS, "_id", null));
        assertEquals("content://com.android.contacts/raw_contacts/1", viewOpened());
        // raw_contact_id 1 ties the name row to the raw contact just created.
        assertEquals("[1, Ada, Lovelace, Dr., PhD]", data(StructuredName.CONTENT_ITEM_TYPE, "raw_contact_id, data2, data3, data4, data6"));
        assertEquals("[Engines Ltd, Analyst]", data(Organization.CONTENT_ITEM_TYPE, "data1, data4"));
        // Rows come back in _id order, so the business entry being first shows it was inserted
        // before the private one; the same holds for websites, phones and addresses.
        assertEquals("[ada@work.example, " + Email.TYPE_WORK + "][ada@home.example, " + Email.TYPE_HOME + "]",
                data(Email.CONTENT_ITEM_TYPE, "data1, data2"));
        assertEquals("[https://work.example, " + Website.TYPE_WORK + "][https://home.example, " + Website.TYPE_HOME + "]",
                data(Website.CONTENT_ITEM_TYPE, "data1, data2"));
        assertEquals("[111, " + Phone.TYPE_WORK + "][555, " + Phone.TYPE_HOME + "]"
                        + "[222, " + Phone.TYPE_WORK_MOBILE + "][333, " + Phone.TYPE_MOBILE + "]"
                        + "[444, " + Phone.TYPE_FAX_WORK + "][666, " + Phone.TYPE_FAX_HOME + "]",
                data(Phone.CONTENT_ITEM_TYPE, "data1, data2"));
        // The business address has only street and country code and the private one only city, so
        // each address row keeps null in the parts not given.
        assertEquals("[1 Work Road, null, GB, " + StructuredPostal.TYPE_WORK + "][null, London, null, " + StructuredPostal.TYPE_HOME + "]",
                data(StructuredPostal.CONTENT_ITEM_TYPE, "data4, data7, data10, data2"));

        // The update replaces the details; the text "null" counts as no value.
        Map<String, Object> update = contact("1", "Augusta");
        update.put("businessEmail", "augusta@work.example");
        update.put("privateEmail", "null");
        send(ContactMethodCallHandler.CHANNEL_CONTACT, "addContactToAddressBook", update);

        assertEquals(Arrays.asList("success 1", "success 1"), replies);
        assertEquals("[1]", rows(RAW_CONTACTS, "_id", null));
        // A single name row shows the old details were removed, not added beside the new ones.
        assertEquals("[1, Augusta]", data(StructuredName.CONTENT_ITEM_TYPE, "raw_contact_id, data2"));
        // Ada's two emails are gone and "null" produced no home row.
        assertEquals("[augusta@work.example, " + Email.TYPE_WORK + "]", data(Email.CONTENT_ITEM_TYPE, "data1, data2"));

        // An id with no contact behind it, and a uid that is another contact's id, make a new one.
        Map<String, Object> other = contact("7", "Grace");
        other.put("uid", "1");
        send(ContactMethodCallHandler.CHANNEL_CONTACT, "addContactToAddressBook", other);

        // The new raw contact gets id 2.
        assertEquals(Arrays.asList("success 1", "success 1", "success 2"), replies);
        assertEquals("[1, Augusta][2, Grace]", data(StructuredName.CONTENT_ITEM_TYPE, "raw_contact_id, data2"));
    }

    @Test
    public void contactCallWaitsForContactsPermission() {
        send(ContactMethodCallHandler.CHANNEL_CONTACT, "addContactToAddressBook", contact(null, "Ada"));

        answerRequest(254, CONTACT_PERMISSIONS, PackageManager.PERMISSION_GRANTED);

        assertEquals(Arrays.asList("success 1"), replies);
        assertEquals("[Ada]", data(StructuredName.CONTENT_ITEM_TYPE, "data2"));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Method names the handlers do not know are expected to be answered with notImplemented.
        send(CalendarMethodCallHandler.CHANNEL_CALENDAR, "removeEvent", new HashMap<>());
        send(ContactMethodCallHandler.CHANNEL_CONTACT, "removeContact", new HashMap<>());

        assertEquals(Arrays.asList("notImplemented", "notImplemented"), replies);
    }

    // The rules that the jobs rest on

    @Test
    public void eventFallsBackToFirstCalendarAndInsertsForAnIdThatIsNoNumber() {
        // Neither calendar is primary, so the event is expected to go to the first one, id 1.
        long first = addCalendar(0);
        addCalendar(0);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);

        // "abc" cannot be read as a row id, so the call inserts a new event instead of updating
        // one.
        send(CalendarMethodCallHandler.CHANNEL_CALENDAR, "addEventToCalendar", event("abc", "Club meeting"));

        assertEquals(Arrays.asList("success 1"), replies);
        assertEquals("[1, " + first + "]", rows(EVENTS, "_id, calendar_id", null));
    }

    @Test
    public void rawContactIdIsUnknownBeforeContact() {
        // No contact has been inserted through this builder, so there is no raw contact id yet to
        // return.
        RoContact.Builder builder = RoContact.Builder.newInstance(new ContextWrapper(app));

        assertThrows(RoContactException.class, builder::getRawContactId);
    }

    /**
     * Returns the new calendar's id, parsed from the last path segment of the uri that insert
     * returns.
     */
    private long addCalendar(int isPrimary) {
        ContentValues values = new ContentValues();
        values.put("calendar_displayName", "Calendar");
        values.put("isPrimary", isPrimary);
        return Long.parseLong(app.getContentResolver().insert(CALENDARS, values).getLastPathSegment());
    }

    /**
     * The id key is always present, holding null when no id is given, and MethodCall.argument
     * returns null in both cases.
     */
    private static Map<String, Object> event(String id, String title) {
        Map<String, Object> event = new HashMap<>();
        event.put("id", id);
        event.put("title", title);
        event.put("description", "Weekly");
        event.put("startDate", 1000L);
        event.put("endDate", 2000L);
        event.put("location", "Town hall");
        return event;
    }

    /**
     * Every contact shares the uid "member-1" unless the test overwrites it.
     */
    private static Map<String, Object> contact(String id, String givenName) {
        Map<String, Object> contact = new HashMap<>();
        contact.put("id", id);
        contact.put("uid", "member-1");
        contact.put("givenName", givenName);
        contact.put("familyName", "Lovelace");
        return contact;
    }

    /**
     * FlutterView.send hands the call to the channel's handler synchronously, so a reply is either
     * recorded before this returns or later, once a permission result arrives.
     */
    private void send(String channel, String method, Map<String, Object> arguments) {
        activity.getFlutterView().send(channel, new MethodCall(method, arguments), recorder());
    }

    /**
     * Each callback appends one line; errorDetails is dropped, so only code and message are
     * compared.
     */
    private MethodChannel.Result recorder() {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add("success " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replies.add("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                replies.add("notImplemented");
            }
        };
    }

    /**
     * Checks that the call waits on a request for the permissions, then answers it as the user and
     * the system do.
     */
    private void answerRequest(int requestCode, String[] permissions, int answer) {
        // Taken before the result is delivered, so the check below shows the call was still
        // waiting.
        int answered = replies.size();
        // Consumes the request intent, which is also needed to deliver the result to it.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Arrays.asList(permissions),
                Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(answered, replies.size());

        // The shadow application is granted the permissions only on a grant, so a later permission
        // check agrees with the answer.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permissions);
        }
        // One result per requested permission, all set to the same answer.
        int[] answers = new int[permissions.length];
        Arrays.fill(answers, answer);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers));
    }

    /**
     * Asserts the next started activity is a view and that nothing else was started, then returns
     * its data uri.
     */
    private String viewOpened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return intent.getDataString();
    }

    /**
     * Narrows the data table to the rows of one mimetype.
     */
    private String data(String mimetype, String columns) {
        return rows(DATA, columns, "mimetype = ?", mimetype);
    }

    /** Each stored row as [a, b, ...], in _id order. */
    private String rows(Uri uri, String columns, String selection, String... selectionArgs) {
        StringBuilder text = new StringBuilder();
        // columns is split on ", ", so callers must use exactly that separator; rows are sorted by
        // _id.
        try (Cursor cursor = app.getContentResolver().query(uri, columns.split(", "), selection, selectionArgs, "_id")) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every cell is read as text, so numbers appear as in "1000" and a null cell
                    // prints as null in the list.
                    row.add(cursor.getString(i));
                }
                // Rows are joined with no separator, as in "[1, Augusta][2, Grace]".
                text.append(row);
            }
        }
        return text.toString();
    }
}
