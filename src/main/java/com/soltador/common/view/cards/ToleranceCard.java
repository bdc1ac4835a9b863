/*
 * Shows the machine's speed range as text given by the host. The card has no input of its own, so
 * editing goes through the base card's click, which hands the card to the listener's
 * onCardClicked.
 */
package com.soltador.common.view.cards;

import android.view.View;
import android.widget.TextView;

import com.soltador.common.R;

/**
 * The machine's speed range (rpm), which selects its tolerances; a click asks to edit them.
 */
public class ToleranceCard extends CardFragment<ToleranceCard, ToleranceCard.OnToleranceCardChangedListener> {

    public static final String TAG = ToleranceCard.class.getSimpleName();

    /**
     * Adds no callbacks: the card click is all this card reports.
     */
    public interface OnToleranceCardChangedListener extends CardFragment.OnCardClickedListener<ToleranceCard> {
    }

    private String mRpm;

    public static ToleranceCard newInstance() {
        return new ToleranceCard();
    }

    @Override
    protected int getLayout() {
        return R.layout.card_tolerance;
    }

    @Override
    protected void showValues(View view) {
        ((TextView) view.findViewById(R.id.tolerance_rpm)).setText(mRpm);
    }

    /**
     * Kept and shown as the given string; getRpm returns the same string.
     */
    public void setRpm(String rpm) {
        mRpm = rpm;
        refresh();
    }

    public String getRpm() {
        return mRpm;
    }
}
