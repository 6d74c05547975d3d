package com.seldalio.seldalioShared;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The module's application: what the screens and the HTTP task ask of the running app. An app
 * built on the module overrides what it offers differently.
 */
public class SeldalioSharedApplication extends Application {

    public enum HOST_VERIFIER { DEFAULT, ALLOW_ALL }

    /**
     * This is set in onCreate, so getInstance() returns null until the application has been
     * created.
     */
    private static SeldalioSharedApplication instance;

    public static SeldalioSharedApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The HTTP task reads this value. An application that returns ALLOW_ALL gets a different host
     * name verifier on its HTTPS connections.
     */
    public HOST_VERIFIER getSSLHostVerifier() {
        return HOST_VERIFIER.DEFAULT;
    }

    public boolean isTelephonySupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean buddyArriveText() {
        return true;
    }

    public boolean buddyCompleteText() {
        return true;
    }

    public String getBuddyInfoTextHtml() {
        return getString(R.string.buddy_info_html);
    }

    /**
     * The display name that the device's contacts hold for this number, or null when they hold
     * none or cannot be read.
     */
    public String getContactListName(String phone) {
        // Uri.encode keeps the "+", spaces and brackets of a phone number from breaking the lookup
        // path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // When several contacts share the number, only the first row's name is used. A null
            // cursor or no match gives null.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (SecurityException ex) {
            return null;
        }
    }
}
