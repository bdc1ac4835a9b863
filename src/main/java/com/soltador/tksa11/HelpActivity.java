/*
 * Shows a help screen of tappable cards and sends each tap to its target: the instruction manual
 * screen, one of five video screens, or an external view intent for a web page or a video.
 * onCreate inflates the layout and sets up the toolbar. It gives every card title typeface 0 and
 * every card text typeface 1, and registers the activity itself as click listener for the eight
 * cards and the toolbar. onClick then tells the senders apart by comparing the view against the
 * stored fields. Toolbar taps are counted in a field and open the debug screen once a threshold is
 * reached.
 */
package com.soltador.tksa11;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.soltador.instructions.VideoActivity;
import com.soltador.utilities.FontLoader;

/**
 * One listener serves every card and the toolbar. Adding a card therefore means storing its view
 * in a field, registering it in onCreate and adding a branch in onClick; a registered view with no
 * branch is ignored on tap.
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar     mToolbar;
    /**
     * The card fields are assigned only in onCreate and serve as identity keys in onClick, so they
     * must hold the exact view instances that received the listener.
     */
    private CardView    mIfuCard;
    private CardView    mMountingChainBracketsCard;
    private CardView    mMountingBarCard;
    private CardView    mMountingUncoupledShaftsCard;
    private CardView    mMountingMeasurementUnitCard;
    private CardView    mMeasuringCard;
    private CardView    mExternalWebPageCard;
    private CardView    mPromoVideoCard;

    /**
     * Starts at zero as a field default and is not written to the saved-instance bundle, so a
     * recreated activity begins counting toolbar taps from zero again.
     */
    private int             mDebugClicks;

    private static final int CLICKS_TO_DEBUG_SCREEN = 5;


    /**
     * ItemView OnCreate Methode der Klasse
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // enable content and activity transitions
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        // Window features have to be requested before content is added, so both requests come
        // before setContentView; requesting them after content exists throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        //Toolbar und die Actionbar einstellen
        mToolbar = findViewById(R.id.toolbar);
        // The toolbar itself is a click target, and its taps feed the debug counter in onClick,
        // separately from the navigation icon listener set below.
        mToolbar.setOnClickListener(this);
        setSupportActionBar(mToolbar);
        // getSupportActionBar refers to this toolbar only after setSupportActionBar above has run,
        // so these two calls depend on that order.
        getSupportActionBar().setElevation(10);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title gets typeface 0 and the subtitle typeface 1, the same split the card titles
        // and texts use below.
        setToolbarTitle(getResources().getString(R.string.AppNameShortKey));
        setToolbarSubTitle(getResources().getString(R.string.HelpKey));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through onBackPressed makes the up arrow behave exactly like the back
                // key.
                onBackPressed();
            }
        });


        // Each block stores a card and sets fonts on its title and text. The results of
        // findViewById are cast to TextView without a null check, so every id used here must exist
        // in activity_help as a TextView, or onCreate throws.
        mIfuCard                        = findViewById(R.id.ifu_card);
        ((TextView)findViewById(R.id.ifu_title)).setTypeface(FontLoader.getTypeface(this,0));
        ((TextView)findViewById(R.id.ifu_text)).setTypeface(FontLoader.getTypeface(this,1));


        mMountingChainBracketsCard      = findViewById(R.id.chain_brackets_card);
        ((TextView)findViewById(R.id.chain_title)).setTypeface(FontLoader.getTypeface(this,0));
        ((TextView)findViewById(R.id.chain_text)).setTypeface(FontLoader.getTypeface(this,1));


        mMountingBarCard                = findViewById(R.id.mounting_bar_card);
        ((TextView)findViewById(R.id.mounting_bar_title)).setTypeface(FontLoader.getTypeface(this,0));
        ((TextView)findViewById(R.id.mounting_bar_text)).setTypeface(FontLoader.getTypeface(this,1));

        mMountingUncoupledShaftsCard    = findViewById(R.id.mounting_uncoupled_card);
        ((TextView)findViewById(R.id.mounting_uncoupled_title)).setTypeface(FontLoader.getTypeface(this,0));
        ((TextView)findViewById(R.id.mounting_uncoupled_text)).setTypeface(FontLoader.getTypeface(this,1));


        mMountingMeasurementUnitCard    = findViewById(R.id.mounting_measuring_unit_card);
        ((TextView)findViewById(R.id.measuring_unit_title)).setTypeface(FontLoader.getTypeface(this,0));
        ((TextView)findViewById(R.id.measuring_unit_text)).setTypeface(FontLoader.getTypeface(this,1));


        mMeasuringCard                  = findViewById(R.id.measuring_card);
        ((TextView)findViewById(R.id.measuring_title)).setTypeface(FontLoader.getTypeface(this,0));
        ((TextView)findViewById(R.id.measuring_text)).setTypeface(FontLoader.getTypeface(this,1));

        mExternalWebPageCard            = findViewById(R.id.homepage_card);
        ((TextView)findViewById(R.id.webpage_title)).setTypeface(FontLoader.getTypeface(this,0));
        ((TextView)findViewById(R.id.webpage_text)).setTypeface(FontLoader.getTypeface(this,1));

        mPromoVideoCard                  = findViewById(R.id.promo_video_card);
        ((TextView)findViewById(R.id.promo_video_title)).setTypeface(FontLoader.getTypeface(this,0));
        ((TextView)findViewById(R.id.promo_video_text)).setTypeface(FontLoader.getTypeface(this,1));


        // CardListener ---------------------------------------------------------------------------
        mIfuCard.setOnClickListener(this);

        mMountingChainBracketsCard.setOnClickListener(this);

        mMountingBarCard.setOnClickListener(this);

        mMountingUncoupledShaftsCard.setOnClickListener(this);

        mMountingMeasurementUnitCard.setOnClickListener(this);

        mMeasuringCard.setOnClickListener(this);
        mMeasuringCard.setOnClickListener(this);

        mExternalWebPageCard.setOnClickListener(this);

        mPromoVideoCard.setOnClickListener(this);
    }



    //-----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
    }


    //-----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Reached both from the back key and from the toolbar navigation listener, so a change
        // here alters both paths.
        super.onBackPressed();
    }



    //-----------------------------------------------------------------------------------------------
    /**
     * ItemView OnDestroy Methode der Klasse
     */
    @Override
    protected void  onDestroy(){
        super.onDestroy();
    }


    //-----------------------------------------------------------------------------------------------
    /**
     * El titel en el toolbar ponemos
     * @param title           String
     */
    private void setToolbarTitle(String title){
        mToolbar.setTitle(title);
        // The title is set first so the helper can look for the toolbar's TextView by that text.
        // When the helper returns null, the title keeps its default typeface.
        TextView view = FontLoader.getTextViewBasedOnText(mToolbar.getTitle(),mToolbar);
        if (view != null){
            view.setTypeface(FontLoader.getTypeface(this,0));
        }
    }


    //-----------------------------------------------------------------------------------------------
    /**
     * El subtitel en el toolbar ponemos
     * @param subtitle        String
     */
    private void setToolbarSubTitle(String subtitle) {
        mToolbar.setSubtitle(subtitle);
        // Same lookup as for the title, matched on the subtitle text and given typeface 1.
        TextView view = FontLoader.getTextViewBasedOnText(mToolbar.getSubtitle(), mToolbar);
        if (view != null) {
            view.setTypeface(FontLoader.getTypeface(this,1));
        }
    }


    //-----------------------------------------------------------------------------------------------
    /**
     * onClick Methode der Klasse
     *
     * @param view View
     */
    @Override
    public void onClick(View view) {
        // Branches compare references, not ids, and only the first match runs. A tap on a view not
        // stored in these fields falls through every branch and does nothing.
        if (view == mIfuCard){
            // Unlike the video branches, which pass a thumbnail found inside the card, this passes
            // the whole card view along with the title, subtitle and tracker resources.
            Tksa11IfuActivity.startActivity(this,R.string.AppNameShortKey,R.string.HelpSubtitleManualKey,mIfuCard, R.xml.global_tracker);
        }

        else if (view == mMountingChainBracketsCard) {
            // Every video branch passes the same title and tracker resources, its own subtitle
            // resource, a name string and a thumbnail. The thumbnail id is looked up inside the
            // clicked card, so it must belong to that card's layout; otherwise findViewById yields
            // null.
            VideoActivity.startActivity(this,
                                        R.string.AppNameShortKey,
                                        R.string.HelpSubtitleMovieChainBracketsKey,
                                        "tksa_11_chain_brackets",
                                        mMountingChainBracketsCard.findViewById(R.id.chain_thumbnail),R.xml.global_tracker);
        }
        else if (view == mMountingBarCard) {
            VideoActivity.startActivity(this,
                                        R.string.AppNameShortKey,
                                        R.string.HelpSubtitleMovieBarKey,
                                        "tksa_11_bar",
                                        mMountingBarCard.findViewById(R.id.bar_thumbnail),R.xml.global_tracker);
        }
        else if (view == mMountingUncoupledShaftsCard) {
            VideoActivity.startActivity(this,
                                        R.string.AppNameShortKey,
                                        R.string.HelpSubtitleMovieUncoupledShaftsKey,
                                        "tksa_11_uncoupled",
                                        mMountingUncoupledShaftsCard.findViewById(R.id.uncoupled_shafts_thumbnail),R.xml.global_tracker);
        }

        else if (view == mMountingMeasurementUnitCard) {
            VideoActivity.startActivity(this,
                                        R.string.AppNameShortKey,
                                        R.string.HelpSubtitleMovieMeasuringUnitKey,
                                        "tksa_11_measuring_unit",
                                        mMountingMeasurementUnitCard.findViewById(R.id.measuring_unit_thumbnail),R.xml.global_tracker);
        }
        else if (view == mMeasuringCard) {
            VideoActivity.startActivity(this,
                                        R.string.AppNameShortKey,
                                        R.string.HelpSubtitleNineTwelveThreeKey,
                                        "tksa_11_measurement",
                                        mMeasuringCard.findViewById(R.id.measuring_thumbnail),R.xml.global_tracker);
        }
        else if(view == mExternalWebPageCard){
            // An implicit view intent lets the system pick the app that handles the URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://tools.example")));
        }

        else if(view == mPromoVideoCard){
            // Same implicit view intent as the web page card, with a video URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=N0uhUAdEt7U")));
        }

        // repeated clicks on the toolbar open the debug screen
        else if (view == mToolbar){
            mDebugClicks += 1;
            // The debug screen opens on the fifth toolbar click. The counter is reset only here, so
            // clicks keep adding up across the life of the activity.
            if (mDebugClicks >= CLICKS_TO_DEBUG_SCREEN) {
                mDebugClicks = 0;
                // Zeroing before starting the debug screen means it takes a full new round to open
                // it again. For example, taps 1 to 4 only count, tap 5 resets to 0 and opens the
                // screen, and tap 10 opens it again.
                startActivity(new Intent(this, DebugActivity.class));
            }
        }
    }
}
