/*
 * Shows four machine distances as text formatted through ValueFormatter, and hides the S to C row
 * unless the card was made for a TKSA 71 unit. newInstance puts that flag into the fragment's
 * arguments and onCreate reads it back from there. Each setter stores its value and calls refresh,
 * which writes into the views only once they exist, so setters may run before or after the view is
 * created.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.utilities.ValueFormatter;

/**
 * The machine's distances (metres) in the display unit: S to C (shown only for a TKSA 71 unit),
 * C to M, M to F1 and F1 to F2.
 */
public class DistancesCard extends CardFragment<DistancesCard, CardFragment.OnCardClickedListener<DistancesCard>> {

    public static final String TAG = DistancesCard.class.getSimpleName();

    private static final String USES_TKSA71_KEY = "uses_tksa71";

    private double mLengthStoC;
    private double mLengthCtoM;
    private double mLengthMtoF1;
    private double mLengthF1toF2;
    private boolean mUsesTksa71;

    /**
     * The flag goes into the arguments, not a field, because the framework restores arguments when
     * it recreates the fragment but not fields.
     */
    public static DistancesCard newInstance(boolean usesTksa71) {
        DistancesCard card = new DistancesCard();
        Bundle arguments = new Bundle();
        arguments.putBoolean(USES_TKSA71_KEY, usesTksa71);
        card.setArguments(arguments);
        return card;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A card made without newInstance has no arguments and counts as not using a TKSA 71.
        mUsesTksa71 = getArguments() != null && getArguments().getBoolean(USES_TKSA71_KEY);
    }

    @Override
    protected int getLayout() {
        return R.layout.card_distances;
    }

    @Override
    protected void showValues(View view) {
        ValueFormatter vf = ValueFormatter.getInstance(getActivity());
        ((TextView) view.findViewById(R.id.length_s_to_c)).setText(vf.fromDistanceValue(mLengthStoC, true));
        ((TextView) view.findViewById(R.id.length_c_to_m)).setText(vf.fromDistanceValue(mLengthCtoM, true));
        ((TextView) view.findViewById(R.id.length_m_to_f1)).setText(vf.fromDistanceValue(mLengthMtoF1, true));
        ((TextView) view.findViewById(R.id.length_f1_to_f2)).setText(vf.fromDistanceValue(mLengthF1toF2, true));
        // The S to C text is still filled in above; only its row is hidden, and GONE also frees
        // the space the row took.
        view.findViewById(R.id.row_s_to_c).setVisibility(mUsesTksa71 ? View.VISIBLE : View.GONE);
    }

    public void setLengthStoC(double length) {
        mLengthStoC = length;
        refresh();
    }

    public void setLengthCtoM(double length) {
        mLengthCtoM = length;
        refresh();
    }

    public void setLengthMtoF1(double length) {
        mLengthMtoF1 = length;
        refresh();
    }

    public void setLengthF1toF2(double length) {
        mLengthF1toF2 = length;
        refresh();
    }

    /**
     * onCreate overwrites the flag from the arguments, so a value set here before onCreate runs is
     * lost; set it afterwards or pass it to newInstance.
     */
    public void setUsesTksa71(boolean usesTksa71) {
        mUsesTksa71 = usesTksa71;
        refresh();
    }
}
