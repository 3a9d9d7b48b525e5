/*
 * Registers one sensor listener on the first accelerometer that SensorManager reports, at normal
 * delay, and passes each reading's three axis values to a single AccelerometerListener.
 * startListening and stopListening are synchronized and guarded by mListening, so repeated starts
 * register only once.
 */
package com.talvimex.qps.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talvimex.common.LogHelper;

import java.util.List;

/**
 * Utility class for polling the sensor and reporting changes in the
 * accelerometer via a Listener.
 *
 */
public class AccelerometerReader {

    private final SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private boolean mListening;
    private AccelerometerListener mListener;

    /**
     * Constructor
     *
     * @param context
     */
    public AccelerometerReader(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void startListening(AccelerometerListener listener) {
        // The listener is replaced even when already registered, so a later caller takes over the
        // callbacks without a second registration.
        mListener = listener;
        if (mListening) {
            return;
        }
        LogHelper.d(this, "startListening()");
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // With no accelerometer nothing is registered and mListening stays false, so onChange is
        // never called.
        if (!sensors.isEmpty()) {
            mAccelerometer = sensors.get(0);
            // mListening takes the result of registerListener, so a failed registration lets a
            // later start try again.
            mListening = mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public synchronized void stopListening() {
        if (!mListening) {
            return;
        }
        LogHelper.d(this, "stopListening()");
        mListening = false;
        mSensorManager.unregisterListener(mSensorEventListener);
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            mListener.onChange(x, y, z);
        }
    };
}
