package com.soltador.persistence.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.soltador.objects.Report;

import java.util.ArrayList;

/**
 * Reads and writes reports through the content provider under the given authority.
 */
public abstract class AbstractDetailsDAO<T extends Report> {

    private static final String TAG = AbstractDetailsDAO.class.getSimpleName();

    private final Context mContext;
    private final String mAuthority;

    protected AbstractDetailsDAO(Context context, String authority) {
        mContext = context;
        mAuthority = authority;
    }

    protected ContentResolver getResolver() {
        return mContext.getContentResolver();
    }

    public String getAuthority() {
        return mAuthority;
    }

    /** Applies the operations as one batch of the provider. */
    protected ContentProviderResult[] performOperations(ArrayList<ContentProviderOperation> operations)
            throws RemoteException, OperationApplicationException {
        return getResolver().applyBatch(mAuthority, operations);
    }

    /** The report row with its linked result rows after it. */
    public abstract Cursor one(String[] projection, long id);

    public abstract Cursor some(String[] projection, String where, String[] whereArgs);

    public abstract Cursor all(String[] projection);

    /** @return the new report id, or 0 on failure. */
    public abstract long insert(T object);

    /** @return the number of report rows updated. */
    public abstract int update(T object);

    /** Deletes the report and its results. */
    public abstract boolean delete(long id);

    public abstract boolean delete(T object);

    public abstract void markReportRead(long id);

    public abstract void updateThumbnail(T object);
}
