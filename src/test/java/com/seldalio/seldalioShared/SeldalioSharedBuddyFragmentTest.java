/*
 * Tests the buddy form as a dialog fragment. The caller sets the public fields before show() and
 * reads confirmed and the switch values once the dialog is dismissed. The tests cover OK, Cancel,
 * the title opening the info dialog, and a contact pick that reuses the activity test's
 * grantAndPick with the host activity.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.stubs.ContactsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SeldalioSharedBuddyFragmentTest {

    /**
     * A fresh host activity and fragment for each test.
     */
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    SeldalioSharedBuddyFragment fragment = new SeldalioSharedBuddyFragment();
    boolean dismissed;

    /** Shows the dialog as a caller does, with the values it put in the fields. */
    private void show() {
        fragment.buddyNameString = "Dan";
        // Shown as "020 79460000": the parentheses and the hyphen are removed and the spaces kept.
        fragment.phoneNumberString = "(020) 7946-0000";
        fragment.buddyArriveText = true;
        // The flag is set on dismissal after either OK or Cancel.
        fragment.setOnDismissListener(dialog -> dismissed = true);
        fragment.show(activity.getSupportFragmentManager(), null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    @Test
    public void showsCallerValuesAndOkConfirms() {
        show();
        assertEquals("Dan", this.<TextView>view(R.id.buddyName).getText().toString());
        assertEquals("020 79460000", this.<TextView>view(R.id.phoneNumberField).getText().toString());
        assertTrue(this.<CheckBox>view(R.id.arriveSwitch).isChecked());
        assertFalse(this.<CheckBox>view(R.id.completeSwitch).isChecked());
        this.<CheckBox>view(R.id.completeSwitch).setChecked(true);
        // OK copies the switches back into the fields and sets confirmed: arrive stays true and
        // complete becomes true.
        view(R.id.buttonOk).performClick();
        idle();
        assertTrue(fragment.confirmed);
        assertTrue(fragment.buddyArriveText);
        assertTrue(fragment.buddyCompleteText);
        assertTrue(dismissed);
    }

    @Test
    public void cancelLeavesUnconfirmedAndTitleShowsInfo() {
        show();
        // Tapping the title opens the buddy info HTML, rendered as text.
        view(R.id.textViewBuddyDetailsTitle).performClick();
        idle();
        String html = SeldalioSharedApplication.getInstance().getBuddyInfoTextHtml();
        assertEquals(Html.fromHtml(html).toString(), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        this.<CheckBox>view(R.id.completeSwitch).setChecked(true);
        view(R.id.buttonCancel).performClick();
        idle();
        assertFalse(fragment.confirmed);
        // Cancel copies nothing back, so complete stays false even though its switch was checked.
        assertFalse(fragment.buddyCompleteText);
        assertTrue(dismissed);
    }

    @Test
    public void acceptedDisclosureRequestsPermissionThenPickFillsBuddy() {
        // Only this test registers the provider, because only this test picks a contact.
        ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        Uri row = contacts.add("Eve", "+44 1632 960001");
        show();
        view(R.id.buddySearchButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The permission request and the picker are recorded on the host activity, so that
        // activity is passed in.
        SeldalioSharedBuddyActivityTest.grantAndPick(activity, row);
        assertEquals("Eve", this.<TextView>view(R.id.buddyName).getText().toString());
        assertEquals("+44 1632 960001", this.<TextView>view(R.id.phoneNumberField).getText().toString());
    }
}
