/*
 * Shows the card list that Settings holds, reading settings.creditCards afresh in getCount,
 * getItem and getView, so a row always shows the list as it is now. The remove button takes its
 * card out of that same list, saves the whole Settings through DefaultSettings.update() and then
 * calls notifyDataSetChanged() so the list redraws.
 */
package com.seldalio.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.seldalioShared.R;

/**
 * Lists the cards saved in Settings; the selected card's row carries the tick, and each row offers
 * removal only when canRemove is set.
 */
public class SeldalioSharedCardsListAdapter extends BaseAdapter {

    private final Activity activity;
    private final boolean canRemove;
    private final CreditCard selectedCard;
    /**
     * Fetched once, when the adapter is built, so removals change the list that this Settings
     * object holds and update() writes that object out.
     */
    private final Settings settings = DefaultSettings.getInstance().getSettings();

    public SeldalioSharedCardsListAdapter(Activity activity, boolean canRemove, CreditCard selectedCard) {
        this.activity = activity;
        this.canRemove = canRemove;
        this.selectedCard = selectedCard;
    }

    @Override
    public int getCount() {
        return settings.creditCards.size();
    }

    @Override
    public Object getItem(int position) {
        return settings.creditCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after a removal every later row's id drops by one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is safe to reuse because the tick, the button visibility and the listener
        // are all set again below for the current card.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.card_row, parent, false);
        final CreditCard card = settings.creditCards.get(position);
        TextView number = row.findViewById(R.id.textViewCardNumber);
        number.setText(card.maskedNumber);
        // Cards match on masked number, not on identity, so two saved cards with equal masked
        // numbers would both be ticked; a null selectedCard ticks no row.
        boolean selected = selectedCard != null && card.maskedNumber.equals(selectedCard.maskedNumber);
        // Resource 0 clears the left drawable, so a recycled row that had the tick loses it.
        number.setCompoundDrawablesWithIntrinsicBounds(selected ? R.drawable.tick : 0, 0, 0, 0);
        ((TextView) row.findViewById(R.id.textViewCardExpiry)).setText(card.expiry);
        View remove = row.findViewById(R.id.buttonRemoveCard);
        remove.setVisibility(canRemove ? View.VISIBLE : View.GONE);
        // CreditCard does not override equals, so remove(card) takes out this exact object. The
        // list is saved before notifyDataSetChanged() redraws, and the listener is set even when
        // the button is hidden.
        remove.setOnClickListener(v -> {
            settings.creditCards.remove(card);
            DefaultSettings.getInstance().update();
            notifyDataSetChanged();
        });
        return row;
    }
}
