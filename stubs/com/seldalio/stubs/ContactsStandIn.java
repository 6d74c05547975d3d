package com.seldalio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's contacts, which Robolectric does not have: a provider for the contacts
 * authority, registered by a run with Robolectric.setupContentProvider. It answers the phone
 * lookup (phone_lookup/number) and the query on a picked phone row (display_name, data1) from the
 * rows that its caller adds.
 */
public class ContactsStandIn extends ContentProvider {

    private final List<String[]> rows = new ArrayList<>();

    /** Adds a contact with one number; gives the uri of its phone row, as the phone picker does. */
    public Uri add(String name, String number) {
        rows.add(new String[]{name, number});
        return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, rows.size() - 1);
    }

    /**
     * Selection, its arguments and sort order are ignored, unlike the real contacts provider;
     * every column but display_name gets the number.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
        String key = uri.getLastPathSegment();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            if (lookup ? PhoneNumberUtils.compare(row[1], key) : key.equals(Integer.toString(i))) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++)
                    values[c] = projection[c].equals(ContactsContract.Contacts.DISPLAY_NAME) ? row[0] : row[1];
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
