/*
 * Lets the user edit three distances, C to M, M to F1 and F1 to F2, and returns them to the
 * fragment that launched it. startActivityForResult formats each double as a string with
 * ValueFormatter and passes the strings as extras, together with a shared-element transition named
 * "distances". onCreate fills three EditText fields from those extras. Leaving through the done
 * button or back calls setResultsOk, which returns the field texts under the same keys with
 * RESULT_OK. The caller reads numbers back with getCtoM, getMtoF1 and getF1toF2.
 */
package com.soltador.tksa11;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.soltador.utilities.FontLoader;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;

import java.io.Serializable;

public class EditDistancesActivity extends AppCompatActivity {
    /**
     * These keys name both the outgoing extras and the result extras, so the static getters work
     * on either bundle.
     */
    private static final String KEY_C_TO_M = "cToM";
    private static final String KEY_M_TO_F1 = "mToF1";
    private static final String KEY_F1_TO_F2 = "f1ToF2";

    private Toolbar mToolbar;

    private EditText mCtoMView;
    private EditText mMtoF1View;
    private EditText mF1toF2View;

    /**
     * view is the shared element for the transition named "distances"; the matching view in the
     * new layout is paired with it through that name.
     */
    public static void startActivityForResult(final Fragment fragment, final View view,
                                              double cToM, double mToF1, double f1ToF2,
                                              int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), EditDistancesActivity.class);
        ActivityOptionsCompat options;

        Bundle bundle = new Bundle();

        ValueFormatter valueFormatter = ValueFormatter.getInstance(fragment.getActivity());
        // Each value travels as a formatted string rather than a double, so the fields can show it
        // as is.
        bundle.putString(KEY_C_TO_M, valueFormatter.fromDistanceValue(cToM, false));
        bundle.putString(KEY_M_TO_F1, valueFormatter.fromDistanceValue(mToF1, false));
        bundle.putString(KEY_F1_TO_F2, valueFormatter.fromDistanceValue(f1ToF2, false));

        intent.putExtras(bundle);

        options = ActivityOptionsCompat.makeSceneTransitionAnimation(fragment.getActivity(), view, "distances");

        // Starting from the fragment routes the result to that fragment's onActivityResult with
        // requestCode.
        fragment.startActivityForResult(intent, requestCode, options.toBundle());
    }

    /**
     * Reverses the formatting: the string under the key is parsed with safeStringToFloat and then
     * converted by toDistanceValue. Because the parse goes through float, the returned double
     * carries only float precision.
     */
    public static double getCtoM(final Bundle bundle) {
        return ValueFormatter.getInstance(null).toDistanceValue(SafeConverter.safeStringToFloat(bundle.getString(KEY_C_TO_M)));
    }

    public static double getMtoF1(final Bundle bundle) {
        return ValueFormatter.getInstance(null).toDistanceValue(SafeConverter.safeStringToFloat(bundle.getString(KEY_M_TO_F1)));
    }

    public static double getF1toF2(final Bundle bundle) {
        return ValueFormatter.getInstance(null).toDistanceValue(SafeConverter.safeStringToFloat(bundle.getString(KEY_F1_TO_F2)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distances_details);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setElevation(10);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setToolbarTitle(getResources().getString(R.string.AppNameShortKey));
        setToolbarSubTitle(getResources().getString(R.string.MachineInformationKey));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Extras can be null; the fields then keep their layout text.
        Bundle bundle = getIntent().getExtras();

        final View mainView = findViewById(android.R.id.content);

        getTextViewAndSetTypeFace(mainView, R.id.distances_title, 0);

        mCtoMView = getEditTextViewAndSetTypeFace(mainView, R.id.length_c_to_m, 1);
        if (bundle != null) {
            mCtoMView.setText(bundle.getString(KEY_C_TO_M));
        }
        // Puts the cursor after the existing text so that typing appends to it.
        mCtoMView.setSelection(mCtoMView.getText().toString().length());
        // Only this first field forces the soft keyboard to stay visible when it gains focus.
        mCtoMView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        mMtoF1View = getEditTextViewAndSetTypeFace(mainView, R.id.length_m_to_f1, 1);
        if (bundle != null) {
            mMtoF1View.setText(bundle.getString(KEY_M_TO_F1));
        }
        mMtoF1View.setSelection(mMtoF1View.getText().toString().length());

        mF1toF2View = getEditTextViewAndSetTypeFace(mainView, R.id.length_f1_to_f2, 1);
        if (bundle != null) {
            mF1toF2View.setText(bundle.getString(KEY_F1_TO_F2));
        }
        mF1toF2View.setSelection(mF1toF2View.getText().toString().length());

        final View done_button = findViewById(R.id.done_button);
        done_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResultsOk();
                // finishAfterTransition exists from Lollipop (API 21) and plays the shared-element
                // return animation; older versions just finish.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    finish();
                } else {
                    finishAfterTransition();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back also returns RESULT_OK with the current texts, so edits are kept whether the user
        // taps done or presses back.
        setResultsOk();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns null when resourceId is not found; otherwise it applies the FontLoader typeface with
     * index defaultRegular.
     */
    private EditText getEditTextViewAndSetTypeFace(View mainView, int resourceId, int defaultRegular) {
        EditText mTv = mainView.findViewById(resourceId);
        if(mTv == null) {
            return null;
        }

        mTv.setTypeface(FontLoader.getTypeface(this, defaultRegular));

        return mTv;
    }

    private TextView getTextViewAndSetTypeFace(View mainView, int resourceId, int defaultRegular) {
        TextView mTv = mainView.findViewById(resourceId);
        if(mTv == null) {
            return null;
        }

        mTv.setTypeface(FontLoader.getTypeface(this, defaultRegular));

        return mTv;
    }

    private void setToolbarTitle(final String title) {
        mToolbar.setTitle(title);
        TextView mTitleTextView = FontLoader.getTextViewBasedOnText(mToolbar.getTitle(), mToolbar);
        if (mTitleTextView != null) {
            mTitleTextView.setTypeface(FontLoader.getTypeface(this, 0));
        }
    }

    private void setToolbarSubTitle(final String title) {
        mToolbar.setSubtitle(title);
        TextView mSubtitleTextView = FontLoader.getTextViewBasedOnText(mToolbar.getSubtitle(), mToolbar);
        if (mSubtitleTextView != null) {
            mSubtitleTextView.setTypeface(FontLoader.getTypeface(this, 1));
        }
    }

    private void setResultsOk() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The window token of any view identifies this activity's window, so using mCtoMView's
        // token closes the keyboard whichever field opened it.
        imm.hideSoftInputFromWindow(mCtoMView.getWindowToken(), 0);

        Intent returnIntent = new Intent();
        // The raw field text is returned unparsed; conversion to a number happens later in the
        // static getters.
        returnIntent.putExtra(KEY_C_TO_M, (mCtoMView.getText() == null) ? (Serializable) 0 : mCtoMView.getText().toString());
        returnIntent.putExtra(KEY_M_TO_F1, (mMtoF1View.getText() == null) ? (Serializable) 0 : mMtoF1View.getText().toString());
        returnIntent.putExtra(KEY_F1_TO_F2, (mF1toF2View.getText() == null) ? (Serializable) 0 : mF1toF2View.getText().toString());

        setResult(RESULT_OK, returnIntent);
    }
}
