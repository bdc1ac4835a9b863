/*
 * Dialog listing the connected measuring unit's details, the app version, the Android device and
 * the locale, with buttons that close it or share those values through the host listener.
 * newInstance puts the unit into the arguments and the serial number into a static field, and
 * onCreate reads the unit back. onCreateView fills the text views, and setupShareObject later
 * reads them back out of the view as title-to-value pairs. The listener comes from the host
 * activity in onAttach or from setListener.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the information about the app and device
 */

public class ShowInfoFragment extends DialogFragment {

    public static final String TAG = ShowInfoFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the measuring unit and onCreate reads it back.
     */
    private static final String TKSA_11_DEVICE_TAG = "tksa11Device";
    /**
     * Static, so it is shared by all instances and set by whichever of newInstance and setListener
     * ran last.
     */
    private static String mSerialNumber;

    private FragmentListener mListener;

    /**
     * Null when no arguments were set or the unit passed was null; then the device rows are left
     * as the layout has them.
     */
    private MeasuringUnit mTksa11Device;

    /**
     * The unit travels as a Parcelable argument, but the serial number goes to the static field
     * and not into the bundle.
     */
    public static ShowInfoFragment newInstance(final MeasuringUnit tksa11Device, String serialNumber) {
        mSerialNumber = serialNumber;
        ShowInfoFragment fragment = new ShowInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(TKSA_11_DEVICE_TAG, tksa11Device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style is set before the superclass builds the dialog, so the dialog uses the app
        // dialog theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle data = getArguments();

        if(data!=null) {
            // Read once in onCreate and used later by onCreateView.
            mTksa11Device = data.getParcelable(TKSA_11_DEVICE_TAG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement the listener only gets a logged stack trace; mListener
        // keeps any earlier value, and both buttons do nothing while it is null.
        try {
            mListener = (FragmentListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_info, container, false);

        v.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the done button does nothing and the dialog stays open.
                if(mListener!=null) {
                    mListener.onClose();
                }
            }
        });

        v.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener!=null) {
                    // The share map is built at click time from the texts currently shown.
                    mListener.onShare(setupShareObject());
                }
            }
        });

        applyFonts(v);

        Log.d(TAG, "mTkasa11Device " + mTksa11Device);
        //measuring device info
        if(mTksa11Device!=null) {
            Log.d(TAG, "mTkasa11Device inside if " +mTksa11Device.getName()+mTksa11Device.getSerialNo() + " mSerialNumber " + mSerialNumber);
            ((TextView) v.findViewById(R.id.device_name)).setText(mTksa11Device.getName());
            ((TextView) v.findViewById(R.id.serial_number)).setText(mSerialNumber);
            ((TextView) v.findViewById(R.id.hardware_version)).setText(mTksa11Device.hasHardwareRevision() ? mTksa11Device.getHardwareRevision() : "-");
            ((TextView) v.findViewById(R.id.firmware_version)).setText(mTksa11Device.hasFirmwareRevision() ? mTksa11Device.getFirmwareRevision() : "-");
            ((TextView) v.findViewById(R.id.subsystem_hardware)).setText(mTksa11Device.hasSubHardwareRevision() ? mTksa11Device.getSubHardwareRevision() : "-");
            ((TextView) v.findViewById(R.id.subsystem_software)).setText(mTksa11Device.hasSubFirmwareRevision() ? mTksa11Device.getSubFirmwareRevision() : "-");
            //production and certification
            v.findViewById(R.id.production_row).setVisibility(View.GONE);
            v.findViewById(R.id.certification_row).setVisibility(View.GONE);
        }

        try {
            // The app version is shown as the version name, a hash sign, then the version code.
            int appVersionCode = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getApplication().getPackageName(), 0).versionCode;
            String appVersionName = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getApplication().getPackageName(), 0).versionName;
            ((TextView) v.findViewById(R.id.app_version)).setText(appVersionName + "#" + appVersionCode);

        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the version row shows Unknown and the rest of the
            // view is still filled.
            e.printStackTrace();
            ((TextView) v.findViewById(R.id.app_version)).setText("Unknown");
        }

        ((TextView) v.findViewById(R.id.android_device)).setText(Build.MANUFACTURER + " " + Build.MODEL);
        ((TextView) v.findViewById(R.id.android_version)).setText(Build.VERSION.RELEASE + "");

        // Country and language come from the current resource configuration, so they follow the
        // app's locale.
        Locale loc = getResources().getConfiguration().locale;
        ((TextView) v.findViewById(R.id.country_code)).setText(loc.getCountry());
        ((TextView) v.findViewById(R.id.language)).setText(loc.getLanguage());

        return v;
    }

    /**
     * Maps each row's title text to its value text, reading from the live view, so it only works
     * while the view exists. Rows with equal titles would overwrite one another, and the HashMap
     * keeps no row order.
     */
    private Map setupShareObject() {

        View root = getView();

        Map<CharSequence, CharSequence> shareObject = new HashMap<CharSequence, CharSequence>();
        shareObject.put(((TextView) root.findViewById(R.id.device_name_title)).getText(),
                ((TextView) root.findViewById(R.id.device_name)).getText());
        shareObject.put(((TextView) root.findViewById(R.id.serial_number_title)).getText(),
                ((TextView) root.findViewById(R.id.serial_number)).getText());
        shareObject.put(((TextView) root.findViewById(R.id.hardware_version_title)).getText(),
                ((TextView) root.findViewById(R.id.hardware_version)).getText());
        shareObject.put(((TextView) root.findViewById(R.id.firmware_version_title)).getText(),
                ((TextView) root.findViewById(R.id.firmware_version)).getText());
        shareObject.put(((TextView) root.findViewById(R.id.subsystem_hardware_title)).getText(),
                ((TextView) root.findViewById(R.id.subsystem_hardware)).getText());
        shareObject.put(((TextView) root.findViewById(R.id.subsystem_software_title)).getText(),
                ((TextView) root.findViewById(R.id.subsystem_software)).getText());
        shareObject.put(((TextView) root.findViewById(R.id.app_version_title)).getText(),
                ((TextView) root.findViewById(R.id.app_version)).getText());
        shareObject.put(((TextView) root.findViewById(R.id.android_device_title)).getText(),
                ((TextView) root.findViewById(R.id.android_device)).getText());
        shareObject.put(((TextView) root.findViewById(R.id.android_version_title)).getText(),
                ((TextView) root.findViewById(R.id.android_version)).getText());
        shareObject.put(((TextView) root.findViewById(R.id.country_code_title)).getText(),
                ((TextView) root.findViewById(R.id.country_code)).getText());
        shareObject.put(((TextView) root.findViewById(R.id.language_title)).getText(),
                ((TextView) root.findViewById(R.id.language)).getText());

        return shareObject;
    }

    /**
     * Every title, value, button and header gets the same typeface.
     */
    private void applyFonts(View root) {

        setFont(root.findViewById(R.id.device_name_title));
        setFont(root.findViewById(R.id.serial_number_title));
        setFont(root.findViewById(R.id.hardware_version_title));
        setFont(root.findViewById(R.id.firmware_version_title));
        setFont(root.findViewById(R.id.subsystem_hardware_title));
        setFont(root.findViewById(R.id.subsystem_software_title));
        setFont(root.findViewById(R.id.app_version_title));
        setFont(root.findViewById(R.id.android_device_title));
        setFont(root.findViewById(R.id.android_version_title));
        setFont(root.findViewById(R.id.country_code_title));
        setFont(root.findViewById(R.id.language_title));
        setFont(root.findViewById(R.id.production_title));
        setFont(root.findViewById(R.id.certification_title));
        setFont(root.findViewById(R.id.device_name));
        setFont(root.findViewById(R.id.serial_number));
        setFont(root.findViewById(R.id.hardware_version));
        setFont(root.findViewById(R.id.firmware_version));
        setFont(root.findViewById(R.id.subsystem_hardware));
        setFont(root.findViewById(R.id.subsystem_software));
        setFont(root.findViewById(R.id.app_version));
        setFont(root.findViewById(R.id.android_device));
        setFont(root.findViewById(R.id.android_version));
        setFont(root.findViewById(R.id.country_code));
        setFont(root.findViewById(R.id.language));
        setFont(root.findViewById(R.id.production));
        setFont(root.findViewById(R.id.certification));

        // The done button is a ButtonRectangle, so the font goes on its inner text view.
        setFont(((ButtonRectangle) root.findViewById(R.id.done_button)).getTextView());
        setFont(root.findViewById(R.id.share_button));
        setFont(root.findViewById(R.id.title));
    }

    /**
     * Each id passed here must exist in the layout, since a null view throws when the typeface is
     * set.
     */
    private void setFont(final TextView tv) {
        tv.setTypeface(FontLoader.getTypeface(getActivity(), 2));
    }

    /**
     * Replaces the listener and the shared static serial number; it must run before onCreateView
     * for the new serial to appear.
     */
    public void setListener(final FragmentListener listener, String serialNumber) {
        mListener = listener;
        mSerialNumber = serialNumber;
    }

    /**
     * onShare receives the title-to-value map from setupShareObject, and onClose is called by the
     * done button.
     */
    public interface FragmentListener {
        void onShare(final Object data);
        void onClose();
    }

}
