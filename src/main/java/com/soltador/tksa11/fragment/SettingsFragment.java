/*
 * Settings screen for company name, operator name, company logo, the stationary unit shown and the
 * display unit, kept in the default SharedPreferences. Edit boxes write to preferences on every
 * change, and a preference change listener pushes stored values back into the views. onResume runs
 * that listener by hand for each key before registering it, so the views start with current
 * values, and onPause unregisters it. Taking a photo and picking a unit are passed to the host
 * activity through SettingsFragmentListener; the host must also be a ReportListActivity. Deleting
 * the logo clears the preference at once, but the file is deleted only when the undo snackbar
 * hides without an undo.
 */
package com.soltador.tksa11.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.widgets.SnackBar;
import com.soltador.common.measuringunit.Tksa11;
import com.soltador.tksa11.R;
import com.soltador.tksa11.ReportListActivity;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.io.File;

/**
 * Fragment containing the Settings dialog.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = SettingsFragment.class.getSimpleName();

    // Listener
    /**
     * Listener for preference change.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener;
    /**
     * Listener for interacting with photo fragment or activity
     */
    private SettingsFragmentListener mFragmentListener;

    // Constants
    /**
     * Id of storage permission request
     */
    private static final int REQUESTED_STORAGE_PERMISSIONS = 202;

    // Views
    /**
     * Unit selection view.
     */
    private TextView mUnitView;
    /**
     * Text showing stationary tksa11.
     */
    private TextView mTksa11View;
    /**
     * Company text edit.
     */
    private EditText mCompanyText;
    /**
     * Operator text edit.
     */
    private EditText mOperatorText;
    /**
     * The image of the company logo next to the photo button.
     */
    private ImageView mCompanyLogoView;
    /**
     * ActionBar.
     */
    private ActionBar actionBar;
    /**
     * Toolbar.
     */
    private Toolbar mToolbar;
    /**
     * Delete button for the company logo.
     */
    private ButtonFlat mDeleteButton;
    /**
     * Snackbar needed to restore logo when you want to undo.
     */
    private SnackBar mUndoDeleteSnackbar;
    /**
     * Take a photo button.
     */
    private ButtonFlat mPhotoButton;

    /**
     * Cardviews for interaction
     */
    private CardView mCompanyCard;
    private CardView mTksa11Card;
    private CardView mUnitCard;
    /**
     * Card that opens the system page for this app.
     */
    private CardView mAppInfo;

    // Model
    private Tksa11 mDevice;

    /**
     * Shared preferences.
     */
    private SharedPreferences mPrefs;
    /**
     * Labels of the selectable display units.
     */
    private String[] mUnitSelection;

    // Constructor
    public static SettingsFragment newInstance() {
        // No arguments are needed, since every value is read from preferences and ValueFormatter.
        return new SettingsFragment();
    }

    /**
     * Navigate back to reportListActivity
     *
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation pops one back stack entry if present; otherwise super handles the item.
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected: home");
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                Log.d(TAG, "onOptionsItemSelected: pop backstack");
                fm.popBackStack();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (menu != null) {
            // Unlike the unit picker, these lookups are not null-checked, so the menu must contain
            // all three ids.
            menu.findItem(R.id.settings).setVisible(false);
            menu.findItem(R.id.help).setVisible(false);
            menu.findItem(R.id.legal).setVisible(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is created once per fragment and reused, both for the manual sync in
        // onResume and as the registered preference listener.
        mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences
                                                          sharedPreferences, String key) {
                Log.d(TAG, "Preference " + key + " changed");
                // Update values when notified
                if (key.equals("company")) {
                    String newVal = sharedPreferences.getString("company", "");
                    // Synchronize edit text
                    if (!newVal.equals(mCompanyText.getText().toString())) {
                        mCompanyText.setText(newVal);
                    }
                }
                if (key.equals("operator")) {
                    String newVal = sharedPreferences.getString("operator", "");
                    // Synchronize edit text
                    if (!newVal.equals(mOperatorText.getText().toString())) {
                        mOperatorText.setText(newVal);
                    }
                }
                if (key.equals("device_stationary")) {
                    // A missing value shows "-".
                    mTksa11View.setText(sharedPreferences.getString("device_stationary", "-"));

                }

                // Runs on every notification, so the options menu is enabled from the first
                // onResume sync on.
                setHasOptionsMenu(true);

                if (key.equals("company_logo_file")) {
                    String fileName = sharedPreferences.getString("company_logo_file", "");
                    Log.d(TAG, "Trying to company logo file " + fileName);
                    // An empty or missing name shows the placeholder frame and hides delete;
                    // otherwise the file is decoded, and a file that cannot be decoded yields a
                    // null bitmap and an empty image.
                    if (TextUtils.isEmpty(fileName)) {
                        mCompanyLogoView.setImageResource(R.drawable.photo_frame);
                        mDeleteButton.setVisibility(View.GONE);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(ImageHelper.generateFullPath(getActivity(), fileName));
                        mCompanyLogoView.setImageBitmap(bitmap);
                        mDeleteButton.setVisibility(View.VISIBLE);
                    }

                }

            }
        };

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The label order must match the order of the DisplayUnit constants, because the dialog
        // passes the list index to DisplayUnit.values() and preselects by ordinal.
        mUnitSelection = new String[]{getSystemDefaultText(), getResources().getString(R.string.SettingsMetricKey), getResources().getString(R.string.SettingsImperialKey) + " (" + getResources().getString(R.string.mils) + ")", getResources().getString(R.string.SettingsImperialKey) + " (" + getResources().getString(R.string.thou) + ")"};
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        // The host must be a ReportListActivity; the up arrow enabled here arrives in
        // onOptionsItemSelected as android.R.id.home.
        Log.d(TAG, "onCreateView()");

        ((ReportListActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize card views
        mCompanyCard = v.findViewById(R.id.company);
        mCompanyCard.setOnClickListener(this);

        // Company title
        getTextViewAndSetTypeFace(v, R.id.company_title, 1);

        // Company text. The setting is automatically saved to sharedpreferences when the value has been changed.
        // The preference listener only updates the text when it differs from the stored value.
        mCompanyText = v.findViewById(R.id.company_text);
        mCompanyText.setTypeface(FontLoader.getTypeface(getActivity(), 2));
        // Every keystroke is saved with apply, which writes without blocking and then notifies the
        // preference listener, whose equality check stops a loop.
        mCompanyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Write value to prefs
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putString("company", s.toString());
                ed.apply();
            }
        });

        // The logo image, the photo button and the delete button all route to onClick, where the
        // image and photo button both start a photo request.
        mCompanyLogoView = v.findViewById(R.id.company_logo);
        mDeleteButton = v.findViewById(R.id.delete_button);
        mDeleteButton.setRippleSpeed(30);
        mDeleteButton.setOnClickListener(this);
        mDeleteButton.getTextView().setTextSize(16);
        mDeleteButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));

        mPhotoButton = v.findViewById(R.id.company_logo_text);
        mPhotoButton.setRippleSpeed(30);
        mPhotoButton.setOnClickListener(this);
        mPhotoButton.getTextView().setTextSize(16);
        mPhotoButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));

        mCompanyLogoView.setOnClickListener(this);

        // Operator title
        getTextViewAndSetTypeFace(v, R.id.operator_title, 1);

        // Operator text. See company for notes about how text change.
        mOperatorText = v.findViewById(R.id.operator_text);
        mOperatorText.setTypeface(FontLoader.getTypeface(getActivity(), 2));
        mOperatorText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Write value to prefs
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putString("operator", s.toString());
                ed.apply();
            }
        });

        // Stationary tksa11 setting
        mTksa11Card = v.findViewById(R.id.tksa11_hardware);
        // Style 1 is used for card titles and style 2 for values and hints throughout this view.
        getTextViewAndSetTypeFace(v, R.id.tksa11_hardware_title, 1);
        mTksa11Card.setOnClickListener(this);
        mTksa11View = getTextViewAndSetTypeFace(v, R.id.tksa11_hardware_text, 2);
        getTextViewAndSetTypeFace(v, R.id.tksa11_hardware_hint, 2);

        // Unit setting
        mUnitCard = v.findViewById(R.id.unit);
        mUnitCard.setOnClickListener(this);
        getTextViewAndSetTypeFace(v, R.id.unit_title, 1);
        mUnitView = getTextViewAndSetTypeFace(v, R.id.unit_text, 2);

        //App information
        mAppInfo = v.findViewById(R.id.app_informaiton_tksa11_card);
        mAppInfo.setOnClickListener(this);
        getTextViewAndSetTypeFace(v, R.id.app_information_title, 1);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host does not implement the photo and
            // unit-select callbacks.
            mFragmentListener = (SettingsFragmentListener) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString() + " must implement SettingsFragmentListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Load current settings
        mSharedPrefsListener.onSharedPreferenceChanged(mPrefs, "company");
        mSharedPrefsListener.onSharedPreferenceChanged(mPrefs, "operator");
        // The unit label comes from ValueFormatter rather than from a preference key, so it is set
        // directly.
        setUnit(ValueFormatter.getInstance(getActivity()).getDisplayUnit());
        mSharedPrefsListener.onSharedPreferenceChanged(mPrefs, "device_stationary");
        mSharedPrefsListener.onSharedPreferenceChanged(mPrefs, "company_logo_file");
        // Changes made while paused are not seen by the listener, but the manual calls above pick
        // them up on the next resume.
        mPrefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
        ((ReportListActivity) getActivity()).setToolbarSubTitle("Settings");
        ((ReportListActivity) getActivity()).setLeftAction(null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here keeps the listener from touching views while the fragment is not in
        // front.
        mPrefs.unregisterOnSharedPreferenceChangeListener(mSharedPrefsListener);
    }

    @Override
    public void onClick(final View view) {
        Log.d(TAG, "Onclick " + view.getId());
        // Deletion is two-step: the preference is cleared now, and the file itself is deleted only
        // when the snackbar hides without an undo.
        if (mDeleteButton == view) {
            final String fileName = mPrefs.getString("company_logo_file", "");
            final String path = ImageHelper.generateFullPath(getActivity(), fileName);
            final File file;
            // An empty path gives no File, so hiding the snackbar then deletes nothing.
            if (!TextUtils.isEmpty(path)) {
                file = new File(path);
            } else {
                file = null;
            }

            // Removing the key fires the preference listener, which shows the placeholder frame
            // and hides the delete button.
            mPrefs.edit().remove("company_logo_file").apply();

            mUndoDeleteSnackbar = new SnackBar(getActivity(), getResources().getString(R.string.image_removed), getResources().getString(R.string.undo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hide listener is removed first so that hiding the snackbar after an undo
                    // does not delete the file. Writing the old name back fires the preference
                    // listener, which reloads the bitmap.
                    mUndoDeleteSnackbar.setOnhideListener(null);
                    mPrefs.edit().putString("company_logo_file", fileName).apply();
                }
            });
            mUndoDeleteSnackbar.setOnhideListener(new SnackBar.OnHideListener() {
                @Override
                public void onHide() {
                    Log.i(TAG, "onHide");
                    if (file != null) {
                        // A failed delete is only logged, and the preference already points
                        // nowhere.
                        if (!file.delete()) {
                            Log.w(TAG, "Unable to delete " + path);
                        }
                    }
                }
            });
            mUndoDeleteSnackbar.show();
        } else if (mPhotoButton == view || mCompanyLogoView == view) {
            // Without permission, a request is started and nothing else happens, so the user has
            // to tap again once it is granted.
            if (isStoragePermissionGranted()) {
                mFragmentListener.onPhotoRequest();
            }
        } else if (mTksa11Card == view) {
            mFragmentListener.onSelectUnitRequest();

        } else if (mUnitCard == view) {
            // The current unit's ordinal is the preselected index into mUnitSelection.
            int selected = ValueFormatter.getInstance(getActivity()).getDisplayUnit().ordinal();
            // Create dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.SettingsPairUnitsKey))
                    .setSingleChoiceItems(mUnitSelection, selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped index is used directly as the ordinal, so for example the first
                    // row maps to values()[0].
                    ValueFormatter.DisplayUnit choice = ValueFormatter.DisplayUnit.values()[which];

                    ValueFormatter.getInstance(null);
                    // The choice is saved through ValueFormatter first and then shown on the card,
                    // before the dialog closes.
                    ValueFormatter.setUnit(getActivity(), choice);
                    setUnit(choice);

                    dialog.dismiss();
                }
            });
            builder.show();
        } else if (mAppInfo == view) {
            Log.d(TAG, "Onclick app info card"+view.getId());
            // The app's own details page is tried first; if no activity handles that intent, the
            // generic list of applications opens instead.
            try {
                //Open the specific App Info page:
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);

            } catch ( ActivityNotFoundException e ) {
                e.printStackTrace();
                //Open the generic Apps page:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                startActivity(intent);

            }
        }

    }



    /**
     * From API 23 on, the runtime permission is checked, and if it is missing a request is started
     * and false is returned so the caller does nothing yet. Below 23 it returns true.
     */
    private boolean isStoragePermissionGranted() {
        // Marshmallow need to ask for permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTED_STORAGE_PERMISSIONS);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Set the displayed unit
     *
     * @param unit Current unit
     */
    private void setUnit(ValueFormatter.DisplayUnit unit) {
        // Metric and the two imperial variants get fixed labels, and any other constant shows the
        // automatic text, matching the first entry of mUnitSelection.
        switch (unit) {
            case METRIC:
                mUnitView.setText(R.string.SettingsMetricKey);
                break;
            case IMPERIAL_MILS:
                mUnitView.setText(getResources().getString(R.string.SettingsImperialKey) + " (" + getResources().getString(R.string.mils) + ")");
                break;
            case IMPERIAL_THOU:
                mUnitView.setText(getResources().getString(R.string.SettingsImperialKey) + " (" + getResources().getString(R.string.thou) + ")");
                break;
            default:
                mUnitView.setText(getSystemDefaultText());
                break;
        }
    }

    /**
     * Get text saying that we use automatic units which depend on the default unit.
     *
     * @return Automatic ( Metric ) if we have metric default units, Automatic ( Imperial ) otherwise.
     */
    private String getSystemDefaultText() {
        // The label appends the locale's default system in brackets, "<automatic> (<metric>)" when
        // metric is the default for this locale and "<automatic> (<imperial>)" otherwise.
        String automatic = getResources().getString(R.string.AutomaticKey);
        // Get formatted unit text
        if (ValueFormatter.isMetricDefaultForThisLocale()) {
            return automatic + " (" + getString(R.string.SettingsMetricKey) + ")";
        }
        // Else we have imperial
        return automatic + " (" + getString(R.string.SettingsImperialKey) + ")";
    }

    /**
     * Get a textview from a given view and set its typeface
     *
     * @param v     View to get text view from
     * @param id    Id of text view
     * @param style Typeface to set
     * @return TextView that was found or null if view was not found.
     */
    private TextView getTextViewAndSetTypeFace(View v, int id, int style) {
        TextView tv = v.findViewById(id);
        // Returns null when the id is missing; the callers that keep the result, mTksa11View and
        // mUnitView, then fail on later use.
        if (tv == null) {
            return null;
        }
        tv.setTypeface(FontLoader.getTypeface(getActivity(), style));
        return tv;
    }

    // Interfaces

    /**
     * Listener for requesting their parents to interact with the fragment.
     */
    public interface SettingsFragmentListener extends IPhotoRequester{

        /**
         * Send request to the activity to start TKSA11 finder dialog
         */
        void onSelectUnitRequest();
    }
}
