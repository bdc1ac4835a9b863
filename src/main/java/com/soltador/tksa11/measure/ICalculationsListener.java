package com.soltador.tksa11.measure;

/**
 * Receives the shaft calculation's values from DeviceMeasureManager: distances and offsets in
 * metres, angles in radians, ratios as slopes. Moves are horizontal foot values, shims vertical
 * ones; front is foot F1, back is foot F2.
 */
public interface ICalculationsListener {

    /**
     * The values of a completed measurement (9, 12 and 3 o'clock recorded).
     */
    void onValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove,
                 double verticalAngle, double verticalOffset, double frontFootShims, double backFootShims,
                 double horizontalRatio, double verticalRatio);

    /**
     * The same values with the live reading in place of the 3 o'clock one, sent while aligning,
     * from the manager's live alignment thread.
     */
    void onLiveValue(double horizontalAngle, double horizontalOffset, double frontFootMove, double backFootMove,
                     double verticalAngle, double verticalOffset, double frontFootShims, double backFootShims,
                     double horizontalRatio, double verticalRatio);
}
