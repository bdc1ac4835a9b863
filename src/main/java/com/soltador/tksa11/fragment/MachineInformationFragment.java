/*
 * Shows and edits one machine's setup: the three distances, the tolerances, an ID, a photo, and a
 * link that opens a soft-foot PDF. The machine comes in as a parcelable argument, or is created
 * empty, and is changed in place as the user edits. Done hands it to the host activity, which must
 * implement IMachineInformationFragmentListener. Distance and tolerance edits run in separate
 * activities and come back through onActivityResult, which also writes them to default shared
 * preferences; the tolerances shown are reread from those preferences. Photos are requested from
 * the host, which later calls setPhoto, and a deleted photo's file is removed only once the undo
 * snackbar hides.
 */
package com.soltador.tksa11.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.widgets.SnackBar;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.tksa11.EditDistancesActivity;
import com.soltador.tksa11.EditTolerancesActivity;
import com.soltador.tksa11.R;
import com.soltador.tksa11.objects.Tksa11Machine;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.io.File;

public class MachineInformationFragment extends FontHandlingFragment implements View.OnClickListener, IKeyboardListener {

    public static final String TAG = MachineInformationFragment.class.getSimpleName();

    /**
     * Key for the machine parcelable, used both in the arguments bundle and in the saved instance
     * state.
     */
    private static final String MACHINE_BUNDLE_KEY = "machine";
    private TextView mAngularError;
    private TextView mOffset;

    /**
     * Request codes that onActivityResult uses to tell the two edit screens' results apart.
     */
    public static final int EDIT_DISTANCE_REQUEST = 11;
    public static final int EDIT_TOLERANCE_REQUEST = 12;

    /**
     * Contract the host activity must fulfil. It joins photo requests and lifecycle callbacks, and
     * it receives the edited machine when Done is tapped.
     */
    public interface IMachineInformationFragmentListener extends IPhotoRequester, IFragmentLifecycleListener {
        void onMachineInformation(Tksa11Machine machine);
    }

    private IMachineInformationFragmentListener mFragmentListener;
    private Tksa11Machine mMachine;
    private RelativeLayout mFooterView;
    private EditText mMachineId;
    private ImageView mPhoto;
    private ButtonFlat mDoneButton;
    private ButtonFlat mPhotoButton;
    private ButtonFlat mDeleteButton;
    private SnackBar mUndoDeleteSnackbar;
    private CardView mDistancesCard;
    private CardView mTolerancesCard;
    private CardView mPhotoCard;
    private TextView mLengthCtoM;
    private TextView mLengthMtoF1;
    private TextView mLengthF1toF2;
    private TextView mToleranceRpm;
    private ValueFormatter mValueFormatter;
    /**
     * Last state reported through onKeyboardChange; it is only stored and logged here.
     */
    private int mKeyboardState = KEYB_STATE_HIDDEN;
    private CardView mSoftFootCard;

    /**
     * Passes the machine through the arguments so it survives fragment recreation; a null machine
     * leads onCreate to build an empty one.
     */
    public static MachineInformationFragment newInstance(Tksa11Machine machine) {
        Log.v(TAG, "newInstance()");
        MachineInformationFragment fragment = new MachineInformationFragment();
        Bundle args = new Bundle();
        args.putParcelable(MACHINE_BUNDLE_KEY, machine);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so all data must
     * go through newInstance's arguments.
     */
    public MachineInformationFragment() {
        // Empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        Bundle args = getArguments();
        if (args != null) {
            mMachine = args.getParcelable(MACHINE_BUNDLE_KEY);
        }

        // Covers both missing arguments and a null parcelable, so the rest of the fragment can
        // assume mMachine is set.
        if (mMachine == null) {
            mMachine = new Tksa11Machine();
        }
        mValueFormatter = ValueFormatter.getInstance(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState()");
        outState.putParcelable(MACHINE_BUNDLE_KEY, mMachine);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_machine_information, container, false);

        mFooterView = view.findViewById(R.id.footer);

        mDoneButton = view.findViewById(R.id.done_button);
        mDoneButton.setRippleSpeed(30f);
        mDoneButton.getTextView().setTextSize(16);
        mDoneButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 0));
        mDoneButton.setOnClickListener(this);

        mDistancesCard = view.findViewById(R.id.distances);
        mDistancesCard.setOnClickListener(this);

        setFont(view.findViewById(R.id.distances_title), FontHelper.FontStyle.MEDIUM);
        mLengthCtoM = (TextView) setFont(view.findViewById(R.id.length_one), FontHelper.FontStyle.LIGHT);
        mLengthMtoF1 = (TextView) setFont(view.findViewById(R.id.length_two), FontHelper.FontStyle.LIGHT);
        mLengthF1toF2 = (TextView) setFont(view.findViewById(R.id.length_three), FontHelper.FontStyle.LIGHT);
        // Must run after the three length views are found, since it writes straight into them.
        updateLengths();

        mTolerancesCard = view.findViewById(R.id.tolerances);
        mTolerancesCard.setOnClickListener(this);

        setFont(view.findViewById(R.id.tolerances_title), FontHelper.FontStyle.MEDIUM);
        setFont(view.findViewById(R.id.speed_title), FontHelper.FontStyle.LIGHT);

        TextView angularErrorTitle = (TextView) setFont(view.findViewById(R.id.angular_error_title), FontHelper.FontStyle.LIGHT);
        // The title shows the unit in parentheses on a second line, taken from the current
        // ValueFormatter units.
        angularErrorTitle.setText(getString(R.string.ToleranceAngularErrorKey) + "\n" + "(" + mValueFormatter.getAngleUnit() + ")");
        TextView offsetTitle = (TextView) setFont(view.findViewById(R.id.offset_title), FontHelper.FontStyle.LIGHT);
        offsetTitle.setText(getString(R.string.ToleranceOffsetKey) + "\n" + "(" + mValueFormatter.getOffsetUnit() + ")");
        mToleranceRpm = (TextView) setFont(view.findViewById(R.id.speed), FontHelper.FontStyle.LIGHT);
        mAngularError = (TextView) setFont(view.findViewById(R.id.angular_error), FontHelper.FontStyle.LIGHT);
        mOffset = (TextView) setFont(view.findViewById(R.id.offset), FontHelper.FontStyle.LIGHT);
        // This fills the views and also overwrites the machine's tolerances with the stored
        // preference values.
        updateTolerances();

        setFont(view.findViewById(R.id.machine_id_title), FontHelper.FontStyle.MEDIUM);
        mMachineId = (EditText) setFont(view.findViewById(R.id.machine_id_text), FontHelper.FontStyle.MEDIUM);
        // Keeps the machine ID in step with every edit, so mMachine holds the typed text even
        // before Done is tapped.
        mMachineId.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                mMachine.setMachineId(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        setFont(view.findViewById(R.id.machine_id_text), FontHelper.FontStyle.LIGHT);
        setFont(view.findViewById(R.id.machine_id_body), FontHelper.FontStyle.LIGHT);

        // Setting the text here fires the watcher above, which writes the same ID back into the
        // machine.
        updateMachineId();

        mPhotoCard = view.findViewById(R.id.photo);
        mPhotoCard.setOnClickListener(this);
        mPhoto = view.findViewById(R.id.machine_photo);

        setFont(view.findViewById(R.id.photo_title), FontHelper.FontStyle.MEDIUM);
        mPhoto.setOnClickListener(this);

        mDeleteButton = view.findViewById(R.id.delete_button);
        mDeleteButton.setRippleSpeed(30f);
        mDeleteButton.setOnClickListener(this);
        mDeleteButton.getTextView().setTextSize(16);
        mDeleteButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));
        mPhotoButton = view.findViewById(R.id.company_logo_text);
        mPhotoButton.setRippleSpeed(30f);
        mPhotoButton.setOnClickListener(this);
        mPhotoButton.getTextView().setTextSize(16);
        mPhotoButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));

        updatePhoto();

        mSoftFootCard  = view.findViewById(R.id.soft_foot);
        mSoftFootCard.setOnClickListener(this);
        setFont(view.findViewById(R.id.soft_foot_title), FontHelper.FontStyle.MEDIUM);
        setFont(view.findViewById(R.id.soft_foot_text), FontHelper.FontStyle.LIGHT);
        setFont(view.findViewById(R.id.soft_foot_subtext), FontHelper.FontStyle.LIGHT);

        // Needed so the framework calls onCreateOptionsMenu, which forwards the event to the host.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(TAG, "onAttach()");
        try {
            // The host must implement the listener interface; otherwise the cast fails and is
            // rethrown with a message naming the context.
            mFragmentListener = (IMachineInformationFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IMachineInformationFragmentListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Lets the host adjust the menu for this fragment each time the options menu is built.
        mFragmentListener.onFragmentOnCreateOptionsMenu(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks are routed by comparing the clicked view's identity with each stored view.
        if (mDoneButton == view) {
            // Reads the field again before handing over, so the machine carries exactly what is on
            // screen.
            mMachine.setMachineId(mMachineId.getText().toString());
            mFragmentListener.onMachineInformation(mMachine);

        } else if (mDistancesCard == view) {
            // Current lengths are passed so the edit screen opens with them; the result returns
            // under EDIT_DISTANCE_REQUEST.
            EditDistancesActivity.startActivityForResult(this, mDistancesCard, mMachine.getLengthCToM(), mMachine.getLengthMToF1(), mMachine.getLengthF1ToF2(), EDIT_DISTANCE_REQUEST);
        } else if (mTolerancesCard == view) {
            EditTolerancesActivity.startActivityForResult(this, mTolerancesCard, mMachine.getToleranceRpm(), EDIT_TOLERANCE_REQUEST);

        } else if (mPhotoButton == view || mPhoto == view) {
            mFragmentListener.onPhotoRequest();

        } else if (mDeleteButton == view) {
            // Remove photo
            File file = null;
            // A file is located only when photo data is present; otherwise finalFile stays null
            // and hiding the snackbar deletes nothing.
            if (!TextUtils.isEmpty(mMachine.getPhotoData())) {
                String pictureFullPath = ImageHelper.generateFullPath(getActivity(), mMachine.getPhotoData());
                file = new File(pictureFullPath);
            }
            // The old values are kept so the undo action can put them back exactly.
            final String photoData = mMachine.getPhotoData();
            final Bitmap thumbnail = mMachine.getThumbnail();

            mMachine.setPhotoData(null);
            mMachine.setThumbnail(null);
            updatePhoto();
            final File finalFile = file;
            mUndoDeleteSnackbar = new SnackBar(getActivity(),
                    getResources().getString(R.string.image_removed),
                    getResources().getString(R.string.undo),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the hide listener first, so the snackbar hiding after an undo
                            // does not delete the restored photo's file.
                            mUndoDeleteSnackbar.setOnhideListener(null);
                            mMachine.setPhotoData(photoData);
                            mMachine.setThumbnail(thumbnail);
                            updatePhoto();
                        }
                    });
            // The file is deleted only when the snackbar hides without undo, so the deletion stays
            // reversible until then.
            mUndoDeleteSnackbar.setOnhideListener(new SnackBar.OnHideListener() {
                @Override
                public void onHide() {
                    Log.i(TAG, "onHide");
                    if (finalFile != null) {
                        if (!finalFile.delete()) {
                            Log.w(TAG, "Unable to delete " + finalFile);
                        }
                    }
                }
            });

            mUndoDeleteSnackbar.show();
        } else if (mSoftFootCard == view) {
            Log.d(TAG, "User clicked soft foot card");
            // The PDF is expected in the app's internal files directory under a name from
            // resources and is shared through FileProvider. The authority is the package name plus
            // ".provider", which has to match the provider declared for the app.
            File file = new File(getActivity().getApplicationContext().getFilesDir(), getString(R.string.softfoot_pdf));
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the external viewer open the content URI. NO_HISTORY keeps the
            // viewer out of the back stack.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Covers devices with no app that can view PDFs.
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_pfd_viewer), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called by the host with the chosen photo; the bitmap is scaled to thumbnail size first. If
     * onCreate has not run yet, the machine in the arguments is updated instead and no views are
     * touched. Otherwise the machine and the views are updated directly.
     */
    public void setPhoto(String photoData, Bitmap bitmap) {
        Log.d(TAG, "setPhoto()");
        final Bitmap thumbnail = ImageHelper.scaleBitmap(bitmap, ImageHelper.getThumbnailSize());
        if (mMachine == null) {
            Bundle bundle = getArguments();
            mMachine = bundle.getParcelable(MACHINE_BUNDLE_KEY);
            mMachine.setPhotoData(photoData);
            mMachine.setThumbnail(thumbnail);
            setArguments(bundle);
        } else {
            mMachine.setPhotoData(photoData);
            mMachine.setThumbnail(thumbnail);
            mPhoto.setImageBitmap(thumbnail);
            mDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats each stored distance with the shared ValueFormatter and shows it in its view.
     */
    private void updateLengths() {
        ValueFormatter vf = ValueFormatter.getInstance(getActivity());
        mLengthCtoM.setText(vf.fromDistanceValue(mMachine.getLengthCToM(),
                false));
        mLengthMtoF1.setText(vf.fromDistanceValue(mMachine.getLengthMToF1(),
                false));
        mLengthF1toF2.setText(vf.fromDistanceValue(mMachine.getLengthF1ToF2(),
                false));
    }

    /**
     * Preferences take priority over the machine's own values: each tolerance is read from
     * preferences, shown, and then written into mMachine. Angle and offset are stored as strings
     * and parsed; with nothing stored, the defaults are "1000-2000", 0.008 and 0.0001. A stored
     * string that is not a number makes parseDouble throw NumberFormatException.
     */
    private void updateTolerances() {
        ValueFormatter vf = ValueFormatter.getInstance(getActivity());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Log.d(TAG,"mMachine.getToleranceRpm() before " + mMachine.getToleranceRpm());
        Log.d(TAG,"mMachine.getAcceptableAngleTolerance() " + mMachine.getAcceptableAngleTolerance());
        Log.d(TAG,"mMachine not null ");
        String toleranceRpm = sharedPreferences.getString("shaft_rpm", "1000-2000");
        mToleranceRpm.setText(toleranceRpm);
        double angularError = Double.parseDouble(sharedPreferences.getString("angle_tolerance_error", String.valueOf(0.008)));
        mAngularError.setText(vf.fromAngleValue(angularError, false));
        double offset = Double.parseDouble(sharedPreferences.getString("offset_tolerance_error", String.valueOf(0.0001)));
        mOffset.setText(vf.fromOffsetValue(offset));
        mMachine.setToleranceRpm(toleranceRpm);
        Log.d(TAG,"mMachine.getToleranceRpm() after " + mMachine.getToleranceRpm());
        mMachine.setAcceptableAngleTolerance(angularError);
        mMachine.setAcceptableOffsetTolerance(offset);
    }

    private void updateMachineId() {
        mMachineId.setText(mMachine.getMachineId());
    }

    /**
     * The thumbnail alone decides the state: with one it is shown and Delete appears, and without
     * one the frame drawable is shown and Delete is hidden.
     */
    private void updatePhoto() {
        if (mMachine.getThumbnail() != null) {
            mPhoto.setImageBitmap(mMachine.getThumbnail());
            mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            mPhoto.setImageBitmap(null);
            mPhoto.setImageResource(R.drawable.photo_frame);
            mDeleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case EDIT_DISTANCE_REQUEST:

                if (resultCode == Activity.RESULT_OK) {
                    Bundle b = data.getExtras();
                    double lengthCToM = EditDistancesActivity.getCtoM((b));
                    double lengthMToF1 = EditDistancesActivity.getMtoF1((b));
                    double lengthF1ToF2 = EditDistancesActivity.getF1toF2((b));

                    // Distances are stored as floats while the machine keeps doubles, so the
                    // stored copy can lose precision, for example 0.1 becomes the float nearest to
                    // 0.1.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putFloat("c_to_m", (float) lengthCToM);
                    editor.putFloat("m_to_f1", (float) lengthMToF1);
                    editor.putFloat("f1_to_f2", (float) lengthF1ToF2);
                    editor.apply();

                    mMachine.setLengthCToM(lengthCToM);
                    mMachine.setLengthMToF1(lengthMToF1);
                    mMachine.setLengthF1ToF2(lengthF1ToF2);
                    updateLengths();
                }
                break;
            case EDIT_TOLERANCE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle b = data.getExtras();
                    String speed = EditTolerancesActivity.getSpeed(b);
                    double angularError = EditTolerancesActivity.getAngularError(b);
                    double offsetError = EditTolerancesActivity.getOffsetError(b);
                    mMachine.setToleranceRpm(speed);
                    mMachine.setAcceptableAngleTolerance(angularError);
                    mMachine.setAcceptableOffsetTolerance(offsetError);
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Tolerances are stored as strings because updateTolerances parses them back.
                    // For example, 0.005 is saved as "0.005" and read again as 0.005, which also
                    // sets the machine fields a second time. Each commit writes synchronously
                    // before the read below.
                    sharedPreferences.edit().putString("shaft_rpm", String.valueOf(speed)).commit();
                    sharedPreferences.edit().putString("angle_tolerance_error", String.valueOf(angularError)).commit();
                    sharedPreferences.edit().putString("offset_tolerance_error", String.valueOf(offsetError)).commit();
                    updateTolerances();
                }
                break;
        }

    }

    @Override
    public void onKeyboardChange(int keyboardState) {
        Log.d(TAG, "Keyboard state " + mKeyboardState + " -> " + keyboardState);
        // The new state is recorded before the footer is toggled.
        mKeyboardState = keyboardState;
        // While the keyboard shows, the footer is hidden so it doesn't sit over the input. Any
        // other value shows it.
        if (KEYB_STATE_SHOWING == keyboardState) {
            mFooterView.setVisibility(View.GONE);
        } else {
            mFooterView.setVisibility(View.VISIBLE);
        }
    }
}
