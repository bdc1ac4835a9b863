package com.soltador.common.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.soltador.common.helper.FontHelper;

/**
 * A fragment that sets the app's typefaces on its views.
 */
public abstract class FontHandlingFragment extends Fragment {

    private static final String TAG = FontHandlingFragment.class.getSimpleName();

    /**
     * Sets the style's typeface on view (or the text views under it).
     *
     * @return the view, for chained lookups.
     */
    protected View setFont(View view, FontHelper.FontStyle style) {
        // Call this only while attached: otherwise getActivity() is null and FontHelper is handed
        // a null context.
        FontHelper.setFont(getActivity(), view, style);
        return view;
    }
}
