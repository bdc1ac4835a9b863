package com.soltador.tksa11.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltador.objects.Report;
import com.soltador.tksa11.R;
import com.soltador.utilities.FontLoader;

import java.text.DateFormat;

/**
 * Adapter class, providing list item views for reports.
 * <br/>
 * Its main purpose is to relate a view with its underlying data object.
 */
@Deprecated
public class ListReportAdapter extends ArrayAdapter<Report>
{
    /**
     * Item date shown with a medium date part and a short time part in the device locale.
     */
    private DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    private int mItemResourceFile;

    private final Typeface mTypeface;
    private       LayoutInflater mLayoutInflater;
    private final String mDefaultName;

    /**
     * Creates a new adapter using the given layout for each item.
     * Extending classes with customized layouts can use their own layout files as long
     * as they pass a valid layout id.
     * @param context    The current context.
     * @param resourceId Resource id for layout file to be used to layout menu item content.
     */
    public ListReportAdapter(Context context, int resourceId)
    {
        super(context, resourceId);
        mItemResourceFile = resourceId;
        mTypeface = FontLoader.getTypeface(context, 2);
        mLayoutInflater = LayoutInflater.from(context);

        // Get the default name used when no machine id exist
        Resources res = context.getResources();
        // Shown instead of the machine id when that id is null or empty, so no row has a blank
        // name.
        mDefaultName = res.getString(R.string.ReportMeasurementKey);
    }

    /**
     * Recycled views keep their typeface, so fonts are set only when a row is first inflated;
     * every other field is rebound on each call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Passing false keeps the inflated row detached, since the ListView attaches it
            // itself.
            convertView = mLayoutInflater.inflate(mItemResourceFile, parent, false);
            setTypeFace(convertView, R.id.date_and_time, mTypeface);
            setTypeFace(convertView, R.id.name, mTypeface);
        }

        ImageView thumbnail = convertView.findViewById(R.id.thumbnail);
        TextView dateAndTime = convertView.findViewById(R.id.date_and_time);
        TextView name = convertView.findViewById(R.id.name);

        // The report's machine is dereferenced without a check, so every report must carry a
        // machine.
        Report report = getItem(position);
        if (report.getMachine().getThumbnail() != null)
        {
            thumbnail.setImageBitmap(report.getMachine().getThumbnail());
        }
        else
        {
            // A recycled row may still hold the previous report's bitmap; clearing it first stops
            // that image showing before the default resource is set.
            thumbnail.setImageBitmap(null);
            thumbnail.setImageResource(R.drawable.ic_default_report);
        }

        if (TextUtils.isEmpty(report.getMachine().getMachineId()))
        {
            name.setText(mDefaultName);
        }
        else
        {
            name.setText(report.getMachine().getMachineId());
        }

        dateAndTime.setText(mDateFormat.format(report.getDate()));

        return convertView;
    }

    /**
     * Layouts without the given text view are skipped, so custom item layouts may leave out either
     * field.
     */
    private void setTypeFace(View view, int viewId, Typeface tf)
    {
        TextView txtView = view.findViewById(viewId);
        if (txtView == null)
        {
            return;
        }
        txtView.setTypeface(tf);
    }
}
