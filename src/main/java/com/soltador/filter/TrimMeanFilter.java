package com.soltador.filter;

import java.util.Arrays;

/**
 * Ring buffer of the last values added; filter() gives their trimmed mean. The trim is the
 * fraction of the values dropped as extremes, half of it from each end: 0 gives the plain mean,
 * 0.5 the interquartile mean and 1 the median. Filters are shared between the sensor callbacks and
 * the update thread, so every call is synchronized.
 */
public class TrimMeanFilter {

    private final float mTrim;
    private final double[] mValues;
    /** Number of values held, up to the buffer size */
    private int mCount;
    /** Slot for the next value */
    private int mNext;

    /**
     * Starts empty.
     */
    public TrimMeanFilter(float trim, int size) {
        mTrim = trim;
        // The size must be at least 1, because addValue takes the index modulo the length.
        mValues = new double[size];
    }

    /**
     * Starts with every slot holding initialValue.
     */
    public TrimMeanFilter(float trim, int size, double initialValue) {
        this(trim, size);
        Arrays.fill(mValues, initialValue);
        // Counts as full, so the initial values take part in the mean until size new values have
        // replaced them.
        mCount = size;
    }

    /**
     * Plain moving mean of the last size values, starting with every slot holding initialValue.
     */
    public TrimMeanFilter(int size, int initialValue) {
        // initialValue is widened to double, so only whole numbers can be the start value here.
        this(0f, size, initialValue);
    }

    public synchronized void addValue(double value) {
        mValues[mNext] = value;
        mNext = (mNext + 1) % mValues.length;
        // Once the buffer is full, the oldest value is overwritten and the count stays at size.
        mCount = Math.min(mCount + 1, mValues.length);
    }

    /**
     * @return the trimmed mean, or NaN while the buffer is empty
     */
    public synchronized double filter() {
        if (0 == mCount) {
            return Double.NaN;
        }
        // Slots 0 to mCount-1 hold exactly the values present, since filling starts at slot 0.
        double[] sorted = Arrays.copyOf(mValues, mCount);
        Arrays.sort(sorted);
        // Values dropped at each end; at least one value (two for an even count) always remains.
        int drop = Math.min((int) (mCount * mTrim / 2), (mCount - 1) / 2);
        // Example: with 10 values, trim 0.5 gives drop min(2, 4) = 2, the mean of the middle 6.
        // Trim 1 gives drop min(5, 4) = 4, the mean of the middle two, which is the median.
        double sum = 0;
        for (int i = drop; i < mCount - drop; i++) {
            sum += sorted[i];
        }
        return sum / (mCount - 2 * drop);
    }
}
