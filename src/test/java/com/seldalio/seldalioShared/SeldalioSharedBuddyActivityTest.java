/*
 * Tests the buddy screen started from the launcher. ContactsStandIn is registered as the contacts
 * provider so that name lookups and the phone picker find the rows each test adds. The tests cover
 * showing saved values, checking the phone number and looking up its name while typing, saving on
 * OK but not on Cancel, picking a contact after the disclosure and the permission grant, permanent
 * denial, and the info dialog. storedSettings() makes later reads come from settings.dat instead
 * of the cached object.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.stubs.ContactsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class SeldalioSharedBuddyActivityTest {

    ContactsStandIn contacts;
    Activity activity;

    @Before
    public void registerContacts() {
        // Registered before every test under the contacts authority, so lookups during the test
        // reach this provider.
        contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    /** Starts the screen as the app does, from the manifest's launcher. */
    private void start() throws Exception {
        activity = Start.launch();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Idling runs the work the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings as DefaultSettings reads them anew from storage. */
    static Settings storedSettings() throws Exception {
        Field instance = DefaultSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private static instance makes getInstance() build a new DefaultSettings,
        // whose getSettings() rereads the file, so the test sees what was written and not just
        // what is cached in memory.
        instance.set(null, null);
        return DefaultSettings.getInstance().getSettings();
    }

    @Test
    public void startShowsSavedBuddy() throws Exception {
        Settings settings = DefaultSettings.getInstance().getSettings();
        // Saved before start() so the screen loads it. "+44 (0)20 7946-0000" is shown as "+44 20
        // 79460000": the "(0)" and the hyphen are removed.
        settings.buddy_phone = "+44 (0)20 7946-0000";
        settings.buddyName = "Ann";
        settings.buddyArriveText = true;
        DefaultSettings.getInstance().update();
        start();
        assertTrue(activity instanceof SeldalioSharedBuddyActivity);
        assertEquals("+44 20 79460000", text(R.id.phoneNumberField));
        // The name field is empty even though "Ann" was saved.
        assertEquals("", text(R.id.buddyName));
        assertEquals(activity.getString(R.string.buddy_details), text(R.id.textViewSubTitle));
        assertEquals(View.VISIBLE, view(R.id.viewSaveCancelBuddy).getVisibility());
        assertTrue(this.<ImageButton>view(R.id.imageButtonBack).getDrawable() != null);
        // Arrive is checked from the saved true value; complete keeps the default false.
        assertTrue(this.<CheckBox>view(R.id.arriveSwitch).isChecked());
        assertFalse(this.<CheckBox>view(R.id.completeSwitch).isChecked());
        assertEquals(activity.getString(R.string.buddy_complete_text), text(R.id.textViewBuddyTextOnComplete));
    }

    @Test
    public void phoneCheckShowsErrorOrContactName() throws Exception {
        contacts.add("Bob", "+1 555 0100");
        start();
        EditText phone = view(R.id.phoneNumberField);
        phone.setText("+1 555 0100");
        // Typing Bob's exact number fills his name through the contacts lookup, and the field
        // shows no error.
        assertEquals("Bob", text(R.id.buddyName));
        assertNull(phone.getError());
        phone.setText("555-0100");
        // "555-0100" is rejected with invalid_user_phone, and the name from the last valid number,
        // Bob, stays.
        assertEquals(activity.getString(R.string.invalid_user_phone), phone.getError().toString());
        assertEquals("Bob", text(R.id.buddyName));
        phone.setText("+1 555 0199");
        // A valid number with no matching contact clears the name, and so does an empty field.
        assertEquals("", text(R.id.buddyName));
        phone.setText("+1 555 0100");
        phone.setText("");
        assertEquals("", text(R.id.buddyName));
    }

    @Test
    public void okStoresBuddyForNextStart() throws Exception {
        contacts.add("Bob", "+1 555 0100");
        start();
        this.<EditText>view(R.id.phoneNumberField).setText("555-0100");
        click(R.id.buttonOk);
        // OK with a rejected number keeps the screen open.
        assertFalse(activity.isFinishing());
        this.<EditText>view(R.id.phoneNumberField).setText("+1 555 0100");
        this.<CheckBox>view(R.id.completeSwitch).setChecked(true);
        click(R.id.buttonOk);
        assertTrue(activity.isFinishing());
        Settings stored = storedSettings();
        assertEquals("+1 555 0100", stored.buddy_phone);
        assertEquals("Bob", stored.buddyName);
        // Nothing set arrive, so it is saved as false, while complete was checked; the name Bob
        // comes from the lookup.
        assertFalse(stored.buddyArriveText);
        assertTrue(stored.buddyCompleteText);
        start();
        assertEquals("+1 555 0100", text(R.id.phoneNumberField));
        assertTrue(this.<CheckBox>view(R.id.completeSwitch).isChecked());
    }

    @Test
    public void cancelStoresNothingAndEmptyNumberClearsBuddy() throws Exception {
        Settings settings = DefaultSettings.getInstance().getSettings();
        settings.buddy_phone = "+1 555 0100";
        settings.buddyName = "Bob";
        DefaultSettings.getInstance().update();
        start();
        this.<EditText>view(R.id.phoneNumberField).setText("+1 555 0199");
        this.<CheckBox>view(R.id.arriveSwitch).setChecked(true);
        click(R.id.buttonCancel);
        // Cancel closes the screen but writes nothing: the stored phone is still the earlier one
        // and arrive is still false.
        assertTrue(activity.isFinishing());
        Settings stored = storedSettings();
        assertEquals("+1 555 0100", stored.buddy_phone);
        assertFalse(stored.buddyArriveText);
        start();
        this.<EditText>view(R.id.phoneNumberField).setText("");
        // OK with an empty number saves an empty phone and an empty name, which clears the buddy.
        click(R.id.buttonOk);
        stored = storedSettings();
        assertEquals("", stored.buddy_phone);
        assertEquals("", stored.buddyName);
    }

    @Test
    public void pickFromContactsAfterDisclosureAndPermission() throws Exception {
        Uri row = contacts.add("Carol", "+44 1632 960000");
        start();
        // The search button first shows the contacts disclosure; pressing its negative button goes
        // on to the permission request.
        click(R.id.buddySearchButton);
        AlertDialog disclosure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.disclosure_contacts), shadowOf(disclosure).getMessage().toString());
        disclosure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grantAndPick(activity, row);
        assertEquals("Carol", text(R.id.buddyName));
        assertEquals("+44 1632 960000", text(R.id.phoneNumberField));
    }

    /** Grants the READ_CONTACTS request just made, then answers the one phone picker it opens with the row. */
    static void grantAndPick(Activity activity, Uri row) {
        // Reads the request just made, grants READ_CONTACTS on the application and then delivers
        // the granted result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Clearing first means any picker seen afterwards was started by the granted result.
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // Only one picker is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The picked row's Uri comes back as the result data, and the screen fills the name and
        // number from that row.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
    }

    @Test
    public void permanentDenialShowsAppSettingsDialog() throws Exception {
        start();
        // A denial arriving with request code 1, before any grant, is handled as permanent: the
        // screen starts the settings dialog holder activity from the easypermissions library.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoButtonShowsBuddyInfoHtml() throws Exception {
        start();
        // On this screen the header button shows the info icon and opens the buddy info HTML,
        // rendered as text.
        click(R.id.imageButtonBack);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String html = SeldalioSharedApplication.getInstance().getBuddyInfoTextHtml();
        assertEquals(Html.fromHtml(html).toString(), shadowOf(info).getMessage().toString());
    }
}
