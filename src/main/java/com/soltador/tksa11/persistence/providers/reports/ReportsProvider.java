/*
 * Exposes two SQLite tables through a content provider: report rows in measurement_details under
 * the "reports" path, and result rows in measurement_result under "measurements". Each table is
 * reachable as a whole collection or as a single row by numeric id. Every public entry point
 * classifies the URI twice: getType maps it through the UriMatcher to a collection or item MIME
 * type, and resolveUriType reads its first path segment to pick the table, then a private
 * per-table helper runs the SQL. A single-report query returns one cursor that also carries the
 * result rows the report points to through its resultasfound and resultascorrected columns.
 * Inserts and updates stamp created_at or updated_at with getUtcTimestamp, and successful writes
 * notify observers of the affected URI.
 */
package com.soltador.tksa11.persistence.providers.reports;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.tksa11.persistence.contracts.Tksa11ResultsContract;
import com.soltador.tksa11.persistence.helpers.Tksa11DbHelper;
import com.soltador.utilities.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ReportsProvider extends ContentProvider
{
	private static final String TAG = ReportsProvider.class.getSimpleName();

	public static final String AUTHORITY = "com.soltador.tksa11.persistence.providers.reports";
	/**
	 * Callers put this key into the ContentValues passed to update. Only its presence matters:
	 * update removes it so it is not written as a column, then skips notifyChange.
	 */
	public static final String IGNORE_NOTIFICATIONS = "ignore_notifications";
	/**
	 * getType returns these two strings for both tables, so they tell a collection from a single
	 * row but not which table; callers compare against them to choose collection or item handling.
	 */
	public static final String DIR_CURSOR = "vnd.android.cursor.dir/vnd." + AUTHORITY;
	public static final String ITEM_CURSOR = "vnd.android.cursor.item/vnd." + AUTHORITY;
	
	public static final String REPORTS_STRING = "reports";
	public static final String REPORTS_URI_STRING = "content://" + AUTHORITY + "/" + REPORTS_STRING;
	public static final Uri REPORTS_URI = Uri.parse(REPORTS_URI_STRING);
	public static final String MEASUREMENTS_STRING = "measurements";
	public static final String MEASUREMENTS_URI_STRING = "content://" + AUTHORITY + "/" + MEASUREMENTS_STRING;
	public static final Uri MEASUREMENTS_URI = Uri.parse(MEASUREMENTS_URI_STRING);

	/**
	 * Match codes registered in the static block. The "/#" patterns only match a numeric last
	 * segment, so a URI such as reports/abc gets NO_MATCH and getType throws
	 * IllegalArgumentException.
	 */
	private static final int REPORTS = 1;
	private static final int REPORT_ID = 2;
	private static final int MEASUREMENTS = 3;
	private static final int MEASUREMENT_ID = 4;

	private static final UriMatcher uriMatcher;

	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, REPORTS_STRING, REPORTS);
		uriMatcher.addURI(AUTHORITY, REPORTS_STRING + "/#", REPORT_ID);
		uriMatcher.addURI(AUTHORITY, MEASUREMENTS_STRING, MEASUREMENTS);
		uriMatcher.addURI(AUTHORITY, MEASUREMENTS_STRING + "/#", MEASUREMENT_ID);
	}

	/**
	 * Created in onCreate; every query and write opens its database through it, so none of them
	 * can run before onCreate.
	 */
	private Tksa11DbHelper dbHelper;

	/**
	 * Formats the date as UTC wall-clock text at whole-second precision, then parses that text
	 * with a second formatter left in the device's default zone. The result is the epoch
	 * milliseconds of that UTC clock reading taken as local time. Example: at 12:00:30.500 UTC on
	 * a device at UTC+2, the text reads 12:00:30; parsed as local time it gives the instant
	 * 10:00:30.000 UTC. A ParseException reaches the caller, and every caller then writes no
	 * timestamp.
	 */
	private static long getUtcTimestamp(Date aDate) throws ParseException
	{
		final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String utcTime = sdf1.format(aDate);
		final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		Date utcDate = sdf2.parse(utcTime);
		// Get the number of milliseconds since Jan 1, 1970.
		return utcDate.getTime();
	}

	@Override
	public boolean onCreate()
	{
		dbHelper = new Tksa11DbHelper(getContext());
		return true;
	}
	
	@Override
	public String getType(Uri uri)
	{
		Log.d(TAG, "getType(" + uri.toString() + ")");

		String type = "";
		// The empty initial value is never returned: each matched code overwrites it, and any
		// unmatched URI throws.
		switch (uriMatcher.match(uri)) {
			case REPORTS:
				type = DIR_CURSOR;
				break;
			case REPORT_ID:
				type = ITEM_CURSOR;
				break;
			case MEASUREMENTS:
				type = DIR_CURSOR;
				break;
			case MEASUREMENT_ID:
				type = ITEM_CURSOR;
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return type;
	}

	/**
	 * Picks the table key from the first path segment alone and does not look at the id. For a URI
	 * with no path segments, get(0) throws IndexOutOfBoundsException; any other unknown first
	 * segment throws RuntimeException.
	 */
	private String resolveUriType(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		String resolvedUriType = "";
		switch (segments.get(0)) {
			case MEASUREMENTS_STRING:
				resolvedUriType = MEASUREMENTS_STRING;
				break;
			case REPORTS_STRING:
				resolvedUriType = REPORTS_STRING;
				break;
			default:
				throw (new RuntimeException("Bad update uri"));
		}
		return resolvedUriType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Log.d(TAG, "query(" + uri.toString() + ")");

		Cursor cursor = null;
		// This runs before getType, so an unknown first segment fails here with RuntimeException.
		// A known table with a non-numeric id passes this step and then fails in getType.
		String resolvedUriType = resolveUriType(uri);

		if (getType(uri).equals(DIR_CURSOR))
		{
			switch (resolvedUriType) {
				case REPORTS_STRING:
					cursor = queryReports(uri, projection, selection, selectionArgs, sortOrder);
					break;
				case MEASUREMENTS_STRING:
					cursor = queryMeasurements(uri, projection, selection, selectionArgs, sortOrder);
					break;
			}
		}
		else if (getType(uri).equals(ITEM_CURSOR))
		{
			switch (resolvedUriType) {
				case REPORTS_STRING:
					cursor = queryReport(uri, projection, selection, selectionArgs, sortOrder);
					break;
				case MEASUREMENTS_STRING:
					cursor = queryMeasurement(uri, projection, selection, selectionArgs, sortOrder);
					break;
			}
		}

		return cursor;
	}

	private Cursor queryReports(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Log.d(TAG, "queryReports(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The caller's projection, selection and sort order go straight to measurement_details.
		// The cursor watches the request URI, so it is told to reload when a change is notified
		// for that URI.
		String table = "measurement_details";
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);

		if (cursor != null)
		{
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	private Cursor queryMeasurements(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Log.d(TAG, "queryMeasurements(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String table = "measurement_result";
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		if (cursor != null)
		{
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	// Returns the report row merged with its "as found" and "as corrected" result rows
	private Cursor queryReport(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Log.d(TAG, "queryReport(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

		// The number after the last slash; getType has already required it to be numeric.
		long itemId = ContentUris.parseId(uri);

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String table = "measurement_details";

		// Each default is applied on its own. With both null, reports/7 selects _id = 7. A
		// caller's selection or arguments, when present, are used instead of that id.
		if (selection == null)
		{
			selection = "_id = ?";
		}

		if (selectionArgs == null)
		{
			selectionArgs = new String[1];
			selectionArgs[0] = Long.toString(itemId);
		}

		List<Cursor> measurementItems = new ArrayList<>();
		// The report cursor is always element 0, and result cursors are appended after it. The
		// merged rows therefore come in the order report, as-found result, as-corrected result.
		measurementItems.add(db.query(table, projection, selection, selectionArgs, null, null, sortOrder));
		// getColumnIndex returns -1 when the caller's projection left this column out; in that
		// case no result row is fetched for it.
		int asFoundColumn = measurementItems.get(0).getColumnIndex("resultasfound");
		if (asFoundColumn > -1)
		{
			// moveToFirst is false for an empty report cursor, so nothing is looked up. When the
			// selection matches several reports, only the first report's reference is followed.
			if (measurementItems.get(0).moveToFirst() && !measurementItems.get(0).isNull(asFoundColumn))
			{
				long asFoundId = measurementItems.get(0).getLong(asFoundColumn);
				table = "measurement_result";
				measurementItems.add(db.query(table, Tksa11ResultsContract.ALL_COLUMNS, "_id = ?",
						new String[]{Long.toString(asFoundId)}, null, null, null
				));
			}
		}
		// Same steps for the as-corrected reference; moveToFirst positions the cursor again after
		// the first lookup. Example: a report with resultasfound 3 and resultascorrected null
		// yields two cursors: the report row, then result row 3.
		int asCorrectedColumn = measurementItems.get(0).getColumnIndex("resultascorrected");
		if (asCorrectedColumn > -1)
		{
			if (measurementItems.get(0).moveToFirst() && !measurementItems.get(0).isNull(asCorrectedColumn))
			{
				long asCorrectedId = measurementItems.get(0).getLong(asCorrectedColumn);
				table = "measurement_result";
				measurementItems.add(db.query(table, Tksa11ResultsContract.ALL_COLUMNS, "_id = ?",
						new String[]{Long.toString(asCorrectedId)}, null, null, null
				));
			}
		}
		Cursor[] measurementCursors = new Cursor[measurementItems.size()];
		MergeCursor measurements = new MergeCursor(measurementItems.toArray(measurementCursors));
		// Each inner cursor is registered separately so the merged cursor is told of changes on
		// the request URI.
		for(int index = 0; index < measurementItems.size(); index++)
		{
			measurementItems.get(index).setNotificationUri(getContext().getContentResolver(), uri);
		}

		return measurements;
	}

	private Cursor queryMeasurement(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Log.d(TAG, "queryMeasurement(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The projection and sort order from the caller are replaced here: all result columns are
		// always returned, ordered by _id. Without a selection, the row is the URI's item id.
		if (selection == null)
		{
			selection = "_id = ?";
			selectionArgs = new String[]{Long.toString(ContentUris.parseId(uri))};
		}
		Cursor cursor = db.query("measurement_result", Tksa11ResultsContract.ALL_COLUMNS, selection, selectionArgs, null, null, "_id");
		if (cursor != null)
		{
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Log.d(TAG, "insert(" + uri.toString() + ")");

		Uri itemUri = null;
		// The table is chosen from the last path segment, not through resolveUriType. Only a bare
		// "reports" or "measurements" URI inserts; any other URI, including one ending in an id,
		// leaves itemUri null and returns null without writing. With no path segments the segment
		// is null, and the switch on it throws NullPointerException.
		String uriType = uri.getLastPathSegment();
		
		// Insert created_at timestamp
		if (!values.containsKey("created_at"))
		{
			try
			{
				long utcTime = getUtcTimestamp(new Date());
				values.put("created_at", utcTime);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		
		// Remove potentially set _id
		if (values.containsKey("_id")) {
			values.remove("_id");
		}
        switch (uriType)
        { 
            case REPORTS_STRING:
                itemUri = insertReport(uri, values);
            break;    
            case MEASUREMENTS_STRING:
                itemUri = insertMeasurement(uri, values);
            break;     
        }
        
        // Observers are told about the new item URI, for example reports/12 after row 12 is
        // inserted.
        if (itemUri != null)
        {
            getContext().getContentResolver().notifyChange(itemUri, null);
        }
        return itemUri;
	}

	private Uri insertReport(Uri uri, ContentValues values)
		throws SQLException
	{
		Log.d(TAG, "insertReport(" + uri.toString() + ", values)");
		Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table = "measurement_details";
		// insertOrThrow raises SQLException instead of returning -1, so insert never builds an id
		// URI from a failed write; the exception propagates to the caller.
		long rowId = db.insertOrThrow(table, null, values);
		return ContentUris.withAppendedId(REPORTS_URI, rowId);
	}

	private Uri insertMeasurement(Uri uri, ContentValues values)
		throws SQLException
	{
		Log.d(TAG, "insertMeasurement(" + uri.toString() + ", values)");
		Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table = "measurement_result";
		long rowId = db.insertOrThrow(table, null, values);
		return ContentUris.withAppendedId(MEASUREMENTS_URI, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Log.d(TAG, "update(" + uri.toString() + ")");

		int rowCount = 0;
		// Suppress notifyChange()
		boolean suppressNotify = false;
		if (values.containsKey(IGNORE_NOTIFICATIONS))
		{
			values.remove(IGNORE_NOTIFICATIONS);
			// Suppress notifyChange()
			suppressNotify = true;

		}
		// Throws IllegalArgumentException for an unmatched URI before anything is written.
		String mimeType = getType(uri);

		switch (mimeType)
		{
			case DIR_CURSOR:
				rowCount = 0;
				throw (new RuntimeException("TODO: Implement this!"));

			case ITEM_CURSOR:

				// updated_at is added only for single-row updates, and only when the caller did
				// not supply it.
				if (!values.containsKey("updated_at")) {
					try {
						long utcTime = getUtcTimestamp(new Date());
						values.put("updated_at", utcTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				String uriType = resolveUriType(uri);
				switch (uriType)
				{
					case REPORTS_STRING:
						rowCount = updateReport(uri, values, selection, selectionArgs);
						break;
					case MEASUREMENTS_STRING:
						rowCount = updateMeasurement(uri, values, selection, selectionArgs);
						break;
        		}
		}

		// Only the request URI is notified, and only when at least one row changed and the caller
		// did not ask for suppression.
		if ((rowCount > 0) && (!suppressNotify))
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}

		 
		return rowCount;
	}

	/**
	 * The caller's selection and arguments are replaced by the id from the last path segment, so
	 * only rows whose _id equals that segment change.
	 */
	private int updateReport(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Log.d(TAG, "updateReport(" + uri.toString() + ")");
		Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));

		if (values.containsKey("_id")) {
			values.remove("_id");
		}

		int rowCount = 0;
		// update only calls this for item URIs, so this check passes there.
		if (getType(uri).equalsIgnoreCase(ITEM_CURSOR))
		{
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(id))
			{
				return 0;
			}

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String table = "measurement_details";

			selection = "_id = ?";
			selectionArgs = new String[1];
			selectionArgs[0] = id;
			rowCount = db.update(table, values, selection, selectionArgs);
		}

		return rowCount;
	}

	/**
	 * Works like updateReport but reads the id with parseId and builds a fresh argument array, so
	 * the caller's selectionArgs are never used.
	 */
	private int updateMeasurement(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Log.d(TAG, "updateMeasurement(" + uri.toString() + ")");
		Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));

		int rowCount = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table = "measurement_result";

		// Remove potentially set _id
		if (values.containsKey("_id"))
		{
			values.remove("_id");
		}
		long id = ContentUris.parseId(uri);
		selection = "_id = ?";
		String[] selectionArgs2 = new String[1];
		selectionArgs2[0] = Long.toString(id);

		rowCount = db.update(table, values, selection, selectionArgs2);

		return rowCount;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Log.d(TAG, "delete(" + uri.toString() + ")");

		ContentValues values = new ContentValues();
		try
		{
			long utcTime = getUtcTimestamp(new Date());
			values.put("deleted_at", utcTime);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		// Remove potentially set _id
		if (values.containsKey("_id")) {
			values.remove("_id");
		}

		int rowCount = 0;
		// Each delete helper notifies observers itself, whereas update sends its notification from
		// the caller.
		String resolvedUriType = resolveUriType(uri);
        switch (resolvedUriType)
        {
            case REPORTS_STRING:
            	rowCount = deleteReport(uri, selection, selectionArgs);
                break;
            case MEASUREMENTS_STRING:
            	rowCount = deleteMeasurement(uri, selection, selectionArgs);
                break;
        }

		return rowCount;
	}

	/**
	 * The caller's selection is ignored; the single row named by the URI's id is removed from
	 * measurement_details.
	 */
	private int deleteReport(Uri uri, String selection, String[] selectionArgs)
	{
		if (getType(uri).equalsIgnoreCase(DIR_CURSOR))
		{
			throw (new RuntimeException("TODO: Implement this!"));
		}

		int rowCount = 0;
		if (getType(uri).equalsIgnoreCase(ITEM_CURSOR))
		{
			long itemId = ContentUris.parseId(uri);

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String table = "measurement_details";

			selection = "_id = ?";
			selectionArgs = new String[1];
			selectionArgs[0] = Long.toString(itemId);
			rowCount = db.delete(table, selection, selectionArgs);
		}

		if (rowCount > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rowCount;
	}

	/**
	 * Same steps as deleteReport, applied to measurement_result.
	 */
	private int deleteMeasurement(Uri uri, String selection, String[] selectionArgs)
	{
		if (getType(uri).equalsIgnoreCase(DIR_CURSOR))
		{
			throw (new RuntimeException("TODO: Implement this!"));
		}

		int rowCount = 0;
		if (getType(uri).equalsIgnoreCase(ITEM_CURSOR))
		{
			long itemId = ContentUris.parseId(uri);

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String table = "measurement_result";

			selection = "_id = ?";
			selectionArgs = new String[1];
			selectionArgs[0] = Long.toString(itemId);
			rowCount = db.delete(table, selection, selectionArgs);
		}

		if (rowCount > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rowCount;
	}

	/**
	 * Looks up the photo row before deleting it, because the row is gone afterwards. Observers of
	 * the owning report's URI can then be told of the change as well as those of the photo URI.
	 */
	private int deletePhoto(Uri uri, String selection, String[] selectionArgs)
	{
		Log.d(TAG, "deletePhoto(" + uri.toString() + ")");

		if (getType(uri).equalsIgnoreCase(DIR_CURSOR))
		{
			throw (new RuntimeException("TODO: Implement this!"));
		}

		Uri parentUri = null;

		int rowCount = 0;
		if (getType(uri).equalsIgnoreCase(ITEM_CURSOR))
		{
			long itemId = ContentUris.parseId(uri);

			Cursor cursor = dbHelper.getReadableDatabase().query("photos", new String[]{"reportId"}, "_id = ?",
					new String[]{Long.toString(itemId)}, null, null, null
			);
			if (cursor.moveToFirst())
			{
				int report_id_column = cursor.getColumnIndex("_id");
				if (report_id_column > -1)
				{
					long report_id = cursor.getLong(report_id_column);
					parentUri = ContentUris.withAppendedId(REPORTS_URI, report_id);
				}
			}

			// Runs after the lookup, and the parent notification further down depends on that
			// order.
			rowCount = dbHelper.getWritableDatabase().delete("photos", "_id = ?", new String[]{Long.toString(itemId)});

			if (rowCount > 0 && parentUri != null)
			{
				getContext().getContentResolver().notifyChange(parentUri, null);
			}
		}

		if (rowCount > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rowCount;
	}
	
	/**
	 * A null name returns at once. If File.delete returns false, the method only logs a warning
	 * and throws nothing.
	 */
	private void deleteFile(String filename) 
	{
		if (filename == null) {
			return;
		}
		
		  File imageFile = new File(filename);
		  boolean deleted = imageFile.delete();
		  if (!deleted) {
		    Log.w(TAG, "Unable to delete " + filename);
		  }
	}
}
