/*
 * Starts the app the way a launcher does and inspects the first window. The test first drains the
 * application's background scene load, then resolves the one MAIN/LAUNCHER activity from the
 * package manager and builds that class from the same intent. It lets the main looper run for a
 * while, then walks the visible view tree into a text listing and draws the decor view into a PNG.
 * The final assertions depend on the launcher being ReportListActivity.
 */
package com.soltador.tksa11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.tksa11.fragment.ListReportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The app's start, as Android does it: the manifest's MAIN/LAUNCHER activity started with the
 * application. Prints the texts on screen and saves the window as target/start.png
 * (README: "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startShowsTheReportList() throws Exception {
        Tksa11Application app = (Tksa11Application) RuntimeEnvironment.getApplication();
        // The scene loads in an AsyncTask from Application.onCreate: wait for it, then deliver it.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so marker.get() returns
        // only after every AsyncTask queued before it has finished its background work.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
        // An AsyncTask's onPostExecute is posted to the main looper, so idling here delivers the
        // loaded scene to the application before getScene() is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getScene());
        assertTrue(new File(app.getFilesDir(), app.getString(R.string.softfoot_pdf)).isFile());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one match is required, because taking index 0 of several launcher activities
        // would start an arbitrary one.
        assertEquals(1, launchers.size());
        String name = launchers.get(0).activityInfo.name;
        System.out.println("Launcher: " + name);
        // Setting the class name turns the implicit MAIN intent into an explicit one, so the
        // activity receives the intent a launcher would send.
        launch.setClassName(app, name);
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity, so the test fails at this line.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                .setup().get();
        // One hundred rounds of a 10 ms sleep plus an idle, about one second, let work that other
        // threads post back to the main looper run before the screen is read.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        System.out.println("On screen:\n" + texts);
        // createBitmap throws IllegalArgumentException for a zero width or height, so this needs
        // the decor view to have been laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // the target folder does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as " + png.getAbsolutePath());

        // The cast assumes the launcher activity is a ReportListActivity, and the fragment is
        // looked up by its tag rather than by a container id.
        assertTrue(((ReportListActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(ListReportFragment.TAG) instanceof ListReportFragment);
        assertTrue(texts.toString().contains(activity.getString(R.string.ReportListHeaderKey)));
    }

    /**
     * Depth-first, parent before children; an INVISIBLE or GONE view cuts off its whole subtree.
     * Each non-empty TextView, buttons included because they extend TextView, adds one line
     * indented by two spaces.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
