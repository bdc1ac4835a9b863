/*
 * Opens the legal screen through the report list's menu item and checks that each segment button
 * loads its own asset page into the WebView. The shadow only records the started intent, so the
 * test builds Tksa11LegalActivity from that intent itself. The default page is terms and
 * conditions.
 */
package com.soltador.tksa11;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Tksa11LegalActivityTest {

    @Test
    public void eachSegmentLoadsItsPage() throws Exception {
        ReportListActivity host = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        shadowOf(host).clickMenuItem(R.id.legal);
        // getNextStartedActivity returns the intent that the menu handler passed to startActivity;
        // Robolectric records it and does not launch it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        Tksa11LegalActivity legal = Robolectric.buildActivity(Tksa11LegalActivity.class, intent).setup().get();
        assertEquals(legal.getString(R.string.LegalKey), ((Toolbar) legal.findViewById(R.id.toolbar)).getSubtitle());
        WebView web = legal.findViewById(R.id.webview);
        assertEquals("file:///android_asset/en/legal/LegalTermsConditions.html", shadowOf(web).getLastLoadedUrl());

        // segments and pages are paired by index. Terms and conditions comes last: after the
        // ownership click the last URL is ownership's, so this click must load the page again.
        int[] segments = {R.id.privacy_policy, R.id.ownership, R.id.terms_and_conditions};
        String[] pages = {"LegalPrivacyPolicy", "LegalOwnership", "LegalTermsConditions"};
        for (int i = 0; i < segments.length; i++) {
            legal.findViewById(segments[i]).performClick();
            assertEquals("file:///android_asset/en/legal/" + pages[i] + ".html", shadowOf(web).getLastLoadedUrl());
            // open throws IOException when the asset is missing, so this proves each URL points to
            // a file that is packaged.
            legal.getAssets().open("en/legal/" + pages[i] + ".html").close();
        }
    }
}
