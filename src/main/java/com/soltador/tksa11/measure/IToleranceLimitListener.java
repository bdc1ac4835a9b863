/*
 * Notified when the roll moves into or out of tolerance.
 */
package com.soltador.tksa11.measure;

public interface IToleranceLimitListener extends DeviceMeasurementListener {

    enum State {STOP, WARNING, OK};

    void onToleranceLimitReached(Class source, State toleranceLimitReached);
}
