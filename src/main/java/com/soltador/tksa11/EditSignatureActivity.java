/*
 * Shows a SignatureView to draw a signature on and returns it to the caller as PNG bytes in the
 * result intent. The static startActivityForResult opens it with a shared-element transition named
 * "signature" from the caller's view, and the caller decodes the result with getBitmap. The done
 * button sets RESULT_OK, adding the bytes only when the user has signed. Back sets
 * RESULT_CANCELED.
 */
package com.soltador.tksa11;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.objects.Report;
import com.soltador.tksa11.view.SignatureView;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

import java.io.ByteArrayOutputStream;

public class EditSignatureActivity extends AppCompatActivity {

    private static final String TAG = EditSignatureActivity.class.getSimpleName();
    /**
     * Extra key for the PNG bytes; setResultsOk writes it and getBitmap reads it.
     */
    private static final String SIGNATURE_BITMAP_BUNDLE_KEY = "sig";

    // ui
    private Toolbar mToolbar;
    private SignatureView mSignatureView;

    private Report mReport;

    /**
     * signatureView is the view in the caller that the transition animates from, and "signature"
     * is the transition name that pairs it with a view on this screen.
     */
    public static void startActivityForResult(final AppCompatActivity activity, View signatureView, int requestCode) {
        Intent intent = new Intent(activity, EditSignatureActivity.class);
        activity.startActivityForResult(intent, requestCode, ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                signatureView,
                "signature").toBundle());
    }

    /**
     * Returns null when the result carries no signature bytes, which is what done without a
     * signature sends; otherwise decodes the PNG bytes back into a bitmap.
     */
    public static Bitmap getBitmap(Intent data) {
        Bitmap signature = null;
        byte[] bytes = data.getByteArrayExtra(SIGNATURE_BITMAP_BUNDLE_KEY);
        if (bytes == null) {
            return null;
        } else {
            signature = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return signature;
    }

    //region onCreate functions
    // =========================================================
    // ON CREATE FUNCTIONS
    // =========================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signature);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setElevation(10);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getResources().getString(R.string.AppNameShortKey));
        setToolbarSubTitle(getResources().getString(R.string.ReportSignatureKey));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Bundle extras = getIntent().getExtras();

        // Looks up the title under the content root and applies typeface index 0.
        getTextViewAndSetTypeFace(findViewById(android.R.id.content), R.id.signature_title, 0);

        mSignatureView = findViewById(R.id.signature);

        // Finish button
        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finishing, so the caller sees it in onActivityResult.
                setResultsOk();
                // finishAfterTransition exists only from API 21 and plays the reverse
                // shared-element transition back to the caller's view; older versions simply
                // finish.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    finish();
                } else {
                    finishAfterTransition();
                }
            } // onClick
        });

    } // onCreate


    //endregion

    @Override
    public void onResume() {
        super.onResume();
    } // onResume

    @Override
    public void onBackPressed() {

        // A canceled result makes the caller leave its current signature unchanged.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }// onBackPressed

    @Override
    protected void onDestroy() {
        super.onDestroy();

    } // onDestroy

    /**
     * Returns null when no view with the id exists under v; otherwise applies the FontLoader
     * typeface for the given index.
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

    //region Helper functions
    // =========================================================
    // HELPER FUNCTIONS
    // =========================================================

    private void setToolbarTitle(String title) {
        mToolbar.setTitle(title);
        TextView tv = FontLoader.getTextViewBasedOnText(mToolbar.getTitle(), mToolbar);
        if (tv != null) tv.setTypeface(FontLoader.getTypeface(this, 0));
    } // setToolbarTitle

    private void setToolbarSubTitle(String title) {
        mToolbar.setSubtitle(title);
        TextView tv = FontLoader.getTextViewBasedOnText(mToolbar.getSubtitle(), mToolbar);
        if (tv != null) tv.setTypeface(FontLoader.getTypeface(this, 1));
    } // setToolbarSubTitle

    private void setResultsOk() {
        // RESULT_OK is set either way, and the caller reads a missing bytes extra as a request to
        // clear the signature.
        Bitmap bitmap;
        Intent data = new Intent();
        if (mSignatureView.hasUserSigned()) {
            Log.d(TAG, "User has signed, send bitmap with result");
            bitmap = mSignatureView.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            data.putExtra(SIGNATURE_BITMAP_BUNDLE_KEY, stream.toByteArray());
        } else {
            Log.d(TAG, "User has not signed");
        }
        setResult(Activity.RESULT_OK, data);
    }

    //endregion

}
