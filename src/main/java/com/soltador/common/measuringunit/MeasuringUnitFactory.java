/*
 * Builds a BLE measuring unit from a discovered device by its advertised name. Only Tksa11.NAME is
 * recognised; any other name, including a null one, is logged and gives null.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

public class MeasuringUnitFactory {
    private static final String TAG = MeasuringUnitFactory.class.getSimpleName();

    public static BleMeasuringUnit construct(Context context, BluetoothDevice device) {
        BleMeasuringUnit measuringUnit = null;
        if (Tksa11.NAME.equals(device.getName())) {
            measuringUnit = new Tksa11(device);
        } else {
            Log.w(TAG, "Unknown device type");
        }
        return measuringUnit;
    }
}
