/*
 * Reports whether the device moved between calls to isStill. After construction and after each
 * isStill call, it listens to the accelerometer for about five seconds and flags movement when a
 * reading's magnitude exceeds the running mean magnitude by more than the cutoff.
 */
package com.talvimex.qps.sensors;

import android.content.Context;

public class StillnessDetector implements AccelerometerListener {

    private final AccelerometerReader mAccReader;
    private double accNorm = 9.6;
    private double accIndex = 0;
    private final double cutoff = 1.;
    /**
     * Starts true, so the first isStill call reports movement.
     */
    private boolean movement = true;
    private static final int TIME_ACC_ON = 5 * 1000;//active during 5sec

    private long startTime;

    public StillnessDetector(Context c) {

        mAccReader = new AccelerometerReader(c);
        mAccReader.startListening(this);
        startTime = System.currentTimeMillis();
    }

    /**
     * Reports whether no movement was detected since the last call, and
     * restarts the accelerometer.
     *
     * @return
     */
    public boolean isStill() {
        startTime = System.currentTimeMillis();
        mAccReader.startListening(this);
        // The flag is cleared when read, so each call reports only movement seen since the
        // previous call.
        if (movement) {
            movement = false;
            return false;
        } else {
            return true;
        }

    }

    public void stopListening() {
        mAccReader.stopListening();
    }

    @Override
    public void onChange(float x, float y, float z) {
        accIndex += 1;
        double momentNorm = Math.sqrt(x * x + y * y + z * z);
        if (!movement) {
            // Once set, the flag stays true until isStill clears it; with a mean of 9.6, a reading
            // of 10.8 exceeds it by 1.2, which is over the cutoff of 1.
            movement = (momentNorm - accNorm) > cutoff;
        }
        // running mean of the acceleration norm
        accNorm = (accIndex - 1) * accNorm / accIndex + momentNorm / accIndex;
        long timeOn = System.currentTimeMillis() - startTime;
        // Listening stops at the first reading more than five seconds after startTime, which
        // isStill resets.
        if (timeOn > TIME_ACC_ON) {
            mAccReader.stopListening();
        }

    }

}
