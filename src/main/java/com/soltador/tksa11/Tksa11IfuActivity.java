/*
 * Shows the instructions-for-use HTML from the app's assets in a WebView beneath a toolbar.
 * Callers start it through the static startActivity, which puts title and subtitle string resource
 * ids into extras and runs a shared-element transition. onCreate reads those ids back, or reads
 * them from saved state after recreation, then styles the toolbar. It finally loads the page from
 * the language folder that getLocaleDirectory picks.
 */
package com.soltador.tksa11;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Tksa11IfuActivity extends AppCompatActivity {
	
    private static final String TAG = "IfuActivity";
    private static final String TITLE_EXTRA = "title";
    private static final String SUBTITLE_EXTRA = "subtitle";
	
	private Toolbar mToolbar;
	private int mTitle;
	private int mSubtitle;
	private int mTrackerResource;
	
    public static void startActivity(AppCompatActivity activity, int title, int subtitle, View transitionView, int trackerResource) {
    	Intent i = new Intent(activity, Tksa11IfuActivity.class);
    	
    	i.putExtra(TITLE_EXTRA, title);
    	i.putExtra(SUBTITLE_EXTRA, subtitle);
    	
        // The shared view is paired with the target screen through the transition name
        // "transition_ifu".
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, "transition_ifu");
    	activity.startActivity(i,options.toBundle());

    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // otherwise the window rejects them.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_ifu);
        // Runs before the toolbar setup because setToolbarTitle and setToolbarSubTitle read mTitle
        // and mSubtitle.
        setFields(savedInstanceState);
		
        mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setElevation(10F);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setToolbarTitle(mTitle);
		setToolbarSubTitle(mSubtitle);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		WebView webview = findViewById(R.id.webview);
		webview.loadUrl("file:///android_asset/"+getLocaleDirectory()+"/ifu/index.html");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so the landscape lock is reapplied each time the screen
		// returns. When the flag is false the orientation is left unchanged.
		if (getResources().getBoolean(R.bool.landscapeOnly)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}


	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saved under the same keys as the intent extras, so setFields can read either source with
		// one set of names.
		savedInstanceState.putInt(TITLE_EXTRA, mTitle);
		savedInstanceState.putInt(SUBTITLE_EXTRA, mSubtitle);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    private void setFields(Bundle savedInstanceState) {
    	// After recreation the saved bundle takes precedence over the intent. A missing intent
    	// extra yields 0.
    	if (savedInstanceState != null) {
    		mTitle = savedInstanceState.getInt(TITLE_EXTRA);
    		mSubtitle = savedInstanceState.getInt(SUBTITLE_EXTRA);
    	} else {
    		Intent i = getIntent();
    		mTitle = i.getIntExtra(TITLE_EXTRA, 0);
    		mSubtitle = i.getIntExtra(SUBTITLE_EXTRA, 0);
    	}
    }
    
    private void setToolbarTitle(int resId) {
        mToolbar.setTitle(resId);
        // After the title is set, FontLoader looks up the TextView in the toolbar that shows that
        // text and gives it typeface 0, while the subtitle below gets typeface 1. If no view is
        // returned, the default font stays.
        TextView textTitle = FontLoader.getTextViewBasedOnText(mToolbar.getTitle(),mToolbar);
        if (textTitle != null) textTitle.setTypeface(FontLoader.getTypeface(this, 0));
    }

    private void setToolbarSubTitle(int resId) {
        mToolbar.setSubtitle(resId);
        TextView textSubtitle = FontLoader.getTextViewBasedOnText(mToolbar.getSubtitle(),mToolbar);
        if (textSubtitle != null) textSubtitle.setTypeface(FontLoader.getTypeface(this, 1));
    }
    
    private String getLocaleDirectory() {
        // Return the language directory if available, otherwise return "en"
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        List<String> assetNames = new ArrayList<>();

        Log.d(TAG,"language is set to "+ language);
        try {
            AssetManager am = getResources().getAssets();
            // Lists only top-level asset entries. If listing throws, the list stays empty and the
            // English fallback is chosen.
            assetNames = Arrays.asList(am.list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"Resources:");
        for (String s : assetNames) {
            Log.d(TAG,"   "+s);
        }


        // Matching uses the bare language code, so a regional locale such as fr-CA resolves to the
        // "fr" folder.
        if (assetNames.contains(language)) {
            Log.d(TAG, "Found resources for " + language);
            // Supported language
            return language;
        } else {
            Log.d(TAG, "Did not found resources, using default");
            // Default to English
            return "en";
        }
    }
    
}
