/*
 * These Robolectric tests cover the report list. Reports are written straight into the database
 * with Tksa11DetailsDAO, ReportListActivity is built, and waitFor polls its ListView adapter until
 * the background load reaches the expected count. One test checks newest-first order, the title
 * used for an empty machine id, and deleting by long press only after confirmation. The other
 * rebinds one row view to another report and checks that a late thumbnail does not land on it.
 */
package com.soltador.tksa11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltador.tksa11.objects.Tksa11MeasurementResult;
import com.soltador.tksa11.objects.Tksa11Report;
import com.soltador.tksa11.persistence.dao.Tksa11DetailsDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReportListActivityTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms real sleeps, about 5 s, idling the main looper so
        // results posted from background work are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String rowText(ListView list, int position, int id) {
        // Passing a null convertView builds a fresh row, so the check does not depend on the rows
        // the list has laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static long store(Tksa11DetailsDAO dao, String machineId, long time) {
        Tksa11Report report = new Tksa11Report();
        report.getMachine().setMachineId(machineId);
        report.setDate(new Date(time));
        report.setResultAsFound(new Tksa11MeasurementResult());
        // Returns the new row's id, which the test passes to the long-click listener as the item
        // id.
        return dao.insert(report);
    }

    @Test
    public void listShowsReportsNewestFirstAndLongPressDeletesAfterConfirm() throws Exception {
        Tksa11DetailsDAO dao = new Tksa11DetailsDAO(RuntimeEnvironment.getApplication());
        store(dao, "Fan 2", 1_000_000L);
        // An empty machine id with the later date.
        long newer = store(dao, "", 2_000_000L);

        ReportListActivity activity = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The newer report comes first, and its empty id falls back to the generic measurement
        // title.
        assertEquals(activity.getString(R.string.ReportMeasurementKey), rowText(list, 0, R.id.name));
        assertEquals("Fan 2", rowText(list, 1, R.id.name));

        // Calls the listener directly with a null view, position 0 and the newer report's id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, newer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.delete),
                ((TextView) dialog.findViewById(R.id.adp_alertTitle)).getText().toString());
        // Nothing is removed until the dialog is confirmed.
        assertEquals(2, list.getAdapter().getCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Fan 2", rowText(list, 0, R.id.name));
    }

    @Test
    public void lateThumbnailLeavesARowRecycledForAnotherReportAlone() throws Exception {
        Tksa11DetailsDAO dao = new Tksa11DetailsDAO(RuntimeEnvironment.getApplication());
        store(dao, "No photo", 1_000_000L);
        Tksa11Report photo = new Tksa11Report();
        photo.getMachine().setThumbnail(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        photo.setResultAsFound(new Tksa11MeasurementResult());
        dao.insert(photo);

        ReportListActivity activity = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        // The row is built for position 0 and rebound at once to position 1, so any thumbnail load
        // started for the first binding finishes after the row belongs to the other report.
        list.getAdapter().getView(1, row, list);
        // Real time for any background decode to finish, followed by idling to deliver what it
        // posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView thumbnail = row.findViewById(R.id.thumbnail);
        // The rebound row must keep the default report icon.
        assertEquals(R.drawable.ic_default_report, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
    }
}
