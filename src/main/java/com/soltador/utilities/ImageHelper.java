package com.soltador.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Stores, reads and scales the photos and signatures of the reports. Images live in the app's
 * private files; the objects keep their file names.
 */
public final class ImageHelper {

    private static final String TAG = ImageHelper.class.getSimpleName();

    /** Longest side, in pixels, of a list or card thumbnail. */
    private static final int THUMBNAIL_SIZE = 256;
    /** Longest side, in pixels, of a photo stored for a report. */
    private static final int REPORT_SIZE = 1024;
    /** Authority of the images picked through Android's documents picker. */
    private static final String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";

    private ImageHelper() {
    }

    public static int getThumbnailSize() {
        return THUMBNAIL_SIZE;
    }

    public static int getReportSize() {
        return REPORT_SIZE;
    }

    /** A new unique file name for an image. */
    public static String generateFilename() {
        return UUID.randomUUID().toString() + ".png";
    }

    /** The full path of an image file name in the private files, or null for no name. */
    public static String generateFullPath(Context context, String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        return new File(context.getFilesDir(), filename).getAbsolutePath();
    }

    /**
     * The file path behind a picked image's content uri (its data column), else the uri path. A
     * media document ("image:N") has no data column of its own: MediaStore's image row N has it.
     */
    public static String getPath(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Uri rows = uri;
        String selection = null;
        String[] selectionArgs = null;
        if (MEDIA_DOCUMENTS_AUTHORITY.equals(uri.getAuthority())) {
            rows = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Images.Media._ID + " = ?";
            selectionArgs = new String[]{DocumentsContract.getDocumentId(uri).split(":")[1]};
        }
        Cursor cursor = context.getContentResolver().query(rows, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column > -1 && cursor.moveToFirst()) {
                    return cursor.getString(column);
                }
            } finally {
                cursor.close();
            }
        }
        return uri.getPath();
    }

    /** Writes the bitmap as PNG; returns false when it could not be written. */
    public static boolean storeImage(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Unable to store " + path, e);
            return false;
        }
    }

    public static Bitmap readBitmap(String path) {
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /** The bitmap as PNG bytes, or null for no bitmap. */
    public static byte[] getBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Decodes image bytes at 1/sampleSize of their size (rounded to a power of two). */
    public static Bitmap getSubSampledImage(byte[] data, int sampleSize) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Scales the bitmap so that its longer side is size pixels, keeping its proportions. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return bitmap;
        }
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
