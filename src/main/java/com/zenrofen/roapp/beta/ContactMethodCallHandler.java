/*
 * Adds a contact from Flutter through the contacts channel, using the same permission flow as the
 * calendar handler. onMethodCall checks WRITE_CONTACTS. It either parks the call under the channel
 * name and requests permission, or runs handleMethodCall at once. That method passes 27 string
 * arguments to addContactToAddressBook, which builds the raw contact through the RoContact builder
 * and queries RawContacts to confirm the row exists. If the row exists, a viewer is opened. The
 * raw contact id comes back as a string, or as the literal text "null" after an exception.
 */
package com.zenrofen.roapp.beta;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrofen.roapp.beta.contacts.RoContact;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ContactMethodCallHandler extends CallHandler {

    /**
     * Channel name for the MethodChannel and the fixed key of the single parked contacts call.
     */
    public static final String CHANNEL_CONTACT = "rotary.flutter.io/contacts";
    /**
     * MainActivity matches this request code to route the grant result back to this handler.
     */
    public static final int REQUEST_ID_PERMISSION_CONTACT = 254;
    public ContactMethodCallHandler(Activity context) {
        super(context);
    }

    /**
     * Only WRITE_CONTACTS is tested, although both the write and the read permission are
     * requested.
     */
    private boolean checkContactPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CONTACTS);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the system says a rationale should be shown, no request is made, so no result will
     * come for the queued call: it is answered as denied at once.
     */
    private void requestContactPermission() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.WRITE_CONTACTS)) {
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                    REQUEST_ID_PERMISSION_CONTACT);
        } else {
            // Answers the call that onMethodCall parked just before and removes it, so nothing
            // stays queued for this channel.
            remove().second.error("PERMISSION_DENIED", "Contacts permission denied.", null);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        // Other method names get notImplemented and are never parked.
        if (call.method.equals("addContactToAddressBook")) {
            if (!checkContactPermission()) {
                // Parked before the request because requestContactPermission may remove and answer
                // it at once.
                pendingMethodCalls.put(CHANNEL_CONTACT, new Pair<>(call, result));
                requestContactPermission();
            } else {
                handleMethodCall(call, result);
            }
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("addContactToAddressBook")) {
            // Arguments are passed by position, so their order must match the parameter list of
            // addContactToAddressBook. For example, the "title" key fills the title1 parameter.
            // Missing keys arrive as null.
            String id = addContactToAddressBook(
                    call.<String>argument("id"),
                    call.<String>argument("uid"),

                    call.<String>argument("givenName"),
                    call.<String>argument("familyName"),
                    call.<String>argument("title"),
                    call.<String>argument("title2"),

                    call.<String>argument("privateEmail"),
                    call.<String>argument("privateUrl"),
                    call.<String>argument("privatePhone"),
                    call.<String>argument("privatePhoneMobile"),
                    call.<String>argument("privatePhoneFax"),
                    call.<String>argument("privateAddressPostalCode"),
                    call.<String>argument("privateAddressCity"),
                    call.<String>argument("privateAddressStreet"),
                    call.<String>argument("privateAddressCountryCode"),

                    call.<String>argument("business"),
                    call.<String>argument("businessRole"),
                    call.<String>argument("businessEmail"),
                    call.<String>argument("businessUrl"),
                    call.<String>argument("businessPhone"),
                    call.<String>argument("businessPhoneMobile"),
                    call.<String>argument("businessPhoneFax"),
                    call.<String>argument("businessAddressPostalCode"),
                    call.<String>argument("businessAddressCity"),
                    call.<String>argument("businessAddressStreet"),
                    call.<String>argument("businessAddressCountryCode"),

                    call.<String>argument("profilePicture")
            );

            // Failure is signalled by the string "null", not by a Java null, since
            // addContactToAddressBook returns text in every case. A real id comes from
            // String.valueOf(long), so it never equals that text.
            if (!id.equals("null")) {
                result.success(id);
            } else {
                result.error("UNAVAILABLE", "Addressbook not available.", "null");
            }
        }
    }

    @Override
    public Pair<MethodCall, MethodChannel.Result> remove() {
        return pendingMethodCalls.remove(CHANNEL_CONTACT);
    }

    private String addContactToAddressBook(
            String id, String uid,

            String givenName, String familyName, String title1, String title2,

            String privateEmail, String privateUrl,
            String privatePhone, String privatePhoneMobile, String privatePhoneFax,
            String privateAddressPostalCode, String privateAddressCity, String privateAddressStreet, String privateAddressCountryCode,

            String business, String businessRole,
            String businessEmail, String businessUrl,
            String businessPhone, String businessPhoneMobile, String businessPhoneFax,
            String businessAddressPostalCode, String businessAddressCity, String businessAddressStreet, String businessAddressCountryCode,

            String profilePicture
    ) {
        try {
            if(getPrimaryAddressBookId(true) < 0 ) {
                getPrimaryAddressBookId(false);
            }

            // Every paired builder call takes the business value before the private one.
            // getRawContactId ends the chain with the long id used below.
            long rawId = RoContact.Builder.newInstance(context)
                    .contact(uid, id)
                    .withName(givenName, familyName, title1, title2)
                    .withCompany(business, businessRole)
                    .withEmailAddresses(businessEmail, privateEmail)
                    .withUrls(businessUrl, privateUrl)
                    .withPhoneNumbers(businessPhone, privatePhone)
                    .withMobileNumbers(businessPhoneMobile, privatePhoneMobile)
                    .withFaxNumbers(businessPhoneFax, privatePhoneFax)
                    .withPostalAddress(businessAddressPostalCode, businessAddressCity, businessAddressStreet, businessAddressCountryCode,
                            privateAddressPostalCode, privateAddressCity, privateAddressStreet, privateAddressCountryCode)
                    .getRawContactId();

            // Check if it was created
            Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.CONTACT_ID}, RawContacts._ID + " = ?", new String[]{String.valueOf(rawId)}, null);
            // saved is true only if the RawContacts query returns a row with that _ID. When the
            // query finds no row, no viewer is opened, but the id is still returned to Flutter.
            boolean saved = cursor != null && cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }

            if (saved) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Builds the raw contact URI, for example .../raw_contacts/12 for rawId 12, and
                // opens it with ACTION_VIEW.
                Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
                intent.setData(uri);
                context.startActivityForResult(intent, 0);
            }

            return String.valueOf(rawId);
        } catch (Exception e) {
            // Any exception from the builder or the queries is printed and turned into the "null"
            // text, which handleMethodCall reports as UNAVAILABLE.
            e.printStackTrace();
            return "null";
        }
    }


    /**
     * With primaryOnly, only visible groups of account type com.google match; otherwise any
     * visible group matches. Rows are sorted by _ID, so the lowest matching id is returned, or -1
     * if there is none.
     */
    public long getPrimaryAddressBookId(boolean primaryOnly) throws Exception {
        long id = -1;
        String selection = primaryOnly ? ContactsContract.Groups.ACCOUNT_TYPE + " = 'com.google' AND " + ContactsContract.Groups.GROUP_VISIBLE + " = 1" : ContactsContract.Groups.GROUP_VISIBLE + " = 1";
        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID}, selection, null, ContactsContract.Groups._ID);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        if(cursor != null) {
            cursor.close();
        }
        return id;
    }
}
