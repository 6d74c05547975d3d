/*
 * Runs a caller's flow under Robolectric and prints what each step gives. Two cards are saved
 * before the card dialog opens, so its list shows them, and one row is clicked. The buddy dialog
 * is filled through its public fields, shown and confirmed. Then a booking is posted to a stub
 * server that expects the same token the post sends. After each show or click the main looper is
 * idled so the fragment transaction and click handling run before views are read.
 */
package com.seldalio.seldalioShared;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.common.CreditCard;
import com.seldalio.communication.HttpCommunication;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.stubs.BookingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A caller's part for what the app itself does not show: the saved-cards dialog, the buddy dialog
 * and the HTTP task, from a plain FragmentActivity under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** A caller's booking task, posting to the URL that the booking.url setting gives. */
    static class BookingPost extends HttpCommunication {
        BookingPost() {
            super(false);
            // booking.url must be set, as it is for HttpCommunicationTest.
            setUrl(System.getProperty("booking.url"));
        }
    }

    @Test
    public void example() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Settings settings = DefaultSettings.getInstance().getSettings();
        settings.creditCards.add(new CreditCard("**** 1111", "04/28"));
        settings.creditCards.add(new CreditCard("**** 4444", "11/27"));
        // Saved before the dialog opens, so the list reads both cards.
        DefaultSettings.getInstance().update();

        // The listener prints whichever card the dialog passes it when a row is picked.
        SeldalioSharedCardListDialog cards = new SeldalioSharedCardListDialog(
                card -> System.out.println("Picked card: " + card.maskedNumber + " " + card.expiry), false, null);
        cards.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // getView() is non-null only because the idle above let the show transaction run.
        ListView list = cards.getView().findViewById(R.id.listPaymentCards);
        // Position 1 is the second card added, "**** 4444" expiring 11/27.
        list.performItemClick(null, 1, 1);

        SeldalioSharedBuddyFragment buddy = new SeldalioSharedBuddyFragment();
        // The fields are set before show() so the dialog starts with these values.
        buddy.buddyNameString = "Ann";
        buddy.phoneNumberString = "+44 20 7946-0000";
        buddy.buddyArriveText = true;
        buddy.setOnDismissListener(dialog -> System.out.println("Buddy dialog: confirmed " + buddy.confirmed
                + ", arrive text " + buddy.buddyArriveText + ", complete text " + buddy.buddyCompleteText));
        buddy.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Buddy dialog shows: " + ((TextView) buddy.getView().findViewById(R.id.buddyName)).getText()
                + " " + ((TextView) buddy.getView().findViewById(R.id.phoneNumberField)).getText());
        buddy.getView().findViewById(R.id.buttonOk).performClick();
        // Idling lets the dismissal run, so the dismiss listener prints confirmed and both switch
        // values.
        shadowOf(Looper.getMainLooper()).idle();

        // The stub expects "token-1", the same token passed to execute below, so the post is
        // accepted.
        BookingServer server = new BookingServer("token-1");
        System.out.println("Booking server replied: "
                + new BookingPost().execute("{\"pickup\":\"Main St\",\"card\":\"**** 4444\"}", "token-1").get());
        server.stop();
    }
}
