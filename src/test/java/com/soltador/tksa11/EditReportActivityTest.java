/*
 * Drives the report editor the way a user reaches it from the launcher list. openFromList stores
 * one report, waits for the list to show it, taps the row and builds the editor from the intent
 * the list started. It keeps the list, its ListView and that intent in fields. saveAndReadBack
 * needs those fields to return the editor's result to the list and reload the stored row. Between
 * those two steps the tests sign the report, pick a photo from a file or a media document, and
 * check what is saved. MediaStoreImages answers the media lookup that a document pick triggers.
 */
package com.soltador.tksa11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltador.tksa11.objects.Tksa11MeasurementResult;
import com.soltador.tksa11.objects.Tksa11Report;
import com.soltador.tksa11.persistence.dao.Tksa11DetailsDAO;
import com.soltador.tksa11.view.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A stored report opened from the launcher's list, edited and saved back through the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditReportActivityTest {

    /**
     * Uses the same application context as the activities, so rows it inserts are the ones
     * ReportListActivity lists.
     */
    private final Tksa11DetailsDAO mDao = new Tksa11DetailsDAO(RuntimeEnvironment.getApplication());
    private ReportListActivity mList;
    private ListView mListView;
    /**
     * Intent the list started for the editor; saveAndReadBack returns the editor's result against
     * it.
     */
    private Intent mEditRequest;

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s in all. This
        // lets background work finish and its posted results run. The final assert fails the test
        // if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Stores the report, taps its row in the launcher's list and starts the screen it asks for. */
    private EditReportActivity openFromList(Tksa11Report stored) throws InterruptedException {
        // Gives the report an empty as-found result before storing it.
        stored.setResultAsFound(new Tksa11MeasurementResult());
        mDao.insert(stored);
        mList = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        mListView = mList.findViewById(android.R.id.list);
        // Waits for exactly one row, so this report must be the only one stored in the test's
        // database.
        waitFor(() -> mListView.getAdapter().getCount() == 1);
        shadowOf(mListView).performItemClick(0);
        // The list starts the editor for a result; the intent is kept so the result can be routed
        // back in saveAndReadBack.
        mEditRequest = shadowOf(mList).getNextStartedActivityForResult().intent;
        assertEquals(EditReportActivity.class.getName(), mEditRequest.getComponent().getClassName());
        return Robolectric.buildActivity(EditReportActivity.class, mEditRequest).setup().get();
    }

    /** Goes back from the edit screen, hands its result to the list and reads the stored report. */
    private Tksa11Report saveAndReadBack(EditReportActivity edit) {
        // Going back is how the editor returns its edits; it must set RESULT_OK or the assert
        // fails.
        edit.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The list gets the editor's result intent as its onActivityResult would. The row is read
        // back only after the list has handled it.
        shadowOf(mList).receiveResult(mEditRequest, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Row 0's adapter id selects the stored report; the cursor is closed once the report is
        // built from it.
        Cursor c = mDao.one(null, mListView.getAdapter().getItemId(0));
        Tksa11Report read = new Tksa11Report(c);
        c.close();
        return read;
    }

    /** Writes an empty PNG of the given size, as a picker's image file. */
    private static File writePng(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A new ARGB_8888 bitmap starts with every pixel zero, so the file is fully
            // transparent. PNG is lossless, so the quality value 100 has no effect.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with no meta state; the view handles the event at
        // once.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void editedAndSignedReportIsSavedAndListed() throws Exception {
        Tksa11Report stored = new Tksa11Report();
        stored.getMachine().setMachineId("Pump 1");
        // The older signature is dated 1000 ms, so any later date saved proves a new signature
        // replaced it.
        stored.setSignatureFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "older.png").getPath());
        stored.setSignatureDate(new Date(1_000L));
        EditReportActivity edit = openFromList(stored);
        TextView signatureDate = edit.findViewById(R.id.signature_date);
        EditText machineId = edit.findViewById(R.id.machine_id);
        assertEquals("Pump 1", machineId.getText().toString());
        // A stored signature shows its date when the editor opens.
        assertTrue(signatureDate.getText().length() > 0);

        // An edit clears the older signature.
        machineId.setText("Pump 2");
        assertEquals("", signatureDate.getText().toString());

        // Opens the signature screen for a result, as the editor does.
        edit.findViewById(R.id.signature).performClick();
        ShadowActivity.IntentForResult signRequest = shadowOf(edit).getNextStartedActivityForResult();
        EditSignatureActivity sign = Robolectric.buildActivity(EditSignatureActivity.class, signRequest.intent)
                .setup().get();
        SignatureView pad = sign.findViewById(R.id.signature);
        assertFalse(pad.hasUserSigned());
        // One stroke goes down at (20, 20), through (80, 60) and up at (140, 20). The saved bitmap
        // is checked at the middle point later.
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 80, 60);
        touch(pad, MotionEvent.ACTION_UP, 140, 20);
        assertTrue(pad.hasUserSigned());
        sign.findViewById(R.id.done_button).performClick();
        assertTrue(sign.isFinishing());
        // Hands the signer's result code and intent to the editor, which then shows a new date.
        shadowOf(edit).receiveResult(signRequest.intent, shadowOf(sign).getResultCode(),
                shadowOf(sign).getResultIntent());
        assertTrue(signatureDate.getText().length() > 0);

        // The new signature survives later edits.
        ((EditText) edit.findViewById(R.id.notes)).setText("bearing replaced");
        assertTrue(signatureDate.getText().length() > 0);

        Tksa11Report read = saveAndReadBack(edit);
        // The list row updates only after a later main-looper pass, so its name view is polled
        // until it shows the new machine id.
        waitFor(() -> "Pump 2".equals(((TextView) mListView.getAdapter().getView(0, null, mListView)
                .findViewById(R.id.name)).getText().toString()));
        assertEquals("Pump 2", read.getMachine().getMachineId());
        assertEquals("bearing replaced", read.getNotes());
        assertTrue(read.getSignatureDate().getTime() > 1_000L);
        Bitmap signature = BitmapFactory.decodeFile(read.getSignatureFile());
        // The stroke passes through (80, 60), so that pixel must be dark (red below 128). A pixel
        // 5 rows above the bottom edge, away from the stroke, must be white background.
        assertTrue(Color.red(signature.getPixel(80, 60)) < 128);
        assertEquals(Color.WHITE, signature.getPixel(80, signature.getHeight() - 5));
    }

    @Test
    public void pickedPhotoIsStoredAndUndoKeepsItsFile() throws Exception {
        // Granted so the editor may use external storage while handling the picked image.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditReportActivity edit = openFromList(new Tksa11Report());
        // A 40 x 30 image in the cache directory, apart from the files directory checked below.
        File picked = writePng(new File(edit.getCacheDir(), "picked.png"), 40, 30);
        View deleteButton = edit.findViewById(R.id.delete_button);
        // The delete button shows only while a photo is set.
        assertEquals(View.GONE, deleteButton.getVisibility());

        edit.findViewById(R.id.company_logo_text).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // The pick goes through a chooser; the test answers it directly with a file URI.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        // Exactly one PNG must now exist in the files directory: the editor's stored copy of the
        // picked image.
        File[] stored = edit.getFilesDir().listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, stored.length);

        deleteButton.performClick();
        assertEquals(View.GONE, deleteButton.getVisibility());
        // The undo action is found by its text anywhere in the window after the delete.
        ArrayList<View> undo = new ArrayList<>();
        edit.getWindow().getDecorView().findViewsWithText(undo, edit.getString(R.string.undo),
                View.FIND_VIEWS_WITH_TEXT);
        undo.get(0).performClick();
        // Advances main-looper time by 10 s so any delayed work from the delete and undo runs
        // before the copy is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        assertTrue(stored[0].isFile());

        // The stored photo field holds the file's name, not its path.
        assertEquals(stored[0].getName(), saveAndReadBack(edit).getMachine().getPhotoData());
    }

    /** Android's media provider, standing in for the test: image rows with the file behind each. */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * Maps media id to file path. The map is static, so entries stay for the rest of the test
         * run once added.
         */
        static final Map<String, String> PATHS = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && "_id = ?".equals(selection)
                    && PATHS.containsKey(selectionArgs[0])) {
                rows.addRow(new Object[]{PATHS.get(selectionArgs[0])});
            }
            return rows;
        }

        /**
         * The other provider operations do nothing and return null or zero.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void photoPickedAsMediaDocumentIsShownAndSavedWithItsThumbnail() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditReportActivity edit = openFromList(new Tksa11Report());
        File picked = writePng(new File(edit.getCacheDir(), "IMG_1000.png"), 400, 300);
        // Maps media id 1000 to the new file. Registering under MediaStore.AUTHORITY sends the
        // editor's media queries to MediaStoreImages.
        MediaStoreImages.PATHS.put("1000", picked.getPath());
        Robolectric.buildContentProvider(MediaStoreImages.class).create(MediaStore.AUTHORITY);

        edit.findViewById(R.id.company_logo_text).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // A media-documents URI with document id "image:1000"; the editor must resolve it through
        // the media provider to reach the file mapped above.
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:1000");
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) edit.findViewById(R.id.machine_photo)).getDrawable();
        // The source is 400 x 300. It is shown 256 wide, the stored photo is 768 high and the
        // thumbnail 192 high, so the stored copy is scaled up, not kept at source size.
        assertEquals(256, shown.getBitmap().getWidth());

        Tksa11Report read = saveAndReadBack(edit);
        Bitmap photo = BitmapFactory.decodeFile(new File(edit.getFilesDir(), read.getMachine().getPhotoData()).getPath());
        assertEquals(768, photo.getHeight());
        assertEquals(192, read.getMachine().getThumbnail().getHeight());
    }
}
