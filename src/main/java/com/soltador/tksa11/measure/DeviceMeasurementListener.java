package com.soltador.tksa11.measure;

/**
 * Common type for listeners passed to the helpers, which check it for more specific listener
 * interfaces.
 */
public interface DeviceMeasurementListener
{
    /**
     * New state started
     * @param state The new state
     */
    public void onNewMeasurementState(MeasureState state);

    /**
     * The last state measurement has been completed
     */
    public void onMeasurementComplete();
}
