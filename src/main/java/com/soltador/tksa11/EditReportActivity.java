/*
 * Edits one report's machine id, company, operator, notes, machine photo and signature, and hands
 * the edited report back to the caller as a parcelable result. onCreate reads the report from the
 * launch intent, wires views and listeners in the setup methods, then fills the views in the
 * update methods while mInitializing is still true. A new photo comes back from a picker chooser
 * and a new signature from EditSignatureActivity, both through onActivityResult. Changing text or
 * the photo clears a signature that came with the report, unless a new one was captured in this
 * screen. Leaving through back or the toolbar arrow copies the text fields into the report and
 * sets RESULT_OK.
 */
package com.soltador.tksa11;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.widgets.SnackBar;
import com.soltador.GlobalValues;
import com.soltador.tksa11.objects.Tksa11Report;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ImageHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EditReportActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    /**
     * Request codes that onActivityResult uses to tell the signature result from the picture
     * result.
     */
    private static final int ACTION_GET_SIGNATURE = 1;
    private static final int ACTION_SELECT_PICTURE = 2;

    private static final String REPORT_BUNDLE_KEY = "report";
    /**
     * Request code that onRequestPermissionsResult matches before launching the picker.
     */
    private static final int REQUESTED_STORAGE_PERMISSIONS = 202;
    private static final String TAG = EditReportActivity.class.getSimpleName();
    /**
     * Set by startActivityForResult and read only for log output in onActivityResult; being
     * static, it is shared by every instance and outlives this one.
     */
    private static Long sReportId = null;

    /**
     * Stays true while onCreate fills the fields, so afterTextChanged ignores those setText calls;
     * without it, opening a signed report would wipe its signature at once.
     */
    private boolean mInitializing = true;

    // ui
    private Toolbar mToolbar;
    private EditText mMachineId;
    private EditText mCompany;
    private EditText mOperator;
    private EditText mNotes;
    private CardView mPhotoCard;
    private CardView mSignatureCard;
    private ImageView mPhoto;
    private ImageView mSignatureView;
    private TextView mSignatureDateView;
    private ButtonFlat mDeleteButton;
    private ButtonFlat mPhotoButton;
    /**
     * Becomes true once a signature is captured in this screen; after that, photo and text changes
     * keep the signature instead of clearing it.
     */
    private boolean mNewSignature;
    /**
     * Kept in a field so the undo handler can remove the hide listener of the same snackbar.
     */
    private SnackBar mUndoDeleteSnackbar;
    /**
     * Report being edited; it is changed in place and sent back whole by setResultsOk.
     */
    private Tksa11Report mReport;
    private Tksa11Application mApplication;
    private SimpleDateFormat mDateFormat;

    /**
     * Passes the report as a parcelable extra and stores reportId in the static sReportId before
     * launching; the caller receives the edited report in its own onActivityResult under the same
     * requestCode and reads it with getReport.
     */
    public static void startActivityForResult(AppCompatActivity activity, Tksa11Report report, int requestCode, long reportId) {
        sReportId = reportId;
        Intent intent = new Intent(activity, EditReportActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable(REPORT_BUNDLE_KEY, report);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads back the report that setResultsOk put into the result, using the same key as the
     * launch extras.
     */
    public static Tksa11Report getReport(Bundle extras) {
        return extras.getParcelable(REPORT_BUNDLE_KEY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_report);
        // Keeps the soft keyboard hidden when the screen opens, even though it starts with
        // editable text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Bundle extras = getIntent().getExtras();
        // The launch has to carry a report, since the update calls below read mReport directly.
        if (extras != null) {
            mReport = extras.getParcelable(REPORT_BUNDLE_KEY);
        }

        mApplication = (Tksa11Application) getApplication();
        // Default-style date format for the default locale, used to show the signature date.
        mDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        mDateFormat.setCalendar(Calendar.getInstance());

        // The setup calls must come first: they find the views the update calls write into, and
        // they attach the text watchers whose callbacks mInitializing suppresses during the
        // updates.
        setupToolbar();
        setupDetailsCard();
        setupNotesCard();
        setupPhotoCard();
        setupSignatureCard();

        updateDetailsCard();
        updateNotesCard();
        updatePhotoCard();
        updateSignatureCard();

        // From here on, text edits go through afterTextChanged and can clear the signature.
        mInitializing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
        // The result is set before super finishes the activity, so every back exit, including the
        // toolbar arrow, returns RESULT_OK with the edited report.
        setResultsOk();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns null when no view with the id exists under v; otherwise applies the FontLoader
     * typeface for the given index and returns the view.
     */
    private TextView getTextViewAndSetTypeFace(View v, int id, int typeface) {
        TextView tv = v.findViewById(id);
        if (tv == null) {
            return null;
        } else {
            tv.setTypeface(FontLoader.getTypeface(this, typeface));
            return tv;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both a gallery pick and a camera capture from the chooser arrive here; results without
        // data are ignored.
        if (requestCode == ACTION_SELECT_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            Bitmap original = null;

            // Without a URI the bitmap is delivered in the "data" extra
            if (selectedImageUri == null) {
                original = (Bitmap) data.getExtras().get("data");

                // If data is coming from drive...
            } else if (data.getDataString() != null && data.getDataString().contains("docs.storage")) {
                // URIs whose string contains "docs.storage" are decoded straight from a content
                // resolver stream instead of being resolved to a file path.
                try (InputStream in = getContentResolver().openInputStream(selectedImageUri)) {
                    original = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Image is loaded from gallery
            } else {
                // Other URIs are turned into a file path by ImageHelper.getPath and decoded from
                // that file.
                String picturePath = ImageHelper.getPath(EditReportActivity.this, selectedImageUri);
                original = BitmapFactory.decodeFile(picturePath);
            }

            // Nothing changes when no image could be read.
            if (original == null) {
                return;
            }

            // A copy scaled to report size is stored on disk
            String imageFilename = ImageHelper.generateFilename();
            // Only the generated filename is kept on the machine, and the full path is rebuilt
            // with generateFullPath whenever the photo is shown or deleted; the signature below
            // stores its full path instead.
            String imageFileFullPath = ImageHelper.generateFullPath(this, imageFilename);
            ImageHelper.storeImage(ImageHelper.scaleBitmap(original, ImageHelper.getReportSize()), imageFileFullPath);

            // A thumbnail of the bitmap is kept on the machine.
            Bitmap thumbnail = ImageHelper.scaleBitmap(original, ImageHelper.getThumbnailSize());
            // The thumbnail is held in memory on the machine, next to the filename of the
            // report-size copy on disk.
            mReport.getMachine().setPhotoData(imageFilename);
            mReport.getMachine().setThumbnail(thumbnail);
            // A new photo clears a signature that came with the report, while a signature captured
            // in this screen is kept.
            if (!mNewSignature) {
                mReport.setSignatureDate(null);
                mReport.setSignatureFile(null);
                updateSignatureCard();
            }
            updatePhotoCard();
        } else if (ACTION_GET_SIGNATURE == requestCode && resultCode == Activity.RESULT_OK) {
            Bitmap signatureBitmap = EditSignatureActivity.getBitmap(data);
            // The bitmap is null when the user pressed done without drawing, and then the
            // signature is cleared.
            if (signatureBitmap != null) {
                String filename = ImageHelper.generateFilename();
                String filepath = ImageHelper.generateFullPath(this, filename);
                ImageHelper.storeImage(signatureBitmap, filepath);
                // The signature gets the current time and the full file path, which
                // updateSignatureCard reads directly.
                mReport.setSignatureDate(new Date());
                mReport.setSignatureFile(filepath);
                mNewSignature = true;
                com.soltador.utilities.Log.d(TAG, "onActivityResult: sReportId "+sReportId);
                // This check and the one below only write log output and change nothing.
                if(((Tksa11Application)getApplication()).getOngoingMeasurement() != null) {
                    com.soltador.utilities.Log.d(TAG, "onActivityResult: mReport.getId() " + mApplication.getOngoingMeasurement().getId());
                }

                if (sReportId != null && sReportId == mReport.getId()){
                    com.soltador.utilities.Log.d(TAG, "onActivityResult: both iD are same");
                }
            } else {
                mReport.setSignatureDate(null);
                mReport.setSignatureFile(null);
            }
            updateSignatureCard();
        } else {
            // Request codes other than the two above are passed to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSignatureCard) {
            // The signature card is handed over as the shared element for the transition into the
            // signature screen.
            EditSignatureActivity.startActivityForResult(this, mSignatureCard, ACTION_GET_SIGNATURE);
        } else if (v == mPhotoButton || v == mPhoto) {
            // When permission is missing, isStoragePermissionGranted asks for it and returns
            // false; the picker then starts from onRequestPermissionsResult if the user grants it.
            if (isStoragePermissionGranted()) {
                launchPhotoIntent();
            }
        } else if (v == mDeleteButton) {

            // Backup of current report image to be able to undo delete
            File imageToDelete = null;
            if (!TextUtils.isEmpty(mReport.getMachine().getPhotoData())) {
                String imageFile = ImageHelper.generateFullPath(this, mReport.getMachine().getPhotoData());
                imageToDelete = new File(imageFile);
            }
            // The filename and thumbnail are captured as finals so the undo listener can put them
            // back.
            final String storedImageFilename = mReport.getMachine().getPhotoData();
            final Bitmap thumb = mReport.getMachine().getThumbnail();

            // Delete current report image and update view
            mReport.getMachine().setPhotoData(null);
            mReport.getMachine().setThumbnail(null);
            if (!mNewSignature) {
                mReport.setSignatureDate(null);
                mReport.setSignatureFile(null);
                updateSignatureCard();
            }
            updatePhotoCard();

            mUndoDeleteSnackbar = new SnackBar(this,
                    getResources().getString(R.string.image_removed),
                    getResources().getString(R.string.undo),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removing the hide listener first keeps the file on disk when the
                            // snackbar hides later; otherwise undo would restore a filename whose
                            // file is already gone.
                            mUndoDeleteSnackbar.setOnhideListener(null);
                            // Undo restores only the photo; a signature cleared by the delete
                            // stays cleared.
                            mReport.getMachine().setPhotoData(storedImageFilename);
                            mReport.getMachine().setThumbnail(thumb);
                            updatePhotoCard();
                        }
                    });

            final File fileToDelete = imageToDelete;
            // The image file is deleted only when the snackbar hides without an undo, which is
            // what makes the undo possible.
            mUndoDeleteSnackbar.setOnhideListener(new SnackBar.OnHideListener() {
                @Override
                public void onHide() {
                    com.soltador.utilities.Log.i(TAG, "onHide");
                    if (fileToDelete != null && !fileToDelete.delete()) {
                        com.soltador.utilities.Log.w(TAG, "Unable to delete " + mReport.getMachine().getPhotoData());
                    }
                }
            });
            mUndoDeleteSnackbar.show();
        }
    }

    //region Helper functions
    // =========================================================
    // HELPER FUNCTIONS
    // =========================================================

    private void setToolbarTitle(String title) {
        mToolbar.setTitle(title);
        // FontLoader looks up the TextView that shows the title text inside the toolbar; if none
        // is found, the typeface is skipped.
        TextView tv = FontLoader.getTextViewBasedOnText(mToolbar.getTitle(), mToolbar);
        if (tv != null) tv.setTypeface(FontLoader.getTypeface(this, 0));
    }

    private void setToolbarSubTitle(String title) {
        mToolbar.setSubtitle(title);
        TextView tv = FontLoader.getTextViewBasedOnText(mToolbar.getSubtitle(), mToolbar);
        if (tv != null) tv.setTypeface(FontLoader.getTypeface(this, 1));
    }

    /**
     * Writes the four text fields into the report, copies them into the static GlobalValues
     * fields, and sets RESULT_OK with the report under the launch key; it does not finish, so
     * onBackPressed calls it before finishing.
     */
    private void setResultsOk() {
        Log.d(TAG, "setResultsOk: ");
        mReport.getCompany().setCompany(mCompany.getText().toString());
        mReport.getCompany().setOperator(mOperator.getText().toString());
        mReport.getMachine().setMachineId(mMachineId.getText().toString());
        mReport.setNotes(mNotes.getText().toString());
        GlobalValues.companyName = mReport.getCompany().getCompany();
        GlobalValues.operatorName = mReport.getCompany().getOperator();
        GlobalValues.tksa11_machine_id = mReport.getMachine().getMachineId();
        GlobalValues.report_notes = mReport.getNotes();
        if (mReport.getSignatureFile() == null && mReport.getSignatureDate() == null) {
            Log.d(TAG, "setResultsOk: inside if");
            mReport.setSignatureDate(null);
            mReport.setSignatureFile(null);
        }
        Intent resultData = new Intent();
        Bundle extras = new Bundle();
        extras.putParcelable(REPORT_BUNDLE_KEY, mReport);
        resultData.putExtras(extras);

        setResult(Activity.RESULT_OK, resultData);
    }

    private void setupToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setElevation(10);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getResources().getString(R.string.AppNameShortKey));
        setToolbarSubTitle(getResources().getString(R.string.ReportEditReportKey));
        // The arrow goes through onBackPressed, so it returns the same result as the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void setupDetailsCard() {
        mMachineId = findViewById(R.id.machine_id);
        mCompany = findViewById(R.id.company);
        mOperator = findViewById(R.id.operator);

        // Set typefaces
        mMachineId.setTypeface(FontLoader.getTypeface(this, 1));
        mCompany.setTypeface(FontLoader.getTypeface(this, 1));
        mOperator.setTypeface(FontLoader.getTypeface(this, 1));

        ((TextView) findViewById(R.id.details_title)).setTypeface(FontLoader.getTypeface(this, 0));
        ((TextView) findViewById(R.id.machine_id_title)).setTypeface(FontLoader.getTypeface(this, 1));
        ((TextView) findViewById(R.id.company_title)).setTypeface(FontLoader.getTypeface(this, 1));
        ((TextView) findViewById(R.id.operator_title)).setTypeface(FontLoader.getTypeface(this, 1));

        // This activity is its own text watcher, and afterTextChanged decides whether an edit
        // clears the signature.
        mMachineId.addTextChangedListener(this);
        mCompany.addTextChangedListener(this);
        mOperator.addTextChangedListener(this);
    }

    private void setupNotesCard() {
        mNotes = findViewById(R.id.notes);
        mNotes.setTypeface(FontLoader.getTypeface(this, 1));
        ((TextView) findViewById(R.id.notes_title)).setTypeface(FontLoader.getTypeface(this, 0));
        mNotes.addTextChangedListener(this);
    }

    private void setupPhotoCard() {
        mPhotoCard = findViewById(R.id.photo);
        mPhoto = findViewById(R.id.machine_photo);
        ((TextView) findViewById(R.id.photo_title)).setTypeface(FontLoader.getTypeface(this, 0));
        mPhotoCard.setOnClickListener(this);
        // Taps on the photo image and on the photo button start the picker through onClick.
        mPhoto.setOnClickListener(this);

        // Delete button
        mDeleteButton = findViewById(R.id.delete_button);
        // Both buttons get the same ripple speed, text size and typeface index.
        mDeleteButton.setRippleSpeed(30);
        mDeleteButton.setOnClickListener(this);
        mDeleteButton.getTextView().setTextSize(16);
        mDeleteButton.getTextView().setTypeface(FontLoader.getTypeface(this, 2));

        // Photo button
        mPhotoButton = findViewById(R.id.company_logo_text);
        mPhotoButton.setRippleSpeed(30);
        mPhotoButton.setOnClickListener(this);
        mPhotoButton.getTextView().setTextSize(16);
        mPhotoButton.getTextView().setTypeface(FontLoader.getTypeface(this, 2));
    }

    private void setupSignatureCard() {
        mSignatureCard = findViewById(R.id.signature);
        mSignatureView = findViewById(R.id.signature_image);
        mSignatureDateView = findViewById(R.id.signature_date);

        // Tapping the signature card opens EditSignatureActivity through onClick.
        mSignatureCard.setOnClickListener(this);

        ((TextView) findViewById(R.id.signature_title)).setTypeface(FontLoader.getTypeface(this, 0));
        mSignatureDateView.setTypeface(FontLoader.getTypeface(this, 2));
    }

    private void updatePhotoCard() {
        // The stored report-size copy is read from disk through its rebuilt full path and scaled
        // down to thumbnail size for display; an empty or null filename shows the photo_frame
        // placeholder and hides the delete button, so delete is offered only while a photo exists.
        String imageFile = mReport.getMachine().getPhotoData();
        if (!TextUtils.isEmpty(imageFile)) {
            Bitmap bitmap = ImageHelper.readBitmap(ImageHelper.generateFullPath(this, imageFile));
            bitmap = ImageHelper.scaleBitmap(bitmap, ImageHelper.getThumbnailSize());
            mPhoto.setImageBitmap(bitmap);
            mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            mPhoto.setImageBitmap(null);
            mPhoto.setImageResource(R.drawable.photo_frame);
            mDeleteButton.setVisibility(View.GONE);
        }
    }

    private void updateDetailsCard() {
        mMachineId.setText(mReport.getMachine().getMachineId());
        mCompany.setText(mReport.getCompany().getCompany());
        mOperator.setText(mReport.getCompany().getOperator());
    }

    private void updateNotesCard() {
        mNotes.setText(mReport.getNotes());
    }

    private void updateSignatureCard() {
        Log.d(TAG, "updateSignatureCard: mReport.getSignatureFile() "+mReport.getSignatureFile());
        // The empty state is shown only when both the file and the date are null; otherwise the
        // bitmap is read from the stored full path and the date is formatted with mDateFormat.
        if (mReport.getSignatureFile() == null && mReport.getSignatureDate() == null) {
            Log.d(TAG, "updateSignatureCard: insode if");
            mSignatureView.setImageBitmap(null);
            // Resource id 0 removes any drawable that is still set.
            mSignatureView.setImageResource(0);
            mSignatureDateView.setText(null);
            mReport.setSignatureFile(null);
            mReport.setSignatureDate(null);
        } else {
            Log.d(TAG, "updateSignatureCard: inside else");
            Bitmap bitmap = ImageHelper.readBitmap(mReport.getSignatureFile());
            mSignatureView.setImageBitmap(bitmap);
            mSignatureDateView.setText(mDateFormat.format(mReport.getSignatureDate()));
        }
    }

    /**
     * Builds a chooser over ACTION_GET_CONTENT for any image type and adds camera capture as an
     * extra first option, so either result arrives under ACTION_SELECT_PICTURE.
     */
    private void launchPhotoIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Intent chooserIntent = Intent.createChooser(
                intent,
                getResources().getString(R.string.MachineInfoSelectPhotoKey)
        );

        chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                new Intent[]{photoIntent}
        );

        startActivityForResult(chooserIntent, ACTION_SELECT_PICTURE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clears a signature that came with the report on the first edit after loading; the check
        // is skipped during onCreate's fill, after a new signature, or once the date is already
        // null, so later edits do nothing.
        if (!mNewSignature && mReport.getSignatureDate() != null && !mInitializing) {
            mReport.setSignatureDate(null);
            mReport.setSignatureFile(null);
            updateSignatureCard();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker starts only if the storage request was granted; after a denial, the next tap
        // runs the check and the request again.
        if (REQUESTED_STORAGE_PERMISSIONS == requestCode && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchPhotoIntent();
        }
    }

    public boolean isStoragePermissionGranted() {
        // Runtime permission checks exist only from API 23; older versions grant permissions at
        // install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTED_STORAGE_PERMISSIONS);
                return false;
            }
        } else {
            return true;
        }
    }
//endregion

}
