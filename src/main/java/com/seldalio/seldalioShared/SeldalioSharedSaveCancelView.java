/*
 * Inflates save_cancel_view into this LinearLayout and keeps its subtitle and image button. The
 * public methods then change the subtitle, the button's image and its click handler. The layout
 * has no other button.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Header of a screen: its subtitle and one image button (imageButtonBack).
 */
public class SeldalioSharedSaveCancelView extends LinearLayout {

    private final TextView subTitle;
    private final ImageButton buttonBack;

    public SeldalioSharedSaveCancelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as root attaches the inflated views here, which the two findViewById calls
        // below rely on.
        LayoutInflater.from(context).inflate(R.layout.save_cancel_view, this);
        subTitle = findViewById(R.id.textViewSubTitle);
        buttonBack = findViewById(R.id.imageButtonBack);
    }

    public void SetSubTitle(String text) {
        subTitle.setText(text);
    }

    public void DisplayBackWithInfoIcon() {
        // Only the image changes; the click listener set through SetClickListener stays the same.
        buttonBack.setImageResource(R.drawable.info);
    }

    public void SetClickListener(View.OnClickListener listener) {
        buttonBack.setOnClickListener(listener);
    }
}
