/*
 * Lists measuring units one per row: the unit's name, or a placeholder when it has none, followed
 * by " - " and the serial number when it has one. Rows are recycled through a ViewHolder kept in
 * each view's tag, so the view lookup and font setup happen once per inflated row.
 */
package com.soltador.tksa11.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.tksa11.R;
import com.soltador.utilities.FontLoader;

import java.util.List;

public class SelectUnitAdapter extends ArrayAdapter<MeasuringUnit> {
    public SelectUnitAdapter(Context context, List<MeasuringUnit> units) {
        super(context, R.layout.item_select_unit, units);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_select_unit, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        MeasuringUnit unit = getItem(position);

        final StringBuilder sb = new StringBuilder();
        if (!unit.hasName()) {
            sb.append(getContext().getString(R.string.unknown_unit_name));
        } else {
            sb.append(unit.getName());
        }
        // For example, name A with serial 123 shows "A - 123", and a unit with neither shows only
        // the placeholder text.
        if (unit.hasSerialNo()) {
            sb.append(" - ");
            sb.append(unit.getSerialNo());
        }
        viewHolder.nameAndSerial.setText(sb.toString());
        return convertView;
    }

    /**
     * Caches the row's text view so rebinding a recycled row skips findViewById and sets the
     * typeface only once.
     */
    private static class ViewHolder {
        TextView nameAndSerial;

        public ViewHolder(View view) {
            nameAndSerial = view.findViewById(R.id.device_name_and_serial_no);
            nameAndSerial.setTypeface(FontLoader.getTypeface(view.getContext(), 0));
        }
    }
}
