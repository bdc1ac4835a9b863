/*
 * Fragment that can act as a view click listener, but its click handler takes no action.
 */
package com.soltador.tksa11.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

public class ReportMenuFragment extends Fragment implements View.OnClickListener{

    @Override
    public void onClick(View v) {

    }
}
