/*
 * Shows every stored report, newest first, in a list whose rows show a thumbnail, a date and a
 * machine id. A CursorLoader queries the reports provider, and a SimpleCursorAdapter with a custom
 * ViewBinder turns each row into a list item. onCreate builds the adapter without a cursor,
 * onCreateView attaches it to the list, and onActivityCreated starts the loader; onLoadFinished
 * then swaps the cursor in and onLoaderReset swaps it out. Taps and confirmed long-press deletes
 * pass the row id to the host context, which onAttach requires to implement
 * OnSelectReportListener.
 */
package com.soltador.tksa11.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.alertdialogpro.AlertDialogPro;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.tksa11.R;
import com.soltador.tksa11.persistence.contracts.Tksa11DetailsContract;
import com.soltador.tksa11.persistence.dao.Tksa11DetailsDAO;
import com.soltador.tksa11.persistence.helpers.Tksa11DbHelper;
import com.soltador.tksa11.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ImageHelper;

import java.text.DateFormat;
import java.util.Date;

public class ListReportFragment extends FontHandlingFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    public static final String TAG         = ListReportFragment.class.getSimpleName();
    /**
     * Loader id passed to initLoader and matched in every loader callback; onCreateLoader returns
     * null for any other id.
     */
    public static final int    REPORTS_LOADER = 1;

    private Tksa11DbHelper      mDbHelper;
    private Tksa11DetailsDAO    mDao;
    /**
     * Set in onAttach and cleared in onDetach; the click and delete handlers call it without a
     * null check, so they rely on the fragment being attached.
     */
    private OnSelectReportListener mListener;
    private SimpleCursorAdapter    mAdapter;
    /**
     * Medium date with short time in the default locale; used only by the binder on the UI thread.
     */
    private DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    private ListView mListView;

    /**
     * Callbacks the host context receives, each given the list row id of the report concerned.
     */
    public interface OnSelectReportListener
    {
        void onReportSelected(long reportId);
        void onReportDelete(long reportId);
    }

    /**
     * Arguments are an empty bundle, so the fragment needs no parameters to be recreated.
     */
    public static ListReportFragment newInstance()
    {
        ListReportFragment fragment = new ListReportFragment();
        final Bundle       args     = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mDbHelper = new Tksa11DbHelper(getActivity());
        mDao = new Tksa11DetailsDAO(getActivity());

        // Parallel arrays: the cursor column at index i is bound to the view id at index i of the
        // array below.
        final String[] columns = {"thumbnail", "date", "machineid"};
        final int[]    to      = {R.id.thumbnail, R.id.date_and_time, R.id.name};

        // Starts with a null cursor; flags 0 registers no content observer, so fresh data arrives
        // only through the loader.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_report, null, columns, to, 0);
        // Returning true means the binder has filled the view itself; returning false leaves the
        // column to the adapter's default binding.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex)
            {
                // A null or empty machine id both fall back to the generic measurement label, so
                // no row shows a blank name.
                if (columnIndex == cursor.getColumnIndex("machineid"))
                {
                    TextView tv = (TextView) view;
                    if (!cursor.isNull(columnIndex))
                    {
                        String id = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(id))
                        {
                            tv.setText(id);
                        }
                        else
                        {
                            tv.setText(R.string.ReportMeasurementKey);
                        }
                    }
                    else
                    {
                        tv.setText(R.string.ReportMeasurementKey);
                    }

                    return true;
                }

                if (columnIndex == cursor.getColumnIndex("date"))
                {
                    TextView tv = (TextView) view;
                    // The date column is read as epoch milliseconds; for example, 0 formats as the
                    // start of 1970 UTC, shown in the device time zone.
                    long     time     = cursor.getLong(columnIndex);
                    String   stringDate = mDateFormat.format(new Date(time));
                    tv.setText(stringDate);

                    return true;
                }

                if (columnIndex == cursor.getColumnIndex("thumbnail"))
                {
                    final ImageView imageView = (ImageView) view;
                    if (!cursor.isNull(columnIndex))
                    {
                        // Converts 50 dp to pixels: at 320 dpi that is 320 / 160 * 50 = 100 px,
                        // and at 480 dpi it is 150 px.
                        final int thumbSize = (int) (getResources().getDisplayMetrics().densityDpi / 160f * 50f);

                        // Read the blob now, while the cursor is still on this row
                        final byte[] data = cursor.getBlob(columnIndex);
                        // Rows are recycled, so the view is tagged with the blob it now shows.
                        imageView.setTag(data);

                        // Decode and scale the thumbnail off the UI thread
                        Thread t = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Works only from the captured byte array, since the cursor will
                                // have moved to other rows by the time this runs.
                                final Bitmap thumbnail = ImageHelper.scaleBitmap(ImageHelper.getSubSampledImage(data, 8), thumbSize);
                                // The fragment may have been detached while decoding, and then the
                                // bitmap is dropped.
                                if (getActivity() != null)
                                {
                                    // Views may only be changed on the UI thread, so the result is
                                    // posted back there.
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // A late thread leaves a view that was recycled for
                                            // another report meanwhile alone.
                                            if (imageView.getTag() == data) {
                                                imageView.setImageBitmap(thumbnail);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // A new thread starts each time a row with a thumbnail is bound, including
                        // rebinds while scrolling.
                        t.start();
                    }
                    else
                    {
                        // Clearing the tag makes any decode still running for this view's previous
                        // row fail the tag check, so it cannot replace the default image.
                        imageView.setTag(null);
                        imageView.setImageBitmap(null);
                        imageView.setImageResource(R.drawable.ic_default_report);
                    }

                    return true;
                }

                cursor.close();
                // Columns other than the three handled above fall back to the adapter's default
                // binding.
                return false;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, and delivers its current cursor rather than querying again.
        LoaderManager.getInstance(this).initLoader(REPORTS_LOADER, null, this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_list_report, container, false);

        mListView = view.findViewById(android.R.id.list);
        // The adapter already exists because onCreate runs before onCreateView.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        final View header = view.findViewById(R.id.report_header);
        setFont(header, FontHelper.FontStyle.BOLD);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host must implement the listener; otherwise attaching fails with a message
            // naming the context.
            mListener = (OnSelectReportListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement OnSelectReportListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // CursorAdapter takes the row id from the cursor's _id column, so this is the report's row
        // id.
        mListener.onReportSelected(id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id)
    {
        // Deleting asks for confirmation first; the cancel button has no listener and only closes
        // the dialog.
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.delete))
                .setNegativeButton(getResources().getString(R.string.CancelKey), null)
                .setPositiveButton(getResources().getString(R.string.DeleteReportKey), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mListener.onReportDelete(id);
                    }
                });

        AlertDialogPro dialog = builder.create();
        dialog.show();

        // The buttons and title are looked up after show(), and each gets the bold typeface from
        // FontLoader.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        positiveButton.setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
        negativeButton.setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));

        TextView dialogTitle = dialog.findViewById(R.id.adp_alertTitle);
        dialogTitle.setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }


    /**************************************************
     *****             LOADER CALLBACKS           *****
     **************************************************/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        switch (id)
        {
            case REPORTS_LOADER:
                // No selection is given, so every report is queried, ordered by date with the
                // newest first.
                return new CursorLoader(getActivity(),
                        ReportsProvider.REPORTS_URI,
                        Tksa11DetailsContract.MINIMAL_COLUMNS_TKSA11,
                        null, null,
                        "date DESC");
            default:
                // An invalid id was passed in
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        switch (loader.getId())
        {
            case REPORTS_LOADER:
                // swapCursor does not close the old cursor, because the loader owns its cursors
                // and closes them itself.
                mAdapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        switch (loader.getId())
        {
            case REPORTS_LOADER:
                // Drops the adapter's reference before the loader closes the cursor, so the list
                // never reads a closed cursor.
                mAdapter.swapCursor(null);
                break;
        }
    }
}
