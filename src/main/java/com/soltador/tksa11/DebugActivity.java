/*
 * Shows a debug screen with the app's build number, its version name and a checkbox that turns
 * logging on or off. Ticking the checkbox saves its state to the default shared preferences under
 * "logging". A delayed task posted in onCreate then sets the checkbox to match Log.isEnabled().
 * The listener is attached before that task runs, so any change the task makes also passes through
 * onCheckedChanged and is saved.
 */
package com.soltador.tksa11;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

public class DebugActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = DebugActivity.class.getSimpleName();
    /**
     * Delay in milliseconds (500) between onCreate and running mSetLoggingCheckBox.
     */
    private static final long HAXX_TIMER = 500;
    private Toolbar mToolbar;
    /**
     * The Handler is built on the thread that constructs the activity, the main thread, so
     * runnables posted to it can touch views.
     */
    private Handler mHandler = new Handler();
    // Syncs the logging checkbox with the current logging state
    private Runnable mSetLoggingCheckBox = new Runnable() {
        @Override
        public void run() {
            AppCompatCheckBox mEnableLogging = findViewById(R.id.logging_checkbox);
            // setChecked is called only when the two states differ, so onCheckedChanged and its
            // preference write fire only on a real mismatch.
            if (mEnableLogging.isChecked() != Log.isEnabled()) {
                android.util.Log.i(TAG, "Setting checkbox from " + mEnableLogging.isChecked() + " -> " + Log.isEnabled());
                mEnableLogging.setChecked(Log.isEnabled());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before the content is set, so these calls come
        // ahead of super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setElevation(10);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setToolbarTitle(getResources().getString(R.string.AppNameShortKey));
        setToolbarSubTitle("Debug");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        TextView mBuild = findViewById(R.id.build);
        TextView mVersion = findViewById(R.id.version);
        AppCompatCheckBox mEnableLogging = findViewById(R.id.logging_checkbox);

        // The listener is registered before the sync is posted, so a later setChecked from
        // mSetLoggingCheckBox is also written to preferences.
        mEnableLogging.setOnCheckedChangeListener(this);
        mHandler.postDelayed(mSetLoggingCheckBox, HAXX_TIMER);

        final PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(getPackageName(), 0);
                // versionCode is an int, and joining it to "" turns it into text for setText.
                mBuild.setText("" + pkgInfo.versionCode);
                mVersion.setText(pkgInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void setToolbarTitle(final String title) {
        mToolbar.setTitle(title);
        // FontLoader finds the toolbar's TextView by matching the title text, so setTitle has to
        // run first; a null result leaves the default typeface.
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

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        android.util.Log.i(TAG, "Setting logging to " + isChecked);
        // Only stores the flag, and apply() writes it asynchronously; this method does not call
        // Log itself.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("logging", isChecked);
        editor.apply();
    }
}
