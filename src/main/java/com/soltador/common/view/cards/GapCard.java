/*
 * Lets the user type a coupling diameter and reports each typed change to the listener in metres,
 * converted from the display unit through ValueFormatter. A value given by setDiameter is written
 * into the field inside refresh with mUpdating raised, so it is shown but not reported back. On
 * its first creation the card hides itself in its parent's fragment manager, and the host shows it
 * when it is needed.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.utilities.Log;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;

/**
 * The coupling diameter (metres, typed in the display unit) for the angular error of the gap.
 * The card starts hidden: the machine details show it when the machine uses the gap.
 */
public class GapCard extends CardFragment<GapCard, GapCard.OnGapCardChangedListener> {

    public static final String TAG = GapCard.class.getSimpleName();

    public interface OnGapCardChangedListener extends CardFragment.OnCardClickedListener<GapCard> {
        /** The user typed a diameter (metres). */
        void onDiameterChanged(double diameter);
    }

    private double mDiameter;

    public static GapCard newInstance() {
        return new GapCard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a recreation the fragment manager keeps the hidden or
        // shown state it had, and hiding again would undo a card the host had shown.
        if (savedInstanceState == null) {
            getParentFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.card_gap;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.diameter_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher also fires when showValues writes the text. Example:
                // setDiameter(0.2) writes the field inside refresh with mUpdating true, so no
                // onDiameterChanged follows and mDiameter is not reconverted.
                if (!mUpdating) {
                    mDiameter = ValueFormatter.getInstance(getActivity())
                            .toDistanceValue(SafeConverter.safeStringToFloat(s.toString()));
                    Log.d(TAG, "onDiameterChanged " + mDiameter);
                    if (mListener != null) {
                        mListener.onDiameterChanged(mDiameter);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // The base call comes after the watcher is attached; its refresh fills the field with
        // mUpdating set, so that first fill is not reported as typed.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void showValues(View view) {
        ((TextView) view.findViewById(R.id.diameter_text))
                .setText(ValueFormatter.getInstance(getActivity()).fromDistanceValue(mDiameter, false));
    }

    public void setDiameter(double diameter) {
        mDiameter = diameter;
        refresh();
    }
}
