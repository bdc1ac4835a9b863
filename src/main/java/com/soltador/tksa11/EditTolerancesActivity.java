/*
 * Shows seven tolerance rows, the last one editable, lets the user pick one, and returns that
 * row's speed label, angular error and offset error to the launching fragment as an activity
 * result. onCreate builds the rows and restores the custom row and the last selected position from
 * SharedPreferences. It then wires two text fields whose typed values are scaled by the display
 * unit and written into the custom row, which is then reselected. mSelectedPosition is shared by
 * the row click listener, the delayed updateUI and both exit buttons. Each exit button puts the
 * result extras, persists the custom row and the position, and finishes.
 */
package com.soltador.tksa11;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.tksa11.fragment.MachineInformationFragment;
import com.soltador.tksa11.model.EditTolerancesAdapter;
import com.soltador.tksa11.model.ModelTolerancesLevels;
import com.soltador.tksa11.util.DecimalFilter;
import com.soltador.tksa11.util.GlobalVariables;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ListUtil;
import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;

/**
 * Rows are ModelTolerancesLevels objects shown through EditTolerancesAdapter. Index 6 is the
 * custom row that the text fields edit and that SharedPreferences keeps between launches.
 */
public class EditTolerancesActivity extends AppCompatActivity {
    private static final String TAG = EditTolerancesActivity.class.getSimpleName();
    /**
     * The speed key is used both for the launch extra and for the result extra; the two error keys
     * appear only in the result.
     */
    private static final String KEY_SPEED = "speed";
    private static final String KEY_ANGLE_ERROR = "ang_err";
    private static final String KEY_OFFSET_ERROR = "offset_err";

    private ValueFormatter mVf;
    private ListView mList;
    /**
     * Holds -1 when nothing is selected, and then the exit buttons fall back to row 0. Otherwise
     * it is both an index into dataModels and a list position.
     */
    private int mSelectedPosition =-1;
    private AppCompatTextView mBackButton;

    /**
     * Built once in onCreate. The same list object is handed to every new adapter, so changes to
     * element 6 appear on the next rebuild.
     */
    ArrayList<ModelTolerancesLevels> dataModels;
    EditTolerancesAdapter adapter;
    EditText editText_custom_angular_error, editText_custom_offset;
    private  SharedPreferences sharedPreferences;


    /**
     * Starts this activity for a result with a shared element transition from the given view.
     *
     * @param parent
     * @param view
     * @param rpm
     * @param requestCode
     */
    public static void startActivityForResult(MachineInformationFragment parent, View view,
                                              String rpm, int requestCode) {
        Intent intent = new Intent(parent.getActivity(), EditTolerancesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SPEED, rpm);

        intent.putExtras(bundle);

        // The rpm string goes in under KEY_SPEED, and the result comes back to the fragment with
        // requestCode. The shared element transition pairs view with the view named tolerances in
        // this activity's layout.
        parent.startActivityForResult(intent, requestCode,
                ActivityOptionsCompat.makeSceneTransitionAnimation(parent.getActivity(), view,
                        "tolerances").toBundle());
    }

    /**
     * Reads the speed label that the done and back buttons copy from the chosen row's getRpm.
     */
    public static String getSpeed(Bundle data){
        return data.getString(KEY_SPEED);
    }
    /**
     * Bundle.getDouble yields 0.0 when the extra is absent.
     */
    public static double getAngularError(Bundle data){
        return data.getDouble(KEY_ANGLE_ERROR);
    }
    /**
     * Absent from the back button's result when the display unit matches none of its four
     * branches, so this then reads 0.0.
     */
    public static double getOffsetError(Bundle data){
        return data.getDouble(KEY_OFFSET_ERROR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tolerances_details);

        mVf = ValueFormatter.getInstance(getApplication());

        mList = findViewById(R.id.tolerances_list);

        // The order is fixed: the custom row must stay at index 6, because the text watchers,
        // updateUI and both preference methods address it by that index.
        dataModels= new ArrayList<>();

        dataModels.add(new ModelTolerancesLevels("0000-1000", 0.001, 0.00013,  0.000127));
        dataModels.add(new ModelTolerancesLevels("1000-2000", 0.0008, 0.0001,  0.0001016));
        dataModels.add(new ModelTolerancesLevels("2000-3000", 0.0007, 0.00007,  0.0000762));
        dataModels.add(new ModelTolerancesLevels("3000-4000", 0.0006, 0.00004,  0.0000508));
        dataModels.add(new ModelTolerancesLevels("4000-5000", 0.0005, 0.00003,  0.0000381));
        dataModels.add(new ModelTolerancesLevels("5000-6000", 0.0004, 0.00003,  0.0000381));
        dataModels.add(new ModelTolerancesLevels("Custom", 0, 0.0001,  0.0001016));

        insertDataToListView(dataModels);

        // Overwrites row 6 with stored values and rebuilds the list, replacing the first insert
        // above. It also queues the highlight for the stored position.
        getResultKey();

        View root = findViewById(android.R.id.content);
        editText_custom_angular_error=findViewById(R.id.custom_angular_error_title_edit);
        editText_custom_offset=findViewById(R.id.custom_offset_title_edit);

        // The chained setText calls below need these ids to exist in the layout, because the
        // helper returns null for a missing id.
        getTextViewAndSetTypeFace(root, R.id.tolerances_title, 0);
        getTextViewAndSetTypeFace(root, R.id.speed_title, 1);

        // Puts the unit from ValueFormatter on a second line in parentheses under the localized
        // heading.
        getTextViewAndSetTypeFace(root, R.id.angular_error_title, 1)
                .setText(getString(R.string.ToleranceAngularErrorKey) + "\n("+  mVf.getAngleUnit() +")");

        getTextViewAndSetTypeFace(root, R.id.offset_title, 1)
                .setText(getString(R.string.ToleranceOffsetKey) + "\n("+
                        mVf.getOffsetUnit() +")");

        getIntent().getExtras().getString(KEY_SPEED);



        getTextViewAndSetTypeFace(root, R.id.custom_offset_title, 1)
                .setText(getString(R.string.ToleranceOffsetKey) + "\n("+ mVf.getOffsetUnit() +")");

        getTextViewAndSetTypeFace(root, R.id.custom_angular_error_title, 1)
                .setText(getString(R.string.ToleranceAngularErrorKey) + "\n("+  mVf.getAngleUnit() +")");


        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // A selected row supplies all three values. Otherwise row 0 is returned.
                if(mSelectedPosition > -1){
                    data.putExtra(KEY_SPEED, dataModels.get(mSelectedPosition).getRpm());
                    data.putExtra(KEY_ANGLE_ERROR, dataModels.get(mSelectedPosition).getAngular());
                    // METRIC, and SYSTEM_DEFAULT in a metric locale, return the metric offset, as
                    // the back button does; both imperial units return the imperial offset.
                    data.putExtra(KEY_OFFSET_ERROR, mVf.isMetric()? dataModels.get(mSelectedPosition).getOffset_metric(): dataModels.get(mSelectedPosition).getOffset_imperial());
                }else {
                    data.putExtra(KEY_SPEED, dataModels.get(0).getRpm()); //Default selected
                    data.putExtra(KEY_ANGLE_ERROR, dataModels.get(0).getAngular());
                    data.putExtra(KEY_OFFSET_ERROR, mVf.isMetric()?dataModels.get(0).getOffset_metric():dataModels.get(0).getOffset_imperial());
                }
                setResult(RESULT_OK, data);
                // Persisting here lets getResultKey restore this selection and the custom values
                // on the next launch. commit writes synchronously, before finish.
                saveResultKey(mSelectedPosition);
                finish();
            }
        });


        mBackButton = findViewById(R.id.tolerances_back_button);
        // Placed as the start drawable, so the chevron sits on the leading side of the label.
        Drawable back = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_chevron_left_white_24px);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mBackButton.setCompoundDrawablesRelativeWithIntrinsicBounds(back, null, null, null);
        } else {
            VectorDrawableCompat.create(getApplicationContext().getResources(), R.drawable.ic_chevron_left_white_24px, null);
            mBackButton.setCompoundDrawablesRelativeWithIntrinsicBounds(back, null, null, null);
        }

        findViewById(R.id.tolerances_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Tolerances_selected","value edited");
                Intent data = new Intent();
                if(mSelectedPosition > -1){
                    data.putExtra(KEY_SPEED, dataModels.get(mSelectedPosition).getRpm());
                    data.putExtra(KEY_ANGLE_ERROR, dataModels.get(mSelectedPosition).getAngular());
                    // SYSTEM_DEFAULT in a metric locale takes the metric offset, since the inner
                    // test on SYSTEM_DEFAULT is true there. SYSTEM_DEFAULT elsewhere takes the
                    // imperial offset, as does each imperial unit, since none of them equals
                    // METRIC. METRIC takes the metric offset. Any other unit puts no offset extra.
                    if(mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.SYSTEM_DEFAULT)){
                        if (ValueFormatter.isMetricDefaultForThisLocale()){
                            data.putExtra(KEY_OFFSET_ERROR, mVf.getDisplayUnit() == ValueFormatter.DisplayUnit.SYSTEM_DEFAULT?dataModels.get(mSelectedPosition).getOffset_metric():dataModels.get(mSelectedPosition).getOffset_imperial());
                        }else{
                            data.putExtra(KEY_OFFSET_ERROR, mVf.getDisplayUnit() == ValueFormatter.DisplayUnit.METRIC?dataModels.get(mSelectedPosition).getOffset_metric():dataModels.get(mSelectedPosition).getOffset_imperial());
                        }
                    }else if(mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.METRIC)) {
                        data.putExtra(KEY_OFFSET_ERROR, mVf.getDisplayUnit() == ValueFormatter.DisplayUnit.METRIC?dataModels.get(mSelectedPosition).getOffset_metric():dataModels.get(mSelectedPosition).getOffset_imperial());
                    }else if(mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.IMPERIAL_MILS)){
                        data.putExtra(KEY_OFFSET_ERROR, mVf.getDisplayUnit() == ValueFormatter.DisplayUnit.METRIC?dataModels.get(mSelectedPosition).getOffset_metric():dataModels.get(mSelectedPosition).getOffset_imperial());
                    }else if(mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.IMPERIAL_THOU)){
                        data.putExtra(KEY_OFFSET_ERROR, mVf.getDisplayUnit() == ValueFormatter.DisplayUnit.METRIC?dataModels.get(mSelectedPosition).getOffset_metric():dataModels.get(mSelectedPosition).getOffset_imperial());
                    }
                }else {
                    // Same unit branching as above, applied to row 0 when nothing was selected.
                    data.putExtra(KEY_SPEED, dataModels.get(0).getRpm()); //Default selected
                    data.putExtra(KEY_ANGLE_ERROR, dataModels.get(0).getAngular());
                    if(mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.SYSTEM_DEFAULT)){
                        if (ValueFormatter.isMetricDefaultForThisLocale()){
                            data.putExtra(KEY_OFFSET_ERROR, mVf.getDisplayUnit() == ValueFormatter.DisplayUnit.SYSTEM_DEFAULT?dataModels.get(0).getOffset_metric():dataModels.get(0).getOffset_imperial());
                        }else{
                            data.putExtra(KEY_OFFSET_ERROR, mVf.getDisplayUnit() == ValueFormatter.DisplayUnit.METRIC?dataModels.get(0).getOffset_metric():dataModels.get(0).getOffset_imperial());
                        }
                    }else if(mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.METRIC)) {
                        data.putExtra(KEY_OFFSET_ERROR, mVf.getDisplayUnit() == ValueFormatter.DisplayUnit.METRIC?dataModels.get(0).getOffset_metric():dataModels.get(0).getOffset_imperial());
                    }else if(mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.IMPERIAL_MILS)){
                        data.putExtra(KEY_OFFSET_ERROR, mVf.getDisplayUnit() == ValueFormatter.DisplayUnit.METRIC?dataModels.get(0).getOffset_metric():dataModels.get(0).getOffset_imperial());
                    }else if(mVf.getDisplayUnit().equals(ValueFormatter.DisplayUnit.IMPERIAL_THOU)){
                        data.putExtra(KEY_OFFSET_ERROR, mVf.getDisplayUnit() == ValueFormatter.DisplayUnit.METRIC?dataModels.get(0).getOffset_metric():dataModels.get(0).getOffset_imperial());
                    }
                }

                setResult(RESULT_OK, data);
                saveResultKey(mSelectedPosition);
                finish();
            }
        });


        // Text reaches the watcher only after passing DecimalFilter.
        editText_custom_angular_error.setFilters(new InputFilter[]{ new DecimalFilter()});

        editText_custom_angular_error.addTextChangedListener(new TextWatcher() {
            // Acts only once the field is emptied. Each unit branch sets the custom angular error
            // to 0 and rebuilds the list. Row 6 is then reselected whichever branch ran.
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (value.equalsIgnoreCase(""))
                {
                    // Units are matched on their toString text. SYSTEM_DEFAULT is tested first, so
                    // the later contains checks see only the other units.
                    if(mVf.getDisplayUnit().toString().contains("SYSTEM_DEFAULT")){
                        if (ValueFormatter.isMetricDefaultForThisLocale()){

                            dataModels.get(6).setAngular(Double.parseDouble("" + 0.000));
                            insertDataToListView(dataModels);
                        }else {

                            dataModels.get(6).setAngular(Double.parseDouble("" + 0.000));
                            insertDataToListView(dataModels);
                        }
                    }else if(mVf.getDisplayUnit().toString().contains("METRIC")) {

                        dataModels.get(6).setAngular(Double.parseDouble("" + 0.000));
                        insertDataToListView(dataModels);

                    }else if(mVf.getDisplayUnit().toString().contains("IMPERIAL")){

                        dataModels.get(6).setAngular(Double.parseDouble("" + 0.000));
                        insertDataToListView(dataModels);

                    }
                    updateAdapter(6, 2);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skips an empty field, and a lone dot that Double.parseDouble would reject.
                // Clearing the field is left to afterTextChanged.
                if(s.length() > 0 && !s.toString().equalsIgnoreCase(".")) {
                    // Only values strictly between 0 and 100 are used. 0, 100 or more show a toast
                    // and leave the custom row unchanged.
                    if (0 < Double.parseDouble(s.toString()) && 100 > Double.parseDouble(s.toString())) {

                        // A metric display, or SYSTEM_DEFAULT in a metric locale, divides by 100;
                        // imperial divides by 1000. Typing 5 stores 0.05 or 0.005.
                        if(mVf.getDisplayUnit().toString().contains("SYSTEM_DEFAULT")){
                            if (ValueFormatter.isMetricDefaultForThisLocale()){
                                if(s.length() != 0) {
                                    dataModels.get(6).setAngular(Double.parseDouble(""+s) / 100);
                                    insertDataToListView(dataModels);
                                }
                            }else {
                                if(s.length() != 0) {
                                    dataModels.get(6).setAngular(Double.parseDouble(""+s) / 1000);
                                    insertDataToListView(dataModels);
                                }
                            }
                        }else if(s.length() != 0) {
                            if(mVf.getDisplayUnit().toString().contains("METRIC")) {
                                dataModels.get(6).setAngular(Double.parseDouble(""+s) / 100);
                                insertDataToListView(dataModels);
                            }else if(mVf.getDisplayUnit().toString().contains("IMPERIAL")||mVf.getDisplayUnit().toString().contains("SYSTEM_DEFAULT")){
                                dataModels.get(6).setAngular(Double.parseDouble(""+s) / 1000);
                                insertDataToListView(dataModels);
                            }
                        }
                        // Reselects the custom row after the rebuild. Passcode 2 makes updateUI
                        // set mSelectedPosition to 6.
                        updateAdapter(6, 2);
                    } else {
                        // Shown on every keystroke that leaves the value out of range.
                        Toast.makeText(getApplicationContext(), "Please Enter the Valid Number", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        editText_custom_offset.setFilters(new InputFilter[]{ new DecimalFilter()});
        editText_custom_offset.addTextChangedListener(new TextWatcher() {


            // On an emptied field, only the offset for the current unit is zeroed: metric for
            // METRIC or SYSTEM_DEFAULT in a metric locale, imperial otherwise. The other stored
            // offset keeps its value.
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (value.equalsIgnoreCase(""))
                {
                    if(mVf.getDisplayUnit().toString().contains("SYSTEM_DEFAULT")){
                        if (ValueFormatter.isMetricDefaultForThisLocale()){

                            dataModels.get(6).setOffset_metric(Double.parseDouble("" + 0.000));
                            insertDataToListView(dataModels);
                        }else {

                            dataModels.get(6).setOffset_imperial(Double.parseDouble("" + 0.000));
                            insertDataToListView(dataModels);
                        }
                    }else if(mVf.getDisplayUnit().toString().contains("METRIC")) {

                        dataModels.get(6).setOffset_metric(Double.parseDouble("" + 0.000));
                        insertDataToListView(dataModels);

                    }else if(mVf.getDisplayUnit().toString().contains("IMPERIAL")){

                        dataModels.get(6).setOffset_imperial(Double.parseDouble("" + 0.000));
                        insertDataToListView(dataModels);
                    }
                    updateAdapter(6, 2);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0 && !s.toString().equalsIgnoreCase(".")) {
                    // Same 0 to 100 exclusive range as the angular field, checked on the raw typed
                    // number before scaling.
                    if (0 < Double.parseDouble(s.toString()) && 100 > Double.parseDouble(s.toString())) {

                        if(s.length() != 0) {
                            // Metric divides by 1000 and imperial by 39370. Typing 5 stores 0.005
                            // as the metric offset, or 5 / 39370 ≈ 0.000127 as the imperial one.
                            // Only one of the two fields changes per edit.
                            if(mVf.getDisplayUnit().toString().contains("SYSTEM_DEFAULT")){
                                if (ValueFormatter.isMetricDefaultForThisLocale()){

                                    dataModels.get(6).setOffset_metric(Double.parseDouble(""+s) / 1000);
                                    insertDataToListView(dataModels);
                                }else {

                                    dataModels.get(6).setOffset_imperial(Double.parseDouble(""+s) / 39370);
                                    insertDataToListView(dataModels);
                                }
                            }else if(mVf.getDisplayUnit().toString().contains("METRIC")) {

                                dataModels.get(6).setOffset_metric(Double.parseDouble(""+s) / 1000);
                                insertDataToListView(dataModels);

                            }else if(mVf.getDisplayUnit().toString().contains("IMPERIAL")) {

                                dataModels.get(6).setOffset_imperial(Double.parseDouble(""+s) / 39370);
                                insertDataToListView(dataModels);
                            }
                        }
                        updateAdapter(6, 2);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please Enter the Valid Number", Toast.LENGTH_LONG).show();
                    }
                }
            }


        });
    }
    /**
     * Runs updateUI 400 ms later through a Handler on the calling thread's looper, the main thread
     * for every caller here. By then the list rebuilt by insertDataToListView has had time to lay
     * out rows.
     */
    private void updateAdapter( final int position, final int passcode)
    { try{
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUI(position, passcode);
            }
        }, 400);
    }catch(NullPointerException exception){
        exception.printStackTrace();
    }
    }
    /**
     * In single-choice mode only position stays checked, so the loop meets just that index and
     * paints the child view at that position. getChildAt counts from the first visible row and
     * returns null for a row not laid out; selectRow's catch then only prints the trace.
     */
    private void updateUI(int position, int passcode)
    {
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setItemChecked(position, true);

        int count = mList.getCount();
        String locationsFound = "";
        SparseBooleanArray sp = mList.getCheckedItemPositions();
        for (int i = 0; i < count; i++) {
            if (sp.get(i))
            {
                locationsFound += mList.getItemAtPosition(i).toString() + "\n";
                if(i==position)
                {
                    Log.d(TAG, "updateUI: position " + position + " firstVisiblePosiblePosition " + mList.getFirstVisiblePosition());
                }

                selectRow(mList.getChildAt(position), position);
            }
        }


        // Passcode 1, from getResultKey, keeps the given position as the selection. Any other
        // passcode forces the custom row.
        if(passcode==1){
            mSelectedPosition = position;
        }else{
            mSelectedPosition = 6;
        }
    }

    /**
     * Each call creates a new adapter over the shared list and installs it. The row views then
     * come from the new adapter, so a highlight has to be painted again by updateUI or a click.
     * ListUtil then sizes the list.
     */
    private void insertDataToListView(final ArrayList<ModelTolerancesLevels> data){

        adapter= new EditTolerancesAdapter(data,getApplicationContext());
        mList.setAdapter(adapter);

        mList.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Clears the previously selected row's view, found by child index, before painting
                // the clicked one and recording its position.
                if(mSelectedPosition > -1)
                    unselectRow(mList.getChildAt(mSelectedPosition));
                selectRow(row, position);
                mSelectedPosition = position;
            }
        });
        adapter.notifyDataSetChanged();
        ListUtil.setListViewHeightDynamically(mList);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns null when tvId is not found under root; otherwise returns the view with the
     * FontLoader typeface for the given index applied.
     */
    private TextView getTextViewAndSetTypeFace(View root, int tvId, int font){
        TextView tv = root.findViewById(tvId);
        if (tv == null)
            return null;
        tv.setTypeface(FontLoader.getTypeface(this, font));
        return tv;
    }


    /**
     * Marks a row as selected: green background, checked box and white text on its three labels.
     * Any exception, including one from a null row, is printed and ignored.
     */
    private void selectRow(View row, int position){
        try{
            ModelTolerancesLevels model = dataModels.get(position);
            row.setBackgroundColor(getResources().getColor(R.color.green_mid));
            CheckBox offsetChecked = row.findViewById(R.id.offset_checked);
            offsetChecked.setChecked(true);
            TextView rpm = row.findViewById(R.id.speed_title);
            rpm.setTextColor(getResources().getColor(R.color.white));
            TextView angular = row.findViewById(R.id.angular_error_title);
            angular.setTextColor(getResources().getColor(R.color.white));
            TextView offset = row.findViewById(R.id.offset_title);
            offset.setTextColor(getResources().getColor(R.color.white));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reverses selectRow: transparent background, unchecked box and blue label text. There is no
     * catch here, so row must be a non-null laid-out child.
     */
    private void unselectRow(View row){
        row.setBackgroundColor(getResources().getColor(R.color.transparent));
        CheckBox offsetChecked = row.findViewById(R.id.offset_checked);
        offsetChecked.setChecked(false);
        TextView rpm = row.findViewById(R.id.speed_title);
        rpm.setTextColor(getResources().getColor(R.color.skf_blue));
        TextView angular = row.findViewById(R.id.angular_error_title);
        angular.setTextColor(getResources().getColor(R.color.skf_blue));
        TextView offset = row.findViewById(R.id.offset_title);
        offset.setTextColor(getResources().getColor(R.color.skf_blue));

    }

    /**
     * Doubles are stored as strings by concatenation. For example 0.0001016 becomes "1.016E-4",
     * which Double.parseDouble in getResultKey reads back.
     */
    private void saveResultKey(int position){
        sharedPreferences = getApplicationContext().getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("CUSTOM_TOLERANCES_SELECTED_POSITION", position);
        editor.putString("CUSTOM_TOLERANCES_ANGULAR", ""+ dataModels.get(6).getAngular());
        editor.putString("CUSTOM_TOLERANCES_OFFSET_METRIC", ""+ dataModels.get(6).getOffset_metric());
        editor.putString("CUSTOM_TOLERANCES_OFFSET_IMPERIAL", ""+ dataModels.get(6).getOffset_imperial());
        editor.commit();

    }

    /**
     * Restores row 6 from the strings saveResultKey wrote, falling back to
     * GlobalVariables.CUSTOM_TOLERANCES_DEFAULT_VALUE, which must parse as a double. The position
     * defaults to 0 on first run.
     */
    private void getResultKey(){
        sharedPreferences = getApplicationContext().getSharedPreferences("mypref", Context.MODE_PRIVATE);
        dataModels.get(6).setAngular(Double.parseDouble(sharedPreferences.getString("CUSTOM_TOLERANCES_ANGULAR", GlobalVariables.CUSTOM_TOLERANCES_DEFAULT_VALUE)));
        dataModels.get(6).setOffset_imperial(Double.parseDouble(sharedPreferences.getString("CUSTOM_TOLERANCES_OFFSET_IMPERIAL", GlobalVariables.CUSTOM_TOLERANCES_DEFAULT_VALUE)));
        dataModels.get(6).setOffset_metric(Double.parseDouble(sharedPreferences.getString("CUSTOM_TOLERANCES_OFFSET_METRIC", GlobalVariables.CUSTOM_TOLERANCES_DEFAULT_VALUE)));
        mSelectedPosition = sharedPreferences.getInt("CUSTOM_TOLERANCES_SELECTED_POSITION",0);
        // Queued before the rebuild below, but because it is delayed it highlights the row on the
        // rebuilt list.
        updateAdapter(mSelectedPosition, 1);
        insertDataToListView(dataModels);

    }


}
