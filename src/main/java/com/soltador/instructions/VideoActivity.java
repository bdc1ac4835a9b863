/*
 * Plays one instruction video under a toolbar. startActivity packs the title and subtitle string
 * resource ids and the raw resource's name into the intent and launches with a shared-element
 * transition. onCreate reads them back, sets the toolbar's texts with their typefaces, and points
 * a VideoView with media controls at the raw resource's URI.
 */
package com.soltador.instructions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;

import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

/**
 * Plays one instruction video, a raw resource of the app named by the caller, under a toolbar
 * showing the given title and subtitle.
 */
public class VideoActivity extends AppCompatActivity {

    private static final String TAG = VideoActivity.class.getSimpleName();
    private static final String TITLE_EXTRA = "title";
    private static final String SUBTITLE_EXTRA = "subtitle";
    private static final String VIDEO_EXTRA = "video";

    private Toolbar mToolbar;
    private VideoView mVideoView;

    /**
     * transitionView is the shared element under the name transition_video, so the matching view
     * in this activity's layout needs that transition name for the animation to link them.
     */
    public static void startActivity(AppCompatActivity activity, int title, int subtitle, String videoName, View transitionView, int trackerResource) {
        Intent i = new Intent(activity, VideoActivity.class);
        i.putExtra(TITLE_EXTRA, title);
        i.putExtra(SUBTITLE_EXTRA, subtitle);
        i.putExtra(VIDEO_EXTRA, videoName);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionView, "transition_video");
        activity.startActivity(i, options.toBundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content is set, so these come ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        Intent i = getIntent();
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setElevation(10F);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setTitle(i.getIntExtra(TITLE_EXTRA, 0));
        // The typeface is set after the title because the lookup finds the toolbar's TextView by
        // its text; 0 and 1 are the FontLoader indexes that FontStyle uses for MEDIUM and LIGHT.
        setTypeface(mToolbar.getTitle(), 0);
        mToolbar.setSubtitle(i.getIntExtra(SUBTITLE_EXTRA, 0));
        setTypeface(mToolbar.getSubtitle(), 1);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow acts like the back key.
                onBackPressed();
            }
        });

        // The video is looked up by name among the app's raw resources.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/raw/" + i.getStringExtra(VIDEO_EXTRA));
        Log.d(TAG, "Playing " + video);
        mVideoView = findViewById(R.id.video_view);
        // The controller adds pause and seek controls to the video view.
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setVideoURI(video);
        // Called right after setting the URI: VideoView begins playing once the resource has been
        // prepared.
        mVideoView.start();
    }

    private void setTypeface(CharSequence text, int typeface) {
        TextView view = FontLoader.getTextViewBasedOnText(text, mToolbar);
        // When the lookup finds no view, that text keeps its default font.
        if (view != null) {
            view.setTypeface(FontLoader.getTypeface(this, typeface));
        }
    }
}
