/*
 * Checks the help screen reached from the launcher's menu. Each test instance opens a fresh
 * HelpActivity while its fields are set up, then clicks its cards and asserts what each starts.
 * Targets are built from the started intents. This checks the manual's asset path, each video's
 * raw resource, the external links and the hidden debug screen as a user reaches them. The default
 * locale is saved before any test changes it and restored after each test.
 */
package com.soltador.tksa11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.soltador.instructions.VideoActivity;
import com.soltador.utilities.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Locale;

/**
 * JUnit creates a new instance for each test method, so mHelp is never shared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Read when the instance is created, before a test sets another default.
     */
    private final Locale mLocale = Locale.getDefault();
    private final HelpActivity mHelp = openHelpFromLauncherMenu();

    private static HelpActivity openHelpFromLauncherMenu() {
        ReportListActivity launcher = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        // The menu item starts HelpActivity without a result; its intent is used to build the
        // activity.
        shadowOf(launcher).clickMenuItem(R.id.help);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    /** Clicks a card and returns the activity its intent starts. */
    private <T extends Activity> T open(int cardId, Class<T> type) {
        // The click must start an activity at once; the intent's target class is asserted before
        // the activity is built.
        mHelp.findViewById(cardId).performClick();
        Intent intent = shadowOf(mHelp).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String pageOf(Activity activity) {
        // Returns the last URL the web view was asked to load.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void ifuCardOpensTheManualInTheDeviceLanguageWithEnglishFallback() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Tksa11IfuActivity ifu = open(R.id.ifu_card, Tksa11IfuActivity.class);
        assertEquals(ifu.getString(R.string.HelpSubtitleManualKey), ((Toolbar) ifu.findViewById(R.id.toolbar)).getSubtitle());
        // Opening the asset throws IOException if the file is missing, so this proves the page
        // ships.
        assertEquals("file:///android_asset/en/ifu/index.html", pageOf(ifu));
        ifu.getAssets().open("en/ifu/index.html").close();

        // No "de" folder ships, so a German device falls back to "en".
        Locale.setDefault(Locale.GERMAN);
        assertEquals("file:///android_asset/en/ifu/index.html", pageOf(open(R.id.ifu_card, Tksa11IfuActivity.class)));
    }

    @Test
    public void videoCardsPlayTheirVideo() {
        // Three arrays matched by index: card, raw video name and toolbar subtitle.
        int[] cards = {R.id.chain_brackets_card, R.id.mounting_bar_card, R.id.mounting_uncoupled_card,
                R.id.mounting_measuring_unit_card, R.id.measuring_card};
        String[] videos = {"tksa_11_chain_brackets", "tksa_11_bar", "tksa_11_uncoupled", "tksa_11_measuring_unit", "tksa_11_measurement"};
        int[] subtitles = {R.string.HelpSubtitleMovieChainBracketsKey, R.string.HelpSubtitleMovieBarKey,
                R.string.HelpSubtitleMovieUncoupledShaftsKey, R.string.HelpSubtitleMovieMeasuringUnitKey,
                R.string.HelpSubtitleNineTwelveThreeKey};
        for (int i = 0; i < cards.length; i++) {
            VideoActivity video = open(cards[i], VideoActivity.class);
            assertEquals(video.getString(subtitles[i]), ((Toolbar) video.findViewById(R.id.toolbar)).getSubtitle());
            String uri = shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString();
            // The URI uses the app package and the raw name. getIdentifier returns 0 when there is
            // no match, so the check below proves the resource exists.
            assertEquals("android.resource://com.soltador.tksa11/raw/" + videos[i], uri);
            assertNotEquals(0, video.getResources().getIdentifier(videos[i], "raw", video.getPackageName()));
        }
    }

    @Test
    public void linkCardsSendActionView() {
        for (int card : new int[] {R.id.homepage_card, R.id.promo_video_card}) {
            mHelp.findViewById(card).performClick();
            Intent intent = shadowOf(mHelp).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // Both links leave the app as plain-http view intents; no activity inside the app is
            // built.
            assertTrue(intent.getDataString().startsWith("http://"));
        }
    }

    @Test
    public void fifthToolbarTapOpensDebugScreenWithVersion() {
        Toolbar toolbar = mHelp.findViewById(R.id.toolbar);
        // Four taps start nothing; the fifth opens the debug screen.
        for (int i = 0; i < 4; i++) {
            toolbar.performClick();
        }
        assertNull(shadowOf(mHelp).getNextStartedActivity());
        toolbar.performClick();
        Intent intent = shadowOf(mHelp).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), intent.getComponent().getClassName());

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        // The debug screen shows build "1" and version "1.0" in this test build.
        assertEquals("1", ((TextView) debug.findViewById(R.id.build)).getText().toString());
        assertEquals("1.0", ((TextView) debug.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void debugCheckboxStoresLogging() {
        // Built without an intent, unlike the other activities here.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // Runs main-looper work queued within 1 s before the checkbox is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CheckBox logging = debug.findViewById(R.id.logging_checkbox);

        logging.performClick();
        // Each getBoolean default is the opposite of the expected value, so a missing "logging"
        // key fails. Log.isEnabled must follow the stored choice.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(debug).getBoolean("logging", false));
        assertTrue(Log.isEnabled());
        logging.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(debug).getBoolean("logging", true));
        assertFalse(Log.isEnabled());
    }
}
