/*
 * Shows the user's payment cards in a dialog and reports the choice through callbacks. The list
 * comes from SeldalioSharedCardsListAdapter, built with the canRemove and selectedCard values
 * given to the constructor. Tapping a row hands that card to the select listener, the new-card
 * button hands it null, and both then close the dialog, after which onDismiss tells the optional
 * dismiss listener. Title and new-card visibility are read only in onCreateView, so setDlgTitle
 * and hideNewCardOption take effect only when called before the view is built.
 */
package com.seldalio.seldalioShared;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.seldalio.adapters.SeldalioSharedCardsListAdapter;
import com.seldalio.common.CreditCard;

public class SeldalioSharedCardListDialog extends DialogFragment
{
    /**
     * Told each time the dialog closes, whether by a selection, the new-card button or a back
     * press.
     */
    public interface CardListDlgDismissListener
    {
        void OnCardListDlgDismissed();
    }

    /**
     * Receives the tapped card, or null when the user asks for a new card.
     */
    public interface CardListSelectListener
    {
        void OnCardSelected(CreditCard card);
    }

    CardListDlgDismissListener cardListDlgDismissListener = null;
    CardListSelectListener cardListSelectListener = null;

    boolean hideNewCard = false;
    boolean fullScreen = false;
    String dlgTitle = null;

    CreditCard selectedCard;
    boolean canRemove;
    /**************************************************************************/
    public SeldalioSharedCardListDialog() {
    }

    /**************************************************************************/
    public SeldalioSharedCardListDialog(CardListSelectListener cardListSelectListener,
                                      CardListDlgDismissListener cardListDlgDismissListener,
                                      boolean canRemove,
                                      CreditCard selectedCard) {
        // Listeners are held only in fields; with the no-arg constructor they stay null and taps
        // just close the dialog.
        this.cardListSelectListener = cardListSelectListener;
        this.cardListDlgDismissListener = cardListDlgDismissListener;
        this.canRemove = canRemove;
        this.selectedCard = selectedCard;
    }

    /**************************************************************************/
    public SeldalioSharedCardListDialog(CardListSelectListener cardListSelectListener,
                                      boolean canRemove,
                                      CreditCard selectedCard) {
        this.cardListSelectListener = cardListSelectListener;
        this.canRemove = canRemove;
        this.selectedCard = selectedCard;
    }

    /**************************************************************************/
    public SeldalioSharedCardListDialog(CardListSelectListener cardListSelectListener,
                                      boolean canRemove,
                                      CreditCard selectedCard,
                                      boolean fullScreen) {
        this.cardListSelectListener = cardListSelectListener;
        this.canRemove = canRemove;
        this.selectedCard = selectedCard;
        // fullScreen is read in onCreate to pick the style, so only this constructor can turn it
        // on.
        this.fullScreen = fullScreen;
    }

    /**************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept across configuration changes, so the listeners and options given to the constructor
        // still apply after a rotation.
        setRetainInstance(true);
        // Full-screen mode uses the alert-dialog theme, otherwise the sliding dialog theme;
        // neither has a title bar.
        setStyle(STYLE_NO_TITLE, fullScreen ?
                R.style.SeldalioAppCompat_AlertDialog : R.style.ViaDialogSlide);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.card_list, container, false);

        // Built anew for each view, so a rebuilt view gets a fresh adapter with the same canRemove
        // and selectedCard.
        final SeldalioSharedCardsListAdapter adapter = new SeldalioSharedCardsListAdapter(getActivity(), canRemove, selectedCard);
        ListView paymentsList = view.findViewById(R.id.listPaymentCards);
        paymentsList.setAdapter(adapter);

        paymentsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
            {
                if (cardListSelectListener != null) {
                    // The item at the tapped position is cast to CreditCard, so the adapter's
                    // items must be CreditCard instances.
                    CreditCard row = (CreditCard) adapter.getItem(index);
                    cardListSelectListener.OnCardSelected(row);
                }
                // Closing the dialog here runs onDismiss, so the dismiss listener is told after
                // the select listener.
                getDialog().dismiss();
            }
        });

        Button newCard = view.findViewById(R.id.buttonPaymentNewCard);
        newCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // null tells the select listener that a new card is wanted rather than an existing
                // one.
                if (cardListSelectListener != null)
                    cardListSelectListener.OnCardSelected(null);
                getDialog().dismiss();
            }
        });
        TextView tvTitle = view.findViewById(R.id.textViewPaymentCardTitle);
        // A null title falls back to the default choose-or-new string.
        tvTitle.setText(dlgTitle == null ? getString(R.string.choose_or_new_card) : dlgTitle);
        newCard.setVisibility(hideNewCard ? View.GONE : View.VISIBLE);

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (cardListDlgDismissListener != null)
                cardListDlgDismissListener.OnCardListDlgDismissed();
    }

    /**************************************************************************************************/
    public void hideNewCardOption()
    {
        // Only read in onCreateView, so this must be called before the dialog is shown.
        hideNewCard = true;
    }

    /**************************************************************************************************/
    public void setDlgTitle(String dlgTitle)
    {
        this.dlgTitle = dlgTitle;
    }
}
