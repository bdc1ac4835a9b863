/*
 * Robolectric test that shows ShowInfoFragment as a dialog over a plain AppCompatActivity for a
 * Tksa11 unit with a fixed serial number, hardware revision and firmware revision. It checks the
 * rows shown and rebuilds the shared text with SystemInformationBuilder from the map handed to
 * onShare. It then checks that the done button dismisses the dialog through the listener's
 * onClose.
 */
package com.soltador.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.common.R;
import com.soltador.common.measuringunit.Tksa11;
import com.soltador.common.util.SystemInformationBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShowInfoFragmentTest {

    /**
     * Set by onShare; the cast assumes the shared object is a map whose keys and values give rows
     * through toString.
     */
    private Map<?, ?> mShared;

    @Test
    public void showsTheUnitAndSharesItsRowsAsText() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Tksa11 unit = new Tksa11(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        unit.setSerialNo("1234");
        unit.setHardwareRevision("B");
        unit.setFirmwareRevision("1.4");
        ShowInfoFragment info = ShowInfoFragment.newInstance(unit, unit.getSerialNo());
        info.setListener(new ShowInfoFragment.FragmentListener() {
            @Override
            public void onShare(Object data) {
                mShared = (Map<?, ?>) data;
            }

            @Override
            public void onClose() {
                info.dismiss();
            }
        }, unit.getSerialNo());
        // Uses the framework fragment manager; executePendingTransactions makes the dialog's view
        // exist before it is read.
        info.show(activity.getFragmentManager(), ShowInfoFragment.TAG);
        activity.getFragmentManager().executePendingTransactions();

        View root = info.getView();
        assertEquals("1234", text(root, R.id.serial_number));
        assertEquals("B", text(root, R.id.hardware_version));
        assertEquals("1.4", text(root, R.id.firmware_version));
        // No subsystem software is set on the unit, and that row shows a dash; the production row
        // is expected to be hidden.
        assertEquals("-", text(root, R.id.subsystem_software));
        assertEquals("1.0#1", text(root, R.id.app_version));
        assertEquals(View.GONE, root.findViewById(R.id.production_row).getVisibility());

        root.findViewById(R.id.share_button).performClick();
        SystemInformationBuilder builder = new SystemInformationBuilder(activity);
        for (Map.Entry<?, ?> row : mShared.entrySet()) {
            builder.add(row.getKey().toString(), row.getValue().toString());
        }
        // add(activity) adds further rows, among them the package name checked below, before build
        // joins everything as "title: value" lines.
        String text = builder.add(activity).build();
        assertTrue(text, text.contains(activity.getString(R.string.InfoScreenSerialNumberTitle) + ": 1234\n"));
        assertTrue(text, text.contains(activity.getString(R.string.InfoScreenFirmwareVersionTitle) + ": 1.4\n"));
        assertTrue(text, text.contains("Package name: com.soltador.tksa11\n"));

        // Done calls onClose, which dismisses the dialog; after the pending transactions run, the
        // fragment is no longer added.
        root.findViewById(R.id.done_button).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertFalse(info.isAdded());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
