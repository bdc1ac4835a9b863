package com.soltador.calculation.calibration;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps a set of Parcelables (the known measuring units with their calibration data) in the app's
 * private files. Each item is written to its own parcel, so it starts at position 0 when read
 * back: the file holds the number of items, then each item's length and marshalled bytes.
 */
public class ParcelCacheHelper<T extends Parcelable> {
    private static final String TAG = ParcelCacheHelper.class.getSimpleName();

    private static final String CACHE_FILE = "measuring_units.cache";

    /**
     * Replaces the stored set; a failure is only logged.
     */
    public void storeCache(Context context, Set<T> items) {
        // openFileOutput in MODE_PRIVATE truncates the file, so the whole set is rewritten; a
        // failure midway leaves only part of it.
        try (DataOutputStream out = new DataOutputStream(
                context.openFileOutput(CACHE_FILE, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (T item : items) {
                Parcel parcel = Parcel.obtain();
                item.writeToParcel(parcel, 0);
                byte[] bytes = parcel.marshall();
                // Recycled before the write, since marshall has already returned the bytes in
                // their own array.
                parcel.recycle();
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to store the cache", e);
        }
    }

    /**
     * @return the stored items the creator could read, or an empty set when nothing is stored
     */
    public Set<T> retrieveCache(Context context, Parcelable.Creator<T> creator) {
        // The HashSet relies on T's equals and hashCode to drop duplicates.
        Set<T> items = new HashSet<T>();
        try (FileInputStream file = context.openFileInput(CACHE_FILE);
             DataInputStream in = new DataInputStream(file)) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // The stored length sizes the buffer; a file cut short makes readFully throw
                // EOFException, and the items read before it are kept.
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end, so it must be rewound before the
                // creator reads.
                parcel.setDataPosition(0);
                T item = creator.createFromParcel(parcel);
                parcel.recycle();
                if (null != item) {
                    items.add(item);
                }
            }
        } catch (IOException e) {
            // Also reached on first use, when no file exists yet (FileNotFoundException is an
            // IOException).
            Log.d(TAG, "No cache read: " + e);
        }
        return items;
    }
}
