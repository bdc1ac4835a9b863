/*
 * Robolectric tests that host a minimal CommonMachineDetailsFragment subclass in a
 * FragmentActivity and check the cards it places in its card container. Each test calls start to
 * build the activity and get the fragment back by its tag, then loads a Tksa11Machine through the
 * subclass and reads the cards' views. Cards are looked up in the child fragment manager by the
 * simple name of their class. The tests cover which cards show, the values formatted through
 * ValueFormatter, the undo flow for deleting a photo, and which machine ID edits reach the
 * subclass.
 */
package com.soltador.common.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.soltador.common.view.cards.DistancesCard;
import com.soltador.common.view.cards.GapCard;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.VerticalAdjustmentCard;
import com.soltador.tksa11.R;
import com.soltador.tksa11.objects.Tksa11Machine;
import com.soltador.utilities.ValueFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonMachineDetailsFragmentTest {

    /** The smallest subclass an app would write: it shows the machine it is given. */
    public static class MachineFragment extends CommonMachineDetailsFragment<Tksa11Machine> {
        /**
         * Records, in order, each ID passed to onMachineIdChanged, so a test can tell edits made
         * in code from edits made in the view.
         */
        final List<String> mChangedIds = new ArrayList<>();
        /**
         * Counts onDeletePhoto calls; it must stay 0 while a deletion can still be undone.
         */
        int mDeletedPhotos;

        @Override public void loadArguments(Bundle arguments) { }
        /**
         * Hands the machine to the fragment, then to the machine ID, distances, gap and photo
         * cards in that order; the vertical adjustment card is not updated here.
         */
        @Override public void loadMachine(Tksa11Machine machine) {
            setMachine(machine);
            updateMachineIdCard(machine);
            updateDistancesCard(machine);
            updateGapCard(machine);
            updatePhotoCard(machine);
        }
        @Override protected void onMachineIdChanged(String machineId) { mChangedIds.add(machineId); }
        @Override protected void onGapDiameterChanged(double diameter) { }
        @Override protected void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod method) { }
        @Override protected void onRequestEditTolerance(String rpm) { }
        @Override protected void onDeletePhoto() { mDeletedPhotos++; }
    }

    /**
     * Hosts the fragment and acts as its IMachineInformationFragmentListener, with callbacks that
     * do nothing.
     */
    public static class HostActivity extends FragmentActivity
            implements IMachineInfoFragment.IMachineInformationFragmentListener {
        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(View.generateViewId());
            setContentView(container);
            // commitNow adds the fragment synchronously, so the tag "machine" can be found as soon
            // as setup returns.
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), new MachineFragment(), "machine").commitNow();
        }
        @Override public void onPhotoRequest() { }
        @Override public void onLaunchQrReader(boolean hasTag) { }
    }

    private HostActivity mActivity;

    private MachineFragment start() {
        // setup drives the activity through create, start and resume; idling the main looper then
        // runs whatever was posted during that before the fragment is returned.
        mActivity = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (MachineFragment) mActivity.getSupportFragmentManager().findFragmentByTag("machine");
    }

    private <T extends androidx.fragment.app.Fragment> T card(MachineFragment f, Class<T> type) {
        // Relies on each card being added under a tag equal to its class's simple name; when no
        // such card exists the lookup gives null and type.cast passes it through.
        return type.cast(f.getChildFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    private static String text(androidx.fragment.app.Fragment card, int id) {
        return ((TextView) card.getView().findViewById(id)).getText().toString();
    }

    /**
     * Fixed lengths in metres (0.15, 0.2, 0.3), a 0.05 m coupling diameter and a 4 by 4 thumbnail;
     * photo may be null for a machine without a photo path.
     */
    private Tksa11Machine machineWithPhoto(String photo) {
        Tksa11Machine machine = new Tksa11Machine();
        machine.setMachineId("Pump 4");
        machine.setLengthCToM(0.15);
        machine.setLengthMToF1(0.2);
        machine.setLengthF1ToF2(0.3);
        machine.setCouplingDiameter(0.05);
        machine.setPhotoData(photo);
        machine.setThumbnail(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return machine;
    }

    /**
     * Depth-first search for the first Button whose text equals text; null when none matches,
     * which the undo test uses to see that the undo button is gone.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void subclassInActivityShowsTheCards() {
        MachineFragment fragment = start();
        ViewGroup container = fragment.getView().findViewById(R.id.card_container);
        // Four card views sit in the container; three cards are visible and the gap card starts
        // hidden, to be shown in the next test once the angular_error_gap preference is set.
        assertEquals(4, container.getChildCount());
        for (Class<? extends androidx.fragment.app.Fragment> type : List.of(MachineIdCard.class,
                DistancesCard.class, PhotoCard.class)) {
            assertTrue(type.getSimpleName(), card(fragment, type).isVisible());
        }
        assertTrue(card(fragment, GapCard.class).isHidden());
    }

    @Test
    public void updateCardsPutTheMachineValuesIntoThem() {
        MachineFragment fragment = start();
        // commit stores the flag synchronously before loadMachine runs; with it set the gap card
        // is expected to be visible.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("angular_error_gap", true).commit();
        // Expected strings come from the same formatter, so the assertions hold whatever unit or
        // locale is in effect.
        ValueFormatter vf = ValueFormatter.getInstance(mActivity);
        Tksa11Machine machine = machineWithPhoto("photo.png");
        fragment.loadMachine(machine);
        shadowOf(Looper.getMainLooper()).idle();

        DistancesCard distances = card(fragment, DistancesCard.class);
        assertEquals(vf.fromDistanceValue(0.15, true), text(distances, R.id.length_c_to_m));
        assertEquals(vf.fromDistanceValue(0.2, true), text(distances, R.id.length_m_to_f1));
        assertEquals(vf.fromDistanceValue(0.3, true), text(distances, R.id.length_f1_to_f2));
        GapCard gap = card(fragment, GapCard.class);
        assertTrue(gap.isVisible());
        // The gap diameter is shown without a unit, unlike the three distances.
        assertEquals(vf.fromDistanceValue(0.05, false), text(gap, R.id.diameter_text));
        PhotoCard photo = card(fragment, PhotoCard.class);
        assertEquals("photo.png", photo.getFullPath());
        assertSame(machine.getThumbnail(), photo.getThumbnail());
        assertEquals(View.VISIBLE, photo.getView().findViewById(R.id.delete_photo_button).getVisibility());

        // Loading a second machine must refresh the existing gap card, which the test still holds,
        // to the new 0.08 m diameter.
        Tksa11Machine next = machineWithPhoto("photo.png");
        next.setCouplingDiameter(0.08);
        fragment.loadMachine(next);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(vf.fromDistanceValue(0.08, false), text(gap, R.id.diameter_text));
    }

    @Test
    public void deletedPhotoComesBackOnUndoAndItsFileGoesWhenTheSnackbarHides() throws Exception {
        MachineFragment fragment = start();
        // A real file under the files directory named after the photo path shows when a deletion
        // reaches storage.
        File file = new File(mActivity.getFilesDir(), "photo.png");
        assertTrue(file.createNewFile());
        fragment.loadMachine(machineWithPhoto("photo.png"));
        PhotoCard photo = card(fragment, PhotoCard.class);
        View content = mActivity.findViewById(android.R.id.content);
        String undo = mActivity.getString(R.string.UndoKey);

        // Deleting clears the path at once; the undo button then restores path and thumbnail, and
        // after 5 s of looper time the file still exists and onDeletePhoto was never called.
        photo.getView().findViewById(R.id.delete_photo_button).performClick();
        assertNull(photo.getFullPath());
        findButton(content, undo).performClick();
        assertEquals("photo.png", photo.getFullPath());
        assertNotNull(photo.getThumbnail());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(file.exists());
        assertEquals(0, fragment.mDeletedPhotos);

        // Without undo, 5 s of looper time dismisses the undo prompt, after which the file is gone
        // and onDeletePhoto has run exactly once.
        photo.getView().findViewById(R.id.delete_photo_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(findButton(content, undo));
        assertFalse(file.exists());
        assertNull(photo.getFullPath());
        assertEquals(1, fragment.mDeletedPhotos);
    }

    @Test
    public void onlyAManualMachineIdChangeReachesOnMachineIdChanged() {
        MachineFragment fragment = start();
        MachineIdCard idCard = card(fragment, MachineIdCard.class);
        // Loading sets the ID text from code, which must not reach onMachineIdChanged.
        fragment.loadMachine(machineWithPhoto(null));
        assertEquals("Pump 4", text(idCard, R.id.machine_id_text));
        assertTrue(fragment.mChangedIds.isEmpty());

        ((TextView) idCard.getView().findViewById(R.id.machine_id_text)).setText("Pump 7");
        assertEquals(List.of("Pump 7"), fragment.mChangedIds);
    }
}
