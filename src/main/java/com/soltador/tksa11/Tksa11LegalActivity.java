/*
 * Shows legal HTML documents in a WebView, switched by a three-button segmented control for terms
 * and conditions, privacy policy and ownership. startActivity passes title, subtitle and tracker
 * resource ids as extras, and uses a shared-element transition only when a view is given. The
 * chosen document is kept in mScreen as one of three screen-name constants. loadScreen sets
 * mScreen, onSaveInstanceState stores it and setFields restores it, falling back to terms and
 * conditions when it is absent. Button taps reach onRadioButtonClicked, which reloads the WebView.
 */
package com.soltador.tksa11;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.utilities.FontLoader;

import info.hoang8f.android.segmented.SegmentedGroup;

public class Tksa11LegalActivity extends AppCompatActivity {
	
    private static final String TITLE_EXTRA = "title";
    private static final String SUBTITLE_EXTRA = "subtitle";
    private static final String TRACKER_EXTRA = "tracker";
    /**
     * startActivity never puts this extra, so a fresh start reads null here and falls back to
     * terms and conditions. A value arrives only from saved instance state.
     */
    private static final String SCREEN_EXTRA = "screen";
    
    /**
     * These names are the values loadScreen compares against and onSaveInstanceState stores. The
     * code here never displays them.
     */
    private static final String SCREEN_NAME_TNC = "Terms and Conditions";
    private static final String SCREEN_NAME_PRIVACY = "Privacy Policy";
    private static final String SCREEN_NAME_OWNERSHIP = "Ownership";
    
	private Toolbar mToolbar;
	private WebView mWebView;
	private int mTitle;
	private int mSubtitle;
	private int mTrackerResource;
	private String mScreen = SCREEN_NAME_TNC;
	
    public static void startActivity(AppCompatActivity activity, int title, int subtitle, View transitionView, int trackerResource) {
    	Intent i = new Intent(activity, Tksa11LegalActivity.class);
    	
    	i.putExtra(TITLE_EXTRA, title);
    	i.putExtra(SUBTITLE_EXTRA, subtitle);
    	i.putExtra(TRACKER_EXTRA, trackerResource);
    	
    	// When transitionView is null, the activity starts without a transition animation.
    	if (transitionView != null) {
        	ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, "transition_legal");
    		activity.startActivity(i,options.toBundle());
    	} else {
    		activity.startActivity(i);
    	}

    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // otherwise the window rejects them.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_legal);
        // Runs before the toolbar and WebView setup because the title, subtitle and mScreen values
        // are read there.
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

        SegmentedGroup segmentedGroup = findViewById(R.id.segmented_group);
        segmentedGroup.setTintColor(getResources().getColor(R.color.skf_blue));
        ((RadioButton)findViewById(R.id.terms_and_conditions)).setChecked(true);

        mWebView = findViewById(R.id.webview);
		// Must follow the mWebView assignment because loadScreen loads straight into it. mScreen
		// here is either the restored value or the default.
		loadScreen(mScreen);
		setupSegmentedGroup();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getResources().getBoolean(R.bool.landscapeOnly)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(TITLE_EXTRA, mTitle);
		savedInstanceState.putInt(SUBTITLE_EXTRA, mSubtitle);
		// Saving mScreen alongside the title and subtitle lets a recreated screen load the same
		// document again.
		savedInstanceState.putInt(TRACKER_EXTRA, mTrackerResource);
		savedInstanceState.putString(SCREEN_EXTRA, mScreen);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    private void setFields(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
    		mTitle = savedInstanceState.getInt(TITLE_EXTRA);
    		mSubtitle = savedInstanceState.getInt(SUBTITLE_EXTRA);
    		mTrackerResource = savedInstanceState.getInt(TRACKER_EXTRA);
    		mScreen = savedInstanceState.getString(SCREEN_EXTRA);
    	} else {
    		Intent i = getIntent();
    		mTitle = i.getIntExtra(TITLE_EXTRA, 0);
    		mSubtitle = i.getIntExtra(SUBTITLE_EXTRA, 0);
    		mTrackerResource = i.getIntExtra(TRACKER_EXTRA, 0);
        	mScreen = i.getStringExtra(SCREEN_EXTRA);
    	}
    	// getStringExtra and getString return null for an absent key, so this line ensures mScreen
    	// is never null after setFields.
    	if (mScreen == null) mScreen = SCREEN_NAME_TNC;
    }
    
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        
        // Tapping the button that is already selected leaves it checked, so that document is
        // simply reloaded.
        if (!checked) return;

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.terms_and_conditions:
        		loadScreen(SCREEN_NAME_TNC);
                break;
            case R.id.privacy_policy:
            	loadScreen(SCREEN_NAME_PRIVACY);
                break;
            case R.id.ownership:
            	loadScreen(SCREEN_NAME_OWNERSHIP);
                break;
        }
    }
    
    private void loadScreen(String screen) {
    	if (SCREEN_NAME_OWNERSHIP.equals(screen)) {
    		mWebView.loadUrl("file:///android_asset/"+getLocaleDirectory()+"/legal/LegalOwnership.html");
    		mScreen = SCREEN_NAME_OWNERSHIP;
    	} else if (SCREEN_NAME_PRIVACY.equals(screen)) {
    		mWebView.loadUrl("file:///android_asset/"+getLocaleDirectory()+"/legal/LegalPrivacyPolicy.html");
    		mScreen = SCREEN_NAME_PRIVACY;
    	} else { // default screen
    		mWebView.loadUrl("file:///android_asset/"+getLocaleDirectory()+"/legal/LegalTermsConditions.html");
    		mScreen = SCREEN_NAME_TNC;
    	}
    }
    
    private void setToolbarTitle(int resId) {
        mToolbar.setTitle(resId);
        // Finds the toolbar's TextView that shows the title text and applies typeface 0. A null
        // lookup leaves the default font.
        TextView textTitle = FontLoader.getTextViewBasedOnText(mToolbar.getTitle(),mToolbar);
        if (textTitle != null) textTitle.setTypeface(FontLoader.getTypeface(this, 0));
    }

    private void setToolbarSubTitle(int resId) {
        mToolbar.setSubtitle(resId);
        // Same lookup as for the title, but the subtitle gets typeface 1.
        TextView textSubtitle = FontLoader.getTextViewBasedOnText(mToolbar.getSubtitle(),mToolbar);
        if (textSubtitle != null) textSubtitle.setTypeface(FontLoader.getTypeface(this, 1));
    }
    
    private void setupSegmentedGroup() {
        RadioButton button;
        button = findViewById(R.id.terms_and_conditions);
        // All three buttons get typeface 1, the same as the toolbar subtitle.
        button.setTypeface(FontLoader.getTypeface(this, 1));
        button = findViewById(R.id.privacy_policy);
        button.setTypeface(FontLoader.getTypeface(this, 1));
        button = findViewById(R.id.ownership);
        button.setTypeface(FontLoader.getTypeface(this, 1));
	}
	
    private String getLocaleDirectory() {
        // Legal documents are only provided in English
    	return "en";
    }
    
}
