/*
 * Tests the card-picking dialog under Robolectric: it lists the cards saved in the shared
 * settings, marks the preselected one, passes the picked card (or null for a new card) to its
 * listener, and can delete a saved card. Each test shows a dialog through show(), which drains the
 * main looper so the fragment is attached before its views are read. row() asks the list adapter
 * for rows to inspect.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeldalioSharedCardListDialogTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a freshly set-up activity.
     */
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    Settings settings = DefaultSettings.getInstance().getSettings();
    CreditCard visa = new CreditCard("**** 1111", "04/28");
    CreditCard master = new CreditCard("**** 4444", "11/27");
    List<CreditCard> selected = new ArrayList<>();
    int dismissals;

    @Before
    public void saveCards() {
        // The tests rely on this order: visa at position 0, master at position 1.
        settings.creditCards.add(visa);
        settings.creditCards.add(master);
        DefaultSettings.getInstance().update();
    }

    private SeldalioSharedCardListDialog show(SeldalioSharedCardListDialog dialog) {
        dialog.show(activity.getSupportFragmentManager(), null);
        idle();
        return dialog;
    }

    private static void idle() {
        // Showing and dismissing a dialog are posted to the main looper. Without idling, getView()
        // and the dismissal count would not yet reflect them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(SeldalioSharedCardListDialog dialog, int index) {
        ListView list = dialog.getView().findViewById(R.id.listPaymentCards);
        // Passing null as the convert view makes the adapter build a new row on every call, not
        // reuse one on screen.
        return list.getAdapter().getView(index, null, list);
    }

    @Test
    public void listsCardsMarksSelectedAndPickGoesToListener() {
        SeldalioSharedCardListDialog dialog = show(new SeldalioSharedCardListDialog(selected::add, () -> dismissals++, false, master));
        ListView list = dialog.getView().findViewById(R.id.listPaymentCards);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("**** 1111", ((TextView) row(dialog, 0).findViewById(R.id.textViewCardNumber)).getText().toString());
        // Index 0 of getCompoundDrawables() is the start-side drawable. Only the preselected card,
        // master at row 1, carries one.
        assertNull(((TextView) row(dialog, 0).findViewById(R.id.textViewCardNumber)).getCompoundDrawables()[0]);
        assertTrue(((TextView) row(dialog, 1).findViewById(R.id.textViewCardNumber)).getCompoundDrawables()[0] != null);
        assertEquals(View.GONE, row(dialog, 0).findViewById(R.id.buttonRemoveCard).getVisibility());
        assertEquals(activity.getString(R.string.choose_or_new_card),
                ((TextView) dialog.getView().findViewById(R.id.textViewPaymentCardTitle)).getText().toString());
        // Position 1 is master, so the listener should receive that exact instance and the dialog
        // should close.
        list.performItemClick(row(dialog, 1), 1, 1);
        idle();
        assertSame(master, selected.get(0));
        assertNull(dialog.getDialog());
        assertEquals(1, dismissals);
    }

    @Test
    public void pickAfterRotationStillGoesToListener() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // This constructor takes no dismiss callback. The tag lets the fragment be found again
        // after recreation.
        new SeldalioSharedCardListDialog(selected::add, false, master).show(controller.get().getSupportFragmentManager(), "cards");
        idle();
        // recreate() destroys the activity and builds a new one. The restored fragment must still
        // route a pick to the same list.
        controller.recreate();
        SeldalioSharedCardListDialog dialog = (SeldalioSharedCardListDialog) controller.get().getSupportFragmentManager().findFragmentByTag("cards");
        ((ListView) dialog.getView().findViewById(R.id.listPaymentCards)).performItemClick(row(dialog, 0), 0, 0);
        assertSame(visa, selected.get(0));
    }

    @Test
    public void newCardGivesNullAndOptionsApply() {
        SeldalioSharedCardListDialog dialog = new SeldalioSharedCardListDialog(selected::add, false, null);
        dialog.setDlgTitle("Pay with");
        show(dialog);
        assertEquals("Pay with", ((TextView) dialog.getView().findViewById(R.id.textViewPaymentCardTitle)).getText().toString());
        dialog.getView().findViewById(R.id.buttonPaymentNewCard).performClick();
        idle();
        assertEquals(1, selected.size());
        assertNull(selected.get(0));
        assertNull(dialog.getDialog());

        // hideNewCardOption() is called before showing, so the setting must apply when the view is
        // first built.
        dialog = new SeldalioSharedCardListDialog(selected::add, false, null, true);
        dialog.hideNewCardOption();
        show(dialog);
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.buttonPaymentNewCard).getVisibility());
    }

    @Test
    public void canRemoveRemovesSavedCard() throws Exception {
        SeldalioSharedCardListDialog dialog = show(new SeldalioSharedCardListDialog(selected::add, true, null));
        View remove = row(dialog, 0).findViewById(R.id.buttonRemoveCard);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // Removing row 0 deletes visa, leaving master as the only card in memory, in the value
        // storedSettings() returns, and in the adapter.
        remove.performClick();
        assertEquals(1, settings.creditCards.size());
        assertEquals("**** 4444", settings.creditCards.get(0).maskedNumber);
        assertEquals(1, SeldalioSharedBuddyActivityTest.storedSettings().creditCards.size());
        assertEquals(1, ((ListView) dialog.getView().findViewById(R.id.listPaymentCards)).getAdapter().getCount());
    }
}
