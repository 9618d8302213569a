/*
 * Writes one contact into the Android contacts provider through a chained builder. contact() must
 * run first: it finds a raw contact by id, updates it or inserts one, keeps its URI in the
 * builder, and deletes that raw contact's existing data rows. Each later with* call reads the raw
 * id back from that URI, rebuilds the shared values field, and inserts one or more data rows for
 * it. startRow lets one call write a work row and a home row of the same MIME type by inserting
 * the first row before it fills the second. Failures surface as the unchecked RoContactException.
 */
package com.zenrofen.roapp.beta.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Only keeps the context it is given; all contact writing is done by the nested Builder.
 */
public class RoContact {

    private final Context context;

    public RoContact(Context context) {
        this.context = context;
    }

    /**
     * Callers that get the same cached instance share its uri and values, so a second contact()
     * call retargets every later with* call made on that instance.
     */
    public static class Builder {

        /**
         * The single cached builder, replaced whenever newInstance is given a different Context
         * object.
         */
        private static Builder instance;

        private final Context context;
        /**
         * URI of the raw contact chosen by contact(); while it is null, every with* call throws
         * through getRawContactId.
         */
        private Uri uri;
        /**
         * Row being built: contact() sets it to an empty set used for the raw-contact update or
         * insert, each with* call replaces it with a fresh data row, and startRow may swap in a
         * new row partway through a call.
         */
        private ContentValues values;

        private Builder(Context context) {
            // Private, so newInstance is the only way to obtain a builder.
            this.context = context;
        }

        /**
         * Contexts are compared by reference, so a different Context object gets a new builder and
         * the old one's uri and values are dropped; the method is synchronized on the class, so
         * concurrent callers see one instance.
         */
        public synchronized static Builder newInstance(Context context) {
            if (instance == null || context != instance.context)
                instance = new Builder(context);
            return instance;
        }

        public long getRawContactId() throws RoContactException {
            if (uri == null) {
                throw new RoContactException("Contact Uri is NULL");
            } else {
                return ContentUris.parseId(uri);
            }
        }

        /**
         * Called before a home value is put: when the row already holds a value of another type,
         * stores that row and starts a new one of the same kind, so each type keeps its own row.
         */
        private void startRow(int type) throws RoContactException {
            // DATA2 is the TYPE column of every kind of row that holds a type.
            Integer current = values.getAsInteger(ContactsContract.Data.DATA2);
            // Example: withPhoneNumbers("1", "2") first puts number 1 with TYPE_WORK (3);
            // startRow(TYPE_HOME, 1) sees 3 != 1, inserts the work row and starts a new one, so
            // the caller's final insert writes only the home row. A null current type (no work
            // value) or a matching type (later home parts of a postal address) inserts nothing.
            if (current != null && current != type) {
                try {
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                } catch (Exception ex) {
                    throw new RoContactException("Cannot update contact with " + values.getAsString(ContactsContract.Data.MIMETYPE), ex);
                }
                // The new row carries only the raw contact id and MIME type, so no field of the
                // inserted row passes into the next one.
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.RAW_CONTACT_ID, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
                row.put(ContactsContract.Data.MIMETYPE, values.getAsString(ContactsContract.Data.MIMETYPE));
                values = row;
            }
        }

        /**
         * Picks the raw contact to write to and clears its data rows; uid and id may be null or
         * the text "null". Worked through: uid "abc" with id null gives raw id
         * Math.abs("abc".hashCode()) = 96354; id "15" makes both ids 15; id "x" fails to parse and
         * leaves the contact id at 0.
         */
        public Builder contact(String uid, String id) throws RoContactException {

            // Left empty: the same empty set is passed to the raw-contact update and insert below.
            values = new ContentValues();

            long mRawContactId = 0L;
            long mContactId = 0L;
            if (uid != null && !uid.equals("null"))
                mRawContactId = Math.abs(uid.hashCode());
            if (id != null && !id.equals("null")) {
                try {
                    mContactId = Long.parseLong(id);
                } catch(Exception ex) {
                    mContactId = 0L;
                }
            }

            // A positive id takes over as the raw id as well, so both ids end up equal.
            if (mContactId > 0)
                mRawContactId = mContactId;

            // Holds the lookup result first, then the number of updated records
            int updated = 0;

            Cursor cursor = null;
            try {
                Log.d(RoContact.class.getName(), "CONTACT: " + String.format("mRawContactId=%d, mContactId=%d", mRawContactId, mContactId));
                // Looks the raw contact up by its own _id; on a hit the stored raw and contact ids
                // replace the derived ones, so a raw id taken from the uid hash gains its real
                // contact id.
                cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID }, "_id = ?",
                        new String[] { String.valueOf(mRawContactId) }, null);

                if (cursor != null && cursor.moveToFirst()) {
                    mRawContactId = cursor.getLong(0);
                    mContactId = cursor.getLong(1);
                    updated = 1;
                }

                if (cursor != null)
                    cursor.close();

                if (updated > 0)
                    Log.d(RoContact.class.getName(), "GET: " + String.format("rawContact=%d, contact=%d", mRawContactId, mContactId));
            } catch (Exception ex) {
                // This is thrown only after the finally block below has run, so the contact may
                // already have been updated or inserted; an exception thrown by that block's
                // insert replaces this one.
                throw new RoContactException("Cannot fetch existing contact with rawId=" + mRawContactId, ex);
            } finally {
                // Update or insert the contact even when the lookup failed
                if (mRawContactId > 0 && mContactId > 0) {
                    // Both ids must be positive here: a hashed raw id that the lookup did not find
                    // leaves the contact id at 0, so that case goes straight to the insert.
                    uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, mRawContactId);
                    // If the update throws, the count stays as the lookup left it: 1 only for a
                    // row that was found.
                    try {
                        // The returned row count decides below whether a new raw contact is
                        // inserted.
                        updated = context.getContentResolver().
                                update(ContactsContract.RawContacts.CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(mRawContactId) });
                    } catch (Exception ignore) {
                    } finally {
                        Log.d(RoContact.class.getName(), "UPDATE: " + uri.toString() + ", updated " + updated + " records");
                    }
                }

                // A positive update count skips the insert, so an existing row is not inserted a
                // second time; its details are cleared below either way.
                if (updated == 0) {
                    try {
                        // Empty values create a new raw contact; the returned URI ends in its new
                        // raw id, which the with* calls read back.
                        uri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
                        Log.d(RoContact.class.getName(), "INSERT: " + uri.toString());
                    } catch (Exception ex) {
                        throw new RoContactException("Cannot insert new contact", ex);
                    }
                }
            }

            // Delete existing details
            try {
                // Any failure in this block is skipped, including a missing URI, so contact()
                // still returns the builder.
                long rawId = getRawContactId();
                // Removes every data row of the raw contact, so the with* calls that follow
                // replace its details instead of adding to them.
                context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                        ContactsContract.Data.RAW_CONTACT_ID + " = ?", new String[] { String.valueOf(rawId) });
            } catch (Exception ignore) {
            }

            return this;
        }

        /**
         * Inserts a single structured-name row; the arguments go in as given, with no check for
         * null or the text "null", unlike the typed methods below.
         */
        public Builder withName(String first, String last, String pref, String suff)
                throws RoContactException {
            long rawId = getRawContactId();
            Log.d(RoContact.class.getName(),"withName(String, String, String, String) for contact with rawId=" + rawId);
            // A fresh set on each call, so no column of the previous call's row carries over.
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, pref);
            values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suff);
            values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, first);
            values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, last);
            try {
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (Exception ex) {
                throw new RoContactException("Cannot update contact withName(String, String, String, String)", ex);
            }
            return this;
        }

        /**
         * Inserts one organization row with company and title as given; like the other with*
         * calls, it throws if contact() has not set the URI.
         */
        public Builder withCompany(String company, String title)
                throws RoContactException {
            long rawId = getRawContactId();
            Log.d(RoContact.class.getName(),"withCompany(String, String) for contact with rawId=" + rawId);
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, title);
            try {
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (Exception ex) {
                throw new RoContactException("Cannot update contact withCompany(String, String)", ex);
            }
            return this;
        }

        /**
         * Adds a website row for the office and one for the personal site; an argument that is
         * null or the text "null" is skipped.
         */
        public Builder withUrls(String office, String personal)
                throws RoContactException {
            long rawId = getRawContactId();
            Log.d(RoContact.class.getName(),"withUrls(String, String) for contact with rawId=" + rawId);
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            if (office != null && !office.equals("null")) {
                values.put(ContactsContract.CommonDataKinds.Website.URL, office);
                // Website.TYPE is the DATA2 column that startRow reads, so a work URL sends the
                // personal one into a second row.
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
            }
            if (personal != null && !personal.equals("null")) {
                startRow(ContactsContract.CommonDataKinds.Website.TYPE_HOME);
                values.put(ContactsContract.CommonDataKinds.Website.URL, personal);
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
            }
            try {
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (Exception ex) {
                throw new RoContactException("Cannot update contact withUrls(String, String)", ex);
            }
            return this;
        }

        /**
         * Adds an email row typed as work and one typed as home; the text "null" is treated like a
         * real null.
         */
        public Builder withEmailAddresses(String work, String home)
                throws RoContactException {
            long rawId = getRawContactId();
            Log.d(RoContact.class.getName(),"withEmailAddresses(String, String) for contact with rawId=" + rawId);
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            if (work != null && !work.equals("null")) {
                values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, work);
                // If only a home address is given, no type is set yet, startRow inserts nothing,
                // and the single row written is the home one.
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }
            if (home != null && !home.equals("null")) {
                startRow(ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, home);
                values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            }
            // Inserts the last row built; when neither address is given, this row holds only the
            // raw id and MIME type.
            try {
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (Exception ex) {
                throw new RoContactException("Cannot update contact withEmailAddresses(String, String)", ex);
            }
            return this;
        }

        /**
         * Adds a phone row typed as work and one typed as home.
         */
        public Builder withPhoneNumbers(String work, String home)
                throws RoContactException {
            long rawId = getRawContactId();
            Log.d(RoContact.class.getName(),"withPhoneNumbers(String, String) for contact with rawId=" + rawId);
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            if (work != null && !work.equals("null")) {
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, work);
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            }
            if (home != null && !home.equals("null")) {
                startRow(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, home);
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            }
            try {
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (Exception ex) {
                throw new RoContactException("Cannot update contact withPhoneNumbers(String, String)", ex);
            }
            return this;
        }

        /**
         * Uses the same two-row scheme as withPhoneNumbers, on the phone MIME type with the fax
         * work and fax home types, so fax rows sit beside the voice numbers of the same raw
         * contact.
         */
        public Builder withFaxNumbers(String work, String home)
                throws RoContactException {
            long rawId = getRawContactId();
            Log.d(RoContact.class.getName(),"withFaxNumbers(String, String) for contact with rawId=" + rawId);
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            if (work != null && !work.equals("null")) {
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, work);
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
            }
            if (home != null && !home.equals("null")) {
                startRow(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, home);
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
            }
            try {
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (Exception ex) {
                throw new RoContactException("Cannot update contact withFaxNumbers(String, String)", ex);
            }
            return this;
        }

        /**
         * Adds a phone row typed as work mobile and one typed as mobile.
         */
        public Builder withMobileNumbers(String work, String home)
                throws RoContactException {
            long rawId = getRawContactId();
            Log.d(RoContact.class.getName(),"withMobileNumbers(String, String) for contact with rawId=" + rawId);
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            if (work != null && !work.equals("null")) {
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, work);
                // Work mobile and mobile are different types, so giving both numbers yields two
                // rows.
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
            }
            if (home != null && !home.equals("null")) {
                startRow(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, home);
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            }
            try {
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (Exception ex) {
                throw new RoContactException("Cannot update contact withMobileNumbers(String, String)", ex);
            }
            return this;
        }

        /**
         * Adds a postal address row built from the work parts that are given, and one from the home
         * parts.
         */
        public Builder withPostalAddress(String wPostCode, String wTown, String wStreet, String wCountry,
                                         String hPostCode, String hTown, String hStreet, String hCountry)
                throws RoContactException {
            long rawId = getRawContactId();
            Log.d(RoContact.class.getName(),"withPostalAddress(String, String, String, String, String, String, String, String) for contact with rawId=" + rawId);
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            // Each work part sets DATA2 to TYPE_WORK again, so any subset of work parts shares one
            // row typed as work.
            if (wStreet != null && !wStreet.equals("null")) {
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, wStreet);
                values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }
            if (wTown != null && !wTown.equals("null")) {
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, wTown);
                values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }
            if (wPostCode != null && !wPostCode.equals("null")) {
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, wPostCode);
                values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }
            if (wCountry != null && !wCountry.equals("null")) {
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, wCountry);
                values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }
            if (hStreet != null && !hStreet.equals("null")) {
                // Only the first home part given inserts the work row; after it DATA2 is already
                // TYPE_HOME, so the later startRow calls here insert nothing and all home parts
                // share the second row. Example: wTown and hTown alone give a work row with a city
                // and a home row with a city.
                startRow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, hStreet);
                values.put(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            }
            if (hTown != null && !hTown.equals("null")) {
                startRow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, hTown);
                values.put(ContactsContract.Data.DATA2,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            }
            if (hPostCode != null && !hPostCode.equals("null")) {
                startRow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, hPostCode);
                values.put(ContactsContract.Data.DATA2,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            }
            if (hCountry != null && !hCountry.equals("null")) {
                startRow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, hCountry);
                values.put(ContactsContract.Data.DATA2,ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            }
            try {
                // Inserts the home row if any home part was given, otherwise the work row.
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            } catch (Exception ex) {
                throw new RoContactException("Cannot update contact withPostalAddress(String, String, String, String, String, String, String, String)", ex);
            }
            return this;
        }

    }
}
