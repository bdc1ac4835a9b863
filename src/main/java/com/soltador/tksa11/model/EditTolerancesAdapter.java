/*
 * Feeds a list of tolerance rows into an Android list or spinner, inflating one tolerance_row for
 * each ModelTolerancesLevels entry. getView reuses recycled rows through a ViewHolder kept in the
 * row's tag. It then writes the speed text, formats the angular value and picks the metric or
 * imperial offset from the formatter's current display unit. getDropDownView routes to the same
 * code, and getCount reads the list given to the constructor, which also backs getItem.
 */
package com.soltador.tksa11.model;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltador.tksa11.R;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;

public class EditTolerancesAdapter extends ArrayAdapter<ModelTolerancesLevels> implements View.OnClickListener{

    private ArrayList<ModelTolerancesLevels> dataSet;
    Context mContext;
    /**
     * Field initializers run after the ArrayAdapter constructor has stored the context, so
     * getContext() works here. The formatter and typeface are fetched once per adapter and reused
     * for every row.
     */
    private ValueFormatter mVf = ValueFormatter.getInstance(getContext());
    private Typeface mTypeface = FontLoader.getTypeface(getContext(), 0);

    // View lookup cache
    private static class ViewHolder {
        /**
         * Filled once when a row is inflated and stored as that row's tag, so recycled rows skip
         * the findViewById lookups.
         */
        TextView titleText;
        TextView angular_error;
        TextView offset_title;
    }

    public EditTolerancesAdapter(ArrayList<ModelTolerancesLevels> data, Context context) {
        super(context, R.layout.tolerance_row, data);
        this.dataSet = data;
        this.mContext=context;
    }

    @Override
    public void onClick(View v) {
        ModelTolerancesLevels dataModel = getItem((Integer) v.getTag());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down entries use the same row layout and binding as the closed list.
        return getView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        // Reads the constructor's list directly; the same list backs getItem, so positions 0 to
        // size - 1 are valid.
        return dataSet.size();
    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModelTolerancesLevels dataModel = getItem(position);
        ViewHolder viewHolder;
        final View result;
        // A null convertView means no recycled row is available. A new one is inflated with
        // attachToRoot false, so the parent only supplies layout params.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.tolerance_row, parent, false);

            viewHolder.titleText = convertView.findViewById(R.id.speed_title);
            viewHolder.angular_error = convertView.findViewById(R.id.angular_error_title);
            viewHolder.offset_title = convertView.findViewById(R.id.offset_title);
            result=convertView;
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }


        lastPosition = position;

        viewHolder.titleText.setText(dataModel.getRpm());
        viewHolder.titleText.setTypeface(mTypeface);


        // Angle text is produced the same way in all four branches; only the offset source
        // differs. Under SYSTEM_DEFAULT the locale decides: a metric locale passes the inner
        // SYSTEM_DEFAULT test and takes the metric offset. Otherwise the METRIC test is false and
        // the imperial offset is used.
        if (mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.SYSTEM_DEFAULT)){

            if (ValueFormatter.isMetricDefaultForThisLocale()){

                viewHolder.angular_error.setText(mVf.fromAngleValue(dataModel.getAngular(), false));
                viewHolder.offset_title.setText(mVf.fromOffsetValue((mVf.getDisplayUnit()==
                        ValueFormatter.DisplayUnit.SYSTEM_DEFAULT)?(dataModel.getOffset_metric()):(dataModel.getOffset_imperial()), false));
            }else{

                viewHolder.angular_error.setText(mVf.fromAngleValue(dataModel.getAngular(), false));
                viewHolder.offset_title.setText(mVf.fromOffsetValue((mVf.getDisplayUnit()==
                        ValueFormatter.DisplayUnit.METRIC)?(dataModel.getOffset_metric()):(dataModel.getOffset_imperial()), false));
            }
        }else if (mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.METRIC)){

            // METRIC shows the metric offset. The IMPERIAL_MILS and IMPERIAL_THOU branches below
            // both fail their METRIC test and show the imperial offset.
            viewHolder.angular_error.setText(mVf.fromAngleValue(dataModel.getAngular(), false));
            viewHolder.offset_title.setText(mVf.fromOffsetValue((mVf.getDisplayUnit()==
                    ValueFormatter.DisplayUnit.METRIC)?(dataModel.getOffset_metric()):(dataModel.getOffset_imperial()), false));
        }else if (mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.IMPERIAL_MILS)){

            viewHolder.angular_error.setText(mVf.fromAngleValue(dataModel.getAngular(), false));
            viewHolder.offset_title.setText(mVf.fromOffsetValue((mVf.getDisplayUnit()==
                    ValueFormatter.DisplayUnit.METRIC)?(dataModel.getOffset_metric()):(dataModel.getOffset_imperial()), false));
        }else if (mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.IMPERIAL_THOU)){

            viewHolder.angular_error.setText(mVf.fromAngleValue(dataModel.getAngular(), false));
            viewHolder.offset_title.setText(mVf.fromOffsetValue((mVf.getDisplayUnit()==
                    ValueFormatter.DisplayUnit.METRIC)?(dataModel.getOffset_metric()):(dataModel.getOffset_imperial()), false));
        }

        // The typeface is applied on every bind, whether the row was just inflated or recycled.
        viewHolder.offset_title.setTypeface(mTypeface);
        viewHolder.angular_error.setTypeface(mTypeface);

        return result;
    }
}
