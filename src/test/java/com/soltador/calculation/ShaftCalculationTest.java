package com.soltador.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltador.calculation.calibration.ProximityCalibrator;
import com.soltador.calculation.calibration.ProximityData;

import org.junit.Test;

public class ShaftCalculationTest {
    /**
     * Values are in metres, around 1e-4 here, so the tolerance is far below one reading.
     */
    private static final double EPS = 1e-9;

    /**
     * C to M 0.1 m, C to F1 0.3 m, C to F2 0.6 m. A reads 3.0, 2.5, 2.0 mm and B 3.4, 2.7, 1.8 mm
     * at 9, 12, 3 o'clock: horizontally A 0.5 and B 0.8 mm, so ratio 0.3 / 100, offset 0.5 mm,
     * moves 1.4 and 2.3 mm; vertically A 0 and B -0.1 mm, so ratio -0.1 / 100 and shims -0.3 and
     * -0.6 mm. A live 3 o'clock reading of 1.0 mm on both gives horizontally A 1.0 and B 1.2 mm
     * (ratio 0.2 / 100, moves 1.6 and 2.2 mm) and vertically -0.5 mm on both (shims -0.5 mm).
     */
    @Test
    public void offsetsRatiosAndFeetFromThreeReadings() {
        ShaftCalculation calculation = new ShaftCalculation();
        calculation.init();
        // Lengths in metres from C to M, F1 and F2, as in the comment above.
        calculation.setLDMOfs(0.1, 0.3, 0.6);
        // Angles in radians: PI / 2 is 9 o'clock, 0 is 12 and -PI / 2 is 3, in this order.
        calculation.setValuesForSC(0.0030, 0.0034, Math.PI / 2);
        calculation.setValuesForSC(0.0025, 0.0027, 0);
        calculation.setValuesForSC(0.0020, 0.0018, -Math.PI / 2);

        assertEquals(0.0005, calculation.getHorizontalOffset(), EPS);
        assertEquals(0.003, calculation.getHorizontalRatio(), EPS);
        assertEquals(Math.atan(0.003), calculation.getHorizontalAngle(), EPS);
        assertEquals(0.0014, calculation.getFrontFootMove(), EPS);
        assertEquals(0.0023, calculation.getBackFootMove(), EPS);
        assertEquals(0, calculation.getVerticalOffset(), EPS);
        assertEquals(-0.001, calculation.getVerticalRatio(), EPS);
        assertEquals(-0.0003, calculation.getFrontFootShims(), EPS);
        assertEquals(-0.0006, calculation.getBackFootShims(), EPS);

        // A live value stands in for the stored 3 o'clock reading only in the live results; the
        // stored offset stays at 0.5 mm.
        calculation.setLiveValuesForS(0.0010, 0.0010, -Math.PI / 2);
        assertEquals(0.001, calculation.getHorizontalOffsetLive(), EPS);
        assertEquals(0.002, calculation.getHorizontalRatioLive(), EPS);
        assertEquals(0.0016, calculation.getFrontFootMoveLive(), EPS);
        assertEquals(0.0022, calculation.getBackFootMoveLive(), EPS);
        assertEquals(-0.0005, calculation.getFrontFootShimsLive(), EPS);
        assertEquals(-0.0005, calculation.getBackFootShimsLive(), EPS);
        assertEquals(0.0005, calculation.getHorizontalOffset(), EPS);

        calculation.restartMeasurement();
        // After a restart the results are NaN until new readings are set.
        assertTrue(Double.isNaN(calculation.getHorizontalOffset()));
    }

    /**
     * Raw 1, 2, 4 at 1, 2, 3 mm: raw 3 lies at 2.5 mm, raw 0 extrapolates to 0 mm and raw 6 to
     * 4 mm.
     */
    @Test
    public void proximityInterpolatesAndExtrapolatesPastTheTable() {
        float[] distances = {1, 2, 3};
        ProximityCalibrator calibrator = new ProximityCalibrator(
                new ProximityData(distances, new float[] {1, 2, 4}, new float[] {1, 2, 4}));
        ProximityCalibrator.CalibratedData data = calibrator.calibratedValue(3, 0, null);
        // Raw 3 lies halfway between raw 2 (2 mm) and raw 4 (3 mm); raw 0 extends the first
        // segment (1 mm per raw unit) down to 0 mm.
        assertEquals(2.5, data.getA(), EPS);
        assertEquals(0, data.getB(), EPS);
        // Raw 6 extends the last segment (1 mm per 2 raw units) past raw 4: 3 + 2 / 2 = 4 mm.
        assertEquals(4, calibrator.calibratedValue(6, 6, data).getA(), EPS);
    }
}
