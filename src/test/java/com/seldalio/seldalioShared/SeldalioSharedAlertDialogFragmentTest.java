/*
 * Tests the alert fragment built by instance(request, message, title, buttons, icon). For each
 * button set it checks the labels, the result each button reports, and that the listener gets the
 * request code, the set and the result. It also checks that a back press reports cancel, that the
 * "need help, call us" line and the call button appear only when the device has telephony, and
 * that HTML text is rendered.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeldalioSharedAlertDialogFragmentTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets a fresh activity and
     * an empty results list.
     */
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    List<int[]> results = new ArrayList<>();

    private AlertDialog show(int buttons, String msg) {
        SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(7, msg, "Title", buttons, R.drawable.call);
        // Each callback is stored as {request, button set, result}.
        fragment.setClickListener((request, set, result) -> results.add(new int[]{request, set, result}));
        fragment.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog() returns the dialog shown last, which is the one this call just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void setTelephony(boolean supported) {
        // isTelephonySupported() asks the package manager for this feature, so this switches the
        // call button and the help line on or off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, supported);
    }

    @Test
    public void buttonSetsShowLabelsAndGiveResults() {
        setTelephony(true);
        // Each row holds the button set, the dialog button to press, its expected label and the
        // expected result. In the reverse-order set the positive button reads cancel_ex and
        // reports ALERT_CANCEL. BUTTON_OK puts its one OK button in the negative slot, and it
        // reports ALERT_NO.
        int[][] cases = {
                {SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL, DialogInterface.BUTTON_POSITIVE, R.string.ok, SeldalioSharedAlertDialogFragment.ALERT_OK},
                {SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL, DialogInterface.BUTTON_NEGATIVE, R.string.cancel, SeldalioSharedAlertDialogFragment.ALERT_CANCEL},
                {SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL_EX, DialogInterface.BUTTON_POSITIVE, R.string.ok_ex, SeldalioSharedAlertDialogFragment.ALERT_OK},
                {SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL_EX, DialogInterface.BUTTON_NEGATIVE, R.string.cancel_ex, SeldalioSharedAlertDialogFragment.ALERT_CANCEL},
                {SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL_EX_REVERSE_ORDER, DialogInterface.BUTTON_POSITIVE, R.string.cancel_ex, SeldalioSharedAlertDialogFragment.ALERT_CANCEL},
                {SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL_EX_REVERSE_ORDER, DialogInterface.BUTTON_NEGATIVE, R.string.ok_ex, SeldalioSharedAlertDialogFragment.ALERT_OK},
                {SeldalioSharedAlertDialogFragment.BUTTON_YESNO, DialogInterface.BUTTON_POSITIVE, R.string.yes, SeldalioSharedAlertDialogFragment.ALERT_YES},
                {SeldalioSharedAlertDialogFragment.BUTTON_YESNO, DialogInterface.BUTTON_NEGATIVE, R.string.no, SeldalioSharedAlertDialogFragment.ALERT_NO},
                {SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, DialogInterface.BUTTON_POSITIVE, R.string.ok, SeldalioSharedAlertDialogFragment.ALERT_OK},
                {SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, DialogInterface.BUTTON_NEUTRAL, R.string.call_us, SeldalioSharedAlertDialogFragment.ALERT_CALL},
                {SeldalioSharedAlertDialogFragment.BUTTON_OK, DialogInterface.BUTTON_NEGATIVE, R.string.ok, SeldalioSharedAlertDialogFragment.ALERT_NO},
        };
        for (int[] c : cases) {
            AlertDialog dialog = show(c[0], "Message");
            assertEquals(activity.getString(c[2]), dialog.getButton(c[1]).getText().toString());
            dialog.getButton(c[1]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Index 1 of the newest entry is the button set handed back, and index 2 is the
            // result.
            assertEquals(c[0], results.get(results.size() - 1)[1]);
            assertEquals(c[3], results.get(results.size() - 1)[2]);
            // Every button press dismisses the dialog.
            assertFalse(dialog.isShowing());
        }
        AlertDialog dialog = show(SeldalioSharedAlertDialogFragment.BUTTON_OK, "Message");
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertTrue(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable() != null);
        // The first callback carries request code 7, as passed to instance().
        assertEquals(7, results.get(0)[0]);
    }

    @Test
    public void backPressIsReportedAsCancel() {
        // cancel() acts as a back press; both sets, including the reverse-order one, report
        // ALERT_CANCEL in show order.
        show(SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL, "Message").cancel();
        show(SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL_EX_REVERSE_ORDER, "Message").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SeldalioSharedAlertDialogFragment.ALERT_CANCEL, results.get(0)[2]);
        assertEquals(SeldalioSharedAlertDialogFragment.ALERT_CANCEL, results.get(1)[2]);
    }

    @Test
    public void needHelpAndCallOnlyWithTelephony() {
        // The expected help line is need_help and call_us joined by a single space.
        String needHelp = activity.getString(R.string.need_help) + " " + activity.getString(R.string.call_us);
        setTelephony(true);
        AlertDialog dialog = show(SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, "Message");
        // With telephony the help line follows the message after a newline, and the call button is
        // visible with a left drawable.
        assertEquals("Message\n" + needHelp, shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getCompoundDrawables()[0] != null);
        // A null message gives the help line alone, with no newline before it.
        assertEquals(needHelp, shadowOf(show(SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, null)).getMessage().toString());
        setTelephony(false);
        dialog = show(SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, "Message");
        // Without telephony the message is left unchanged and the call button is GONE.
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void htmlTextIsRendered() {
        SeldalioSharedAlertDialogFragment fragment = SeldalioSharedAlertDialogFragment.instance(0, "<b>Bold</b> text", null, 0, 0);
        // Called before show(), so the message is rendered as HTML: "<b>Bold</b> text" shows as
        // "Bold text".
        fragment.ShowHtmlText();
        fragment.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bold text", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
