/*
 * Shows the vertical adjustment method as a radio group and reports the user's choice to the
 * listener. A method set through setAdjustmentMethod is checked in the group inside refresh with
 * mUpdating raised, so that check is not reported back as the user's choice. SHIMS holds until
 * another method is set or chosen.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.soltador.common.R;

/**
 * How the machine is adjusted vertically: with shims or with chocks.
 */
public class VerticalAdjustmentCard extends CardFragment<VerticalAdjustmentCard,
        VerticalAdjustmentCard.OnVerticalAdjustmentCardChangedListener> {

    public static final String TAG = VerticalAdjustmentCard.class.getSimpleName();

    public enum AdjustmentMethod {
        SHIMS,
        CHOCKS
    }

    public interface OnVerticalAdjustmentCardChangedListener
            extends CardFragment.OnCardClickedListener<VerticalAdjustmentCard> {
        /** The user chose another method. */
        void onAdjustmentMethodChanged(AdjustmentMethod adjustmentMethod);
    }

    private AdjustmentMethod mAdjustmentMethod = AdjustmentMethod.SHIMS;

    public static VerticalAdjustmentCard newInstance() {
        return new VerticalAdjustmentCard();
    }

    @Override
    protected int getLayout() {
        return R.layout.card_vertical_adjustment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((RadioGroup) view.findViewById(R.id.adjustment_method)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (!mUpdating) {
                            // Any checked id other than the chocks button reads as SHIMS,
                            // including -1 when the group has no button checked.
                            mAdjustmentMethod = checkedId == R.id.adjustment_chocks
                                    ? AdjustmentMethod.CHOCKS : AdjustmentMethod.SHIMS;
                            if (mListener != null) {
                                mListener.onAdjustmentMethodChanged(mAdjustmentMethod);
                            }
                        }
                    }
                });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void showValues(View view) {
        ((RadioGroup) view.findViewById(R.id.adjustment_method)).check(
                mAdjustmentMethod == AdjustmentMethod.CHOCKS ? R.id.adjustment_chocks : R.id.adjustment_shims);
    }

    /**
     * A null method is shown as shims, because showValues compares with CHOCKS only, but the field
     * stays null.
     */
    public void setAdjustmentMethod(AdjustmentMethod adjustmentMethod) {
        mAdjustmentMethod = adjustmentMethod;
        refresh();
    }
}
