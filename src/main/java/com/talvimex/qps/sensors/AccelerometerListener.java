package com.talvimex.qps.sensors;

/**
 * interface for easy listener implementation.
 *
 */
public interface AccelerometerListener {

    /**
     * called by AccelerometerReader
     *
     *
     * @param x
     * @param y
     * @param z
     */
    public void onChange(float x, float y, float z);
}
