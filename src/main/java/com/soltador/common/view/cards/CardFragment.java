package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A card of the machine details: a fragment showing its layout, whose click goes to its listener.
 * Values set before the view exists are kept and shown once it does (showValues).
 */
public abstract class CardFragment<C extends CardFragment<C, L>, L extends CardFragment.OnCardClickedListener<C>>
        extends Fragment {

    /** The base of each card's listener. */
    public interface OnCardClickedListener<C> {
        void onCardClicked(C card);
    }

    /**
     * Null until setListener is called; every call through it checks for null first.
     */
    protected L mListener;
    /** True while code (not the user) writes into the card's views. */
    protected boolean mUpdating;

    protected abstract int getLayout();

    /** Shows the held values in the card's views, which exist when this is called. */
    protected abstract void showValues(View view);

    public void setListener(L listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        // The whole card is clickable. A click while no listener is set does nothing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onClick(View v) {
                if (mListener != null) {
                    // This cast holds only while each subclass names itself as C.
                    mListener.onCardClicked((C) CardFragment.this);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses add their own listeners before calling super, so this first fill already runs
        // under mUpdating and is not reported as the user's.
        refresh();
    }

    /** Shows the held values if the view exists, without reporting them as the user's changes. */
    protected void refresh() {
        if (getView() != null) {
            // Listeners read this to tell writes made by code from the user's edits.
            mUpdating = true;
            showValues(getView());
            mUpdating = false;
        }
    }
}
